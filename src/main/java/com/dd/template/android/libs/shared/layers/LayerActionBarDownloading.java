/*
 * Action bar layer shown while a download runs. It has the share and cardboard buttons of the
 * default bar, but a circular progress bar and a percentage label take the place of the download
 * button. setMediaState drives only the cardboard button, and setDownloadProgress updates the bar
 * and the label together. setDarkThemeEnabled recolours every element, including the progress
 * views. Views are looked up by id on each call.
 */
package com.dd.template.android.libs.shared.layers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.libs.shared.DDLayer;
import com.dd.template.android.models.DDMediaState;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class LayerActionBarDownloading extends DDLayer {
    public LayerActionBarDownloading(Context ctx, String key) {
        super(ctx, key, R.layout.shared_layer_action_bar_downloading);
    }

    /**
     * This follows the same projection rule as the default bar: only a projection that is exactly
     * Spherical or Equilateral 3D L/R enables the cardboard button. The download state is not
     * consulted here.
     */
    public void setMediaState(DDMediaState mediaState) {
        // cardboard
        setCardboardButtonEnabled(mediaState.getProjection().matches("Spherical") || mediaState.getProjection().matches("Equilateral 3D L/R"));
    }

    public RelativeLayout getActionBarContainer() {
        return (RelativeLayout)getView().findViewById(R.id.rlActionBarContainer);
    }

    public ImageView getShareButtonImageView() {
        return (ImageView)getView().findViewById(R.id.ivSharedLayerActionBarShare);
    }

    public ImageView getCardboardImageView() {
        return (ImageView)getView().findViewById(R.id.ivSharedLayerActionBarCardboard);
    }

    public CircularProgressBar getDownloadCircularProgressBarView() {
        return (CircularProgressBar)getView().findViewById(R.id.cpbDownloadProgress);
    }

    public TextView getDownloadProgressTextView() {
        return (TextView)getView().findViewById(R.id.tvDownloadProgress);
    }

    public void setShareButtonEnabled(boolean enabled) {
        // A disabled button drops to 0.3 alpha, and setEnabled(false) keeps it from handling
        // clicks.
        getShareButtonImageView().setAlpha(enabled ? 1.0f : 0.3f);
        getShareButtonImageView().setEnabled(enabled);
    }

    public void setCardboardButtonEnabled(boolean enabled) {
        getCardboardImageView().setAlpha(enabled ? 1.0f : 0.3f);
        getCardboardImageView().setEnabled(enabled);
    }

    /**
     * The same value feeds the bar and the label with no clamping; for example, 42 sets the bar to
     * 42 and shows 42%.
     */
    public void setDownloadProgress(int progress) {
        getDownloadCircularProgressBarView().setProgress(progress);
        getDownloadProgressTextView().setText(String.valueOf(progress) + "%");
    }

    public void setOnClickShareButtonListener(View.OnClickListener listener) {
        getShareButtonImageView().setOnClickListener(listener);
    }

    public void setOnClickCardboardButtonListener(View.OnClickListener listener) {
        getCardboardImageView().setOnClickListener(listener);
    }

    public FrameLayout getLineView() {
        return (FrameLayout)getView().findViewById(R.id.flLine);
    }

    /**
     * State configuration methods
     *
     *
     */
    public void setDarkThemeEnabled(boolean use) {
        // Resource 0 clears the background when the dark theme is off.
        getActionBarContainer().setBackgroundResource(use ? R.drawable.black_trans_gradient_reverse_darker : 0);

        getShareButtonImageView().setImageResource(use ? R.drawable.ic_share_light : R.drawable.ic_share_dark);
        getCardboardImageView().setImageResource(use ? R.drawable.ic_cardboard_light : R.drawable.ic_cardboard_dark);
        getLineView().setBackgroundColor(use ? Color.WHITE : Color.BLACK);
        // The divider keeps 0.1 alpha whichever colour it takes.
        getLineView().setAlpha(0.1f);
        // The label and both progress bar colours follow the theme: white when dark, black
        // otherwise; the track is that colour at a fifth of its opacity.
        getDownloadProgressTextView().setTextColor(use ? Color.WHITE : Color.BLACK);
        // The mask keeps the colour's RGB bits and replaces its alpha byte; for example, white
        // 0xFFFFFFFF becomes 0x33FFFFFF.
        getDownloadCircularProgressBarView().setBackgroundColor((use ? Color.WHITE : Color.BLACK) & 0x33FFFFFF);
        getDownloadCircularProgressBarView().setColor(!use ? Color.BLACK : Color.WHITE);
    }
}
