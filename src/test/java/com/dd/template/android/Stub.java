package com.dd.template.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.template.android.activities.ActivityLanding;
import com.dd.template.android.activities.ActivityMain;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import stub.content.ContentServer;

/**
 * Base of the app's tests: the content server stand-in started before the application, helpers
 * for waiting on the UI thread, and the end of each test as a process would end.
 */
public class Stub {
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @After
    public void endTest() throws Exception {
        reset();
    }

    private static ContentServer server;

    /** Starts the content server once and points Carnage at it (before the Application starts). */
    public static synchronized ContentServer server() throws Exception {
        if (server == null) server = ContentServer.startLocal();
        return server;
    }

    /** How many requests for the path the content server has had. */
    public static int requests(String path) {
        return server.requests(path);
    }

    /** Stops the server and starts a new one on the same port, unthrottled. */
    public static synchronized void restartServer() throws Exception {
        int port = server.getPort();
        server.stop();
        server = new ContentServer(new java.io.File(System.getProperty("stub.data", "stubs/server")), port);
        server.start();
    }

    /** Ends a test as a process would end: waits for the downloads under way (DLManager is process-wide). */
    public static void reset() throws Exception {
        java.lang.reflect.Field tasks = com.dd.template.android.libs.DDMultiDownloadManager.lib.bizs.DLManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        java.util.Map<?, ?> running = (java.util.Map<?, ?>) tasks.get(com.dd.template.android.libs.DDMultiDownloadManager.lib.bizs.DLManager.getInstance(null));
        waitFor(() -> {
            synchronized (com.dd.template.android.libs.DDMultiDownloadManager.lib.bizs.DLManager.getInstance(null)) {
                return running.isEmpty();
            }
        });
    }

    /** Starts the program as a user does: the landing, then a tap on its CTA; returns the main screen. */
    public static ActivityMain launchMain() {
        ActivityLanding landing = Robolectric.buildActivity(ActivityLanding.class).setup().get();
        ApplicationMain app = (ApplicationMain) landing.getApplication();
        waitFor(() -> app.getApplication() != null);
        landing.findViewById(R.id.btnActivityLandingCTA).performClick();
        waitFor(() -> app.getOrganization() != null);
        Intent next = Shadows.shadowOf(landing).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        waitFor(() -> true);
        return main;
    }

    /**
     * Runs the main looper until the condition holds, or fails after ten seconds. The looper's
     * clock moves on with the time waited, so delayed work (ExoPlayer's among it) runs.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under group whose text is text. */
    public static View findByText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
            if (v instanceof ViewGroup) {
                View found = findByText((ViewGroup) v, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
