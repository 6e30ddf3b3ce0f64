/*
 * Callback that DDFakeListView.iterateViews calls for each child view with its position and item.
 */
package com.dd.template.android.libs.DDFakeListView;

import android.view.LayoutInflater;
import android.view.View;

public abstract class DDViewIterator<T> {
    public abstract void getView(int position, final T item, View view, LayoutInflater li);
}
