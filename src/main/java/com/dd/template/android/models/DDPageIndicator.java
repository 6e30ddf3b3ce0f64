/*
 * Shows a row of dots in a LinearLayout, one per page, and highlights the dot of the current page.
 * init must run before setPage, because setPage indexes the dot list that init creates. Each dot
 * is 20 dp wide and fills the container's height.
 */
package com.dd.template.android.models;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dd.template.android.R;
import com.dd.template.android.helpers.DDUtilities;

import java.util.ArrayList;
import java.util.List;

public class DDPageIndicator {
    /**
     * -- Member Vars
     */
    private List<ImageView> dots;
    private int numPages = 1;
    private LinearLayout container;

    public void init(Activity ctx, int _numPages, LinearLayout _container) {
        // Calling init again adds another set of dots to the container, while the list tracks only
        // the newest set.
        numPages = _numPages;
        container = _container;

        // one unselected dot per page
        dots = new ArrayList<ImageView>();
        for (int i = 0;i < numPages;i++) {
            ImageView dot = new ImageView(ctx);
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dot.setImageDrawable(ctx.getResources().getDrawable(R.drawable.dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) DDUtilities.Math.pxFromDp(20.0f),
                    ViewGroup.LayoutParams.MATCH_PARENT);

            container.addView(dot, params);
            dots.add(dot);
        }
    }

    public void setPage(Activity ctx, int idx) {
        Resources res = ctx.getResources();
        for (int i = 0; i < numPages; i++) {
            // select the current dot
            Drawable drawable = res.getDrawable((i == idx) ? R.drawable.dot_selected : R.drawable.dot);
            dots.get(i).setImageDrawable(drawable);
        }
    }
}
