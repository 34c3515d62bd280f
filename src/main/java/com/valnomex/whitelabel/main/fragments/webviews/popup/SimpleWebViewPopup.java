/*
 * Shows a dialog whose WebView loads a caller-chosen URL directly, with back navigation on the
 * cancel button and an optional continue button. Builder collects the URL, cancel label, continue
 * visibility and callbacks; Builder.show builds the popup, queues loadPage and shows it. loadPage
 * runs on the UI thread: it sets the cache mode, defines a JavaScript poller, exposes the
 * PopupJSInterface bridge only for URLs under ApiClient.baseUrl and loads the URL. A successful
 * result reaching handleKD logs the account in, dismisses the popup and runs every onContinue
 * callback in order.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.annotation.SuppressLint;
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

import com.valnomex.whitelabel.views.RoundedLinearLayout;
import com.valnomex.wl.hifimusik.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Account;
import unnamed.ApiCalls;
import unnamed.ApiClient;
import unnamed.Logger;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.LoginManager;
import unnamed.SimpleWebViewPopupHandlerContext;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.dynamicanimation.animation.DynamicAnimation;

public class SimpleWebViewPopup extends Dialog implements DialogInterface {

    /**
     * The Builder itself is kept as the popup's options, so its fields are read when onCreate and
     * loadPage run, not copied at build time.
     */
    public static class Builder {

        private final Context context;

        private String url;

        /**
         * Run in array order after continue is pressed or after a successful login; null means no
         * callbacks.
         */
        private Runnable[] onContinue;

        /**
         * A non-empty value replaces the layout's label at creation; after back navigation the
         * label returns to this value if non-null, otherwise to R.string.cancel.
         */
        private String cancelText;

        /**
         * False by default, which hides the continue button with GONE.
         */
        private boolean continueVisible;

        public Builder(Context context) {
            this.context = context;
            this.continueVisible = false;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setContinueVisible(boolean continueVisible) {
            this.continueVisible = continueVisible;
            return this;
        }

        public Builder setOnContinue(Runnable[] onContinue) {
            this.onContinue = onContinue;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        @SuppressLint("Override")
        public SimpleWebViewPopup build() {
            return new SimpleWebViewPopup(context, this);
        }

        /**
         * loadPage only queues its work on the UI thread, so calling it before show is fine; if
         * webView is still unset when that work runs, pendingLoad defers the load to onCreate.
         */
        public SimpleWebViewPopup show() {
            SimpleWebViewPopup popup = build();
            popup.loadPage();
            popup.show();
            return popup;
        }
    }

    private Builder options;

    /**
     * Set when the queued load ran before onCreate assigned webView; onCreate clears it and calls
     * loadPage again.
     */
    private boolean pendingLoad;

    private Button cancelButton;

    private RoundedLinearLayout container;

    private JavaScriptInterface javaScriptInterface;

    private boolean canceledOnTouchOutside;

    private WebView webView;

    /**
     * Number of back steps for which the cancel button is labelled Back; raised by showBackButton
     * and lowered on each back press.
     */
    private int backCount;

    public SimpleWebViewPopup(Context context, Builder options) {
        super(context, R.style.LoginPopup_Dialog);

        pendingLoad = false;
        backCount = 0;
        this.options = options;
    }

    /**
     * Unlike the fetching popups, this loads the URL straight into the WebView. webView is checked
     * when the queued task runs, not when loadPage is called.
     */
    public void loadPage() {
        try {

            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {

                    // Check if web view is attached
                    if (webView != null) {

                        // Configure web view
                        WebSettings settings = webView.getSettings();

                        // Online the normal cache rules apply; offline, cached copies are used
                        // even when expired.
                        if (settings != null) {
                            if (ApiCalls.isConnected(getContext())) {
                                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                            } else {
                                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                            }
                        }

                        try {
                            // Define a poller that reports the KD result to the popup interface
                            webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();" +
                                    "e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500))" +
                                    ":setTimeout(pollKD,500)};");

                            // The pollKD script above reads KD.getResult() and forwards any result
                            // as JSON to handleKD, retrying every 500 ms until a result has a
                            // truthy success. Removing the name first drops any earlier bridge; a
                            // URL outside ApiClient.baseUrl gets none, so its page cannot reach
                            // handleKD. A null url throws in startsWith, and the catch below logs
                            // it and dismisses.
                            webView.removeJavascriptInterface("PopupJSInterface");
                            // Only the app's own server pages get the bridge, which logs in with what the page hands it
                            if (options.url.startsWith(ApiClient.baseUrl)) {
                                webView.addJavascriptInterface(new JavaScriptInterface(), "PopupJSInterface");
                            }

                            // Load the given page
                            webView.loadUrl(options.url);

                        } catch (Exception e) {
                            Logger.debugCaught(e);
                            dismiss();
                        }
                    } else {
                        pendingLoad = true;
                    }
                }
            }, 0L);
        } catch (Exception e) {
        }
    }

    public JavaScriptInterface getJavaScriptInterface() {
        return javaScriptInterface;
    }

    /**
     * cancelButton is assigned in onCreate, so this must be called after creation. Example: two
     * calls give backCount 2; the first cancel press goes back and leaves 1 with the Back label,
     * the second reaches 0 and restores the cancel label.
     */
    public void showBackButton() {
        backCount++;
        cancelButton.setText(R.string.button_back);
    }

    /**
     * Builds the UI from the Builder's settings; webView is assigned before the deferred load
     * because loadPage needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup a popup with a canceledOnTouchOutside attribute
        setCanceledOnTouchOutside(true);
        setContentView(View.inflate(getContext(), R.layout.login_popup, null));

        // Setup container
        container = findViewById(R.id.container);

        // Pops the container in once after the first layout: scale starts at 0 and springs back to
        // 1 on both axes, then the listener removes itself, with the older method name used below
        // API 16.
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

        // Set cancel button texts
        cancelButton = findViewById(R.id.button_cancel);
        // A null or empty cancelText keeps the layout's label.
        if (!TextUtils.isEmpty(options.cancelText)) {
            cancelButton.setText(options.cancelText);
        }

        // Setup the cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the WebView has history the button steps back instead of closing; it
                // dismisses only when there is none. The label is restored once backCount reaches
                // zero or below, which also covers history steps not counted by showBackButton.
                if (webView.canGoBack()) {

                    webView.goBack();

                    backCount--;
                    if (backCount <= 0) {
                        cancelButton.setText(options.cancelText != null ?
                                options.cancelText : getContext().getString(R.string.cancel));
                    }
                } else {
                    dismiss();
                }
            }
        });

        // Setup the continue button
        Button continueButton = findViewById(R.id.button_continue);
        if (options.continueVisible) {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then runs each callback in array order.
                    dismiss();
                    if (options.onContinue != null) {
                        for (Runnable runnable : options.onContinue) {
                            runnable.run();
                        }
                    }
                }
            });
        } else {
            continueButton.setVisibility(View.GONE);
        }

        // Setup the web view
        webView = findViewById(R.id.login_popup_webview);
        javaScriptInterface = new SimpleWebViewPopup.JavaScriptInterface();

        webView.getSettings().setSavePassword(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
        // The WebViewClient from SimpleWebViewPopupHandlerContext is given this popup through
        // setPopup.
        webView.setWebViewClient(SimpleWebViewPopupHandlerContext.create(getContext()).setPopup(this));

        // Load the page if it was requested before the web view existed
        if (pendingLoad) {
            pendingLoad = false;
            loadPage();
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
         * Page-side result handler on the bridge thread: "success" as boolean true or the string
         * "true" logs in the uid and token as a User account, dismisses the popup and runs every
         * onContinue callback; a missing uid or token throws and is only logged. Any other result
         * shows a non-empty message in a Snackbar once the container exists.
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

                    SimpleWebViewPopup.this.dismiss();

                    if (options.onContinue != null) {
                        for (Runnable runnable : options.onContinue) {
                            runnable.run();
                        }
                    }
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
}
