/*
 * Shows one URL in a WebView with JavaScript on, a WebChromeClient that drives the progress bar,
 * and an external-link button tagged with the same URL. openExternalLink asks for confirmation in
 * a dialog. It then pops the back stack through the entry named after WebFragment and opens the
 * address in another app. The instance is retained across configuration changes, so its fields
 * outlive its views.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.valnomex.wl.hifimusik.R;
import androidx.appcompat.app.AlertDialog;

public class WebFragment extends Fragment {

    protected boolean disableShareButton;
    protected WebView webView;
    protected ImageView externalButton;
    protected ProgressBar progressBar;
    protected String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its url and flag, across activity recreation; only the views
        // are rebuilt.
        setRetainInstance(true);
    }

    protected void loadContent() {
        // webView and externalButton must both be set before this runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // A progress of 45 shows the bar at 45; a progress of 100 hides it.
                    progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(ActivityWebViewClient.create(getActivity()));
        // The tag carries the URL to openExternalLink, which reads it back from the clicked view.
        externalButton.setTag(url);
        webView.loadUrl(url);
        if (disableShareButton) {
            externalButton.setVisibility(View.GONE);
        }
    }

    protected void openExternalLink(View view) {
        if (view.getTag() == null || !(view.getTag() instanceof String)) {
            return;
        }
        final String target = (String) view.getTag();
        final String possibleWebAddress;
        // Only the scheme test ignores case; paths and queries may be case-sensitive.
        final String lowerTarget = target.toLowerCase();
        if (lowerTarget.startsWith("http://") || lowerTarget.startsWith("https://")) {
            possibleWebAddress = target;
        } else {
            possibleWebAddress = "http://" + target;
        }
        new AlertDialog.Builder(getContext()).setTitle(possibleWebAddress)
        .setMessage(getString(R.string.external_button_message)).setCancelable(true)
        .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The pop happens before the new activity starts, and it stays in effect even if
                // starting that activity then fails.
                getFragmentManager().popBackStack(WebFragment.class.getSimpleName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(possibleWebAddress));
                try {
                    // Throws when no app can handle the address; the exception is logged and
                    // reported to Crashlytics instead of propagating.
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.verboseCaught(e);
                    Crashlytics.logException(e);
                }
            }
        }).show();
    }

}
