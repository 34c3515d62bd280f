/*
 * Application object that sets up shared services when the process starts and tracks which
 * activity is in front. onCreate runs in a fixed order: crash reporting, the memory cache limit
 * from the heap size, page storage, the API client and settings. It then adds the request headers
 * that use those two, the issue cache and analytics, and last the image pipeline built on the API
 * client's HTTP client. Finally it registers itself for activity lifecycle callbacks, which keep
 * currentActivity and startedActivityCount current for the static getters.
 */
package com.valnomex.whitelabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.valnomex.wl.hifimusik.R;

import java.util.Locale;

import unnamed.StringUtils;
import unnamed.ApiClient;
import unnamed.CrashReporter;
import unnamed.Logger;
import unnamed.GoogleAnalyticsManager;
import unnamed.IssueCache;
import unnamed.MemoryCache;
import androidx.multidex.MultiDex;
import unnamed.PageDownloader;
import unnamed.SettingsManager;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * The last BaseActivity to be created or started; other activity types leave it unchanged, and
     * nothing here resets it.
     */
    private static BaseActivity currentActivity;
    /**
     * Counts started activities of every type, raised on start and lowered on stop; only lifecycle
     * callbacks change it.
     */
    private static int startedActivityCount;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * True before the first activity starts and again once every started activity has stopped.
     */
    public static boolean isInBackground() {
        return (startedActivityCount == 0);
    }

    /**
     * Moves the first_run flag into the settings store, then registers the tracking headers with
     * ApiClient.
     */
    @SuppressLint("HardwareIds")
    private void initTrackingHeaders() {
        String pkg = getPackageName();
        String prefsName = pkg + "_preferences";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        boolean isFirstAppRun = true;

        // Migration from the package-named default preferences file: the old key is read once and
        // removed. Example: an old first_run=false ends up as false in the new store; when the old
        // key is absent, the run counts as a first run.
        if (prefs.contains("first_run")) {
            isFirstAppRun = prefs.getBoolean("first_run", true);
            prefs.edit().remove("first_run").apply();
        }

        prefs = SettingsManager.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // False is copied only when the settings store has no value yet, so an existing value
        // wins, and a first run writes nothing.
        if (!prefs.contains("first_run") &&
            !isFirstAppRun) {
            editor
                .putBoolean("first_run", false)
                .apply();
        }

        // Stays "Unknown" when the package lookup fails, and then also appears in the user agent.
        String versionName = "Unknown";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException x) {
            Logger.debugCaught(x);
        }

        ApiClient.addHeader("X_VALNOMEX_DEVICE", "2");
        ApiClient.addHeader("X_VALNOMEX_LOCALE", Locale.getDefault().toString());
        ApiClient.addHeader("X_VALNOMEX_APP_VERSION", versionName);
        ApiClient.addHeader("X_VALNOMEX_CHANNEL", getString(R.string.whitelabel));
        // Locale.UK keeps the format locale-independent, e.g. "com.valnomex.wl.hifimusik/3.15.0".
        ApiClient.addHeader("HTTP_USER_AGENT", String.format(Locale.UK, "%s/%s", pkg, versionName));
        ApiClient.addHeader("X_VALNOMEX_ANDROID_DEVICE_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String ver = Build.HOST;

            // This one manufacturer is written fully upper-case; any other just gets its first
            // letter capitalized.
            if (manufacturer.equalsIgnoreCase("htc")) {
                manufacturer = "HTC";
            }
            else {
                manufacturer = StringUtils.capitalizeFirst(manufacturer);
            }

            if (manufacturer.length() != 0) {
                manufacturer = manufacturer.trim();
            }

            if (model.length() != 0) {
                model = model.trim();
            }

            // Build.HOST is dropped when empty or equal to "android" in any case; otherwise it is
            // appended, so host "build-7" gives "Android - build-7".
            if (TextUtils.isEmpty(ver) || ver.toLowerCase().equals("android")) {
                ver = null;
            }

            String os = "Android";

            if (ver != null) {
                os += " - " + ver;
            }

            ver = Build.VERSION.RELEASE;

            ApiClient.addHeader("X_VALNOMEX_HARDWARE_NAME", manufacturer);
            ApiClient.addHeader("X_VALNOMEX_DEVICE_NAME", model);
            ApiClient.addHeader("X_VALNOMEX_OS_NAME", os);
            ApiClient.addHeader("X_VALNOMEX_OS_VERSION", ver);
        }
        catch (Exception x) {
            // An exception in this block skips the device headers still pending; headers added
            // before the block are kept.
            Logger.verboseCaught(x);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof BaseActivity) {
            currentActivity = (BaseActivity)activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Also set on start, so returning to an activity that was created earlier makes it current
        // again.
        if (activity instanceof BaseActivity) {
            currentActivity = (BaseActivity)activity;
        }

        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.initialize(this, new Crashlytics(), new CrashlyticsNdk());
        Crashlytics.setBool("debug", BuildConfig.DEBUG);
        Crashlytics.setUserIdentifier(null);
        // Runtime reports Long.MAX_VALUE when the heap has no limit, and a fixed size is used
        // then; otherwise the limit is half the heap, so a 256 MiB heap gives 134217728 bytes.
        long maxMemory = Runtime.getRuntime().maxMemory();
        long threshold;

        if (maxMemory == Long.MAX_VALUE) {
            threshold = 0x02000000L;
        }
        else {
            threshold = (long)(maxMemory * 0.5F);
        }

        Logger.debug("MaxMemory allowed: " + threshold);
        // Capped at the largest int, as half of a heap over 4 GiB does not fit the cast.
        MemoryCache.setMaxSize((int) Math.min(threshold, Integer.MAX_VALUE));
        PageDownloader.initStorage(this);
        ApiClient.init();
        // Initialized before initTrackingHeaders, which reads SettingsManager's preferences;
        // ApiClient.init likewise comes before the header calls and before getClient below.
        SettingsManager.getInstance().initialize(this);
        initTrackingHeaders();
        IssueCache.getInstance().init(this);
        GoogleAnalyticsManager.init(this);
        // Native code off: Fresco's native libraries cannot be loaded on every host (Robolectric
        // has none), and without them the default native memory chunks and transcoder fail. Off,
        // the pipeline keeps encoded images in Java memory and transcodes in Java instead.
        Fresco.initialize(this,
            OkHttpImagePipelineConfigFactory
                .newBuilder(this, ApiClient.getClient())
                .experiment().setNativeCodeDisabled(true)
                .build());
        // Registered here, before any activity exists, so the start and stop counts begin at zero.
        registerActivityLifecycleCallbacks(this);
    }
}
