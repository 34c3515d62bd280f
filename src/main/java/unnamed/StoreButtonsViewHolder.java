/*
 * Fills a store row's LinearLayout with action buttons. bindItem empties the container, lays it
 * out horizontally on tablets and vertically otherwise, and adds a single subscribe button when
 * the model has subscriptions. It then merges external buttons from the settings option
 * "external_buttons" into the model's list and adds one button per external URL not already shown.
 * Every button carries a button_type tag ("subscription" or "external") and a button_value tag
 * with the object it stands for.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.internal.LinkedTreeMap;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings ( "unchecked" )
public class StoreButtonsViewHolder extends StoreItemViewHolder
{
	private LinearLayout buttonsContainer;

	public StoreButtonsViewHolder( View itemView )
	{
		super( itemView );

		buttonsContainer = (LinearLayout)itemView;
	}

	// The cast requires params from inflating with buttonsContainer as parent. Tablets get 5dp top
	// and bottom, 10dp right and vertical centring; phones get 5dp on all sides and horizontal
	// centring. At dp 2.0 that is 10px and 20px.
	private void addButton( View button, boolean isTablet, float dp )
	{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)button.getLayoutParams();
		if ( isTablet )
		{
			lp.gravity = Gravity.CENTER_VERTICAL;
			int margin = (int)( 5 * dp );
			lp.setMargins( 0, margin, (int)( 10 * dp ), margin );
		}
		else
		{
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			int margin = (int)( 5 * dp );
			lp.setMargins( margin, margin, margin, margin );
		}

		buttonsContainer.addView( button, lp );
	}

	@Override
	public void bindItem( Object item, Activity activity )
	{
		if ( !( item instanceof Buttons ) ) return;

		Buttons buttons = (Buttons)item;
		LayoutInflater inflater = LayoutInflater.from( activity );
		boolean isTablet = StringUtils.isTablet( activity );

		// Clearing first keeps a rebound row from stacking buttons from earlier binds.
		buttonsContainer.removeAllViews();

		if ( isTablet )
		{
			buttonsContainer.setOrientation( LinearLayout.HORIZONTAL );
		}
		else
		{
			buttonsContainer.setOrientation( LinearLayout.VERTICAL );
		}

		List<Subscription> subscribeBtns = buttons.getSubscriptions();
		List<ExternalButton> externalBtns = buttons.getExternalButtons();

		// Pixels per density-independent pixel, for example 3.0 on a density-3 screen.
		float dp = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics() );

		if ( subscribeBtns != null && !subscribeBtns.isEmpty() )
		{
			ButtonHolder button = new ButtonHolder( inflater.inflate( R.layout.holder_store_button, buttonsContainer, false ) );
			button.bind( activity.getString( R.string.button_subscribe ) );
			addButton( button.itemView, isTablet, dp );
			button.itemView.setTag( R.id.button_type, "subscription" );
			// The value is the whole Buttons model, not a single subscription.
			button.itemView.setTag( R.id.button_value, buttons );
		}

		// Add possible external buttons from the app settings also.
		try
		{
			Object options = SettingsManager.getInstance().getSettings( false ).getOptions().get( "external_buttons" );
			if ( options instanceof List )
			{
				if ( externalBtns == null )
				{
					externalBtns = new ArrayList<>();
				}

				// Gson yields JSON objects as LinkedTreeMap, so other entry types are skipped.
				// Entries without a URL or text, or already in the list, are not added.
				for( Object obj : (List<Object>)options )
				{
					if ( obj instanceof LinkedTreeMap )
					{
						ExternalButton ext = new ExternalButton( (LinkedTreeMap<String, String>)obj );
						if ( !TextUtils.isEmpty( ext.getUrl() ) && !TextUtils.isEmpty( ext.getButtonText() ) && ! externalBtns.contains( ext ) )
						{
							externalBtns.add( ext );
						}
					}
				}
			}
		}
		catch ( NullPointerException e ) {}

		synchronized ( this )
		{
			// Add new external buttons discovered.
			if ( externalBtns != null && !externalBtns.isEmpty() )
			{
				int containerChildrenCount = buttonsContainer.getChildCount();

				for ( ExternalButton button : externalBtns )
				{
					boolean exists = false;

					// Compares only against children tagged with an ExternalButton, so the
					// subscribe button never blocks an external one.
					for ( int i = 0; i < containerChildrenCount; i++ )
					{
						View v = buttonsContainer.getChildAt( i );
						Object tag = v.getTag( R.id.button_value );

						if ( tag != null && tag instanceof ExternalButton )
						{
							ExternalButton btn = (ExternalButton)tag;
							if ( btn.getUrl().equals( button.getUrl() ) )
							{
								exists = true;
							}
						}
					}

					if ( !exists )
					{
						ButtonHolder holder = new ButtonHolder( inflater.inflate( R.layout.holder_store_button, buttonsContainer, false ) );
						holder.bind( button.getButtonText() );
						addButton( holder.itemView, isTablet, dp );
						holder.itemView.setTag( R.id.button_type, "external" );
						holder.itemView.setTag( R.id.button_value, button );
						// The count grows with each added button so a later entry with the same
						// URL finds it; two entries sharing a URL yield one button.
						containerChildrenCount++;
					}
				}
			}
		}
	}
}
