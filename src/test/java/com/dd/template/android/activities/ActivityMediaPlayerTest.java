/*
 * Exercises the media player screen under Robolectric. Each test starts the program through
 * Stub.launchMain, then builds the player from an intent with a media state over collection coll1,
 * or from a view link. It drives the IM360View's GL callbacks by hand so that frames render and
 * the player's state advances. Request counts on the content server show which file the player
 * opened. The controller field lets the @After method tear down whichever player a test left open.
 */
package com.dd.template.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.Stub;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadListener;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.im360.player.IM360View;
import com.im360.scene.BasicScene;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivityMediaPlayerTest extends Stub {
    /**
     * Set by open and openLink. Tests that close the player themselves set it to null, so
     * closeThePlayer does not destroy it twice.
     */
    private ActivityController<? extends android.app.Activity> controller;

    @After
    public void closeThePlayer() throws Exception {
        // Teardown follows lifecycle order. Because subclass @After methods run before Stub's, the
        // looper is drained here before Stub.reset waits on downloads.
        if (controller != null) controller.pause().stop().destroy();
        Stub.waitFor(() -> true);
    }

    /** The collection coll1 of the stub data, as the Explore tab lists it. */
    private static ArrayList<BaseContentModel> collection() throws Exception {
        JSONObject data = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data.json"))).replace("{base}", "http://127.0.0.1:" + Stub.server().getPort()));
        // The tests rely on this order: index 0 plays Mountain Sunrise, index 1 is Concert Live
        // with its stream and cameras, and index 2 is the item downloaded from the action bar.
        return new com.dradevik.carnage.android.models.CollectionModel(data.getJSONObject("collections").getJSONObject("coll1")).getVideosAndStreamsAndAds();
    }

    private ActivityMediaPlayer open(int index) throws Exception {
        // The main screen comes first, so the application and organization are loaded before the
        // player starts.
        Stub.launchMain();
        ArrayList<BaseContentModel> items = collection();
        // The state holds the list name, every item and the one to start on, which lets the arrows
        // reach the other items.
        Intent intent = new Intent().putExtra(ActivityMediaPlayer.BUNDLE_ARG_DATA, DDMediaState.create("Example Films", items, items.get(index)));
        controller = Robolectric.buildActivity(ActivityMediaPlayer.class, intent).setup();
        return (ActivityMediaPlayer) controller.get();
    }

    /** The host's part that Robolectric leaves out: a surface for the player's view, and frames until the condition holds. */
    static void render(android.app.Activity activity, int containerId, BooleanSupplier until) {
        IM360View view = (IM360View) ((ViewGroup) activity.findViewById(containerId)).getChildAt(0);
        // The surface callbacks are made, with a 320 by 470 surface, only while the native handle
        // is still 0. Later render calls on the same player skip them.
        if (view.getPlayer().getNativeHandle() == 0) {
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, 320, 470);
        }
        // Each waitFor round draws one frame before testing the condition, so the player advances
        // by frames as well as by the looper's clock.
        Stub.waitFor(() -> {
            view.onDrawFrame(null);
            return until.getAsBoolean();
        });
    }

    private static BasicScene scene(android.app.Activity activity) {
        // The scene is cast to BasicScene for its pause, time and camera getters.
        return (BasicScene) ((IM360View) ((ViewGroup) activity.findViewById(R.id.flActivityMediaPlayerContainer)).getChildAt(0)).getPlayer().getScene();
    }

    private static void render(ActivityMediaPlayer player, BooleanSupplier until) {
        render(player, R.id.flActivityMediaPlayerContainer, until);
    }

    private static SeekBar seekBar(ActivityMediaPlayer player) {
        return player.findViewById(R.id.csbPlayerLayerControlsSeekbar);
    }

    private static int icon(ActivityMediaPlayer player) {
        ImageView v = player.findViewById(R.id.ivPlayerLayerControlsPlayPause);
        // The shown icon is identified by the resource id that Robolectric records for the
        // drawable.
        return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with meta state 0. The coordinates are in
        // the view's own pixels.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void playsAVideoWithItsControls() throws Exception {
        ActivityMediaPlayer player = open(0);
        assertEquals("Mountain Sunrise", ((TextView) player.findViewById(R.id.tvPlayerLayerHeaderTitle)).getText().toString());
        // The seek bar's max reaches 95 once the media's length is known. Progress uses the same
        // units as scene time, as the seek to 40 below shows.
        render(player, () -> seekBar(player).getMax() == 95);
        View controls = (View) player.findViewById(R.id.ivPlayerLayerControlsPlayPause).getParent().getParent();
        assertEquals(1f, controls.getAlpha(), 0);
        render(player, () -> icon(player) == R.drawable.ic_pause);

        player.findViewById(R.id.ivPlayerLayerControlsPlayPause).performClick();
        render(player, () -> icon(player) == R.drawable.ic_play);
        // The pause reaches the scene itself, not only the icon.
        assertTrue(scene(player).getPaused());
        player.findViewById(R.id.ivPlayerLayerControlsPlayPause).performClick();
        render(player, () -> icon(player) == R.drawable.ic_pause);

        // seeking moves the time
        SeekBar bar = seekBar(player);
        bar.setProgress(40);
        // The progress is applied by calling the listener's stop-tracking method, as a finished
        // drag would.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        render(player, () -> scene(player).getTime() >= 40);

        // a drag turns the view, center view turns it back
        View touch = player.findViewById(R.id.flActivityMediaPlayerTouch);
        float[] before = scene(player).getLastSceneCameraMatrix();
        touch(touch, MotionEvent.ACTION_DOWN, 100, 100);
        // Two moves of 80 pixels right and 20 down make this a drag. A down and up at one point
        // counts as a tap, as the steps below show.
        touch(touch, MotionEvent.ACTION_MOVE, 180, 120);
        touch(touch, MotionEvent.ACTION_MOVE, 260, 140);
        touch(touch, MotionEvent.ACTION_UP, 260, 140);
        assertFalse(Arrays.equals(before, scene(player).getLastSceneCameraMatrix()));
        player.findViewById(R.id.ivPlayerLayerControlsCenterView).performClick();
        // Recentring can take several frames, so render waits until the matrix equals the saved
        // one exactly.
        render(player, () -> Arrays.equals(before, scene(player).getLastSceneCameraMatrix()));

        // a tap shows only the watermark, another brings the controls back
        touch(touch, MotionEvent.ACTION_DOWN, 100, 100);
        touch(touch, MotionEvent.ACTION_UP, 100, 100);
        // The first tap hides the controls and leaves the watermark's parent visible. The second
        // tap shows the controls again.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, ((View) player.findViewById(R.id.ivPlayerLayerWatermark).getParent()).getVisibility());
        touch(touch, MotionEvent.ACTION_DOWN, 100, 100);
        touch(touch, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, controls.getVisibility());

        player.findViewById(R.id.ibPlayerLayerHeaderBack).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aTapShowsTheControlsWhileADownloadReportsProgress() throws Exception {
        // A tap hides the controls. Then a progress event, a tap and another progress event must
        // leave them visible, with the download progress shown.
        ActivityMediaPlayer player = open(0);
        View touch = player.findViewById(R.id.flActivityMediaPlayerTouch);
        View controls = (View) player.findViewById(R.id.ivPlayerLayerControlsPlayPause).getParent().getParent();
        touch(touch, MotionEvent.ACTION_DOWN, 100, 100);
        touch(touch, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // The item is built from index 0, the media this player shows.
        DDDownloadItem item = new DDDownloadItem((com.dradevik.carnage.android.models.MediaModel) collection().get(0));
        player.onEvent(item, DDDownloadListener.EVENT.DOWNLOADING);
        touch(touch, MotionEvent.ACTION_DOWN, 100, 100);
        touch(touch, MotionEvent.ACTION_UP, 100, 100);
        player.onEvent(item, DDDownloadListener.EVENT.DOWNLOADING);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(player.findViewById(R.id.cpbDownloadProgress).isShown());
    }

    @Test
    public void thePlayerAnswersBeforeItsMediaHasLoaded() throws Exception {
        // A core that has loaded nothing reports a duration of 0.
        assertEquals(0f, new com.im360.extras.DDPlayerCore().getDuration(), 0);
        ActivityMediaPlayer player = open(0);
        com.im360.extras.DDPlayerCore core = new com.im360.extras.DDPlayerCore();
        core.init(player);
        core.setContainer(new android.widget.FrameLayout(player));
        // A second core with a container but no media reports not paused and time 0, and takes
        // togglePlayPause and centerVideo without failing.
        assertFalse(core.isPaused());
        assertEquals(0f, core.getTime(), 0);
        core.togglePlayPause();
        core.centerVideo();
        java.util.concurrent.CountDownLatch renderThread = new java.util.concurrent.CountDownLatch(1);
        ((IM360View) core.getContainer().getChildAt(0)).queueEvent(renderThread::countDown);
        // The latch is counted down by a task queued on the view. Waiting up to five seconds shows
        // the queue is processed before destroy.
        assertTrue(renderThread.await(5, java.util.concurrent.TimeUnit.SECONDS));
        core.destroy();
    }

    @Test
    public void downloadAndShareFromThePlayer() throws Exception {
        ActivityMediaPlayer player = open(2);
        player.findViewById(R.id.ivSharedLayerActionBarDownload).performClick();
        // The download of index 2 runs to completion against the server. After it the button is
        // disabled and the progress bar holds a positive value.
        Stub.waitFor(() -> player.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(player.findViewById(R.id.ivSharedLayerActionBarDownload).isEnabled());
        com.mikhaellopez.circularprogressbar.CircularProgressBar progress = player.findViewById(R.id.cpbDownloadProgress);
        assertTrue(progress.getProgress() > 0);

        player.findViewById(R.id.ivSharedLayerActionBarShare).performClick();
        Stub.waitFor(() -> true);
        // The share button's Copy Share URL option is found by walking every view under the
        // window.
        assertTrue(Stub.findByText((ViewGroup) player.getWindow().getDecorView(), "Copy Share URL") != null);
    }

    @Test
    public void streamSwitchesToAnotherCamera() throws Exception {
        ActivityMediaPlayer player = open(1);
        // A request for the stream's file shows playback has started.
        render(player, () -> Stub.requests("/files/stream1.mp4") > 0);
        View cams = player.findViewById(R.id.ivPlayerLayerControlsCams);
        assertEquals(View.VISIBLE, cams.getVisibility());
        cams.performClick();
        ViewGroup names = player.findViewById(R.id.llPlayerLayerCamerasContainer);
        // The camera list holds three views, and the second is labelled Crowd. Tapping the third
        // switches playback to cam2.mp4, which the server then sees requested.
        assertEquals(3, names.getChildCount());
        assertEquals("Crowd", ((TextView) names.getChildAt(1)).getText().toString());
        names.getChildAt(2).performClick();
        render(player, () -> Stub.requests("/files/cam2.mp4") > 0);
        player.findViewById(R.id.btnPlayerLayerCamerasDone).performClick();
        // Done closes the list and brings back the controls that hold the cameras button.
        assertEquals(View.VISIBLE, ((View) cams.getParent().getParent()).getVisibility());
    }

    @Test
    public void nextArrowPlaysTheNextItem() throws Exception {
        ActivityMediaPlayer player = open(0);
        render(player, () -> seekBar(player).getMax() == 95);
        player.findViewById(R.id.ivPlayerLayerArrowsRight).performClick();
        render(player, () -> Stub.requests("/files/stream1.mp4") > 0);
        assertEquals("Concert Live", ((TextView) player.findViewById(R.id.tvPlayerLayerHeaderTitle)).getText().toString());
        // On the second item the left arrow is visible, to go back.
        assertEquals(View.VISIBLE, player.findViewById(R.id.ivPlayerLayerArrowsLeft).getVisibility());
    }

    @Test
    public void cardboardPlaysSideBySide() throws Exception {
        ActivityMediaPlayer player = open(0);
        player.findViewById(R.id.ivSharedLayerActionBarCardboard).performClick();
        Intent intent = Shadows.shadowOf(player).getNextStartedActivity();
        // The cardboard button's recorded intent builds a second activity with its own controller.
        ActivityController<ActivityMediaPlayerCardboard> cardboard = Robolectric.buildActivity(ActivityMediaPlayerCardboard.class, intent).setup();
        IM360View view = (IM360View) ((ViewGroup) cardboard.get().findViewById(R.id.flActivityMediaPlayerCardboardContainer)).getChildAt(0);
        // The shared render helper drives the cardboard container until the player reports
        // side-by-side 3D.
        render(cardboard.get(), R.id.flActivityMediaPlayerCardboardContainer,
                () -> view.getPlayer().getViewMode() == com.im360.player.Player.ViewMode.SIDE_BY_SIDE_3D);
        cardboard.get().onBackPressed();
        assertTrue(cardboard.get().isFinishing());
        // This controller is not the field, so it is torn down here.
        cardboard.pause().stop().destroy();
    }

    private static String title(ActivityMediaPlayer player) {
        TextView title = player.findViewById(R.id.tvPlayerLayerHeaderTitle);
        // Gives an empty string before the header exists, so waitFor can poll it while a link
        // resolves.
        return title == null ? "" : title.getText().toString();
    }

    private ActivityMediaPlayer openLink(String hash) {
        Stub.launchMain();
        // A view intent on an embed link opens the player with no media state extra, and the hash
        // picks the media.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cms.example/embed/" + hash));
        controller = Robolectric.buildActivity(ActivityMediaPlayer.class, link).setup();
        return (ActivityMediaPlayer) controller.get();
    }

    @Test
    public void linkOpensThePlayerOnItsMedia() {
        ActivityMediaPlayer player = openLink("hashvideo2");
        Stub.waitFor(() -> !title(player).isEmpty());
        assertEquals("City Night Walk", title(player));
        // The linked media's length gives a seek bar max of 125.
        render(player, () -> seekBar(player).getMax() == 125);
    }

    @Test
    public void aLinkLeftBeforeItsReplyBuildsNoPlayerAndIgnoresDownloads() throws Exception {
        Stub.launchMain();
        // The count taken before the test lets the wait below notice the link's own details
        // request.
        int before = Stub.requests("/embed/hashvideo2/details");
        // the server answers one request at a time: a slow file holds the link's reply back
        Stub.server().throttleFiles(1000);
        java.net.HttpURLConnection slow = (java.net.HttpURLConnection) new java.net.URL(ActivityMediaPlayer.CMS_URL_HOST + "/files/video1.mp4").openConnection();
        // Reading a byte makes sure the slow transfer has begun before throttling is turned off
        // for later files.
        slow.getInputStream().read();
        Stub.server().throttleFiles(0);
        controller = Robolectric.buildActivity(ActivityMediaPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cms.example/embed/hashvideo2"))).setup();
        ActivityMediaPlayer player = (ActivityMediaPlayer) controller.get();
        com.dradevik.carnage.android.models.MediaModel media = (com.dradevik.carnage.android.models.MediaModel) collection().get(0);
        // filter returns false for a download item while no player has been built from the link's
        // reply.
        assertFalse(player.filter(new DDDownloadItem(media)));
        controller.pause().stop().destroy();
        // Set to null so closeThePlayer does not destroy this controller a second time.
        controller = null;
        // Disconnecting frees the server, so the details reply reaches an activity that is already
        // destroyed.
        slow.disconnect();
        Stub.waitFor(() -> Stub.requests("/embed/hashvideo2/details") > before);
        // A short real sleep and a looper drain give the late reply time to be handled before the
        // test checks that no player view was added.
        Thread.sleep(300);
        Stub.waitFor(() -> true);
        assertEquals(0, player.<ViewGroup>findViewById(R.id.flActivityMediaPlayerContainer).getChildCount());
    }

    @Test
    public void linkToALiveHashFallsBackAndAnUnknownOneCloses() {
        ActivityMediaPlayer live = openLink("hashstream1");
        Stub.waitFor(() -> !title(live).isEmpty());
        assertEquals("Concert Live", title(live));
        // The live hash is reached through the live details path, which is requested exactly once.
        assertEquals(1, Stub.requests("/embed/live/hashstream1/details"));
        controller.pause().stop().destroy();

        ActivityMediaPlayer unknown = openLink("nosuchhash");
        // An unknown hash finishes the activity and shows the error toast.
        Stub.waitFor(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.an_error_occured), ShadowToast.getTextOfLatestToast());
        // Cleared so that the @After method skips this finished activity.
        controller = null;
    }

    /**
     * Runs under the French resource qualifier, so the player loads translated strings while the
     * ad plays.
     */
    @Test
    @Config(qualifiers = "fr")
    public void videoAdPlaysOnATranslatedDevice() throws Exception {
        ArrayList<BaseContentModel> items = collection();
        // The ad's file URL is a server path rather than a full URL. The ad is appended to the
        // items and passed as the starting item with a fourth argument of true.
        com.dradevik.carnage.android.models.AdModel ad = new com.dradevik.carnage.android.models.AdModel(new JSONObject(
                "{\"ad_id\":\"ad2\",\"id\":\"ad2\",\"projection\":\"Spherical\",\"ad\":{\"ad_type\":\"video\",\"file_url\":\"/files/ad1.mp4\"}}"));
        items.add(ad);
        Stub.launchMain();
        Intent intent = new Intent().putExtra(ActivityMediaPlayer.BUNDLE_ARG_DATA, DDMediaState.create("", items, ad, true));
        controller = Robolectric.buildActivity(ActivityMediaPlayer.class, intent).setup();
        ActivityMediaPlayer player = (ActivityMediaPlayer) controller.get();
        // The ad's length gives a seek bar max of 15.
        render(player, () -> seekBar(player).getMax() == 15);
    }

    @Test
    public void testStreamFlagOpensThePlayerAtStart() {
        // testPlayerStream is static, so the finally block resets it and the other tests start on
        // the main screen.
        com.dd.template.android.ApplicationConfig.testPlayerStream = true;
        try {
            ActivityMain main = Stub.launchMain();
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityMediaPlayer.class.getName(), next.getComponent().getClassName());
            // With the flag set, the main screen's first started activity is the player, on a list
            // named TEST.
            assertEquals("TEST", ((DDMediaState) next.getSerializableExtra(ActivityMediaPlayer.BUNDLE_ARG_DATA)).getListName());
        } finally {
            com.dd.template.android.ApplicationConfig.testPlayerStream = false;
        }
    }
}
