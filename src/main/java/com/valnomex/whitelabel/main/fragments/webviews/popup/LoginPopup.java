/*
 * Shows a dialog whose WebView displays the server's login page and turns a successful in-page
 * result into an app login. loadLoginPage fetches the page body through ApiClient, then on the UI
 * thread sets the cache mode, defines a JavaScript poller, registers the PopupJSInterface bridge
 * and loads the fetched HTML, or the plain URL when the body is empty. A successful result passed
 * to handleKD logs the account in, dismisses the popup and runs Options.onContinue. webView is
 * only assigned in onCreate, so a body that arrives earlier sets pendingLoad and onCreate repeats
 * the load.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.views.RoundedLinearLayout;
import com.valnomex.wl.hifimusik.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiCalls;
import unnamed.ApiClient;
import unnamed.Account;
import unnamed.ContextHolder;
import unnamed.Logger;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.LoginManager;
import unnamed.ResultCallback;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.dynamicanimation.animation.DynamicAnimation;

public class LoginPopup extends Dialog implements DialogInterface {

    /**
     * Caller settings: whether the continue button is shown, and a callback, possibly null, that
     * runs both when that button is pressed and after a successful login.
     */
    public static class Options {
        private boolean showContinueButton;
        private Runnable onContinue;

        public Options(boolean showContinueButton, Runnable onContinue) {
            this.showContinueButton = showContinueButton;
            this.onContinue = onContinue;
        }
    }

    /**
     * Set when the fetched page arrives before onCreate has assigned webView; onCreate clears it
     * and calls loadLoginPage again, which fetches the page anew.
     */
    private boolean pendingLoad;

    private RoundedLinearLayout container;

    private JavaScriptInterface javaScriptInterface;

    private boolean canceledOnTouchOutside;

    private Options options;

    private WebView webView;

    /**
     * Starts the fetch right away and does nothing else; jsLoad later decides whether the WebView
     * is ready. Safe to call before or after the dialog is created.
     */
    public void loadLoginPage() {
        final ResultCallback<String> jsLoad = new ResultCallback<String> () {
            @Override
            public void onResult(final String result) {
                if (webView != null) {
                    try {

                        // WebView must be used on the UI thread, so all setup is queued there no
                        // matter which thread delivered the result.
                        UiThreadExecutor.runTask("", new Runnable() {
                            @Override
                            public void run() {

                                // Configure web view
                                if (ApiCalls.isConnected(getContext())) {
                                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                } else {
                                    // Offline, LOAD_CACHE_ELSE_NETWORK uses any cached copy even
                                    // if it has expired, so a page seen before can still appear;
                                    // online the normal cache rules apply.
                                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                }

                                // Load login page after loading js
                                try {
                                    // Define a poller that reports the KD result to the popup interface
                                    webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();" +
                                            "e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500))" +
                                            ":setTimeout(pollKD,500)};");

                                    // The pollKD script above reads KD.getResult(); when a result
                                    // exists it passes it as JSON to PopupJSInterface.handleKD,
                                    // and it schedules itself again after 500 ms unless that
                                    // result has a truthy success. Removing the name first
                                    // replaces any bridge from an earlier load; an added interface
                                    // is only visible to pages loaded afterwards, which is why it
                                    // is registered before the load below.
                                    webView.removeJavascriptInterface("PopupJSInterface");
                                    webView.addJavascriptInterface(new JavaScriptInterface(), "PopupJSInterface");

                                    // If no html loaded yet, just load the login url
                                    if (TextUtils.isEmpty(result)) {
                                        // A null or empty body falls back to letting the WebView
                                        // fetch the login URL itself.
                                        webView.loadUrl(ApiClient.baseUrl + "user/login");
                                    } else {
                                        // Resources are loaded with url domain of /user/login/
                                        webView.loadDataWithBaseURL(ApiClient.baseUrl + "user/login", result, "text/html", "UTF-8", null);
                                    }
                                } catch (Exception e) {
                                    // Any failure while setting up or loading is logged and the
                                    // popup is dismissed.
                                    Logger.debugCaught(e);
                                    dismiss();
                                }
                            }
                        }, 0L);
                    } catch (Exception e) {
                    }
                } else {
                    pendingLoad = true;
                }
            }
        };

        ApiClient.getAbsolute("WebView", ApiClient.baseUrl + "user/login", jsLoad, null);
    }

    /**
     * Returns the instance created in onCreate, or null before it; the bridge registered with the
     * WebView is a separate instance created on each load.
     */
    public JavaScriptInterface getJavaScriptInterface() {
        return javaScriptInterface;
    }

    /**
     * Inflates the layout, animates it in, wires the buttons and configures the WebView before
     * running any deferred load, since loadLoginPage needs webView. options must be non-null here
     * because the continue-button setup reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup a popup with a canceledOnTouchOutside attribute
        setCanceledOnTouchOutside(true);
        setContentView(View.inflate(getContext(), R.layout.login_popup, null));

        // Setup container
        container = findViewById(R.id.container);

        // Runs after the first layout pass: the container is shrunk to scale 0 and springs on both
        // axes back to 1 with medium stiffness and medium-bouncy damping. The listener removes
        // itself so later layouts do not restart the pop-in; below API 16 only the older removal
        // method exists.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.setScaleX(0);
                container.setScaleY(0);

                SpringForce scaleForceX = new SpringForce(1);
                scaleForceX.setStiffness(SpringForce.STIFFNESS_MEDIUM);
                scaleForceX.setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY);

                SpringAnimation animationX = new SpringAnimation(container, DynamicAnimation.SCALE_X);
                animationX.setSpring(scaleForceX);

                SpringForce scaleForceY = new SpringForce(1);
                scaleForceY.setStiffness(SpringForce.STIFFNESS_MEDIUM);
                scaleForceY.setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY);

                SpringAnimation animationY = new SpringAnimation(container, DynamicAnimation.SCALE_Y);
                animationY.setSpring(scaleForceY);

                animationX.start();
                animationY.start();

                if (Build.VERSION.SDK_INT >= 16) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Setup the cancel button
        Button cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Setup the continue button
        if (options.showContinueButton) {
            // The button is only touched when showContinueButton is true; otherwise it keeps the
            // visibility given by the layout.
            Button continueButton = findViewById(R.id.button_continue);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before onContinue runs.
                    dismiss();
                    if (options.onContinue != null) options.onContinue.run();
                }
            });
        }

        // Setup the web view
        webView = findViewById(R.id.login_popup_webview);
        javaScriptInterface = new JavaScriptInterface();

        // JavaScript must be enabled for the poller and bridge to work; the app cache is kept in
        // the app's cache directory.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() { });
        webView.setWebViewClient(ContextHolder.create(getContext()).setPopup(this));

        // Load login page
        if (pendingLoad) {
            pendingLoad = false;
            loadLoginPage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        this.canceledOnTouchOutside = cancel;
    }

    public class JavaScriptInterface {
        /**
         * Called from the page on the WebView's background bridge thread. optString turns both
         * boolean true and the string "true" into "true", so either counts as success; a missing
         * key gives "" and counts as failure. On success both uid and token must be present, or
         * getString throws and the exception is only logged. Example:
         * {"success":false,"message":"Bad"} shows "Bad" in a Snackbar, while an empty message
         * shows nothing.
         */
        @JavascriptInterface
        public void handleKD(String s) {
            // Check if the loaded KD is success
            try {
                JSONObject status = new JSONObject(s);
                if (status.optString("success").equals("true")) {

                    String uid = status.getString("uid");
                    String token = status.getString("token");

                    // If we are logged successfully we return with callback

                    Account account = new Account(uid, token, Account.AccountType.User);
                    LoginManager.getInstance().login(account);

                    LoginPopup.this.dismiss();
                    if (options.onContinue != null) options.onContinue.run();
                } else {
                    String error = status.optString("message", "");
                    if (!error.isEmpty() && container != null) {
                        Snackbar.make(container, error, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                Logger.debugCaught(e);
            }
        }
    }

    /**
     * Uses MainApplication's current activity as context, with no continue button and no callback.
     */
    protected LoginPopup() {
        this(MainApplication.getCurrentActivity(), new Options(false, null));
    }

    public LoginPopup(Context context, Options options) {
        super(context, R.style.LoginPopup_Dialog);
        this.options = options;
    }

}
