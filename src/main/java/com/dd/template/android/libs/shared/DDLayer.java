/*
 * Wraps a layout, inflated once when the layer is built, as a ViewGroup tagged with a string key.
 * It can show or hide that view and clone the layer by inflating the same resource again.
 */
package com.dd.template.android.libs.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DDLayer implements DDCloneable<DDLayer> {
    private String _key;
    private ViewGroup _view;
    private Context _ctx;
    private int _resourceId;

    public DDLayer(Context ctx, String key, int resourceId) {
        this._ctx = ctx;
        this._resourceId = resourceId;
        this._key = key;
        // The layout is inflated with a null parent, so the root's layout attributes are not
        // applied, and the resource's root must be a ViewGroup or the cast fails.
        this._view = (ViewGroup) ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceId, null);
    }

    public String getKey() {
        return _key;
    }

    public ViewGroup getView() {
        return _view;
    }

    public void hide() {
        // INVISIBLE hides the layer but keeps the space it takes in its parent.
        if (getView() != null) getView().setVisibility(View.INVISIBLE);
    }

    public void show() {
        if (getView() != null) getView().setVisibility(View.VISIBLE);
    }

    public Context getContext() {
        return _ctx;
    }

    @Override
    public DDLayer clone() {
        DDLayer newLayer = new DDLayer(_ctx, _key, _resourceId);
        return newLayer;
    }
}
