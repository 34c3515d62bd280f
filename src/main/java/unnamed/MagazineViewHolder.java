/*
 * Shows one magazine row and keeps its more button and progress bar in step with that magazine's
 * first issue. bindMagazine fills the title, HTML blurb, cover and button visibility and tint,
 * then asks IssueCache for the issue at order 0. When it arrives on the main thread, the holder
 * observes that Issue, and update() refreshes the controls from IssueAsset notifications through
 * updateButtons. The cover's magazine_object tag and the issue field decide whether a late
 * callback still belongs to the current binding, and the more button's magazine_color tag records
 * which tint it already has.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.wl.hifimusik.R;

import java.util.Observable;
import java.util.Observer;

public class MagazineViewHolder extends RecyclerView.ViewHolder implements Observer
{
	private SimpleDraweeView	coverImage;
	private TextView			titleView;
	private LinearLayout		ownedIssueButtons;
	private Button				purchaseButton;
	private Button				readButton;
	private Button				moreButton;
	private ProgressBar			progressBar;
	private WebView				webView;
	/**
	 * Issue currently observed. It is set when the cache answers, replaced by observed updates,
	 * and unregistered at the next bind.
	 */
	private Issue issue;

	public MagazineViewHolder( View itemView )
	{
		super( itemView );

		titleView = itemView.findViewById( R.id.title );
		coverImage = itemView.findViewById( R.id.cover_image );
		ownedIssueButtons = itemView.findViewById( R.id.owned_issue_buttons );
		readButton = itemView.findViewById( R.id.issue_read_button );
		moreButton = itemView.findViewById( R.id.issue_more_button );
		purchaseButton = itemView.findViewById( R.id.issue_purchase_button );
		progressBar = itemView.findViewById( R.id.issue_progressbar );
		webView = itemView.findViewById( R.id.webView );
		// Returning true consumes every touch before the WebView's own handling, so the blurb
		// cannot be scrolled or tapped.
		webView.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				return true;
			}
		} );
	}

	/**
	 * Chooses one of three more-button states from the issue's progress, whose full value is the
	 * end page times three. With endPage 40, progress 0 while not downloading gives the download
	 * label, progress 120 while not downloading gives the delete label, and anything else gives
	 * the plain more label.
	 */
	protected void updateButtons( Issue issue )
	{
		if ( issue == null ) return;

		if ( moreButton != null )
		{
			if ( !issue.isDownloading() && issue.getProgress() == 0 )
			{
				moreButton.setText( R.string.more_download );
				Integer moreColor = Color.parseColor( SettingsManager.getInstance().getSettings( true ).getButtonStyling().getSecondaryColor() );
				// The tag holds the last applied tint, so the colour filter is only reset when the
				// configured colour differs from it.
				Integer currentMoreColor = (Integer)moreButton.getTag( R.id.magazine_color );
				if ( currentMoreColor == null || currentMoreColor.intValue() != moreColor.intValue() )
				{
					moreButton.getBackground().setColorFilter( moreColor.intValue(), PorterDuff.Mode.MULTIPLY );
					moreButton.setTag( R.id.magazine_color, moreColor );
				}
			}
			else if ( !issue.isDownloading() && issue.getProgress() == issue.getEndPage() * 3 )
			{
				AppSettings settings = SettingsManager.getInstance().getSettings( true );
				// A non-empty label from the settings replaces the built-in delete text.
				String deleteText = settings.getRemoveMagazineButtonLabel();

				if ( TextUtils.isEmpty( deleteText ) )
				{
					moreButton.setText( R.string.more_delete );
				}
				else
				{
					moreButton.setText( deleteText );
				}

				ButtonStyling styling = settings.getButtonStyling();
				String danger = styling.getDangerColor();
				// A missing danger colour falls back to the secondary colour.
				Integer moreColor = Color.parseColor( ( danger == null ) ? styling.getSecondaryColor() : danger );
				Integer currentMoreColor = (Integer)moreButton.getTag( R.id.magazine_color );
				if ( currentMoreColor == null || currentMoreColor.intValue() != moreColor.intValue() )
				{
					moreButton.getBackground().setColorFilter( moreColor.intValue(), PorterDuff.Mode.MULTIPLY );
					moreButton.setTag( R.id.magazine_color, moreColor );
				}
			}
			else
			{
				moreButton.setText( R.string.button_more );
				Integer moreColor = Color.parseColor( SettingsManager.getInstance().getSettings( true ).getButtonStyling().getSecondaryColor() );
				Integer currentMoreColor = (Integer)moreButton.getTag( R.id.magazine_color );
				if ( currentMoreColor == null || currentMoreColor.intValue() != moreColor.intValue() )
				{
					moreButton.getBackground().setColorFilter( moreColor.intValue(), PorterDuff.Mode.MULTIPLY );
					moreButton.setTag( R.id.magazine_color, moreColor );
				}
			}
		}

		if ( progressBar != null )
		{
			// The maximum uses the same end page times three as the full-download test above, so a
			// full bar and the delete state match.
			progressBar.setMax( issue.getEndPage() * 3 );
			progressBar.setProgress( issue.getProgress() );
		}
	}

	public void bindMagazine( final SearchMagazine magazine, final Activity activity )
	{
		// A recycled row must stop hearing from the previous magazine's issue before it is bound
		// to a new one.
		if ( issue != null )
		{
			issue.deleteObserver( this );
		}

		titleView.setText( magazine.getName() );
		webView.loadDataWithBaseURL( null, magazine.getHtml(), "text/html", "UTF-8", null );
		// Colour 0 makes the web view's background fully transparent so the row shows through
		// behind the blurb.
		webView.setBackgroundColor( 0 );
		webView.getSettings().setTextZoom( 75 );
		coverImage.setImageURI( magazine.getThumbUrl(activity) );
		// This tag is the identity that the issue callback compares against, so it must be set
		// before the cache request.
		coverImage.setTag( R.id.magazine_object, magazine );

		// The callback may arrive on another thread, so the issue is taken and observed on the
		// main looper. If the row is rebound before it fires, the late result is dropped.
		IssueCache.getInstance().getIssueByOrder( magazine, 0, new IssueListener()
		{
			@Override
			public void onIssueReady( final Issue issue )
			{
				new Handler( Looper.getMainLooper() ).post( new Runnable()
				{
					@Override
					public void run()
					{
						if ( coverImage.getTag( R.id.magazine_object ) != magazine )
						{
							return;
						}
						MagazineViewHolder.this.issue = issue;
						// The holder is registered as an observer only after the identity check,
						// so a stale issue never gets this holder added.
						MagazineViewHolder.this.issue.addObserver( MagazineViewHolder.this );
						updateButtons( MagazineViewHolder.this.issue );
					}
				} );
			}
		}, null );

		// Owned magazines show the read and more buttons with the progress bar, and others show
		// only the purchase button with its price.
		if ( magazine.isOwned() )
		{
			ownedIssueButtons.setVisibility( View.VISIBLE );
			progressBar.setVisibility( View.VISIBLE );
			purchaseButton.setVisibility( View.GONE );
		}
		else
		{
			purchaseButton.setVisibility( View.VISIBLE );
			ownedIssueButtons.setVisibility( View.GONE );
			progressBar.setVisibility( View.INVISIBLE );
			purchaseButton.setText( magazine.getPriceInfo() );
			purchaseButton.setTag( R.id.magazine_object, magazine );
		}

		readButton.setTag( R.id.magazine_object, magazine );
		moreButton.setTag( R.id.magazine_object, magazine );

		// This runs after the ownership branch because hiding purchase buttons overrides the
		// visibility chosen there.
		AppSettings settings = SettingsManager.getInstance().getSettings( true );
		if ( settings.isHidePurchaseButtons() )
		{
			ownedIssueButtons.setVisibility( View.GONE );
			purchaseButton.setVisibility( View.GONE );
			
			// Long clicks on the cover are handled by the main activity.
			coverImage.setLongClickable( true );
			if ( activity instanceof MainActivity )
			{
				coverImage.setOnLongClickListener( new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick( View view )
					{
						return ( (MainActivity)activity ).onCoverLongClick( view );
					}
				} );
			}
		}
		else
		{
			ButtonStyling styling = settings.getButtonStyling();
			int primaryColor = Color.parseColor( styling.getPrimaryColor() );
			// Kept as an Integer because it is also stored as the more button's colour tag below.
			Integer secondaryColor = Color.parseColor( styling.getSecondaryColor() );
			readButton.getBackground().setColorFilter( primaryColor, PorterDuff.Mode.MULTIPLY );
			purchaseButton.getBackground().setColorFilter( secondaryColor, PorterDuff.Mode.MULTIPLY );
			moreButton.getBackground().setColorFilter( secondaryColor, PorterDuff.Mode.MULTIPLY );
			// Recording the tint here lets updateButtons skip reapplying the same secondary
			// colour.
			moreButton.setTag( R.id.magazine_color, secondaryColor );
		}
	}

	/**
	 * Only IssueAsset arguments cause a refresh, and other notifications are ignored. The work is
	 * posted to the main looper because views may only be changed there.
	 */
	@Override
	public void update( final Observable o, final Object arg )
	{
		if ( arg instanceof IssueAsset )
		{
			final IssueAsset asset = (IssueAsset)arg;

			new Handler( Looper.getMainLooper() ).post( new Runnable()
			{
				@Override
				public void run()
				{
					// An update posted before a rebind is dropped.
					if ( o != issue )
					{
						return;
					}
					// The field is replaced by the asset's own issue before the controls are
					// redrawn from it.
					issue = asset.getIssue();
					updateButtons( issue );
				}
			} );
		}
	}
}
