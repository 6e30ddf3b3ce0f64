/*
 * A player header layer with a title, a subtitle and a back button. The constructor attaches a
 * touch highlighter to the back button, and the setters write directly into the views looked up in
 * the layer's layout.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.helpers.DDViewHelpers;
import com.dd.template.android.libs.shared.DDLayer;

public class LayerHeader extends DDLayer {
    public LayerHeader(Context ctx, String key) {
        super(ctx, key, R.layout.player_layer_header);

        DDViewHelpers.TouchHighlightListener highlighter = new DDViewHelpers.TouchHighlightListener();
        getBackButtonView().setOnTouchListener(highlighter);
    }

    private TextView getTitleView() {
        return (TextView) getView().findViewById(R.id.tvPlayerLayerHeaderTitle);
    }

    private TextView getSubtitleView() {
        return (TextView) getView().findViewById(R.id.tvPlayerLayerHeaderSubtitle);
    }

    /**
     * This getter is public, unlike the text view getters, so callers can reach the back button
     * directly.
     */
    public ImageButton getBackButtonView() {
        return (ImageButton) getView().findViewById(R.id.ibPlayerLayerHeaderBack);
    }

    public void setTitle(String title) {
        getTitleView().setText(title);
    }

    public void setSubtitle(String subtitle) {
        getSubtitleView().setText(subtitle);
    }

    public void setBackButtonClickListener(View.OnClickListener listener) {
        getBackButtonView().setOnClickListener(listener);
    }
}
