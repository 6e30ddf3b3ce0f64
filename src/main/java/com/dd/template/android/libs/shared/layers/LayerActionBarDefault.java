/*
 * Action bar layer with share, cardboard and download buttons whose state and look are set from
 * outside. setMediaState derives the cardboard and download button states from a media state. Each
 * set-enabled method pairs a dimmed alpha with disabling the button, and setDarkThemeEnabled swaps
 * the icons, background and divider colour together. Every getter looks its view up by id on each
 * call instead of caching it.
 */
package com.dd.template.android.libs.shared.layers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dd.template.android.R;
import com.dd.template.android.libs.shared.DDLayer;
import com.dd.template.android.models.DDMediaState;

public class LayerActionBarDefault extends DDLayer {

    public LayerActionBarDefault(Context ctx, String key) {
        super(ctx, key, R.layout.shared_layer_action_bar_default);
    }

    public void setMediaState(DDMediaState mediaState) {
        // The projection must equal one of the two names exactly; for example an ad's projection
        // is Flat, which disables the button.
        setCardboardButtonEnabled(mediaState.getProjection().matches("Spherical") || mediaState.getProjection().matches("Equilateral 3D L/R"));
        // The button is enabled only for downloadable VOD items that are not yet persisted, and
        // the layer's context must be an Activity for the download lookup.
        setDownloadButtonEnabled(mediaState.isDownloadable() && !mediaState.isDownloaded((Activity)getContext()));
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

    public ImageView getDownloadImageView() {
        return (ImageView)getView().findViewById(R.id.ivSharedLayerActionBarDownload);
    }

    public void setShareButtonEnabled(boolean enabled) {
        // A disabled button drops to 0.3 alpha as a visual cue, and setEnabled(false) keeps it
        // from handling clicks.
        getShareButtonImageView().setAlpha(enabled ? 1.0f : 0.3f);
        getShareButtonImageView().setEnabled(enabled);
    }

    public void setCardboardButtonEnabled(boolean enabled) {
        getCardboardImageView().setAlpha(enabled ? 1.0f : 0.3f);
        getCardboardImageView().setEnabled(enabled);
    }

    public void setDownloadButtonEnabled(boolean enabled) {
        getDownloadImageView().setAlpha(enabled ? 1.0f : 0.3f);
        getDownloadImageView().setEnabled(enabled);
    }

    public void setOnClickShareButtonListener(View.OnClickListener listener) {
        getShareButtonImageView().setOnClickListener(listener);
    }

    public void setOnClickCardboardButtonListener(View.OnClickListener listener) {
        getCardboardImageView().setOnClickListener(listener);
    }

    public void setOnClickDownloadButtonListener(View.OnClickListener listener) {
        getDownloadImageView().setOnClickListener(listener);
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
        // A resource id of 0 removes the background, so only the dark theme gets the gradient;
        // light icons go with the dark theme and dark icons with the light one.
        getActionBarContainer().setBackgroundResource(use ? R.drawable.black_trans_gradient_reverse_darker : 0);

        getShareButtonImageView().setImageResource(use ? R.drawable.ic_share_light : R.drawable.ic_share_dark);
        getCardboardImageView().setImageResource(use ? R.drawable.ic_cardboard_light : R.drawable.ic_cardboard_dark);
        getDownloadImageView().setImageResource(use ? R.drawable.ic_download_light : R.drawable.ic_download_dark);
        getLineView().setBackgroundColor(use ? Color.WHITE : Color.BLACK);
        // The divider stays at 0.1 alpha in both themes, whichever colour it takes.
        getLineView().setAlpha(0.1f);
    }
}
