package com.sylavik.wallzy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sylavik.wallzy.host.ApiServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Shared by the tests: the stand-in API on 127.0.0.1, fresh app singletons for each test, and
 * running the main looper while the app's background tasks finish.
 */
final class TestSupport {
    private static ApiServer api;

    /** Points the app at the stand-in API and drops the singletons an earlier test made. */
    static void setUp() throws Exception {
        if (api == null) {
            api = ApiServer.start();
        }
        System.setProperty("wallzy.api", api.baseUrl());
        clear(PreferenceStore.class, "instance");
        clear(AppDataManager.class, "instance");
        clear(Analytics.class, "instance");
        clear(AdManager.class, "sharedInstance");
        clear(FirebaseRemoteConfig.class, "instance");
        // The support library's snackbar queue would keep an earlier test's snackbar as the one
        // shown, so a new one would wait for that old view to be dismissed first.
        clear(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager");
    }

    /** Points the app at a port on this machine where nothing listens. */
    static void apiDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("wallzy.api", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    static void apiUp() {
        System.setProperty("wallzy.api", api.baseUrl());
    }

    /** Runs the main looper, 20 ms of its clock at a time, until done holds (15 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Whether the analytics stand-in logged this event. */
    static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.equals("event " + event) || item.msg.startsWith("event " + event + " ")) {
                return true;
            }
        }
        return false;
    }

    static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
