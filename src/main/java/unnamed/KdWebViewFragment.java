package unnamed;

import android.webkit.WebSettings;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import org.androidannotations.api.UiThreadExecutor;

public class KdWebViewFragment extends WebViewFragment
{
	@Override
	public void loadUrl( final String url, final boolean clearHistory )
	{
		if ( url == null ) return;

		this.url = url;
		this.clearHistory = clearHistory;

		// Deferred; if the web view does not exist yet, the load is flagged as pending.
		UiThreadExecutor.runTask( "", new Runnable()
		{
			@Override
			public void run()
			{
				if ( webView != null )
				{
					WebSettings settings = webView.getSettings();
					if ( settings != null )
					{
						// Offline, cached content is preferred over a failing network fetch.
						settings.setCacheMode( ApiCalls.isOnline( getContext() ) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK );
					}

					try
					{
						webView.loadUrl( "javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};" );
						// The interface is removed before it is added so JSInterface is never
						// registered twice.
						webView.removeJavascriptInterface( "JSInterface" );
						// Only the app's own server pages get the bridge, which logs in with what the page hands it.
						if ( KdWebViewFragment.this.url.startsWith( ApiClient.baseUrl ) )
							webView.addJavascriptInterface( new JavaScriptInterface(), "JSInterface" );
						webView.loadUrl( KdWebViewFragment.this.url );
					}
					catch ( Exception e )
					{
						Logger.debugCaught( e );
						hide( false );
					}
				}
				else
				{
					pendingLoad = true;
				}
			}
		}, 0 );
	}
}
