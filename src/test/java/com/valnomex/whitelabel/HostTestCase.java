package com.valnomex.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import unnamed.ApiClient;

/**
 * The host's part for tests of the whole app: the server stand-in on this machine with the app
 * pointed at it, and what the device gives before the app's own Application starts (no native
 * libraries for Fresco's SoLoader, a device id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class HostTestCase {
    private static ApiServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("api.base.url", server.baseUrl());
        SoLoader.setInTestMode();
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

    /** Runs the main thread, with the clock going on, until the condition holds (at most 20 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
