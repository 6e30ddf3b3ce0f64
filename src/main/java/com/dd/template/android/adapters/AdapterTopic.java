/*
 * Feeds a ListView with one text row per DDTopic, reusing recycled rows and reading each title
 * from a list the caller owns.
 */
package com.dd.template.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.models.DDTopic;

import java.util.ArrayList;

/** One row per topic: its title. */
public class AdapterTopic extends BaseAdapter {
    private final Context _ctx;
    private final ArrayList<DDTopic> _topics;

    public AdapterTopic(Context ctx, ArrayList<DDTopic> topics) {
        _ctx = ctx;
        _topics = topics;
    }

    @Override
    public int getCount() {
        return _topics.size();
    }

    @Override
    public DDTopic getItem(int position) {
        return _topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when the caller's list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given; its text is always overwritten, so no old title
        // stays.
        View row = convertView != null ? convertView : LayoutInflater.from(_ctx).inflate(R.layout.row_item_topic, parent, false);
        ((TextView) row.findViewById(R.id.tvRowItemTopicTitle)).setText(_topics.get(position).getTitle());
        return row;
    }
}
