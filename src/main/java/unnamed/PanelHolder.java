package unnamed;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.valnomex.whitelabel.managers.store.model.Panel;

/**
 * Web content panel; the item view itself must be a WebView, with JavaScript on.
 */
public class PanelHolder extends StoreItemViewHolder {

    private WebView webView;

    public PanelHolder(View itemView) {
        super(itemView);

        webView = (WebView) itemView;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void bindItem(Object object, Activity activity) {
        if (!(object instanceof Panel)) {
            return;
        }

        final Panel panel = (Panel) object;
        webView.loadUrl(panel.getUrl());

        // Height is width × aspect ratio; for example 1080 × 0.5 gives 540. It is set once the
        // view is laid out, as before that the width is 0, and a new layout is asked for.
        webView.post(new Runnable() {
            @Override
            public void run() {
                int height = (int) (webView.getWidth() * panel.getAspectRatio());

                webView.getLayoutParams().height = height;
                webView.requestLayout();
            }
        });
    }
}
