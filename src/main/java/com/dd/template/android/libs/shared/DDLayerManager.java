package com.dd.template.android.libs.shared;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper for easy access to manage view layers
 * The idea is to push / pop layers in an out as needed
 */
public class DDLayerManager {
    private ArrayList<DDLayer> _layers;
    private ViewGroup _containerView;

    public DDLayerManager(ViewGroup containerView) {
        _containerView = containerView;
        _layers = new ArrayList<DDLayer>();
    }

    /**
     * Get a layer
     * @param key
     * @return
     */
    public DDLayer getLayer(String key) {
        Iterator<DDLayer> iter = _layers.iterator();
        while (iter.hasNext()) {
            DDLayer layer = iter.next();
            // The key is used as a regular expression that must match the whole layer key. Returns
            // the first match in insertion order, or null if none match.
            if (layer.getKey().matches(key)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Get a list of all layers
     * @return
     */
    public ArrayList<DDLayer> getLayers() {
        // Returns the live list. Edits made through it skip the container's addView/removeView.
        return _layers;
    }

    /**
     * Add a set of layers to the manager
     * @param layers
     */
    public void addLayers(ArrayList<DDLayer> layers ) {
        Iterator<DDLayer> iter = layers.iterator();
        while (iter.hasNext()) {
            DDLayer layer = iter.next();
            addLayer(layer);
        }
    }

    /**
     * Add a layer
     * @param layer
     */
    public void addLayer(DDLayer layer) {
        // A layer already in the list is skipped, so its view is never attached twice. Later
        // layers are added after earlier ones in the container.
        if (!_layers.contains(layer)) {
            _layers.add(layer);
            _containerView.addView(layer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Remove a layer
     * @param layer
     */
    public void removeLayer(DDLayer layer) {
        // Detaches the view before dropping the layer, so the list and the container stay in step.
        // A layer not in the list is ignored.
        if (_layers.contains(layer)) {
            _containerView.removeView(layer.getView());
            _layers.remove(layer);
        }
    }

    /**
     * Remove a layer by key
     * @param key
     */
    public void removeLayer(String key) {
        DDLayer layer = getLayer(key);
        if (layer != null) {
            removeLayer(layer);
        }
    }

    /**
     * Remove all layers from the manager
     */
    public void removeAllLayers() {
        // iterate over a copy, removeLayer modifies _layers
        Iterator<DDLayer> iter = new ArrayList<DDLayer>(_layers).iterator();
        while (iter.hasNext()) {
            DDLayer layer = iter.next();
            removeLayer(layer);
        }
    }
}
