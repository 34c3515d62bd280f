/*
 * Placeholder for unknown view types; each bind hides its view, so the row shows nothing.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class EmptyHolder extends StoreItemViewHolder {
    public EmptyHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindItem(Object object, Activity activity) {
        itemView.setVisibility(View.GONE);
    }
}
