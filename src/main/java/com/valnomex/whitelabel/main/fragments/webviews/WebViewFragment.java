/*
 * Retained fragment that shows a web page in a WebView under a toolbar with back and optional
 * continue buttons. loadUrl fetches HTML through ApiClient, then on the main thread injects a
 * polling script, attaches the JS bridge for base-URL pages, and renders the HTML or falls back to
 * loading the URL. If the WebView does not exist yet, pendingLoad is set and onCreateView repeats
 * the load. hide fades the view out, pops the back stack and runs the exit callbacks, then the
 * continue callbacks when asked. The bridge's handleKD logs in on a successful result and closes
 * the page with the continue callbacks.
 */
package com.valnomex.whitelabel.main.fragments.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Account;
import unnamed.ActivityWebViewClient;
import androidx.appcompat.app.AlertDialog;
import unnamed.ApiCalls;
import unnamed.ApiClient;
import unnamed.AnimationEndListener;
import unnamed.StringUtils;
import unnamed.Logger;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.LoginManager;
import unnamed.ResultCallback;

public class WebViewFragment extends Fragment
    implements android.view.View.OnClickListener
{
    public class JavaScriptInterface
    {
        @JavascriptInterface
        public void handleKD(String kd)
        {

            try
            {
                JSONObject result = new JSONObject(kd);
                // optString turns a JSON boolean true into "true", so both true and "true" count
                // as success; a missing key gives "" and falls through to the message.
                String isSuccess = result.optString("success");
                if(isSuccess.equals("true"))
                {
                    // getString throws if uid or token is missing, which lands in the catch below,
                    // so no login happens.
                    String uid = result.getString("uid");
                    String token = result.getString("token");
                    Account account = new Account(uid, token, Account.AccountType.User);
                    LoginManager.getInstance().login(account);
                    // hide handles the thread switch itself; true makes the continue callbacks run
                    // after the fade-out.
                    hide(true);
                    return;
                }
                // A failure with an empty or missing message shows nothing; otherwise a snackbar
                // appears if the view still exists.
                String message = result.optString("message", "");
                if(!message.isEmpty())
                {
                    View view = getView();
                    if(view != null)
                        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
                }
            }
            catch(JSONException jsonexception)
            {
                Logger.debugCaught(jsonexception);
            }
        }
    }


    protected Button backButton;
    protected Button continueButton;
    /**
     * Replaced by setContinueCallbacks and run only when the fragment closes through hide(true).
     */
    private ArrayList<Runnable> continueCallbacks;
    private ArrayList<Runnable> exitCallbacks;
    private JavaScriptInterface jsInterface;
    protected ProgressBar progressBar;
    protected String title;
    public String url;
    public WebView webView;
    /**
     * Read only in onCreateView, so it must be set before the view is created to take effect.
     */
    private boolean zoomEnabled;
    protected boolean clearHistory;
    /**
     * Also read only in onCreateView; it decides whether the continue button is wired or hidden.
     */
    protected boolean showContinue;
    /**
     * Set when a fetch finishes before the WebView exists; onCreateView clears it and repeats
     * loadUrl.
     */
    public boolean pendingLoad;
    /**
     * Counts forward navigations not yet undone; the back button shows the title again once it
     * drops to 0 or below.
     */
    private int backCount;


    public WebViewFragment()
    {
        zoomEnabled = true;
        showContinue = false;
        pendingLoad = false;
        backCount = 0;
        // The instance outlives configuration changes, so title, url and the flags survive while
        // the view is rebuilt.
        setRetainInstance(true);
    }

    private void showView()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            fadeInView();
            return;
        } else
        {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run()
                {
                    fadeInView();
                }

            }, 0L);
            return;
        }
    }

    private void fadeInView()
    {
        try
        {
            final View view = getView();
            if(view == null)
                return;
            view.setVisibility(View.VISIBLE);
            Animation animation;
            // Phones slide in from the bottom after 600 ms; tablets fade in after 250 ms.
            if(!StringUtils.isTablet(getContext()))
            {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom);
                animation.setStartOffset(600L);
            } else
            {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                animation.setStartOffset(250L);
            }
            animation.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationStart(Animation animation1)
                {
                    // Makes sure the view is visible when the delayed animation actually starts.
                    view.setVisibility(View.VISIBLE);
                }
            });
            view.startAnimation(animation);
        }
        catch(Exception exception) { }
    }

    private void fadeOutView(final boolean runContinueCallbacks)
    {
        try
        {
            final View view = getView();
            // With no view there is nothing to animate: the back stack is popped and no callbacks
            // run.
            if(view == null)
            {
                getFragmentManager().popBackStack();
                return;
            }
            Animation animation;
            if(!StringUtils.isTablet(getContext()))
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_bottom);
            else
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            animation.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation1)
                {
                    try
                    {
                        // At the end of the animation the view is hidden and popped, exit
                        // callbacks run, then continue callbacks only when requested.
                        view.setVisibility(View.INVISIBLE);
                        FragmentManager fragmentManager = getFragmentManager();
                        if(fragmentManager != null)
                            fragmentManager.popBackStack();
                        if(exitCallbacks != null)
                        {
                            for(Runnable runnable : exitCallbacks)
                            {
                                if(runnable != null)
                                    runnable.run();
                            }
                        }
                        if(runContinueCallbacks && continueCallbacks != null)
                        {
                            for(Runnable runnable : continueCallbacks)
                            {
                                if(runnable != null)
                                    runnable.run();
                            }
                        }
                    }
                    catch(Exception exception1) { }
                }

            });
            view.startAnimation(animation);
        }
        catch(Exception exception) { }
    }

    public JavaScriptInterface getJsInterface()
    {
        // Null until onCreateView has created the interface.
        return jsInterface;
    }

    public void setTitle(String title)
    {
        this.title = title;
        // The title is stored either way so onCreateView and the back-count reset can reuse it.
        if(backButton != null)
            backButton.setText(title);
    }

    @SuppressLint("AddJavascriptInterface")
    public void loadUrl(String url, boolean clearHistory)
    {
        // A null or empty URL changes no state and starts no fetch.
        if(TextUtils.isEmpty(url))
            return;
        this.url = url;
        this.clearHistory = clearHistory;
        ResultCallback callback = new ResultCallback<String>() {
            @Override
            public void onResult(final String html)
            {
                // Without a WebView only pendingLoad is set; onCreateView later calls loadUrl
                // again with the stored url and clearHistory, which fetches again.
                if(webView != null)
                {
                    try
                    {
                        // Posted to the main thread because WebView calls must run there,
                        // whichever thread delivers the result.
                        UiThreadExecutor.runTask("", new Runnable() {

                            @Override
                            public void run()
                            {
                                WebSettings settings = webView.getSettings();
                                if(settings != null)
                                    settings.setCacheMode(ApiCalls.isOnline(getContext()) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                try
                                {
                                    // Polls the page's KD result and hands it to handleKD until it succeeds
                                    webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
                                    // Removing first means a URL outside the base never keeps a
                                    // bridge attached by an earlier load.
                                    webView.removeJavascriptInterface("JSInterface");
                                    // The bridge logs in with what the page hands it, so only the app's own server pages get it
                                    if(WebViewFragment.this.url.startsWith(ApiClient.baseUrl))
                                        webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
                                    // An empty response loads the URL directly; otherwise the HTML
                                    // is rendered with the URL as its base so relative links
                                    // resolve against it.
                                    if(TextUtils.isEmpty(html))
                                    {
                                        webView.loadUrl(WebViewFragment.this.url);
                                        return;
                                    }
                                    webView.loadDataWithBaseURL(WebViewFragment.this.url, html, "text/html", "UTF-8", null);
                                }
                                catch(Exception exception)
                                {
                                    Logger.debugCaught(exception);
                                    // Any failure here closes the page without running the
                                    // continue callbacks.
                                    hide(false);
                                }
                            }
                        }, 0L);
                        return;
                    }
                    catch(Exception exception) { }
                } else
                {
                    pendingLoad = true;
                }
            }

        };
        ApiClient.getAbsolute("WebView", this.url, callback, null);
    }

    public void setZoomEnabled(boolean zoomEnabled)
    {
        this.zoomEnabled = zoomEnabled;
    }

    public void setContinueCallbacks(Runnable runnables[])
    {
        // A null array keeps the current list; otherwise the entries are copied into a new list.
        if(runnables != null)
            continueCallbacks = new ArrayList<>(Arrays.asList(runnables));
    }

    public void onForwardPressed()
    {
        // Each forward step raises the count; for example, two forwards followed by two backs
        // bring it to 0 and restore the title.
        backCount = 1 + backCount;
        backButton.setText(getString(R.string.button_back));
    }

    public void hide(final boolean runContinue)
    {
        // Same main-thread dispatch as showView, so callers on any thread, such as the JS bridge,
        // can close the page.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            fadeOutView(runContinue);
            return;
        } else
        {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run()
                {
                    fadeOutView(runContinue);
                }

            }, 0L);
            return;
        }
    }

    public void setShowContinue(boolean showContinue)
    {
        this.showContinue = showContinue;
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.button_back_webview)
        {
            // Back first walks the WebView's history; with no history left it closes the page
            // without the continue callbacks.
            if(webView.canGoBack())
            {
                webView.goBack();
                backCount = -1 + backCount;
                if(backCount <= 0)
                {
                    String label;
                    if(title != null)
                        label = title;
                    else
                        label = getString(R.string.button_back);
                    backButton.setText(label);
                }
            } else
            {
                hide(false);
            }
        } else
        if(view.getId() == R.id.button_continue)
            hide(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        // Starts hidden; onViewCreated reveals it, with an animation on first creation.
        view.setVisibility(View.INVISIBLE);
        // An empty click listener makes the toolbar consume taps so they do not reach the views
        // beneath it.
        view.findViewById(R.id.toolbar).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view1)
            {
            }

        });
        progressBar = view.findViewById(R.id.progress_bar);
        backButton = view.findViewById(R.id.button_back_webview);
        backButton.setOnClickListener(this);
        if(title != null)
            backButton.setText(title);
        // Without showContinue the button is hidden and the field set to null, so it has no
        // listener.
        if(showContinue)
        {
            continueButton = view.findViewById(R.id.button_continue);
            continueButton.setOnClickListener(this);
            continueButton.setVisibility(View.VISIBLE);
        } else
        {
            continueButton = view.findViewById(R.id.button_continue);
            continueButton.setVisibility(View.GONE);
            continueButton = null;
        }
        jsInterface = new JavaScriptInterface();
        Context context = getContext();
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if(context != null)
            webView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
        // Pinch zoom without on-screen controls, with pages fitted to the screen width.
        if(zoomEnabled)
        {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // The page's alert is shown as a native dialog; the result is confirmed at once,
                // so the script does not wait for the user.
                new AlertDialog.Builder(view.getContext()).setTitle(view.getTitle()).setMessage(message).setPositiveButton(getString(R.string.ok), null).create().show();
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                if(progressBar != null)
                {
                    progressBar.setProgress(newProgress);
                    int visibility;
                    // The bar hides once loading reaches 100 and reappears on the next load.
                    if(newProgress >= 100)
                        visibility = View.GONE;
                    else
                        visibility = View.VISIBLE;
                    progressBar.setVisibility(visibility);
                }
            }

        });
        webView.setWebViewClient(ActivityWebViewClient.create(getContext()).setFragment(this));
        // Replays a load that arrived before the WebView existed.
        if(pendingLoad)
        {
            pendingLoad = false;
            loadUrl(url, clearHistory);
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cookies are cleared when the fragment is destroyed; API 21 and later use the
        // asynchronous call with no callback.
        if(Build.VERSION.SDK_INT >= 21)
            CookieManager.getInstance().removeAllCookies(null);
        else
            CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onDestroyView()
    {
        // On a retained instance the webView field outlives the view tree; it is detached here,
        // and onCreateView assigns the WebView from the new layout.
        if(getRetainInstance() && (webView.getParent() instanceof ViewGroup))
            ((ViewGroup)webView.getParent()).removeView(webView);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Only the first creation animates in; a restored view is simply made visible.
        if(savedInstanceState == null)
            showView();
        else
            view.setVisibility(View.VISIBLE);
    }


}
