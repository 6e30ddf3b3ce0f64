/*
 * Header layer that shows the media title, the list name as a subtitle, and a back button whose
 * click action the owner supplies. setMediaState only writes the two texts. Each getter finds its
 * view again in the inflated layout on every call.
 */
package com.dd.template.android.fragments.FragmentExploreMediaDetail.layers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.libs.shared.DDLayer;
import com.dd.template.android.models.DDMediaState;

public class LayerHeader extends DDLayer
{
    public LayerHeader(Context ctx, String key)
    {
        super(ctx, key, R.layout.fragment_explore_media_detail_layer_header);
    }

    public void setMediaState(DDMediaState mediaState)
    {
        // The title is resolved through the layer's context, while the subtitle is the state's
        // list name as it stands.
        getTitleTextView().setText(mediaState.getTitle(getContext()));
        getSubtitleTextView().setText(mediaState.getListName());
    }

    public ImageView getBackButtonImageView()
    {
        return (ImageView) getView().findViewById(R.id.ivBackButton);
    }

    public LinearLayout getTextContainerLinearLayout()
    {
        return (LinearLayout) getView().findViewById(R.id.llTextContainer);
    }

    public TextView getTitleTextView()
    {
        return (TextView) getView().findViewById(R.id.tvTitle);
    }

    public TextView getSubtitleTextView()
    {
        return (TextView) getView().findViewById(R.id.tvSubtitle);
    }

    public void setOnClickBackButtonListener(View.OnClickListener listener)
    {
        getBackButtonImageView().setOnClickListener(listener);
    }
}
