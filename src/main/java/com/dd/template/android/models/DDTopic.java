/*
 * Pairs a title with a list of content items; the constructor keeps the given list reference, so
 * later changes to that list show through getItems.
 */
package com.dd.template.android.models;

import com.dradevik.carnage.android.models.BaseContentModel;

import java.io.Serializable;
import java.util.ArrayList;

public class DDTopic implements Serializable {
    private String title = null;
    private ArrayList<BaseContentModel> items = null;

    public DDTopic(String _title, ArrayList<BaseContentModel> _items) {
        this.title = _title;
        this.items = _items;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<BaseContentModel> getItems() {
        return items;
    }
}
