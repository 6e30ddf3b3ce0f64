/*
 * Drives the app's screens by hand on the main looper. settle() runs the looper's queued work over
 * wall-clock time so that replies coming back from other threads get handled, and show() prints
 * the visible view tree and renders the decor view to a PNG under target/start. The test chains
 * these two for the landing screen and then for whichever activity the CTA starts. The server is
 * shared static state, and the finally block stops it however far the run gets.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.content.ContentServer;

/**
 * The program's start under Robolectric as its host: starts the content server stand-in, launches
 * the manifest's launcher activity with the real ApplicationMain, lets it settle, prints what the
 * screen shows and saves a PNG of it; then taps the CTA and does the same for the screen that
 * opens. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static ContentServer server;

    /** Before the application starts, so that its Carnage settings point at the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.startLocal();
    }

    @Test
    public void start() throws Exception {
        try {
            // The class to launch is read from the manifest's launcher entry rather than named
            // here.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() drives the activity through create, start, resume and visible before get()
            // hands it back.
            Activity landing = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            settle(3000);
            show(landing, "1-landing");

            // The id is looked up by its resource name, so this class needs no compile-time link
            // to the app's R class.
            View cta = landing.findViewById(landing.getResources().getIdentifier("btnActivityLandingCTA", "id", landing.getPackageName()));
            System.out.println("tap: CTA");
            cta.performClick();
            Intent next = null;
            // Polls for up to 10 seconds, settling about 100 ms between checks, because the click
            // may start the next screen only after background work posts back.
            // getNextStartedActivity takes the intent off the shadow's queue.
            for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
                settle(100);
                next = Shadows.shadowOf(landing).getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("no screen opened");
                return;
            }
            // Robolectric records a started intent without creating its activity, so the opened
            // screen is built here from the recorded intent.
            Activity opened = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(3000);
            show(opened, "2-" + opened.getClass().getSimpleName());
        } finally {
            // Stopping in finally frees the port even when a step above throws.
            server.stop();
        }
    }

    /**
     * Idles the looper, then sleeps 20 ms, over and over until the time is up, so work posted from
     * other threads during the wait is run. The last idle catches anything posted during the final
     * sleep. For example, 100 ms gives about five rounds plus that last idle.
     */
    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getName() + " ===");
        print(root, "");
        try {
            // Bitmap.createBitmap throws for a zero width or height, which a decor view that was
            // never laid out would have, so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory.
            File file = new File("target/start/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids of 0 or below, such as View.NO_ID, print no name.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            // Ids that have no resource entry, such as those made at runtime, throw here and print
            // as no name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
