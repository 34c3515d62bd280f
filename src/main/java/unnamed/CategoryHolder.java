/*
 * Binds a Category heading row: the title, plus a "more" button that carries the category id as
 * its tag. Whether the button shows is fixed when the holder is built. A category with no
 * magazines hides the whole row.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import java.util.List;

public class CategoryHolder extends StoreItemViewHolder {

    private TextView title;
    private Button moreButton;

    /**
     * withMore comes from the view type the adapter picked; it is applied once here, not on each
     * bind.
     */
    public CategoryHolder(View itemView, boolean withMore) {
        super(itemView);

        title = itemView.findViewById(R.id.issue_title);
        moreButton = itemView.findViewById(R.id.category_more_button);
        moreButton.setVisibility(withMore ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindItem(Object object, Activity activity) {
        if (!(object instanceof Category)) {
            return;
        }
        Category category = (Category) object;
        List<Magazine> magazines = category.getMagazines();

        // A null or empty list sets the row to GONE; the VISIBLE below is needed because a reused
        // holder may have been hidden by an earlier bind.
        if (magazines == null || magazines.isEmpty()) {
            itemView.setVisibility(View.GONE);
            return;
        }

        itemView.setVisibility(View.VISIBLE);

        title.setText(category.getName() == null ? "" : category.getName());

        moreButton.setTag(category.getId());
    }
}
