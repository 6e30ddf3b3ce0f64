/*
 * Tests the explore flow from the property list onward: the rows of a property's collection, an
 * empty collection, switching collections with the picker, a recreated collection screen, pull to
 * refresh, the ad row, and the row sheet's copy, download and share choices. The @Before waits
 * until the property list has entries. openProperty opens one property and waits for its
 * collection to finish loading. rows() reduces the collection list to comparable strings, so a
 * whole list can be checked in one assertion.
 */
package com.dd.template.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.Stub;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dradevik.carnage.android.models.AdModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentExploreTest extends Stub {
    private ActivityMain main;

    @Before
    public void launch() {
        main = Stub.launchMain();
        // The list view is null-checked first because it may not be in the layout yet when the
        // wait starts.
        Stub.waitFor(() -> list(R.id.lvFragmentListPropertiesMain) != null && list(R.id.lvFragmentListPropertiesMain).getAdapter().getCount() > 0);
    }

    private ListView list(int id) {
        return main.findViewById(id);
    }

    /** What each row of the collection's list shows: title for a video or stream, "ad" for an ad. */
    private List<String> rows() {
        ListView lv = list(R.id.plvFragmentExploreCollectionListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no view to reuse, so rows that would be
            // off screen are checked too. A row with neither a title nor an ad image becomes "?",
            // which fails any list comparison.
            View row = lv.getAdapter().getView(i, null, lv);
            TextView title = row.findViewById(R.id.tvRowItemContentTitle);
            titles.add(title != null ? title.getText().toString() : row.findViewById(R.id.ivRowItemAd) != null ? "ad" : "?");
        }
        return titles;
    }

    private void openProperty(int index) {
        ListView lv = list(R.id.lvFragmentListPropertiesMain);
        lv.performItemClick(null, index, index);
        // The progress bar turning invisible is taken as the end of the collection load.
        Stub.waitFor(() -> list(R.id.plvFragmentExploreCollectionListView) != null
                && main.findViewById(R.id.pbFragmentListMediaCollectionProgress).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void listsThePropertiesAndOpensThePropertysFirstCollection() {
        ListAdapter properties = list(R.id.lvFragmentListPropertiesMain).getAdapter();
        // Two properties are listed; property 1 has a single empty collection, and the second test
        // uses it.
        assertEquals(2, properties.getCount());
        View row = properties.getView(1, null, list(R.id.lvFragmentListPropertiesMain));
        assertEquals("Example Labs", ((TextView) row.findViewById(R.id.tvRowItemPropertyName)).getText().toString());

        openProperty(0);
        // Property 0's first collection has five rows, with the ad at position 3.
        assertEquals(List.of("Mountain Sunrise", "Concert Live", "City Night Walk", "ad", "New Year Countdown"), rows());
        View video = list(R.id.plvFragmentExploreCollectionListView).getAdapter().getView(0, null, list(R.id.plvFragmentExploreCollectionListView));
        assertEquals("Nature", ((TextView) video.findViewById(R.id.tvRowItemContentCategory)).getText().toString());
        assertEquals("Dawn over the peaks", ((TextView) video.findViewById(R.id.tvRowItemContentHeadline)).getText().toString());
        assertEquals("Example Studio \u00b7 01:35 \u00b7 360\u00b0", ((TextView) video.findViewById(R.id.tvRowItemContentFooter)).getText().toString());
        View live = list(R.id.plvFragmentExploreCollectionListView).getAdapter().getView(1, null, list(R.id.plvFragmentExploreCollectionListView));
        // Row 1 is the live stream, marked with the LIVE label.
        assertEquals("LIVE", ((TextView) live.findViewById(R.id.tvRowItemContentLabel)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvFragmentListMediaNoContent).getVisibility());
    }

    @Test
    public void emptyCollectionShowsItsMessage() {
        openProperty(1);
        assertEquals(0, list(R.id.plvFragmentExploreCollectionListView).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFragmentListMediaNoContent).getVisibility());
        // one collection: no picker toggle
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivFragmentListMediaNavToggle).getVisibility());
    }

    @Test
    public void pickerSwitchesToTheOtherCollection() {
        openProperty(0);
        // Property 0 has two collections, so the toggle is shown and opens the picker.
        main.findViewById(R.id.ivFragmentListMediaNavToggle).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.cvpCollectionPickerViewPager) != null);
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.cvpCollectionPickerViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The page is changed without smooth scrolling.
        pager.setCurrentItem(1, false);
        Stub.waitFor(() -> Stub.findByText((ViewGroup) pager, "Ocean") != null);
        View page = Stub.findByText((ViewGroup) pager, "Ocean");
        ((View) page.getParent().getParent()).performClick();
        // Picking Ocean must load that collection's two rows and close the picker.
        Stub.waitFor(() -> rows().size() == 2);
        assertEquals(List.of("Reef Dive", "ad"), rows());
        assertTrue(main.findViewById(R.id.cvpCollectionPickerViewPager) == null);
    }

    @Test
    public void tappingTheNeighbourPageSelectsIt() {
        openProperty(0);
        main.findViewById(R.id.ivFragmentListMediaNavToggle).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.cvpCollectionPickerViewPager) != null);
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.cvpCollectionPickerViewPager);
        Stub.waitFor(() -> Stub.findByText((ViewGroup) pager, "Ocean") != null);
        android.support.v4.app.FragmentPagerAdapter pages = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
        ((View) Stub.findByText((ViewGroup) pager, "Ocean").getParent().getParent()).performClick();
        // The tap must move the selected flag from page 0 to page 1.
        assertTrue(((com.dd.template.android.fragments.FragmentCollectionSliderItem) pages.getItem(1)).selected);
        assertFalse(((com.dd.template.android.fragments.FragmentCollectionSliderItem) pages.getItem(0)).selected);
        Stub.waitFor(() -> rows().size() == 2);
    }

    @Test
    public void aRecreatedCollectionsScreenShowsItsProperty() {
        openProperty(0);
        android.support.v4.app.Fragment shown = main.fragNavController.getCurrentFrag();
        // Builds a fresh instance of the same fragment class with the same arguments and commits
        // it synchronously. The new screen must restore its property from those arguments alone.
        android.support.v4.app.Fragment again = android.support.v4.app.Fragment.instantiate(main, shown.getClass().getName(), shown.getArguments());
        main.getSupportFragmentManager().beginTransaction().replace(shown.getId(), again).commitNow();
        Stub.waitFor(() -> main.findViewById(R.id.pbFragmentListMediaCollectionProgress).getVisibility() == View.INVISIBLE);
        assertEquals("Mountain Sunrise", rows().get(0));
    }

    @Test
    public void pullToRefreshReloadsTheCollection() throws Exception {
        openProperty(0);
        // The request count is taken before the gesture, so the refresh must add exactly one
        // request.
        int before = Stub.server().requests("/collection/coll1");
        View ptr = main.findViewById(R.id.ptrFragmentListPullRefresh);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag made of a down event, two moves and an up event, pulling 300 px from y
        // 100 to y 400 over 150 ms.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        Stub.waitFor(() -> {
            try {
                // requests can throw a checked exception, so it is wrapped for the lambda.
                return Stub.server().requests("/collection/coll1") == before + 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Once refreshing stops, the reloaded collection must still have its five rows.
        Stub.waitFor(() -> !((com.yalantis.phoenix.PullToRefreshView) ptr).isRefreshing());
        assertEquals(5, rows().size());
    }

    @Test
    public void tappingTheAdOpensItsDestination() {
        openProperty(0);
        ListView lv = list(R.id.plvFragmentExploreCollectionListView);
        // Position 3 is the ad; tapping it must fire a VIEW intent for the ad's destination.
        lv.performItemClick(null, 3, 3);
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/studio", opened.getDataString());
    }

    @Test
    public void rowSheetCopiesTheShareTextAndAddsTheDownload() {
        openProperty(0);
        ListView lv = list(R.id.plvFragmentExploreCollectionListView);
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.btnRowItemContentMore).performClick();
        Stub.waitFor(() -> true);
        clickButton("Copy Share URL");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied share text is compared exactly, as the app builds it.
        assertEquals("I am watching  http://127.0.0.1/watch/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The row sheet is opened again for the second choice.
        row.findViewById(R.id.btnRowItemContentMore).performClick();
        Stub.waitFor(() -> true);
        clickButton("Download");
        ApplicationMain app = (ApplicationMain) main.getApplication();
        // Adding the download is asynchronous, so the test waits for one persisted item before
        // reading it.
        Stub.waitFor(() -> app.getDownloadManager().getAllPersisted().size() == 1);
        DDDownloadItem item = app.getDownloadManager().getAllPersisted().get(0);
        assertEquals("video1", item.getMedia().getId());
        assertEquals(main.getString(R.string.download_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterShareCarriesTheBuiltMessage() {
        android.content.pm.PackageInfo twitter = new android.content.pm.PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Installs the share client's package and registers a launcher activity for it, so the app
        // sees that client as installed and lists its share choice.
        Shadows.shadowOf(main.getPackageManager()).installPackage(twitter);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.twitter.android");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.twitter.android";
        info.activityInfo.name = "com.twitter.android.Main";
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(launcher, info);

        openProperty(0);
        ListView lv = list(R.id.plvFragmentExploreCollectionListView);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnRowItemContentMore).performClick();
        Stub.waitFor(() -> true);
        clickButton("Share via Twitter");
        Intent shared = Shadows.shadowOf(main).getNextStartedActivity();
        // The send intent must carry the same share text as the copy choice, and the app name as
        // its title.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("I am watching  http://127.0.0.1/watch/", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(main.getString(R.string.app_name), shared.getStringExtra(Intent.EXTRA_TITLE));
    }

    private void clickButton(String text) {
        // Finds the button by its text under the activity's decor view, and fails with that text
        // as the message if it's missing.
        View b = Stub.findByText((ViewGroup) main.getWindow().getDecorView(), text);
        assertNotNull(text, b);
        b.performClick();
        Stub.waitFor(() -> true);
    }
}
