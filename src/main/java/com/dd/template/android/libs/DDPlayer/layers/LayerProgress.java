/*
 * A player layer that shows only its inflated progress layout and adds no behaviour.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.content.Context;

import com.dd.template.android.R;
import com.dd.template.android.libs.shared.DDLayer;

public class LayerProgress extends DDLayer {
    public LayerProgress(Context ctx, String key) {
        super(ctx, key, R.layout.player_layer_progress);
    }
}
