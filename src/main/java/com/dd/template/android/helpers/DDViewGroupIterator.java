/*
 * Recursive helper that applies one callback across a whole view hierarchy.
 */
package com.dd.template.android.helpers;

import android.view.View;
import android.view.ViewGroup;

/** Visits every descendant of a view group, depth first. */
public class DDViewGroupIterator {
    public interface Callback {
        void run(View v);
    }

    public void iterate(ViewGroup group, Callback callback) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The callback runs on a child before that child's own children, and never on the
            // group passed in.
            callback.run(child);
            if (child instanceof ViewGroup) {
                iterate((ViewGroup) child, callback);
            }
        }
    }
}
