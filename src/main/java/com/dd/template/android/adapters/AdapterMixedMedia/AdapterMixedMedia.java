/*
 * Serves rows for a list that mixes ads with media. getView checks each item's type and either
 * builds an ad row itself or delegates to one ViewGeneratorMedia made from the context's inflater.
 * The adapter keeps no copy of the list, so its count and items follow the caller's list as it
 * changes.
 */
package com.dd.template.android.adapters.AdapterMixedMedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dd.template.android.R;
import com.dradevik.carnage.android.models.AdModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of a mixed list: videos and streams through ViewGeneratorMedia, and an ad as its image.
 * The list is shared with the caller, who notifies the adapter of changes.
 */
public class AdapterMixedMedia extends BaseAdapter {
    private final Context _ctx;
    private final ArrayList<BaseContentModel> _items;
    private final ViewGeneratorMedia _generator;

    public AdapterMixedMedia(Context ctx, ArrayList<BaseContentModel> items) {
        _ctx = ctx;
        _items = items;
        _generator = new ViewGeneratorMedia(LayoutInflater.from(ctx));
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public BaseContentModel getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseContentModel item = _items.get(position);
        if (item instanceof AdModel) {
            // convertView is ignored, so each ad row is inflated anew on every call; an empty URL
            // therefore leaves a blank image rather than an old one.
            View row = LayoutInflater.from(_ctx).inflate(R.layout.row_item_ad, parent, false);
            ImageView image = (ImageView) row.findViewById(R.id.ivRowItemAd);
            String url = ((AdModel) item).getScreenshotUrl();
            if (url != null && !url.isEmpty()) {
                Picasso.with(_ctx).load(url).into(image);
            }
            return row;
        }
        // The generator gets only the item and its position, not convertView or the parent.
        return _generator.getView(item, position);
    }

    /** Stops the rows' live countdowns. */
    public void destroy() {
        _generator.destroy();
    }
}
