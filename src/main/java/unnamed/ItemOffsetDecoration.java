package unnamed;

import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 * Offset decoration for the RecyclerView, applied to items of view type 5.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration
{

	/** The default spacing as pixels. */
	private int spacing;

	/** A reference to the adapter used. */
	private RecyclerView.Adapter adapter;

	public ItemOffsetDecoration( int spacing, RecyclerView.Adapter adapter )
	{
		this.spacing = spacing;
		this.adapter = adapter;
	}

	/**
	 * Only view type 5 gets left, right and bottom spacing. Other items keep zero offsets, and
	 * with no adapter nothing is offset.
	 */
	@Override
	public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
	{
		if ( this.adapter == null ) return;

		final int childPos = parent.getChildAdapterPosition( view );
		if ( this.adapter.getItemViewType( childPos ) == 5 )
		{
			outRect.left = spacing;
			outRect.right = spacing;
			outRect.bottom = spacing;
		}
	}

}
