package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.http.SslError;
import com.google.android.material.snackbar.Snackbar;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.wl.hifimusik.R;

/**
 * Web view client for web view fragments. It installs a JS poller that forwards KD.getResult() to
 * JSInterface.handleKD every 500 ms until the result reports success.
 */
public class FragmentWebViewClient extends WebViewClient
{
	protected Activity	activity;
	private WebViewFragment fragment;

	public FragmentWebViewClient setFragment( WebViewFragment webViewFragment )
	{
		this.fragment = webViewFragment;
		return this;
	}

	@SuppressLint ( "AddJavascriptInterface" )
	@Override
	public void onPageFinished( WebView view, String url )
	{
		super.onPageFinished( view, url );

		if ( view == null ) return;

		// With no activity or fragment there is nothing to receive results, so nothing is
		// injected.
		if ( activity != null && fragment != null )
		{
			view.loadUrl( "javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};" );
			// Defines pollKD and binds the bridge before the next line starts polling; only the app's
			// own server pages get the bridge, which logs in with what the page hands it.
			if ( url != null && url.startsWith( ApiClient.baseUrl ) ) view.addJavascriptInterface( fragment.getJsInterface(), "JSInterface" );

			// Run on the browser.
			view.loadUrl( "javascript:pollKD()" );
		}
	}

	@Override
	public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
	{
		// Missing files, DNS failures and 404 are shown as offline: the page is blanked, the
		// fragment is hidden and a snackbar is shown.
		if ( errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_HOST_LOOKUP || errorCode == 404 )
		{
			if ( view == null ) return;

			// Clear the WebView.
			view.loadUrl( "about:blank" );

			// Hide this particular fragment.
			if ( fragment != null )
			{
				fragment.hide( false );
			}

			if ( activity instanceof BaseActivity )
			{
				Snackbar s = ( (BaseActivity)activity ).makeSnackbar( R.string.no_internet_connection, Snackbar.LENGTH_LONG );
				if ( s != null ) s.show();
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

	/**
	 * Take control for the mailto:-links.
	 */
	@Override
	public boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		// Mailto links open an email intent and are not loaded. Every other URL notifies the
		// fragment and then falls back to default handling.
		if ( activity != null && url.startsWith( "mailto:" ) )
		{
			MailTo mt = MailTo.parse( url );
			Intent emailIntent = StringUtils.createEmailIntent( mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc() );
			activity.startActivity( emailIntent );
			return true;
		}

		if ( fragment != null )
		{
			// Let the fragment check this thing.
			fragment.onForwardPressed();
			// A page off the app's own server gets no bridge.
			if ( !url.startsWith( ApiClient.baseUrl ) ) view.removeJavascriptInterface( "JSInterface" );
		}

		return super.shouldOverrideUrlLoading( view, url );
	}
}
