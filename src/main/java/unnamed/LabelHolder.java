/*
 * Binds a String row as the title text; any other object leaves the view unchanged.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valnomex.wl.hifimusik.R;

public class LabelHolder extends StoreItemViewHolder {

    private TextView title;

    public LabelHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.issue_title);
    }

    @Override
    public void bindItem(Object object, Activity activity) {
        if (!(object instanceof String)) {
            return;
        }

        String label = (String) object;
        title.setText(label);
    }
}
