/*
 * Base for building a view for a list item at a position with a shared inflater; subclasses
 * override getView.
 */
package com.dd.template.android.libs.shared;

import android.view.LayoutInflater;
import android.view.View;

public class DDViewGenerator<T> {
    private LayoutInflater _inflater;

    public DDViewGenerator(LayoutInflater inflater) {
        _inflater = inflater;
    }

    protected LayoutInflater getLayoutInflator() {
        return _inflater;
    }

    /**
     * Returns null until a subclass overrides it.
     */
    protected View getView(T item, int position) {
        return null;
    }
}
