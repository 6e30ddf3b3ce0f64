/*
 * A player options layer with share, cardboard and download buttons. Clicks are forwarded to an
 * OptionsHandler that is set later. setMedia decides, from the media's type, which buttons are
 * enabled. Enabled and disabled are shown both by alpha and by the views' enabled flag.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.helpers.DDViewHelpers;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dd.template.android.libs.shared.DDLayer;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

public class LayerOptions extends DDLayer {
    private OptionsHandler _optionsHandler;
    private DDMultiDownloadManager _downloadManager;

    public LayerOptions(Activity ctx, String key) {
        super(ctx, key, R.layout.player_layer_options);

        getShareButtonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until setOptionsHandler is called, or after it is set to null, clicks on these
                // buttons do nothing.
                if (_optionsHandler != null) _optionsHandler.onClickShare();
            }
        });

        getCardboardButtonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_optionsHandler != null) _optionsHandler.onClickCardboard();
            }
        });

        getDownloadButtonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_optionsHandler != null) _optionsHandler.onClickDownload();
            }
        });

        DDViewHelpers.TouchHighlightListener highlighter = new DDViewHelpers.TouchHighlightListener();
        getShareButtonView().setOnTouchListener(highlighter);
        getCardboardButtonView().setOnTouchListener(highlighter);
        getDownloadButtonView().setOnTouchListener(highlighter);

        // The constructor requires the Activity's Application to be an ApplicationMain, or this
        // cast throws. The download manager is read once, here.
        _downloadManager = ((ApplicationMain)ctx.getApplication()).getDownloadManager();
    }

    public ImageView getShareButtonView() {
        return (ImageView)getView().findViewById(R.id.ivPlayerLayerOptionsShare);
    }

    public ImageView getCardboardButtonView() {
        return (ImageView)getView().findViewById(R.id.ivPlayerLayerOptionsCardboard);
    }

    public ImageView getDownloadButtonView() {
        return (ImageView) getView().findViewById(R.id.ivPlayerLayerOptionsDownload);
    }

    public void setOptionsHandler(OptionsHandler optionsHandler) {
        _optionsHandler = optionsHandler;
    }

    /**
     * A stream never allows downloading, and neither does a download item. A MediaModel allows it
     * only when it is downloadable and the manager has no persisted download for it. For any other
     * object, including null, the download button keeps its previous state and the projection
     * stays empty, so cardboard is disabled.
     */
    public void setMedia(Object media) {
        String projection = "";
        if (media instanceof StreamMediaModel) {
            setDownloadButtonEnabled(false);
            projection = ((StreamMediaModel) media).getProjection();

        } else if (media instanceof MediaModel) {
            boolean canDownload = ((MediaModel)media).isDownloadable() && _downloadManager.getPersistedDownload((MediaModel)media) == null;
            setDownloadButtonEnabled(canDownload);
            projection = ((MediaModel)media).getProjection();

        } else if (media instanceof DDDownloadItem) {
            setDownloadButtonEnabled(false);
            projection = ((DDDownloadItem)media).getMedia().getProjection();
        }
        setCardboardButtonEnabled(isValidCardboardProjection(projection));
    }

    private void setDownloadButtonEnabled(boolean enabled) {
        // Dimming alone would not stop clicks. setEnabled(false) is what prevents the listener
        // from firing.
        getDownloadButtonView().setAlpha(enabled ? 1.0f : 0.2f);
        getDownloadButtonView().setEnabled(enabled);
    }

    private void setCardboardButtonEnabled(boolean enabled) {
        getCardboardButtonView().setAlpha(enabled ? 1.0f : 0.2f);
        getCardboardButtonView().setEnabled(enabled);
    }

    private boolean isValidCardboardProjection(String projection) {
        // String.matches must match the whole string, so only these two exact projection names
        // enable cardboard. The empty string matches neither.
        return projection.matches("Spherical") || projection.matches("Equilateral 3D L/R");
    }

    /**
     * This is an abstract class, not an interface, so a handler must subclass it and implement all
     * three callbacks.
     */
    public static abstract class OptionsHandler {
        public abstract void onClickShare();
        public abstract void onClickCardboard();
        public abstract void onClickDownload();
    }
}
