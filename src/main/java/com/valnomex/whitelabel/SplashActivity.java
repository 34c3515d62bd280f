/*
 * Launch screen that lets startup continue only once write access to external storage is granted.
 * checkStoragePermission runs on create, on restart and after a denied request. When access is
 * granted it runs proceedAction; otherwise it shows a non-cancelable dialog whose buttons request
 * the permission, open this app's system settings page, or quit. proceedAction runs the library
 * update through updater, which SplashActivity_ sets before onCreate runs, then starts
 * MainActivity_ and finishes. The static permissionDialog is closed at every check, so at most one
 * permission dialog is tracked at a time.
 */
package com.valnomex.whitelabel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.wl.hifimusik.R;

import java.util.Locale;

import androidx.appcompat.app.AlertDialog;
import unnamed.Logger;
import unnamed.LibraryUpdater;
import unnamed.LoginManager;
import unnamed.ResultCallback;
import unnamed.SettingsManager;

public class SplashActivity extends BaseActivity {
    /**
     * Left null here; SplashActivity_ fills it in before calling onCreate, and checkLibraryVersion
     * relies on it.
     */
    protected LibraryUpdater updater;
    /**
     * Static, so it outlives the activity instance; the next check or proceedAction dismisses a
     * dialog left by an earlier instance.
     */
    private static Dialog permissionDialog;

    /**
     * The main screen starts whatever the update result is. Only Success stores library version 2;
     * any other result leaves the stored version as it was, so the next launch passes the old
     * version to the updater again.
     */
    private final Runnable proceedAction = new Runnable() {
            @Override
            public void run() {
                checkLibraryVersion(new ResultCallback<LibraryUpdater.Result>() {
                    @Override
                    public void onResult(LibraryUpdater.Result result) {
                        if (result == LibraryUpdater.Result.Success) {
                            SettingsManager.getInstance().getPreferences().edit().putInt("valnomex_lib_version", 2).apply();
                        }

                        LoginManager.getInstance().init();
                        MainActivity_.builder(SplashActivity.this).start();

                        // Failures while closing the dialog or finishing are ignored, since the
                        // next activity is already being started.
                        try {
                            if (permissionDialog != null) {
                                permissionDialog.dismiss();
                                permissionDialog = null;
                            }

                            finish();
                        }
                        catch (Exception ignore) {
                        }
                    }
                });
            }
        };

    @SuppressLint("CommitPrefEdits")
    private void checkLibraryVersion(ResultCallback<LibraryUpdater.Result> callback) {
        SharedPreferences prefs = SettingsManager.getInstance().getPreferences();

        // One-time migration: when the settings store lacks the version, it is copied from the
        // preferences file named after the package, defaulting to 0. commit writes it
        // synchronously before the updater is called.
        if (!prefs.contains("valnomex_lib_version")) {
            SharedPreferences legacyPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            int legacyVersion = legacyPrefs.getInt("valnomex_lib_version", 0);
            prefs.edit().putInt("valnomex_lib_version", legacyVersion).commit();
        }

        // Example: a legacy value of 1 with no new value leads to update(1, ...); a fresh install
        // with neither value gets 0.
        int libVersion = prefs.getInt("valnomex_lib_version", 0);
        updater.update(libVersion, prefs, callback);
    }

    /**
     * Returns null when the label cannot be read; checkStoragePermission then uses the message
     * variants without the app name.
     */
    private String getAppLabel() {
        String appName = null;

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            appName = String.valueOf(getPackageManager().getApplicationLabel(appInfo));
        }
        catch (Exception x) {
            Logger.verboseCaught(x);
        }

        return appName;
    }

    /**
     * Opens this app's system details page, where the permission can be turned on. The flags keep
     * that screen out of history and recents; coming back triggers onRestart.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Not cancelable, so the dialog closes only through one of its buttons.
     */
    public AlertDialog.Builder createPermissionDialog(final String message) {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.permission_required)
            .setMessage(message)
            .setCancelable(false);
    }

    /**
     * Any dialog from an earlier check is dismissed first; a failing dismiss is ignored, and the
     * reference is cleared either way.
     */
    public void checkStoragePermission() {
        if (permissionDialog != null) {
            try {
                permissionDialog.dismiss();
            }
            catch (Exception ignore) {
            }
            finally {
                permissionDialog = null;
            }
        }

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder dialogBuilder;

            // True after the user has denied once without blocking further prompts, so the
            // rationale text is shown. On the first request, or after a permanent denial, the
            // plain message is used instead. Both branches add the same buttons.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String appName = getAppLabel();

                String message;

                if (appName != null) {
                    message = getString(R.string.permission_rationale);
                    // The resource is a format string that takes the app label, formatted with
                    // Locale.UK so it does not follow the device locale.
                    message = String.format(Locale.UK, message, appName);
                }
                else {
                    message = getString(R.string.permission_rationale_neutral);
                }

                dialogBuilder = createPermissionDialog(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1946 links this request to the matching check in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1946);
                        }
                    })
                    .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    });
            }
            else {
                String appName = getAppLabel();

                String message;

                if (appName != null) {
                    message = getString(R.string.permission_message);
                    message = String.format(Locale.UK, message, appName);
                }
                else {
                    message = getString(R.string.permission_message_neutral);
                }

                dialogBuilder = createPermissionDialog(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1946);
                        }
                    })
                    .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    });
            }

            // Quit only finishes this activity; nothing else is started.
            permissionDialog = dialogBuilder
                .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
        }
        else {
            // Already granted: go straight on to the update and the main screen.
            proceedAction.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkStoragePermission();
    }

    /** Back from the app's settings page, where the permission may have been granted. */
    @Override
    protected void onRestart() {
        super.onRestart();
        checkStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the prompt is interrupted, counts as a denial, and a
        // denial shows the permission dialog again.
        if (requestCode == 1946) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAction.run();
            }
            else {
                checkStoragePermission();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
