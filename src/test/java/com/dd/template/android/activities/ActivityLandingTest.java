/*
 * Drives the landing screen under Robolectric against the content server that Stub starts. A
 * successful start applies the fetched application to the landing views, and the CTA tap loads the
 * organization and then starts the main screen. An unknown app id leaves the content hidden with
 * an error toast until a pause and resume fetch again. The shared web holder's page-finished
 * handler runs its queued calls, survives one that throws, drops the queue and marks the page
 * loaded.
 */
package com.dd.template.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dd.template.android.ApplicationConfig;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLandingTest extends Stub {

    @Test
    public void landingAppliesTheApplicationAndTheTapOpensMain() {
        ActivityLanding landing = Robolectric.buildActivity(ActivityLanding.class).setup().get();
        ApplicationMain app = (ApplicationMain) landing.getApplication();
        // The application arrives asynchronously, so the test waits until the app holds it.
        // waitFor also runs the main looper that delivers the reply.
        Stub.waitFor(() -> app.getApplication() != null);

        assertEquals("YOUR_APP_ID", app.getApplication().getId());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.rlLandingContent).getVisibility());
        Button cta = landing.findViewById(R.id.btnActivityLandingCTA);
        assertEquals("Start watching", cta.getText().toString());
        // The background is read as a ColorDrawable, so the colour must come as a plain colour
        // drawable for the cast to work.
        assertEquals(0xFFFFC107, ((ColorDrawable) cta.getBackground()).getColor());
        assertEquals("Example Studio presents 360 video", ((TextView) landing.findViewById(R.id.tvActivityLandingFooter)).getText().toString());

        cta.performClick();
        // The tap starts the organization load. The started activity is checked only after the
        // organization has arrived.
        Stub.waitFor(() -> app.getOrganization() != null);
        assertEquals("Example Studio", app.getOrganization().getName());
        assertEquals(2, app.getOrganization().getProperties().size());
        assertEquals(ActivityMain.class.getName(), Shadows.shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownAppIdShowsAnErrorAndResumingTriesAgain() throws Exception {
        String appId = ApplicationConfig.appId;
        // ApplicationConfig.appId is static, so the finally block restores it. Without that, later
        // tests in the same process would fetch the unknown id.
        ApplicationConfig.appId = "NO_SUCH_APP";
        try {
            ActivityController<ActivityLanding> controller = Robolectric.buildActivity(ActivityLanding.class).setup();
            ActivityLanding landing = controller.get();
            Stub.waitFor(() -> landing.getString(R.string.an_error_occured).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // A failed fetch leaves the content hidden and the application unset.
            assertEquals(View.INVISIBLE, landing.findViewById(R.id.rlLandingContent).getVisibility());
            assertNull(((ApplicationMain) landing.getApplication()).getApplication());

            // back on the screen, the fetch is tried again
            ApplicationConfig.appId = appId;
            // Pausing and resuming fetches again with the restored id, and the content turns
            // visible once that fetch succeeds.
            controller.pause().resume();
            Stub.waitFor(() -> landing.findViewById(R.id.rlLandingContent).getVisibility() == View.VISIBLE);
        } finally {
            ApplicationConfig.appId = appId;
        }
    }

    @Test
    public void thePeerPageRunsEachQueuedCallOnceLoadedAndKeepsFilesToItself() throws Exception {
        ActivityLanding landing = Robolectric.buildActivity(ActivityLanding.class).setup().get();
        com.fendavia.web.WebHolder wh = com.fendavia.web.WebHolder.getInstance();
        ((android.view.ViewGroup) landing.getWindow().getDecorView()).addView(wh.webView); // runs its posts
        // Both file-URL cross-access settings are expected off for the page loaded from the
        // assets.
        assertEquals(false, wh.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(false, wh.webView.getSettings().getAllowFileAccessFromFileURLs());

        java.util.List<String> ran = new java.util.ArrayList<>();
        wh.pendingCalls = new java.util.LinkedList<>();
        // The first queued call throws. The check below shows the second call still runs, so one
        // failing call does not stop the rest.
        wh.pendingCalls.add(() -> { throw new IllegalStateException("page call failed"); });
        wh.pendingCalls.add(() -> ran.add("second"));
        android.webkit.WebViewClient client = Shadows.shadowOf(wh.webView).getWebViewClient();
        client.onPageFinished(wh.webView, "file:///android_asset/");
        // The queued calls run on the main looper, so it is idled for up to two seconds before
        // checking.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(java.util.Arrays.asList("second"), ran);
        // After the run the queue is null. A second page-finished call with no queue must still
        // leave pageLoaded true.
        assertNull(wh.pendingCalls);
        client.onPageFinished(wh.webView, "file:///android_asset/");
        assertEquals(true, wh.pageLoaded);
    }
}
