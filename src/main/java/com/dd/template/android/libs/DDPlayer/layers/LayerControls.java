/*
 * A player controls layer that wraps the play/pause image, the seek bar, a center-view button and
 * a cameras button. Duration and time are passed straight to the seek bar as its max and progress,
 * and listeners are forwarded to the underlying views. Every view is looked up again by id on each
 * call.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dd.template.android.R;
import com.dd.template.android.helpers.DDViewHelpers;
import com.dd.template.android.libs.DDPlayer.DDPlayerSeekBar;
import com.dd.template.android.libs.shared.DDLayer;

public class LayerControls extends DDLayer {
    public LayerControls(Context ctx, String key) {
        super(ctx, key, R.layout.player_layer_controls);

        // The seek bar also receives this shared highlight listener, which means a touch listener
        // is installed on it as well as on the two buttons. The center-view button gets none.
        DDViewHelpers.TouchHighlightListener highlighter = new DDViewHelpers.TouchHighlightListener();
        getPlayPauseButtonView().setOnTouchListener(highlighter);
        getCamsButtonView().setOnTouchListener(highlighter);
        getSeekbarView().setOnTouchListener(highlighter);
    }

    private DDPlayerSeekBar getSeekbarView() {
        return (DDPlayerSeekBar)getView().findViewById(R.id.csbPlayerLayerControlsSeekbar);
    }

    /**
     * DDPlayerSeekBar formats its progress with secondsToHoursMinutesSeconds. For the label to be
     * right, setDuration and setTime must use the unit that formatter expects.
     */
    public void setDuration(int max) {
        getSeekbarView().setMax(max);
    }

    public void setTime(int value) {
        getSeekbarView().setProgress(value);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        getSeekbarView().setOnSeekBarChangeListener(listener);
    }

    private ImageView getPlayPauseButtonView() {
        return (ImageView) getView().findViewById(R.id.ivPlayerLayerControlsPlayPause);
    }

    public void setPaused(boolean paused) {
        // The icon shows the action a tap performs: paused shows the play icon, and playing shows
        // the pause icon.
        int i = paused ? R.drawable.ic_play : R.drawable.ic_pause;
        getPlayPauseButtonView().setImageResource(i);
    }

    public void setPlayPauseButtonClickListener(View.OnClickListener listener) {
        getPlayPauseButtonView().setOnClickListener(listener);
    }

    private ImageView getCenterViewButtonView() {
        return (ImageView) getView().findViewById(R.id.ivPlayerLayerControlsCenterView);
    }

    public void setCenterViewButtonVisibility(boolean visible) {
        // GONE, unlike the arrows' INVISIBLE, removes the button from the layout, so neighbouring
        // controls reflow into its space.
        getCenterViewButtonView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCenterViewButtonClickListener(View.OnClickListener listener) {
        getCenterViewButtonView().setOnClickListener(listener);
    }

    private ImageView getCamsButtonView() {
        return (ImageView) getView().findViewById(R.id.ivPlayerLayerControlsCams);
    }

    public void setCamsButtonVisibility(boolean visible) {
        getCamsButtonView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCamsButtonClickListener(View.OnClickListener listener) {
        getCamsButtonView().setOnClickListener(listener);
    }
}
