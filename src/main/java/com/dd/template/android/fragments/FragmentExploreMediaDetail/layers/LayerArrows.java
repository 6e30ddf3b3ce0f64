/*
 * Wraps an inflated layout holding a left arrow image and a right arrow image. Each arrow's
 * visibility follows whether the media state has a previous or a next entry. Each getter looks its
 * view up again through getView(), so nothing is cached and every call needs the layer's view to
 * exist. Click actions come from the caller; the constructor only attaches a shared
 * touch-highlight listener.
 */
package com.dd.template.android.fragments.FragmentExploreMediaDetail.layers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dd.template.android.R;
import com.dd.template.android.helpers.DDViewHelpers;
import com.dd.template.android.libs.shared.DDLayer;
import com.dd.template.android.models.DDMediaState;

public class LayerArrows extends DDLayer
{
    public LayerArrows(Context ctx, String key)
    {
        super(ctx, key, R.layout.fragment_explore_media_detail_layer_arrows);
        // Both arrows share one listener instance, and the lookups here rely on the view being
        // present once super() returns.
        DDViewHelpers.TouchHighlightListener highlighter = new DDViewHelpers.TouchHighlightListener();
        getLeftArrowImageView().setOnTouchListener(highlighter);
        getRightArrowImageView().setOnTouchListener(highlighter);
    }

    public void setMediaState(DDMediaState mediaState)
    {
        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout, so showing or
        // hiding it does not reflow the other views.
        getLeftArrowImageView().setVisibility(
                mediaState.hasPrevState() ? View.VISIBLE : View.INVISIBLE);
        getRightArrowImageView().setVisibility(
                mediaState.hasNextState() ? View.VISIBLE : View.INVISIBLE);
    }

    public ImageView getLeftArrowImageView()
    {
        return (ImageView) getView().findViewById(R.id.ivArrowLeft);
    }

    public ImageView getRightArrowImageView()
    {
        return (ImageView) getView().findViewById(R.id.ivArrowRight);
    }

    public void setLeftArrowVisibility(boolean visible)
    {
        getLeftArrowImageView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRightArrowVisibility(boolean visible)
    {
        getRightArrowImageView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLeftArrowClickListener(View.OnClickListener listener)
    {
        getLeftArrowImageView().setOnClickListener(listener);
    }

    public void setRightArrowClickListener(View.OnClickListener listener)
    {
        getRightArrowImageView().setOnClickListener(listener);
    }
}
