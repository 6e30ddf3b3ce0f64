/*
 * Resizes up to the first four child views of a scrolling list, so each row grows toward full
 * height (the screen width) as its top nears the list's top and shrinks toward a minimum further
 * down. It works in two passes over the same children: the first turns each child's top offset
 * into a ratio between 0 and 1, and the second interpolates a height from that ratio and writes it
 * to the child's layout params.
 */
package com.dd.template.android.fragments.FragmentExploreCollections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dd.template.android.helpers.DDUtilities;

public class ScrollHelper {

    private static final String TAG = ScrollHelper.class.getSimpleName();

    /**
     * Only child slots 0 to 3 are resized; any rows beyond the fourth visible child keep their
     * height.
     */
    private static final int MAX_NUM_ITEMS_VISIBLE = 4;

    /**
     * One ratio per child slot, reused across calls. A slot whose child is null keeps its old
     * value but is skipped in the second pass.
     */
    private float[] _calculatedTopDistanceRatios = new float[MAX_NUM_ITEMS_VISIBLE];

    public void updateItemHeights(Context ctx, int scrollState, AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Heights stay as they were when scrolling stopped.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { return; }

        int listViewWidth = DDUtilities.Display.getDisplayDimensionsPx(ctx)[0];
        int listViewHeight = listView.getHeight();

        int maxItemHeight = listViewWidth;
        // Full height equals the screen width, and the minimum fills the rest of the list, or is 0
        // when the list is shorter than the screen is wide.
        // Example: width 1080 and list height 1600 give max 1080, min 520.
        int minItemHeight = Math.max(listViewHeight - maxItemHeight, 0);

        float maxItemHeightRatio = (float) maxItemHeight / listViewHeight;

        for (int i = 0; i < MAX_NUM_ITEMS_VISIBLE; i++) {
            View v = listView.getChildAt(i);

            if (v == null) { continue; }
            int distanceFromTop = v.getTop();

            // Example with width 1080 and list height 1600: a top of 540 gives 540/1600 = 0.3375,
            // divided by 0.675 = 0.5, so the ratio is 0.5 and the height is 520 + 560 * 0.5 = 800.
            // A top at or below 1080 gives a ratio of 0 (the minimum height), and a top at or
            // above 0 gives 1 (full height).
            float distanceFromTopRatio = ((float) distanceFromTop / listViewHeight) / maxItemHeightRatio;
            float clampedDistanceFromTopRatio = 1 - DDUtilities.Math.clamp(distanceFromTopRatio, 0, 1);

            _calculatedTopDistanceRatios[i] = clampedDistanceFromTopRatio;
        }

        for (int i = 0; i < MAX_NUM_ITEMS_VISIBLE; i++) {
            View v = listView.getChildAt(i);
            if (v == null) { continue; }

            float calculatedHeight = minItemHeight + ((maxItemHeight - minItemHeight) * _calculatedTopDistanceRatios[i]);

            try {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = (int) calculatedHeight;
                v.setLayoutParams(layoutParams);
            } catch (Exception e) {
                // Children whose layout params can't be read or set are skipped.
                continue;
            }
        }
    }
}
