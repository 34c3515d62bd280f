package unnamed;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.main.fragments.webviews.popup.SimpleWebViewPopup;

/**
 * WebView client for a SimpleWebViewPopup that hooks result polling into each loaded page and
 * closes the popup on some load errors.
 */
public class SimpleWebViewPopupHandler extends WebViewClient {
  private SimpleWebViewPopup popup;

  /**
   * Returns this so the call can be chained right after construction.
   */
  public SimpleWebViewPopupHandler setPopup(SimpleWebViewPopup popup) {
    this.popup = popup;
    return this;
  }

  @SuppressLint("AddJavascriptInterface")
  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    if (view == null) {
      return;
    }

    // The interface is registered only after the function definition is loaded, and pollKD is
    // started after that, so the script can call PopupJSInterface once it runs.
    if (popup != null) {
      // Defines pollKD, which checks KD.getResult every 500 ms, passes any result to the popup as
      // JSON and stops polling once the result reports success.
      view.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");

      // Only the app's own server pages get the bridge, which logs in with what the page hands it.
      if (url != null && url.startsWith(ApiClient.baseUrl)) {
        view.addJavascriptInterface(popup.getJavaScriptInterface(), "PopupJSInterface");
      }

      view.loadUrl("javascript:pollKD()");
    }
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    // If 404 (not found), ERROR_HOST_LOOKUP (host lookup failed) or ERROR_FILE_NOT_FOUND (can't load file) then just close the popup, otherwise default behaviour.
    if ((errorCode == 404 || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_FILE_NOT_FOUND)) {
      if (view == null) {
        return;
      }
      // Blanks the page before closing so the error page is not left showing.
      view.loadUrl("about:blank");
      if (popup != null) {
        popup.dismiss();
      }
    } else {
      super.onReceivedError(view, errorCode, description, failingUrl);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    super.onReceivedSslError(view, handler, error);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // popup is not null-checked here, so setPopup must be called before any navigation happens.
    popup.showBackButton();
    // A page off the app's own server gets no bridge.
    if (!url.startsWith(ApiClient.baseUrl)) {
      view.removeJavascriptInterface("PopupJSInterface");
    }
    return super.shouldOverrideUrlLoading(view, url);
  }
}
