/*
 * Warms web pages ahead of use by loading each one once in a short-lived WebView. The constructor
 * subscribes to the settings and store singletons. Each type-1 event passes its user button or
 * external button URLs to preloadUrl, leaving out mailto: links and those flagged not to
 * pre-cache. preloadUrl records the URL in openedUrls and posts the WebView work through
 * UiThreadExecutor.
 */
package unnamed;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.androidannotations.api.UiThreadExecutor;

/**
 * Preloads the links of fetched settings pages and store buttons in a WebView.
 * Listens to SettingsManager and StoreFetchManager.
 */
public class LinkPreloader implements Observer {

	/**
	 * Registering here means events arrive as soon as the object exists; the shown code never
	 * removes these observers.
	 */
	public LinkPreloader(BaseActivity activity) {
		appContext = activity.getApplicationContext();
		openedUrls = new ArrayList<String>();
		SettingsManager.getInstance().addObserver(this);
		StoreFetchManager.getInstance().addObserver(this);
	}
	
	@SuppressWarnings("deprecation")
	private void preloadUrl(final Context context, final String url) {
		try {
			
			// Each URL is preloaded once; later settings or store events skip it.
			if(openedUrls.contains(url)) {
				return;
			}
			openedUrls.add(url);
			
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					// A one-element array lets the anonymous client below clear the WebView
					// reference, since captured locals must be effectively final.
					final WebView[] webViews = new WebView[1];
					webViews[0] = new WebView(context);
					webViews[0].setWebViewClient(new WebViewClient() {
						@Override
						public void onLoadResource(WebView view,
								String url) {
							// The view is destroyed on its first resource load, so only the start
							// of the page is fetched; any exception from destroy is swallowed.
							try {
								super.onLoadResource(view, url);
								webViews[0].destroy();
								webViews[0] = null;
							} catch(Exception e) {}
						}
						
						@Override
						public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
							super.onReceivedSslError(view, handler, error);
						}
						
						
						// Redirects and clicked links load in the same view, and returning true
						// keeps any other app from handling them.
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							try {
								view.loadUrl(url);
							} catch(Exception e) {
								
							}
							return true;
						}
					});
					
					webViews[0].loadUrl(url);
				}
			};
			
			// Posted through UiThreadExecutor with no delay so the WebView is created on the executor's
			// thread rather than the observer's.
			UiThreadExecutor.runTask("", runner, 0);
		} catch(Exception e) {
			
		}
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof SettingsEvent) {
			final SettingsEvent e = (SettingsEvent)data;
			if(e.getType() == 1) {
				for (PageConfig page : e.getSettings().getUserButtons()) {
					String url = page.getUrl();
					if(!url.startsWith("mailto:") && !page.isDoNotPreCache()) {
						// Open the page events url.
						preloadUrl(appContext, url);
					}
				}
			}
		} else if(data instanceof StoreEvent) {
			final StoreEvent e = (StoreEvent)data;
			if(e.getType() == 1) {
				StoreObject obj = e.getStoreObject();
				// Events with no store object or no buttons return without preloading anything,
				// and so does a null button list below.
				if(obj == null || !obj.hasButtons()) {
					return;
				}
				
				List<ExternalButton> externalButtons = obj.getButtons().getExternalButtons();
				if(externalButtons == null) {
					return;
				}
				
				for (ExternalButton externalButton : externalButtons) {
					String url = externalButton.getUrl();
					if(!url.startsWith("mailto:") && !externalButton.isDoNotPreCache()) {
						// Open the page events url.
						preloadUrl(appContext, url);
					}
				}
			}
		}
	}
	
	private android.content.Context appContext;
	/**
	 * Grows by one entry per new URL and is never cleared, so a URL seen once is skipped for the
	 * life of this object.
	 */
	private ArrayList<String> openedUrls;
	
}
