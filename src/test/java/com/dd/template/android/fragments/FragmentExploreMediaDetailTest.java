/*
 * Tests the media detail screen opened from the first property's collection: its text, the
 * launches of the normal and cardboard players, back navigation, the not-yet-live dialog, arrow
 * navigation that skips the ad, the category link into search, the share choices, download
 * progress, and serialisation of the screen's state argument. The @Before opens the collection and
 * waits for its rows. Each test then opens one row by position with openRow and inspects views
 * through the activity.
 */
package com.dd.template.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.Stub;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.activities.ActivityMediaPlayer;
import com.dd.template.android.activities.ActivityMediaPlayerCardboard;
import com.dd.template.android.models.DDMediaState;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FragmentExploreMediaDetailTest extends Stub {
    private ActivityMain main;

    @Before
    public void openCollection() {
        main = Stub.launchMain();
        // The property list loads asynchronously, so it is waited on before its first entry is
        // clicked.
        Stub.waitFor(() -> main.<ListView>findViewById(R.id.lvFragmentListPropertiesMain).getAdapter().getCount() > 0);
        main.<ListView>findViewById(R.id.lvFragmentListPropertiesMain).performItemClick(null, 0, 0);
        Stub.waitFor(() -> main.findViewById(R.id.plvFragmentExploreCollectionListView) != null
                && main.<ListView>findViewById(R.id.plvFragmentExploreCollectionListView).getAdapter().getCount() > 0);
    }

    /**
     * Positions follow the collection's order: 0 Mountain Sunrise, 1 Concert Live, 2 City Night
     * Walk, 3 an ad, 4 New Year Countdown. Waiting for tvDescription means the detail screen has
     * been built.
     */
    private void openRow(int position) {
        main.<ListView>findViewById(R.id.plvFragmentExploreCollectionListView).performItemClick(null, position, position);
        Stub.waitFor(() -> main.findViewById(R.id.tvDescription) != null);
    }

    private String text(int id) {
        return main.<TextView>findViewById(id).getText().toString();
    }

    /** The meta layer's title, not the header's. */
    private String metaTitle() {
        View meta = main.findViewById(R.id.llInnerContainer);
        return ((TextView) meta.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void showsTheMediaAndPlayOpensThePlayer() {
        openRow(0);
        assertEquals("Nature", text(R.id.tvCategory));
        assertEquals("Mountain Sunrise", metaTitle());
        // The organisation line is the studio, the duration and the 360° marker, joined by middle
        // dots.
        assertEquals("Example Studio \u00b7 01:35 \u00b7 360\u00b0", text(R.id.tvOrg));
        assertEquals("A slow sunrise over snowy mountains, all around you.", text(R.id.tvDescription));

        main.findViewById(R.id.ivPlay).performClick();
        Intent player = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMediaPlayer.class.getName(), player.getComponent().getClassName());
        // The player receives the selected media as a DDMediaState; row 0 carries id video1.
        DDMediaState state = (DDMediaState) player.getSerializableExtra(ActivityMediaPlayer.BUNDLE_ARG_DATA);
        assertEquals("video1", state.getId());

        main.findViewById(R.id.ivSharedLayerActionBarCardboard).performClick();
        Intent cardboard = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMediaPlayerCardboard.class.getName(), cardboard.getComponent().getClassName());

        // Going back must remove the detail screen, so its description view disappears from the
        // activity.
        main.findViewById(R.id.ivBackButton).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.tvDescription) == null);
    }

    @Test
    public void futureStreamIsNotLiveYet() {
        // Row 4 is the stream that has not started yet. Its play button is hidden, but the test
        // still clicks it, and the result must be the notice dialog with no activity started.
        openRow(4);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivPlay).getVisibility());
        main.findViewById(R.id.ivPlay).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(Stub.findByText((ViewGroup) dialog.getWindow().getDecorView(), "The event is not live yet."));
        assertEquals(null, Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void arrowsMoveToTheNeighboursAndSkipTheAd() {
        openRow(2);
        assertEquals("City Night Walk", metaTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivArrowLeft).getVisibility());
        // From position 2, the right arrow lands on position 4, and at that last item the right
        // arrow hides. Two left clicks then go 4 to 2 to 1, which is Concert Live.
        main.findViewById(R.id.ivArrowRight).performClick();
        // the ad between them is left out
        assertEquals("New Year Countdown", metaTitle());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivArrowRight).getVisibility());
        main.findViewById(R.id.ivArrowLeft).performClick();
        main.findViewById(R.id.ivArrowLeft).performClick();
        assertEquals("Concert Live", metaTitle());
    }

    @Test
    public void moreCategoryOpensTheSearchTab() {
        openRow(0);
        // The label is built from the media's category.
        assertEquals("More Nature...", text(R.id.tvMore));
        main.findViewById(R.id.tvMore).performClick();
        Stub.waitFor(() -> true);
        // Tab index 2 is the search tab, and the tab bar must become visible again there.
        assertEquals(2, main.fragNavController.getSelectedTabIndex());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llActivityMainTabBar).getVisibility());
        Stub.waitFor(() -> main.findViewById(R.id.lvFragmentSearchTypingResults) != null);
        android.widget.ListView results = main.findViewById(R.id.lvFragmentSearchTypingResults);
        java.util.Set<String> first = new java.util.HashSet<>();
        // The first two results are built through the adapter and compared as a set, so their
        // order doesn't matter.
        for (int i = 0; i < 2; i++) first.add(((TextView) results.getAdapter().getView(i, null, results).findViewById(R.id.tvRowItemContentTitle)).getText().toString());
        assertEquals(java.util.Set.of("Mountain Sunrise", "Reef Dive"), first);
        // Switching back to the explore tab must show the collection list again.
        main.findViewById(R.id.btnActivityMainExplore).performClick();
        Stub.waitFor(() -> true);
        assertTrue(main.findViewById(R.id.plvFragmentExploreCollectionListView).isShown());
    }

    @Test
    public void shareOpensTheShareChoices() {
        openRow(0);
        main.findViewById(R.id.ivSharedLayerActionBarShare).performClick();
        Stub.waitFor(() -> true);
        ViewGroup root = (ViewGroup) main.getWindow().getDecorView();
        // Each choice is searched for by its text anywhere under the decor view; the choice's name
        // is the failure message.
        for (String choice : new String[]{"Email", "Copy Share URL", "Share via Twitter", "Share via Facebook", "Download"}) {
            assertNotNull(choice, Stub.findByText(root, choice));
        }
    }

    @Test
    public void downloadShowsProgressUntilComplete() {
        openRow(0);
        main.findViewById(R.id.ivSharedLayerActionBarDownload).performClick();
        CircularProgressBar progress = main.findViewById(R.id.cpbDownloadProgress);
        Stub.waitFor(() -> main.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(progress.getProgress() > 0);
        // After completion the progress bar must have moved and its background colour must differ
        // from its progress colour; the download button stays shown but disabled.
        assertTrue(progress.getBackgroundColor() != progress.getColor());
        assertTrue(main.findViewById(R.id.ivSharedLayerActionBarDownload).isShown());
        assertEquals(false, main.findViewById(R.id.ivSharedLayerActionBarDownload).isEnabled());
    }

    @Test
    public void stateWithABitrateSerializes() throws Exception {
        openRow(0);
        DDMediaState state = (DDMediaState) main.fragNavController.getCurrentFrag().getArguments().getSerializable("BUNDLE_ARG_DATA");
        // Passes only if writeObject completes: any field of the state that is not serialisable
        // makes it throw.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(state);
    }
}
