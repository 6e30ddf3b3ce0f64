/*
 * Robolectric tests of the search screen, each launching the main activity and switching to the
 * search tab. Topics fill one list through its adapter once the screen's load ends, and a topic
 * tap or a typed query fills a second list of results, so most tests first wait for the topics
 * adapter. Helpers read titles back out of both lists. Two tests restart the load by leaving for
 * the explore tab and coming back: one checks that overlapping loads leave no duplicate items, the
 * other swaps the global organization id and restores it afterwards.
 */
package com.dd.template.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.Stub;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.models.DDTopic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentSearchTest extends Stub {
    private ActivityMain main;

    @Before
    public void openSearch() {
        main = Stub.launchMain();
        main.findViewById(R.id.btnActivityMainSearch).performClick();
        // the screen shows; what it loads has not been handed to it yet
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The adapter is only checked for being set, so a non-null adapter is taken as the end of the
     * topics load.
     */
    private void waitForTopics() {
        Stub.waitFor(() -> main.<ListView>findViewById(R.id.lvFragmentSearchTopics).getAdapter() != null);
    }

    private List<String> topics() {
        ListAdapter adapter = main.<ListView>findViewById(R.id.lvFragmentSearchTopics).getAdapter();
        List<String> titles = new ArrayList<>();
        // Each adapter item is cast to DDTopic, so an item of any other type would throw here.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((DDTopic) adapter.getItem(i)).getTitle());
        return titles;
    }

    private List<String> results() {
        ListView lv = main.findViewById(R.id.lvFragmentSearchTypingResults);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Builds each row with no view to recycle and reads its title view, giving the text
            // the row would show.
            titles.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvRowItemContentTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheCategoriesAsTopics() {
        main.findViewById(R.id.flFragmentSearchHeader).performClick();
        // The header is tapped before the topics arrive, so the screen answers with the loading
        // toast.
        assertEquals(main.getString(R.string.loading_dotdotdot), ShadowToast.getTextOfLatestToast());
        waitForTopics();
        List<String> topics = topics();
        assertEquals(3, topics.size());
        // Only size and membership are checked, so the three topics may come in any order.
        assertTrue(topics.containsAll(List.of("Nature", "Travel", "Live")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFragmentSearchSuggestedTopics).getVisibility());
    }

    @Test
    public void topicShowsItsVideosFirst() {
        waitForTopics();
        int nature = topics().indexOf("Nature");
        // Position and id are both the topic's index, and no row view is passed.
        main.<ListView>findViewById(R.id.lvFragmentSearchTopics).performItemClick(null, nature, nature);
        Stub.waitFor(() -> main.findViewById(R.id.lvFragmentSearchTypingResults) != null);
        List<String> results = results();
        // Only the first two results are checked, in either order.
        assertTrue(results.subList(0, 2).containsAll(List.of("Mountain Sunrise", "Reef Dive")));
    }

    @Test
    public void typingNarrowsTheResultsAndATapOpensTheDetail() {
        waitForTopics();
        main.findViewById(R.id.flFragmentSearchHeader).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.etFragmentSearchTypingQuery) != null);
        EditText query = main.findViewById(R.id.etFragmentSearchTypingQuery);
        // Results are read straight after setText with no wait, so the list must follow the text
        // as it changes; upper-case NIGHT finding City Night Walk shows the match ignores case.
        query.setText("NIGHT");
        assertEquals(List.of("City Night Walk"), results());
        assertEquals(View.GONE, main.findViewById(R.id.tvFragmentSearchTypingEmpty).getVisibility());

        query.setText("no such film");
        assertEquals(List.of(), results());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFragmentSearchTypingEmpty).getVisibility());

        query.setText("sunrise");
        main.<ListView>findViewById(R.id.lvFragmentSearchTypingResults).performItemClick(null, 0, 0);
        Stub.waitFor(() -> main.findViewById(R.id.tvDescription) != null);
        assertEquals("A slow sunrise over snowy mountains, all around you.", main.<TextView>findViewById(R.id.tvDescription).getText().toString());
        // already on the search tab: no "More <category>..."
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvMore).getVisibility());
    }

    @Test
    public void resumingBeforeTheLoadEndsBuildsTheTopicsOnce() throws Exception {
        int before = Stub.requests("/collection/coll3");
        // Advances the main looper and real time in 10 ms steps until the first load has sent its
        // request, so the tab switch below lands while that load is still running.
        while (Stub.requests("/collection/coll3") == before) { // the first load asks for its collections
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        main.findViewById(R.id.btnActivityMainExplore).performClick();
        main.findViewById(R.id.btnActivityMainSearch).performClick();
        // Two requests past the starting count: one from the first load and one from the load
        // started by coming back to the tab.
        Stub.waitFor(() -> Stub.requests("/collection/coll3") == before + 2);
        // Gives both replies time to arrive before the items are read.
        Thread.sleep(300);
        Stub.waitFor(() -> true);
        List<?> items = ((FragmentSearch) main.fragNavController.getCurrentFrag()).items;
        // Five items that stay five as a set, so the two loads did not add the same items twice;
        // the topics list also stays at three.
        assertEquals(5, items.size());
        assertEquals(5, new java.util.HashSet<>(items).size());
        assertEquals(3, topics().size());
    }

    @Test
    public void anOrganizationWithoutPropertiesEndsItsLoad() {
        String orgId = com.dd.template.android.ApplicationConfig.orgId;
        // orgId is global, so it is swapped before the tab is reopened and put back in finally for
        // the tests that follow.
        com.dd.template.android.ApplicationConfig.orgId = "org2";
        try {
            main.findViewById(R.id.btnActivityMainExplore).performClick();
            main.findViewById(R.id.btnActivityMainSearch).performClick();
            // The progress bar going invisible marks the end of the load even though no topics
            // came back.
            Stub.waitFor(() -> main.findViewById(R.id.pbFragmentSearchMain).getVisibility() == View.INVISIBLE);
            assertEquals(0, main.<ListView>findViewById(R.id.lvFragmentSearchTopics).getAdapter().getCount());
        } finally {
            com.dd.template.android.ApplicationConfig.orgId = orgId;
        }
    }
}
