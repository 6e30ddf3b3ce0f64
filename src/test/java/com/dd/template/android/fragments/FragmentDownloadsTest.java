/*
 * Drives the Downloads tab through the running main activity and checks both what its rows show
 * and what the application's download manager has persisted. Most tests start a real download with
 * downloadFromDetail, which walks from the property list to the collection, then to a detail
 * screen, and ends on the Downloads tab. They then read state back through rows() and persisted().
 * Every helper works on the activity and application set by launch before each test, and the
 * teardown resets the stub server's file throttle. The last two tests use the manager and the fake
 * list view directly: listener removal during dispatch, id equality, and a transaction applied
 * from a worker thread.
 */
package com.dd.template.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.Stub;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.activities.ActivityMediaPlayer;
import com.dd.template.android.libs.DDFakeListView.DDFakeListView;
import com.dd.template.android.libs.DDFakeListView.DDTransaction;
import com.dd.template.android.libs.DDFakeListView.DDTransactionSummary;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadListener;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.MediaModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FragmentDownloadsTest extends Stub {
    /**
     * Replaced before every test by launch, so no view or download state is shared between tests
     * through these fields.
     */
    private ActivityMain main;
    private ApplicationMain app;

    @Before
    public void launch() {
        main = Stub.launchMain();
        // Cast to the app class so tests can reach its download manager and its offline flag.
        app = (ApplicationMain) main.getApplication();
    }

    @After
    public void unthrottleTheServer() throws Exception {
        // Runs after every test, even ones that never throttled, so a slowed transfer left by the
        // pause or server-stop test can't slow the next one.
        Stub.server().throttleFiles(0);
    }

    /** Starts the download of a row's media from its detail screen, then opens the Downloads tab. */
    private void downloadFromDetail(int row) {
        // The property list fills asynchronously, and clicking before its adapter has a row would
        // select nothing.
        Stub.waitFor(() -> main.<ListView>findViewById(R.id.lvFragmentListPropertiesMain).getAdapter().getCount() > 0);
        main.<ListView>findViewById(R.id.lvFragmentListPropertiesMain).performItemClick(null, 0, 0);
        Stub.waitFor(() -> main.findViewById(R.id.plvFragmentExploreCollectionListView) != null
                && main.<ListView>findViewById(R.id.plvFragmentExploreCollectionListView).getAdapter().getCount() > 0);
        // Row is the collection position: 0 is the first video (its download writes video1_hd.mp4)
        // and 2 is the one that writes video2.mp4; position 3 is an ad, so it can't be downloaded
        // from here.
        main.<ListView>findViewById(R.id.plvFragmentExploreCollectionListView).performItemClick(null, row, row);
        Stub.waitFor(() -> main.findViewById(R.id.ivSharedLayerActionBarDownload) != null);
        // The download starts on the detail screen before the tab switch, so the Downloads tab
        // already has an item to list when it appears.
        main.findViewById(R.id.ivSharedLayerActionBarDownload).performClick();
        main.findViewById(R.id.btnActivityMainDownloads).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.llFragmentDownloadsFakeListView) != null);
    }

    private LinearLayout rows() {
        return main.findViewById(R.id.llFragmentDownloadsFakeListView);
    }

    /**
     * Waits for exactly one row holding the given control. The tests read a row's state this way:
     * the pause control appears while transferring, and the retry control appears after a pause or
     * an error.
     */
    private void waitForRowWith(int id) {
        Stub.waitFor(() -> rows().getChildCount() == 1 && rows().getChildAt(0).findViewById(id) != null);
    }

    private DDDownloadItem persisted() {
        // Index 0 is the download under test, since each test starts at most one.
        return app.getDownloadManager().getAllPersisted().get(0);
    }

    private static byte[] served(String name) throws Exception {
        // The path is relative to the working directory and points at the stub server's own copy,
        // so the expected bytes are the exact served file.
        return Files.readAllBytes(new File("stubs/server/files/" + name).toPath());
    }

    @Test
    public void downloadedVideoShowsInTheTabAndItsFileHasTheServedBytes() throws Exception {
        downloadFromDetail(2);
        // The row count is checked first so that persisted() is read only once a row, and
        // therefore an item, exists.
        Stub.waitFor(() -> rows().getChildCount() == 1 && persisted().getStatus() == DDDownloadItem.STATUS_COMPLETE);
        // An always-true condition: this call is kept only for whatever waitFor does besides
        // checking, before the finished row is read.
        Stub.waitFor(() -> true);
        View row = rows().getChildAt(0);
        assertEquals("City Night Walk", ((TextView) row.findViewById(R.id.tvRowItemDownloadTitle)).getText().toString());
        // The size text is the size in MB and the 360° marker, joined by a middle dot.
        assertEquals("0.01MB \u00b7 360\u00b0", ((TextView) row.findViewById(R.id.tvRowItemDownloadSize)).getText().toString());
        // A byte-for-byte match proves that the stored file is the whole served file, not a
        // truncated or partial copy.
        assertArrayEquals(served("video2.mp4"), Files.readAllBytes(new File(persisted().getLocalFilepath()).toPath()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.llFragmentDownloadsEmptyMessage).getVisibility());
    }

    @Test
    public void pauseStopsTheBestFormatAndRetryFinishesIt() throws Exception {
        // Throttled so the transfer is still running when the pause click lands.
        Stub.server().throttleFiles(100_000);
        downloadFromDetail(0);
        waitForRowWith(R.id.ivRowItemDownloadPause);
        rows().getChildAt(0).findViewById(R.id.ivRowItemDownloadPause).performClick();
        waitForRowWith(R.id.ivRowItemDownloadRetry);
        assertEquals(DDDownloadItem.STATUS_STOPPED, persisted().getStatus());
        // The partial file is measured before the retry; a length strictly between zero and the
        // full size shows that the pause stopped mid-transfer and kept what was written.
        long partial = new File(persisted().getLocalFilepath()).length();
        assertTrue(partial > 0 && partial < served("video1_hd.mp4").length);

        // The throttle is lifted before the retry so that the rest of the file arrives quickly.
        Stub.server().throttleFiles(0);
        rows().getChildAt(0).findViewById(R.id.ivRowItemDownloadRetry).performClick();
        Stub.waitFor(() -> persisted().getStatus() == DDDownloadItem.STATUS_COMPLETE);
        // After the retry the file must equal the complete served file. The test does not tell a
        // resume apart from a fresh restart.
        assertArrayEquals(served("video1_hd.mp4"), Files.readAllBytes(new File(persisted().getLocalFilepath()).toPath()));
    }

    @Test
    public void swipedRowDeletesTheFileAndTheRowAndACompletedRowPlays() {
        downloadFromDetail(2);
        Stub.waitFor(() -> rows().getChildCount() == 1 && persisted().getStatus() == DDDownloadItem.STATUS_COMPLETE);
        Stub.waitFor(() -> true);
        File file = new File(persisted().getLocalFilepath());
        SwipeLayout row = (SwipeLayout) rows().getChildAt(0);

        // Tapping the surface of a completed row must start the player, with the row's media state
        // under BUNDLE_ARG_DATA.
        row.getSurfaceView().performClick();
        Intent player = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMediaPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("video2", ((DDMediaState) player.getSerializableExtra("BUNDLE_ARG_DATA")).getId());

        // Opens the swipe layout without animation, so the delete tab behind the surface can be
        // clicked straight away.
        row.open(false);
        row.findViewById(R.id.rlRowItemDownloadTabRight).performClick();
        // Deletion must remove the row, the file on disk and the persisted entry, and then bring
        // the empty message back.
        Stub.waitFor(() -> rows().getChildCount() == 0);
        assertFalse(file.exists());
        assertTrue(app.getDownloadManager().getAllPersisted().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llFragmentDownloadsEmptyMessage).getVisibility());
    }

    @Test
    public void serverStoppingMidDownloadEndsInTheErrorRow() throws Exception {
        // Throttled so the download is still in progress when the server is restarted.
        Stub.server().throttleFiles(2_000);
        downloadFromDetail(2);
        waitForRowWith(R.id.ivRowItemDownloadPause);
        // Restarting the server mid-transfer must leave the item in STATUS_ERROR, with the retry
        // control shown and the error string as the status text.
        Stub.restartServer();
        waitForRowWith(R.id.ivRowItemDownloadRetry);
        assertEquals(DDDownloadItem.STATUS_ERROR, persisted().getStatus());
        assertEquals(main.getString(R.string.error), ((TextView) rows().getChildAt(0).findViewById(R.id.tvRowItemDownloadStatus)).getText().toString());
    }

    @Test
    public void noDownloadsShowsTheEmptyMessage() {
        // No download is started, so the tab must open with no rows and with the empty message
        // shown.
        main.findViewById(R.id.btnActivityMainDownloads).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.llFragmentDownloadsEmptyMessage) != null
                && main.findViewById(R.id.llFragmentDownloadsEmptyMessage).getVisibility() == View.VISIBLE);
        assertEquals(0, rows().getChildCount());
    }

    @Test
    public void offlineFlagFollowsTheNetwork() {
        assertFalse(app.isOffline());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network in the shadowed connectivity manager must flip the app's
        // offline flag; the flag is waited for, not asserted at once.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Stub.waitFor(app::isOffline);
    }

    @Test
    public void theManagerDeletesByMediaWhileAListenerLeavesAndTellsDottedIdsApart() throws Exception {
        downloadFromDetail(2);
        Stub.waitFor(() -> persisted().getStatus() == DDDownloadItem.STATUS_COMPLETE);
        File file = new File(persisted().getLocalFilepath());
        java.util.List<DDDownloadListener.EVENT> heard = new java.util.ArrayList<>();
        DDMultiDownloadManager manager = app.getDownloadManager();
        // The first listener removes itself from inside its own callback. Because it is registered
        // before the recording listener, the test checks that this removal during dispatch doesn't
        // stop the second listener from hearing the event exactly once.
        manager.addListener(new DDDownloadListener() {
            public void onEvent(DDDownloadItem item, EVENT event) { manager.removeListener(this); }
            public boolean filter(DDDownloadItem item) { return true; }
        });
        manager.addListener(new DDDownloadListener() {
            public void onEvent(DDDownloadItem item, EVENT event) { heard.add(event); }
            public boolean filter(DDDownloadItem item) { return true; }
        });

        // Deletion is requested with a new item built from the same media, so the manager must
        // find the stored download by its media rather than by the item object.
        manager.queueDeletion(new DDDownloadItem(persisted().getMedia()));
        // No wait comes between the call and these checks, so the file, the persisted entry and
        // the DELETE event must all be settled by the time queueDeletion returns.
        assertFalse(file.exists());
        assertTrue(manager.getAllPersisted().isEmpty());
        assertEquals(java.util.List.of(DDDownloadListener.EVENT.DELETE), heard);

        DDDownloadItem dotted = new DDDownloadItem(new MediaModel(new org.json.JSONObject("{\"id\":\"v.1\"}")));
        // The ids differ only where one has a dot and the other a digit, and they must not compare
        // equal.
        assertFalse(new DDDownloadItem(new MediaModel(new org.json.JSONObject("{\"id\":\"v11\"}"))).equals(dotted));
    }

    @Test
    public void aTransactionFromAWorkerKeepsItsOrderAndReportsOnceApplied() throws Exception {
        java.util.List<DDTransactionSummary> done = new java.util.ArrayList<>();
        LinearLayout root = new LinearLayout(main);
        // A minimal list whose rows are plain TextViews showing the media id;
        // onTransactionComplete records each summary, so the test can see when the transaction has
        // been applied.
        DDFakeListView<DDDownloadItem> list = new DDFakeListView<DDDownloadItem>(main, root) {
            public void fillView(int position, DDDownloadItem item, View view, android.view.LayoutInflater li) { ((TextView) view).setText(item.getMedia().getId()); }
            public boolean recreateView(DDDownloadItem item) { return false; }
            public View createView(int position, DDDownloadItem item, View view, android.view.LayoutInflater li) { return new TextView(main); }
            public void onTransactionComplete(DDTransactionSummary summary, java.util.ArrayList<Exception> errors) { done.add(summary); }
        };
        DDTransaction<DDDownloadItem> transaction = new DDTransaction<>();
        for (String id : new String[]{"first", "second"})
            transaction.append(new DDDownloadItem(new MediaModel(new org.json.JSONObject("{\"id\":\"" + id + "\"}"))));
        // The transaction is applied from a non-main thread; join makes sure the call has returned
        // before the test waits for the completion report.
        Thread worker = new Thread(() -> list.applyTransaction(transaction));
        worker.start();
        worker.join();
        Stub.waitFor(() -> !done.isEmpty());
        // The two appends must give two items, with the children in append order: "first" at child
        // 0 and "second" at child 1.
        assertEquals(2, done.get(0).numAppends);
        assertEquals(2, done.get(0).numItemsAfter);
        assertEquals("first", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("second", ((TextView) root.getChildAt(1)).getText().toString());
    }
}
