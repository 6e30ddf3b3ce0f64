/*
 * Robolectric tests of the More screen, each starting from a freshly launched main activity with
 * the More tab opened and its list on screen. They check the listed pages and the footer, a text
 * page and the way back from it, a page loaded from a URL, and the test key set through a hidden
 * dialog. Views are looked up by id on the activity each time, because the content views come and
 * go as pages open and close. The key test counts the keys recorded through Stub.server() before
 * and after each request.
 */
package com.dd.template.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.template.android.ApplicationConfig;
import com.dd.template.android.R;
import com.dd.template.android.Stub;
import com.dd.template.android.activities.ActivityMain;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.models.OrganizationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentMoreTest extends Stub {
    /**
     * Activity launched anew in openMore for each test; every lookup goes through it.
     */
    private ActivityMain main;

    @Before
    public void openMore() {
        main = Stub.launchMain();
        main.findViewById(R.id.btnActivityMainMore).performClick();
        // The click alone may not have put the list on screen yet, so later lookups could find
        // nothing without this wait.
        Stub.waitFor(() -> main.findViewById(R.id.llFragmentMoreList) != null);
    }

    @After
    public void clearTheTestKey() throws Exception {
        Carnage.clearTestKey();
    }

    /**
     * Collects the text of the first child of each LinearLayout row and skips children of other
     * types, such as separators, so four rows with four separators give four titles.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        LinearLayout list = main.findViewById(R.id.llFragmentMoreList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof LinearLayout) titles.add(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsThePagesTheAssetsHoldWithTheVersionFooter() {
        assertEquals(List.of("About", "Privacy", "Terms of service", "FAQs"), rowTitles());
        // each row keeps its separator after it
        assertEquals(8, ((LinearLayout) main.findViewById(R.id.llFragmentMoreList)).getChildCount());
        assertEquals("Version: 1.0. Build: 1.\nCopyright 2026 Example Studio",
                ((TextView) main.findViewById(R.id.tvFragmentMoreFooter)).getText().toString());
    }

    @Test
    public void textPageShowsItsTextAndBackReturns() {
        main.findViewById(R.id.llFragmentMoreAbout).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.tvFragmentMoreContent) != null);
        assertEquals("About", ((TextView) main.findViewById(R.id.tvFragmentMoreTitle)).getText().toString());
        assertEquals("Example Studio makes 360-degree films and live events.", ((TextView) main.findViewById(R.id.tvFragmentMoreContent)).getText().toString());
        // A text page hides the web view; the URL page test checks the reverse with the scroll
        // view.
        assertEquals(View.GONE, main.findViewById(R.id.wvFragmentMoreContent).getVisibility());

        main.findViewById(R.id.ivFragmentMoreContentBack).performClick();
        // Back has finished once the content view is gone from the hierarchy.
        Stub.waitFor(() -> main.findViewById(R.id.tvFragmentMoreContent) == null);
        assertTrue(main.findViewById(R.id.llFragmentMoreList).isShown());
    }

    @Test
    public void urlPageLoadsInTheWebView() {
        main.findViewById(R.id.llFragmentMoreTOS).performClick();
        Stub.waitFor(() -> main.findViewById(R.id.wvFragmentMoreContent) != null);
        WebView web = main.findViewById(R.id.wvFragmentMoreContent);
        // The shadow records the last URL handed to the web view, so the page request is checked
        // without any network.
        assertEquals("https://www.example.com/terms", Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.svFragmentMoreContent).getVisibility());
    }

    /**
     * Sends two taps, each a down and an up event, all at the same instant and at point (0, 0), so
     * the gap between taps is zero.
     */
    private void doublePress() {
        View image = main.findViewById(R.id.ivFragmentMore);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void fetchOrganization() {
        // One-slot array, because the anonymous callback can only write into a local that is
        // effectively final.
        final OrganizationModel[] got = new OrganizationModel[1];
        new Carnage.Organization.OnGetOrganizationCallback() {
            @Override
            public void onGetOrganizationSuccess(OrganizationModel organization) {
                got[0] = organization;
            }

            // Failure stores nothing, so the wait below never ends on a failed request and the
            // test cannot pass on one.
            @Override
            public void onGetOrganizationFailure(Exception error) {
            }
        }.go(main, ApplicationConfig.orgId);
        Stub.waitFor(() -> got[0] != null);
    }

    @Test
    public void testKeyIsSentWithRequestsUntilCleared() throws Exception {
        doublePress();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("qa-key");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.waitFor(() -> true);

        // Only keys recorded after this count are looked at, so the next one must be the key typed
        // into the dialog.
        int before = Stub.server().debugKeys.size();
        fetchOrganization();
        assertEquals("qa-key", Stub.server().debugKeys.get(before));

        // A second double press while a key is set clears it; the test checks this at once, with
        // no dialog step.
        doublePress();
        assertFalse(Carnage.hasTestKey());
        int after = Stub.server().debugKeys.size();
        fetchOrganization();
        // Equal counts mean the request went out with no key once it was cleared.
        assertEquals(after, Stub.server().debugKeys.size());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none; it reaches the input inside the dialog's decor view.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
