/*
 * Drives the older screens under Robolectric: the about screen, the My Media and online library
 * browsers, the downloader and the older video player, checking what each shows and which intent
 * it starts. Building IM360Activity first sets the Config paths, whose public folder the local
 * tests fill, while the online tests read channels from the server at Stub.server(). Grids and
 * scenes are filled by background work, so checks poll with Stub.waitFor rather than asserting at
 * once. Helpers supply host behaviour that Robolectric does not: a parent for the library browser,
 * tab indicators, and the completion of a queued download.
 */
package com.zalvanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.template.android.Stub;
import com.im360.Config;
import com.im360.player.Player;
import com.im360.scene.BasicScene;
import com.zalvanix.android.browser.ChannelBrowser;
import com.zalvanix.android.downloader.DownloaderActivity;
import com.zalvanix.android.player.PlayVideoActivity;
import com.zalvanix.android.share.SocialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Started activities are never launched; each test reads the next started intent from the
 * activity's shadow and, where it needs the target screen, builds that screen itself from the
 * intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends Stub {

    @Test
    public void aboutShowsTheVersionAndItsLinkOpensTheIssueEmail() {
        // setup() runs create, start and resume, so the version text is already filled when it is
        // read.
        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        assertEquals("im360 v1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        about.findViewById(R.id.textViewSubmitIssue).performClick();
        // The started intent carries the email intent under EXTRA_INTENT, so the test unwraps it
        // before checking action, recipient and body.
        Intent email = Shadows.shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("app_issues@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only containment is checked, so the body may hold other text around the version line.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("im360 android version: 1.0"));
    }

    /** The tab host sets the paths; the public folder holds a video and a still. */
    private static File publicFolder() throws Exception {
        Robolectric.buildActivity(IM360Activity.class).setup();
        // getString returns what the host set up, so this line depends on the buildActivity call
        // just above.
        File pub = new File(Config.instance().getString("paths.public"));
        pub.mkdirs();
        // Files.copy fails with FileAlreadyExistsException if the target exists, so this helper
        // expects a folder without these two names yet.
        Files.copy(new File("stubs/server/files/video1.mp4").toPath(), new File(pub, "Mountain.Sunrise.mp4").toPath());
        Files.copy(new File("stubs/server/files/video1.png").toPath(), new File(pub, "Beach.png").toPath());
        return pub;
    }

    @Test
    public void myMediaListsPublicFilesPlaysOneAndDeletesOne() throws Exception {
        File pub = publicFolder();
        // The isLocalMyMedia extra makes this browser list the files of the public folder, two
        // here.
        ActivityController<ChannelBrowser> controller = Robolectric.buildActivity(ChannelBrowser.class, new Intent().putExtra("isLocalMyMedia", true)).setup();
        ChannelBrowser browser = controller.get();
        GridView grid = browser.findViewById(R.id.GridView01);
        // The adapter may still be null when setup returns, hence the null check before getCount.
        Stub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        int video = -1;
        // The video cell is found by title: "Mountain.Sunrise.mp4" is shown as "Mountain Sunrise",
        // dots as spaces and no extension; both cells, still and video, must carry a thumbnail
        // drawable.
        for (int i = 0; i < 2; i++) {
            ViewGroup cell = (ViewGroup) grid.getAdapter().getView(i, null, grid);
            assertNotNull(((ImageView) cell.findViewById(R.id.icon_image)).getDrawable());
            if ("Mountain Sunrise".equals(((TextView) cell.findViewById(R.id.icon_text)).getText().toString())) video = i;
        }
        assertTrue(video >= 0);

        // Position and id are both the video's index, so the click reaches the video cell
        // whichever order the grid uses.
        grid.performItemClick(null, video, video);
        Intent play = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // A local file is handed to the player as its absolute path, not as a URL.
        assertEquals(new File(pub, "Mountain.Sunrise.mp4").getAbsolutePath(), play.getStringExtra("mediaFile"));

        // With two cells, 1 - video is the other one, the still: video 0 gives 1, video 1 gives 0.
        RoboMenuItem delete = new RoboMenuItem(1 - video);
        delete.setTitle("Delete");
        browser.onContextItemSelected(delete);
        // The file is gone as soon as the menu call returns; only the grid's refresh to one cell
        // is awaited.
        assertFalse(new File(pub, "Beach.png").exists());
        Stub.waitFor(() -> grid.getAdapter().getCount() == 1);

        controller.pause().stop().destroy();
        // After destroy no receiver for the package-installed action may remain registered on the
        // application.
        assertFalse(Shadows.shadowOf(browser.getApplication()).hasReceiverForIntent(new Intent("com.com.im360.PACKAGE_INSTALLED")));
    }

    @Test
    public void myMediaWithoutAPublicFolderListsNothing() throws Exception {
        Robolectric.buildActivity(IM360Activity.class).setup();
        // Overrides the path set by the host with a folder that does not exist, to check the empty
        // case.
        Config.instance().setString("paths.public", new File("target/no-such-folder").getAbsolutePath());
        ChannelBrowser browser = Robolectric.buildActivity(ChannelBrowser.class, new Intent().putExtra("isLocalMyMedia", true)).setup().get();
        GridView grid = browser.findViewById(R.id.GridView01);
        // getLatestDialog must already return a dialog here, or the condition throws, so the
        // browser is expected to show one while loading.
        Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the loading is over
        // A missing folder gives an empty grid, not an error.
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** The library tab's browser, attached to its host as the tab host would. */
    private static ChannelBrowser onlineLibrary(IM360Activity host) {
        // the host's part that Robolectric leaves out: its tab host starts no child activities
        ActivityController<ChannelBrowser> c = Robolectric.buildActivity(ChannelBrowser.class);
        // The parent is set before setup, so it is already in place when the lifecycle callbacks
        // run.
        Shadows.shadowOf(c.get()).setParent(host);
        return c.setup().get();
    }

    /** Waits until the grid shows these names, in order (its loader thread refills it meanwhile). */
    private static void waitForGrid(GridView grid, String... names) {
        Stub.waitFor(() -> {
            try {
                // With no names given, this waits for an empty grid, which the tests use to mean
                // "lists nothing".
                if (grid.getAdapter() == null || grid.getAdapter().getCount() != names.length) return false;
                for (int i = 0; i < names.length; i++) {
                    View cell = grid.getAdapter().getView(i, null, grid);
                    if (!names[i].equals(((TextView) cell.findViewById(R.id.icon_text)).getText().toString())) return false;
                }
                return true;
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        });
    }

    @Test
    public void onlineLibraryBrowsesTheServiceChannelsAndPlaysAVideo() throws Exception {
        // The host is built first so Config holds the paths and service settings the library
        // reads.
        IM360Activity host = Robolectric.buildActivity(IM360Activity.class).setup().get();
        ChannelBrowser online = onlineLibrary(host);
        GridView grid = online.findViewById(R.id.GridView01);
        TextView header = online.findViewById(R.id.textViewChannelHeader);
        waitForGrid(grid, "Mountains", "Oceans");
        // At the root the channel header row is hidden; it becomes visible once a channel is
        // opened.
        assertEquals(View.GONE, online.findViewById(R.id.TableLayoutChannelBrowserHeader).getVisibility());

        // a channel: its sources' last (highest) video, then its child channels
        grid.performItemClick(null, 0, 0);
        // Index 0 is "Mountains": its video "Sunrise Peak HD" comes first, then its child channel
        // "Glaciers".
        waitForGrid(grid, "Sunrise Peak HD", "Glaciers");
        assertEquals("Mountains", header.getText().toString());
        assertEquals(View.VISIBLE, online.findViewById(R.id.TableLayoutChannelBrowserHeader).getVisibility());
        // The back key returns from a channel to the root list rather than closing the screen.
        online.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForGrid(grid, "Mountains", "Oceans");

        // Index 1 is "Oceans", whose only entry is the video "Reef", so the next click at 0 starts
        // the player.
        grid.performItemClick(null, 1, 1);
        waitForGrid(grid, "Reef");
        grid.performItemClick(null, 0, 0);
        Intent play = Shadows.shadowOf(online).getNextStartedActivity();
        String url = "http://127.0.0.1:" + Stub.server().getPort() + "/files/video3.mp4";
        assertEquals(url, play.getStringExtra("mediaFile"));
        // The intent also carries the id of the source the video came from, 201 for this one.
        assertEquals(201L, play.getLongExtra("sourceId", 0));
        // ShadowMediaPlayer needs media info for the data source before it can prepare it; 95000
        // ms here is read back by the scene as 95f seconds, the value polled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(95000, 0));
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        // The test calls onSurfaceCreated itself; the scene is only awaited after this call.
        player(activity).onSurfaceCreated(null, null);
        Stub.waitFor(() -> player(activity).getScene() instanceof BasicScene && ((BasicScene) player(activity).getScene()).getDuration() == 95f);
        // Once loaded the video plays without a press on the pause button.
        assertFalse(((BasicScene) player(activity).getScene()).getPaused());

        // a channel that the service doesn't know
        online.sendBroadcast(new Intent("com.com.im360.GOTO_CHANNEL").putExtra("GotoChannel", 99));
        // For id 99 the grid ends up empty rather than keeping the previous channel.
        waitForGrid(grid);
    }

    @Test
    public void aDownloadedVideoIsInstalledThenListedInMyMediaUntilDeleted() throws Exception {
        IM360Activity host = Robolectric.buildActivity(IM360Activity.class).setup().get();
        // The tab indicators are added before the downloader is set up.
        addTabIndicators();
        ActivityController<DownloaderActivity> downloads = Robolectric.buildActivity(DownloaderActivity.class).setup();
        DownloaderActivity downloader = downloads.get();
        ChannelBrowser myMedia = Robolectric.buildActivity(ChannelBrowser.class, new Intent().putExtra("isLocalMyMedia", true)).setup().get();
        GridView mine = myMedia.findViewById(R.id.GridView01);
        // My Media is awaited empty first, so whatever it lists later comes from the download.
        waitForGrid(mine);

        ChannelBrowser online = onlineLibrary(host);
        GridView grid = online.findViewById(R.id.GridView01);
        waitForGrid(grid, "Mountains", "Oceans");
        grid.performItemClick(null, 0, 0);
        waitForGrid(grid, "Sunrise Peak HD", "Glaciers");
        // Inside "Mountains", index 1 is the child channel "Glaciers", which holds the single
        // video "Ice Field".
        grid.performItemClick(null, 1, 1);
        waitForGrid(grid, "Ice Field");
        RoboMenuItem download = new RoboMenuItem(0);
        download.setTitle("Download");
        online.onContextItemSelected(download);

        // the host's part: Robolectric's DownloadManager downloads nothing, so the test fetches the
        // queued request's file and reports it complete
        DownloadManager dm = (DownloadManager) downloader.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must be queued, which also ends the id scan below.
        Stub.waitFor(() -> Shadows.shadowOf(dm).getRequestCount() == 1);
        long id = 0;
        while (Shadows.shadowOf(dm).getRequest(id) == null) id++;
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id));
        File file = new File(request.getDestination().getPath());
        // The destination's parent folder may not exist yet, and Files.copy does not create it.
        file.getParentFile().mkdirs();
        // The bytes come from the request's own URI, that is, from the test server, and
        // try-with-resources closes the stream.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The status is set before the broadcast, as the receiver may query the request when it
        // gets the id.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloader.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // installed: My Media lists its channel, down to the video, which plays from its file
        waitForGrid(mine, "Mountains");
        // My Media nests the download as on the server: channel "Mountains", child channel
        // "Glaciers", then video "Ice Field".
        mine.performItemClick(null, 0, 0);
        waitForGrid(mine, "Glaciers");
        mine.performItemClick(null, 0, 0);
        waitForGrid(mine, "Ice Field");
        mine.performItemClick(null, 0, 0);
        // The video now plays from its downloaded file's path, not from its URL.
        assertEquals(file.getPath(), Shadows.shadowOf(myMedia).getNextStartedActivity().getStringExtra("mediaFile"));

        RoboMenuItem delete = new RoboMenuItem(0);
        delete.setTitle("Delete");
        myMedia.onContextItemSelected(delete);
        waitForGrid(mine);
        // Deleting from My Media removes the downloaded file as well as its cell.
        assertFalse(file.exists());
        downloads.destroy();
    }

    private static Player player(PlayVideoActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player is the first child of the first child of the content view; a change to that
        // nesting breaks this cast.
        return (Player) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void playsALocalVideoOnTheOlderPlayer() throws Exception {
        File pub = publicFolder();
        String path = new File(pub, "Mountain.Sunrise.mp4").getAbsolutePath();
        // Registering 95000 ms for this path gives the scene a 95 s duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(95000, 0));
        ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class,
                new Intent().putExtra("mediaFile", path)).setup();
        PlayVideoActivity activity = controller.get();
        Player player = player(activity);
        player.onSurfaceCreated(null, null);
        Stub.waitFor(() -> player.getScene() instanceof BasicScene && ((BasicScene) player.getScene()).getDuration() == 95f);
        BasicScene scene = (BasicScene) player.getScene();
        assertFalse(scene.getPaused());

        // The same button pauses and resumes, so two clicks restore playback.
        activity.findViewById(R.id.videoButtonPause).performClick();
        assertTrue(scene.getPaused());
        activity.findViewById(R.id.videoButtonPause).performClick();
        assertFalse(scene.getPaused());

        SeekBar bar = activity.findViewById(R.id.videoSeekBar);
        // setProgress first, so the bar reports 50 when the listener reads it.
        bar.setProgress(50);
        SeekBar.OnSeekBarChangeListener seek = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called by hand in the order a drag would produce: start tracking,
        // progress change from the user, stop tracking.
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 50, true);
        seek.onStopTrackingTouch(bar);
        // Progress 50 on a 95 s video is expected to land near its middle, 47.5 s, so any time
        // from 47 s on is accepted.
        Stub.waitFor(() -> scene.getTime() >= 47f);
        activity.findViewById(R.id.videoButtonRewind).performClick();
        // Rewind returns to the start, below 1 s.
        Stub.waitFor(() -> scene.getTime() < 1f);

        RoboMenuItem mode = new RoboMenuItem(0);
        mode.setTitle("3D Side By Side");
        // The view mode is chosen by the menu item's title, not its id.
        activity.onContextItemSelected(mode);
        assertEquals(Player.ViewMode.SIDE_BY_SIDE_3D, player.getViewMode());

        // the screen stays awake while shown, also after a pause and resume, and no longer once stopped
        controller.pause().resume();
        // The check reads the latest wake lock, so it is the one this player took.
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop();
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        // nothing to play: the load error shows
        PlayVideoActivity nothing = Robolectric.buildActivity(PlayVideoActivity.class, new Intent()).setup().get();
        // The intent has no mediaFile, so the load fails and the dialog shows.
        player(nothing).onSurfaceCreated(null, null);
        Stub.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // a source's video, streamed as the library does, offers sharing
        PlayVideoActivity source = Robolectric.buildActivity(PlayVideoActivity.class, new Intent().putExtra("sourceId", 7L)
                .putExtra("mediaFile", path).putExtra("videoEntityAsJSON", "{\"videoId\": 3, \"videoUrl\": \"" + path + "\"}")).setup().get();
        // The surface callback runs before the share click, as for the other players.
        player(source).onSurfaceCreated(null, null);
        source.findViewById(R.id.videoShareButton).performClick();
        Intent share = Shadows.shadowOf(source).getNextStartedActivity();
        assertEquals(SocialActivity.class.getName(), share.getComponent().getClassName());
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, share).setup().get();
        // The email is wrapped under EXTRA_INTENT as on the about screen, and its text names the
        // source id from the player's intent, 7.
        social.findViewById(R.id.socialEmailButton).performClick();
        Intent email = Shadows.shadowOf(social).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch this 360 video: im360 source 7", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The host's part that Robolectric leaves out: its tab host adds no tab indicators. */
    private static void addTabIndicators() {
        android.widget.TabWidget tabs = IM360Activity._t.getTabWidget();
        for (int i = 0; i < 4; i++) {
            // Each of the four indicators holds a TextView with id android.R.id.title, the id by
            // which a tab's title view is found.
            android.widget.FrameLayout indicator = new android.widget.FrameLayout(tabs.getContext());
            TextView title = new TextView(tabs.getContext());
            title.setId(android.R.id.title);
            indicator.addView(title);
            tabs.addView(indicator);
        }
    }

    private static void enterUrl(DownloaderActivity activity, String url) {
        activity.findViewById(R.id.buttonAddNewDownload).performClick();
        // The URL dialog is the latest one shown, found through ShadowDialog rather than held by
        // the activity.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextAlertInput)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.waitFor(() -> true);
    }

    @Test
    public void downloaderQueuesImagesAndVideosAndCancelsThem() throws Exception {
        publicFolder();
        addTabIndicators();
        ActivityController<DownloaderActivity> downloads = Robolectric.buildActivity(DownloaderActivity.class).setup();
        DownloaderActivity activity = downloads.get();
        ListView list = activity.findViewById(R.id.downloadlistview);

        enterUrl(activity, "http://127.0.0.1:" + Stub.server().getPort() + "/files/video2.mp4");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Stub.waitFor(() -> Shadows.shadowOf(dm).getRequestCount() == 1);
        // The list gains its row as soon as the request is queued.
        assertEquals(1, list.getAdapter().getCount());

        enterUrl(activity, "http://127.0.0.1/files/notes.txt");
        // A URL that is neither image nor video still adds a row, showing the refusal.
        assertEquals(2, list.getAdapter().getCount());
        TextView refused = list.getAdapter().getView(1, null, list).findViewById(R.id.textLine);
        assertEquals("Error: Url must be a image file", refused.getText().toString().trim());
        TextView queued = list.getAdapter().getView(0, null, list).findViewById(R.id.textLine);
        assertEquals("Downloading: video2.mp4", queued.getText().toString().trim());

        // a row view recycled for the first item cancels that item
        View recycled = list.getAdapter().getView(1, null, list);
        // Row 1's view, passed as the recycled view for position 0, must be rebound so its button
        // cancels item 0, the video, leaving the refused row.
        list.getAdapter().getView(0, recycled, list).findViewById(R.id.buttonLine).performClick();
        Stub.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Download Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals("Error: Url must be a image file", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textLine)).getText().toString().trim());

        // turned, the redrawn screen still lists and adds
        activity.onConfigurationChanged(new android.content.res.Configuration());
        // The list is looked up again because the configuration change redraws the screen; the row
        // count survives and adding still works.
        ListView turned = activity.findViewById(R.id.downloadlistview);
        assertEquals(1, turned.getAdapter().getCount());
        enterUrl(activity, "http://127.0.0.1/files/notes2.txt");
        assertEquals(2, turned.getAdapter().getCount());
        downloads.destroy();
    }
}
