package com.valnomex.whitelabel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.soloader.SoLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ApiServer;
import unnamed.Account;
import unnamed.ApiClient;
import unnamed.LoginManager;

/**
 * The host's part for tests of the whole app: the server stand-in on this machine with the app
 * pointed at it, and what the device gives before the app's own Application starts (no native
 * libraries for Fresco's SoLoader, a device id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class HostTestCase {
    /**
     * Static, so one server is shared by every test in the JVM. It is started once and never
     * stopped here.
     */
    private static ApiServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        // This, test mode and the device id must come before app(), since the Application is only
        // created on that first use.
        System.setProperty("api.base.url", server.baseUrl());
        SoLoader.setInTestMode();
        // A fixed id, so every run looks like the same device.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app();
        ApiClient.setBaseUrl(server.baseUrl());
    }

    protected static String baseUrl() {
        return server.baseUrl();
    }

    /** Creates the app's own Application on first use, as the system does. */
    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs a user of the stand-in's users.json in, with the login page's result. */
    protected static void logIn(String username, String password) throws Exception {
        JsonObject result = JsonParser.parseString(kdResult(username, password)).getAsJsonObject();
        LoginManager.getInstance().login(new Account(result.get("uid").getAsString(), result.get("token").getAsString(), Account.AccountType.User));
    }

    /** The login page's KD result after its form is posted with the credentials. */
    protected static String kdResult(String username, String password) throws Exception {
        String page = post("user/login", "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"), null, null);
        // The group is greedy within one line, so it ends at that line's last semicolon.
        Matcher result = Pattern.compile("var result = (.*);").matcher(page);
        // The page is the failure message, so a failed login shows what came back.
        assertTrue(page, result.find());
        return result.group(1);
    }

    protected static String post(String path, String form, String uid, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Without a uid no auth headers are sent, and token is ignored.
        if (uid != null) {
            connection.setRequestProperty("X_VALNOMEX_UID", uid);
            connection.setRequestProperty("X_VALNOMEX_TOKEN", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a failed request fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main thread, with the clock going on, until the condition holds (at most 20 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall time, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the looper's clock on, so delayed posts run. The real sleep gives
            // network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs whatever the condition's change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
