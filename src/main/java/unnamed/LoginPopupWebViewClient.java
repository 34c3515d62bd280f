package unnamed;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.main.fragments.webviews.popup.LoginPopup;

/**
 * Basic WebViewClient for the login popup
 *
 * @see com.valnomex.whitelabel.main.fragments.webviews.popup.LoginPopup
 * @see FragmentWebViewClient
 */
public class LoginPopupWebViewClient extends WebViewClient
{

	private LoginPopup popup;

	public LoginPopupWebViewClient setPopup( LoginPopup popup )
	{
		this.popup = popup;
		return this;
	}


	@SuppressLint ( "AddJavascriptInterface" )
	@Override
	public void onPageFinished( WebView view, String url )
	{
		super.onPageFinished( view, url );

		if ( view == null ) return;

		// Without a popup there is no receiver, so the poller is not installed.
		if ( popup != null )
		{
			view.loadUrl( "javascript:var pollKD=function(){var e=KD.getResult();e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};" );
			// Only the app's own server pages get the bridge, which logs in with what the page hands it.
			if ( url != null && url.startsWith( ApiClient.baseUrl ) ) view.addJavascriptInterface( popup.getJavaScriptInterface(), "PopupJSInterface" );

			// Run on the browser.
			view.loadUrl( "javascript:pollKD()" );
		}
	}

	@Override
	public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
	{
		// Missing files, DNS failures and 404 blank the page and close the popup.
		if ( errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_HOST_LOOKUP || errorCode == 404 )
		{
			if ( view == null ) return;

			// Clear the WebView.
			view.loadUrl( "about:blank" );

			// Close the popup.
			if ( popup != null )
			{
				popup.dismiss();
			}
		}
		else
		{
			super.onReceivedError( view, errorCode, description, failingUrl );
		}
	}

	@Override
	public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error )
	{
		super.onReceivedSslError( view, handler, error );
	}

	@Override
	public boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		// A page off the app's own server gets no bridge.
		if ( !url.startsWith( ApiClient.baseUrl ) ) view.removeJavascriptInterface( "PopupJSInterface" );
		return super.shouldOverrideUrlLoading( view, url );
	}

}
