/*
 * A player overlay layer with left and right arrow images. Callers can show or hide each arrow and
 * attach click listeners to it. Every accessor looks the view up again inside the layer's inflated
 * layout.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dd.template.android.R;
import com.dd.template.android.helpers.DDViewHelpers;
import com.dd.template.android.libs.shared.DDLayer;

public class LayerArrows extends DDLayer {
    public LayerArrows(Context ctx, String key) {
        super(ctx, key, R.layout.player_layer_arrows);

        // A single highlight listener instance is shared by both arrows.
        DDViewHelpers.TouchHighlightListener highlighter = new DDViewHelpers.TouchHighlightListener();
        getLeftArrowImageView().setOnTouchListener(highlighter);
        getRightArrowImageView().setOnTouchListener(highlighter);
    }

    public ImageView getLeftArrowImageView() {
        return (ImageView) getView().findViewById(R.id.ivPlayerLayerArrowsLeft);
    }

    public ImageView getRightArrowImageView() {
        return (ImageView) getView().findViewById(R.id.ivPlayerLayerArrowsRight);
    }

    public void setLeftArrowVisibility(boolean visible) {
        // INVISIBLE rather than GONE, so a hidden arrow keeps its space and the other arrow does
        // not shift.
        getLeftArrowImageView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRightArrowVisibility(boolean visible) {
        getRightArrowImageView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLeftArrowClickListener(View.OnClickListener listener) {
        getLeftArrowImageView().setOnClickListener(listener);
    }

    public void setRightArrowClickListener(View.OnClickListener listener) {
        getRightArrowImageView().setOnClickListener(listener);
    }
}
