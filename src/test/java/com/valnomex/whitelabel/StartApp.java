package com.valnomex.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.valnomex.whitelabel.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ApiServer;

/**
 * Starts the app in its host, Robolectric, against the local server stand-in: the launcher
 * activity first, then each activity the app starts. Of every screen it reaches it prints the
 * visible texts and writes a PNG under target/. It plays only the host's and the user's part:
 * a device id, the user's tap on OK in the storage-permission dialog and the system's grant, then
 * on the store screen the user's taps on the free issue's Free and Read buttons.
 *
 * <pre>mvn -B -q test-compile exec:java -Dexec.mainClass=com.valnomex.whitelabel.StartApp -Dexec.classpathScope=test</pre>
 */
public class StartApp {

    /**
     * This check runs in both JVMs: the child started below has java.io opened, so it skips this
     * branch and goes on to run the app.
     */
    public static void main(String[] args) throws Exception {
        // Real image decoding closes its file through Robolectric's FileDescriptor interceptor,
        // which needs java.io opened to it; Maven's JVM, where exec:java runs this, has not, and
        // every image the app decodes would fail. So this runs again in a JVM that opens it.
        if (!Object.class.getModule().isOpen("java.io", StartApp.class.getModule())) {
            // The cast throws ClassCastException unless the class loader is a URLClassLoader.
            StringBuilder classpath = new StringBuilder();

            for (URL url : ((URLClassLoader) StartApp.class.getClassLoader()).getURLs()) {
                // Every entry starts with a separator, and substring(1) drops the first one. With
                // no URLs the builder stays empty, and substring(1) would throw.
                classpath.append(File.pathSeparator).append(new File(url.toURI()));
            }

            // inheritIO sends the child's output to this console. The child's exit status becomes
            // this JVM's, so a failure inside still fails the run.
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "--add-opens=java.base/java.io=ALL-UNNAMED", "-cp", classpath.substring(1), StartApp.class.getName())
                    .inheritIO().start();
            System.exit(process.waitFor());
        }

        // Everything the app and Robolectric read must be set before runClasses. Only then does
        // Robolectric build its sandbox and start the app.
        ApiServer api = ApiServer.start(0);
        // Read by ApiClient.init.
        System.setProperty("api.base.url", api.baseUrl());
        // Real drawing and image decoding, so the PNGs show what the app draws.
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        // As in the tests: the instrumented android-all jar is not served, the plain one is.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("Server stand-in: " + api.baseUrl());

        // Failures are printed, not thrown, so the server is still stopped and the exit status
        // still reports them.
        Result result = JUnitCore.runClasses(Device.class);

        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }

        api.stop();
        // The app's network and image threads do not end by themselves.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Run by main through JUnit, which is how Robolectric sets up its sandbox; the application is
     * created lazily so the host can prepare the device before it starts.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Device {
        /**
         * Numbers the PNG files in the order the screens were shown.
         */
        private int screenCount;

        @Test
        public void run() throws Exception {
            // The host's part before the app starts: Robolectric has no native libraries for
            // Fresco's SoLoader, and the device needs an id.
            SoLoader.setInTestMode();
            // Both steps must come before getApplication(). With LazyApplication on, that call is
            // what creates the app.
            Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c");

            // Creates the app's own Application, as the system does for the launcher.
            Application app = RuntimeEnvironment.getApplication();
            // If the app has no launcher activity this is null, and start() fails on it.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = start(launch);

            // The storage-permission dialog: the user taps OK and the system grants what the app
            // asks for.
            Dialog dialog = ShadowDialog.getLatestDialog();

            // Without a showing dialog the app asked for nothing, and the run goes straight on to
            // the splash.
            if (dialog != null && dialog.isShowing()) {
                tap(dialog.getWindow().getDecorView(), "OK");
                settle();
                // The OK tap must end in a permission request; if none was made, the run fails
                // here.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

                if (request == null) {
                    throw new AssertionError("OK did not ask for a permission");
                }

                System.out.println("User taps OK; the system grants " + String.join(", ", request.requestedPermissions));
                // The system's permission screen, recorded as a started activity; the grant below
                // stands for it.
                shadowOf(app).clearNextStartedActivities();
                // The grant is given twice. The shadow records it so later permission checks pass,
                // and the activity gets the result it waits for, one GRANTED per requested name.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }

            // The splash goes on by itself once its checks are done; the system starts what the
            // app asks for.
            Intent next = waitForStartedActivity(app);

            // Makes sure the free issue is taken only once, even if the store screen comes back.
            boolean openedAnIssue = false;

            // An intent with no component ends the loop and is printed below, because there is no
            // class to start.
            while (next != null && next.getComponent() != null) {
                activity = start(next);
                // getNextStartedActivity consumes the intent. Null means the new screen started
                // nothing while it was being set up.
                next = shadowOf(app).getNextStartedActivity();

                // The taps happen only when the store screen started nothing by itself.
                if (next == null && !openedAnIssue && activity instanceof MainActivity) {
                    // On the store screen the user takes the free issue and reads it.
                    openedAnIssue = true;
                    tap(activity.getWindow().getDecorView(), "Free");
                    settle();
                    System.out.println("User taps Free, then Read");
                    tap(activity.getWindow().getDecorView(), "Read");
                    next = waitForStartedActivity(app);
                }
            }

            if (next != null) {
                System.out.println("The app asks the system for " + next);
            }
        }

        @SuppressWarnings("unchecked")
        private Activity start(Intent intent) throws Exception {
            // The intent must name a class on this classpath; otherwise Class.forName throws.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts, resumes and shows the window, which image views need
            // before they request their images.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            // Other threads get three more real seconds to post work that came too late for the
            // first quiet spell. Then the main thread settles again.
            Thread.sleep(3000);
            settle();
            show(activity);
            return activity;
        }

        /**
         * Runs the main thread until the app has had nothing to do there for two seconds (network
         * answers and decoded images arrive from other threads), at most 30 seconds.
         */
        private void settle() throws InterruptedException {
            // The cap keeps a main thread that never goes quiet, such as one running an endless
            // animation, from stalling the run. Each pass takes about 50 ms.
            long end = System.currentTimeMillis() + 30000;
            long quietSince = System.currentTimeMillis();

            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2000) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    quietSince = System.currentTimeMillis();
                }

                runMainThread();
            }
        }

        /**
         * Runs what is due on the main thread and lets the device clock go on with the real one,
         * for delayed work and animations such as the fade-in of a loaded image.
         */
        private void runMainThread() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        /**
         * Null when none is started within 30 seconds.
         */
        private Intent waitForStartedActivity(Application app) throws InterruptedException {
            // At about 50 ms per pass, this is roughly 600 passes before it gives up.
            long end = System.currentTimeMillis() + 30000;

            while (System.currentTimeMillis() < end) {
                runMainThread();
                Intent next = shadowOf(app).getNextStartedActivity();

                if (next != null) {
                    return next;
                }
            }

            return null;
        }

        /**
         * Prints the visible texts of the activity and of its open dialogs, and draws them into
         * target/screen-N-Name.png.
         */
        private void show(Activity activity) throws Exception {
            // The count goes up first, so the first screen is written as target/screen-1-<simple
            // name>.png.
            screenCount++;
            String name = activity.getClass().getSimpleName();
            System.out.println();
            System.out.println("=== Screen " + screenCount + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));

            View decor = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(decor, texts);
            List<View> dialogs = new ArrayList<>();

            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only dialogs whose context leads back to this activity are included. Dialogs of
                // earlier screens that ShadowDialog still lists are left out.
                if (dialog.isShowing() && unwrap(dialog) == activity) {
                    dialogs.add(dialog.getWindow().getDecorView());
                    collectTexts(dialog.getWindow().getDecorView(), texts);
                }
            }

            for (String text : texts) {
                System.out.println("  " + text);
            }

            // Drawn as the display would: the first frame starts the drawables' transitions (an
            // image fades in when first drawn), which have ended by the frame a second later.
            draw(decor, dialogs);

            // 20 passes of 50 ms advance about one second of device time and one second of real
            // time.
            for (int i = 0; i < 20; i++) {
                runMainThread();
            }

            Bitmap bitmap = draw(decor, dialogs);
            File file = new File("target", "screen-" + screenCount + "-" + name + ".png");
            file.getParentFile().mkdirs();

            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("  -> " + file.getPath());
        }

        /**
         * Dialogs have windows of their own, drawn centred over the dimmed activity.
         */
        private static Bitmap draw(View decor, List<View> dialogs) {
            // A window not yet laid out has width or height 0, and createBitmap throws on 0. The
            // minimum of 1 prevents that.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);

            for (View dialogDecor : dialogs) {
                // Each dialog dims everything drawn before it, earlier dialogs included. Alpha
                // 0x99 is 153/255, which is 60% black.
                canvas.drawColor(Color.argb(0x99, 0, 0, 0));
                canvas.save();
                // Example: a 600 px wide dialog on the 720 px screen (360dp at xhdpi) is drawn
                // from x = 60.
                canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f, (bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
                dialogDecor.draw(canvas);
                canvas.restore();
            }

            return bitmap;
        }

        private static Activity unwrap(Dialog dialog) {
            Context context = dialog.getContext();

            // Dialog contexts are often wrappers around the activity. The loop unwraps until it
            // reaches an Activity or a non-wrapper; null means no activity was found.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }

            return context instanceof Activity ? (Activity) context : null;
        }

        private static void collectTexts(View view, List<String> texts) {
            // A view that is not shown is skipped together with everything under it.
            if (!view.isShown()) {
                return;
            }

            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();

                if (text != null && text.toString().trim().length() > 0) {
                    // Texts that are only whitespace are dropped. The rest are trimmed and have
                    // line breaks turned into spaces, so each prints on one line.
                    texts.add(text.toString().trim().replace('\n', ' '));
                }
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                for (int i = 0; i < group.getChildCount(); i++) {
                    collectTexts(group.getChildAt(i), texts);
                }
            }
        }

        /**
         * The user's tap on the shown view labelled with the text.
         */
        private static void tap(View root, String label) {
            // Takes the first shown match in depth-first order, so the first of several equal
            // labels wins.
            View view = find(root, label);

            if (view == null) {
                throw new AssertionError("No \"" + label + "\" to tap");
            }

            view.performClick();
        }

        private static View find(View view, String label) {
            if (!view.isShown()) {
                return null;
            }

            // Only the whole text matches: "OK" does not match "OK, got it".
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                return view;
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), label);

                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }
}
