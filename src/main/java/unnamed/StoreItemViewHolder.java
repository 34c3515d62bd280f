/*
 * Base store row holder that tags its item view with itself; subclasses fill the row in bindItem.
 */
package unnamed;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public abstract class StoreItemViewHolder extends RecyclerView.ViewHolder
{
	public StoreItemViewHolder( View itemView )
	{
		super( itemView );
		itemView.setTag( this );
	}

	public abstract void bindItem( Object storeItem, Activity activity );
}
