/*
 * A player layer that inflates the watermark layout and exposes its image view, so callers can set
 * the watermark image.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.content.Context;
import android.widget.ImageView;

import com.dd.template.android.R;
import com.dd.template.android.libs.shared.DDLayer;

public class LayerWatermark extends DDLayer {
    public LayerWatermark(Context ctx, String key) {
        super(ctx, key, R.layout.player_layer_watermark);
    }

    public ImageView getWatermarkView() {
        return (ImageView)getView().findViewById(R.id.ivPlayerLayerWatermark);
    }
}
