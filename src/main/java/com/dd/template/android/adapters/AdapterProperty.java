/*
 * Feeds a ListView with property rows and reuses recycled row views; each row gets the property's
 * name and an icon that Picasso loads from a URL parsed by CarnageUtilities.
 */
package com.dd.template.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.models.PropertyModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/** One row per property: its icon and name. */
public class AdapterProperty extends BaseAdapter {
    private final Context _ctx;
    private final ArrayList<PropertyModel> _properties;

    /**
     * The list is held, not copied, so the caller must call notifyDataSetChanged after changing
     * it.
     */
    public AdapterProperty(Context ctx, ArrayList<PropertyModel> properties) {
        _ctx = ctx;
        _properties = properties;
    }

    @Override
    public int getCount() {
        return _properties.size();
    }

    @Override
    public PropertyModel getItem(int position) {
        return _properties.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(_ctx).inflate(R.layout.row_item_property, parent, false);
        PropertyModel property = _properties.get(position);
        ((TextView) row.findViewById(R.id.tvRowItemPropertyName)).setText(property.getName());
        ImageView icon = (ImageView) row.findViewById(R.id.ivRowItemPropertyIcon);
        // iconUrl wins when it is non-null, otherwise icon is used; both go through parseUrl, and
        // a null or empty result means no icon.
        String url = CarnageUtilities.Parse.parseUrl(property.getIconUrl() != null ? property.getIconUrl() : property.getIcon());
        if (url != null && !url.isEmpty()) {
            Picasso.with(_ctx).load(url).into(icon);
        } else {
            // A recycled row may still show the previous property's icon, so the icon is cleared
            // when this property has none.
            icon.setImageDrawable(null);
        }
        return row;
    }
}
