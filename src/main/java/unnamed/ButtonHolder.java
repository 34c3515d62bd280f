/*
 * Shows a plain Button with a label and colours it from the app's button styling. An empty label
 * hides the button. Otherwise it sets the text unchanged, adds an optional text shadow and tints
 * the background with the primary colour.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

public class ButtonHolder extends RecyclerView.ViewHolder {

    private Button button;

    public ButtonHolder(View itemView) {
        super(itemView);
        button = (Button) itemView;
    }

    public void bind(String label) {
        if (button == null) {
            return;
        }
        // A null or empty label sets GONE, so the button takes no space in the layout.
        if (TextUtils.isEmpty(label)) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(label);
        // A null transformation method shows the label exactly as given, with no all-caps from the
        // theme.
        button.setTransformationMethod(null);
        button.setVisibility(View.VISIBLE);

        AppSettings settings = SettingsManager.getInstance().getSettings(true);
        ButtonStyling buttonStyling = settings.getButtonStyling();

        if (buttonStyling.getDropShadow()) {
            StringUtils.addTextShadow(button);
        }

        Drawable buttonBg = button.getBackground();
        if (buttonBg == null) {
            return;
        }
        // MULTIPLY tints while keeping the drawable's shading; a colour string that
        // Color.parseColor rejects leaves the background untinted.
        try {
            int primaryColor = Color.parseColor(buttonStyling.getPrimaryColor());

            buttonBg.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {}
    }
}
