/*
 * Shows a media screenshot with a play button that, for streams, stays invisible until the
 * stream's start time has passed. setMediaState cancels any earlier countdown and sets the play
 * button from the start time. If the start is still ahead, it starts a once-a-second timer that
 * re-checks on a background thread and posts the visibility change to the UI thread. The
 * screenshot is first set to the application's placeholder bitmap, then replaced by a Picasso load
 * when a URL is present.
 */
package com.dd.template.android.fragments.FragmentExploreMediaDetail.layers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.shared.DDLayer;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.StreamMediaModel;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LayerScreenshot extends DDLayer
{
    private static final String TAG = LayerScreenshot.class.getSimpleName();

    /**
     * Non-null only while a countdown runs; unbindTimer() is the one place that cancels it. The
     * screen calls it when it pauses, and setMediaState binds it again on resume.
     */
    Timer timer;

    public LayerScreenshot(Context ctx, String key)
    {
        super(ctx, key, R.layout.fragment_explore_media_detail_layer_screenshot);
    }

    public void unbindTimer()
    {
        // The null check lets this run when no timer exists. Clearing the field lets the next bind
        // create a fresh Timer, since a cancelled Timer cannot be scheduled again.
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    private void bindTimer(final DDMediaState mediaState)
    {
        // Replaces the field without cancelling an old timer; the only caller reaches this after
        // setMediaState has already called unbindTimer.
        timer = new Timer();
        // Fires immediately, then once a second on the timer's own thread, until the button
        // appears, the next setMediaState, a missing view or a parse failure stops it.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "timer2");

                // start time (check if its in the future)
                Date startDate = null;
                try {
                    // The start time is parsed again on every tick from the state captured when
                    // the timer was bound.
                    startDate = DDUtilities.DateTime.toDateObject(((StreamMediaModel)mediaState.getData()).getStartTime());
                    final boolean hidePlay = startDate.after(new Date());

                    // The check runs on the timer thread before the view's context is cast to
                    // Activity, so a layer whose view is gone stops ticking instead of throwing.
                    if (getView() == null || getPlayImageView() == null) {
                        unbindTimer();
                    } else {
                        ((Activity) getView().getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getPlayImageView().setVisibility(hidePlay ? View.INVISIBLE : View.VISIBLE);
                            }
                        });
                        // Once the start has passed no further checks are needed; the runnable
                        // posted just above still runs and shows the button.
                        if (!hidePlay) unbindTimer();
                    }
                } catch (ParseException e) {
                    unbindTimer();
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    public void setMediaState(final DDMediaState mediaState)
    {
        // Cancels the previous item's countdown first, so an older timer cannot change the play
        // button for this item.
        unbindTimer();

        // hide play button until the stream starts
        if (mediaState.isStream())
        {
            // start time (check if its in the future)
            Date startDate = null;
            try {
                startDate = DDUtilities.DateTime.toDateObject(((StreamMediaModel)mediaState.getData()).getStartTime());
                // Example: a start one minute ahead gives hidePlay true, so the button is
                // invisible and the timer starts; a start in the past shows the button at once and
                // creates no timer.
                boolean hidePlay = startDate.after(new Date());
                getPlayImageView().setVisibility(hidePlay ? View.INVISIBLE : View.VISIBLE);

                if (hidePlay)
                {
                    bindTimer(mediaState);
                }
            } catch (ParseException e) {
                // On a parse failure the play button keeps whatever visibility it had before, and
                // no timer runs.
                e.printStackTrace();
            }
        }
        else
        {
            getPlayImageView().setVisibility(View.VISIBLE);
        }

        // screenshot
        String url = mediaState.getScreenshotUrl();
        // Setting the placeholder first means the previous item's screenshot is not left on screen
        // while the new one loads, or when there is no URL at all.
        Bitmap bm = ((ApplicationMain) ((Activity)getContext()).getApplication()).getPlaceholderImage();
        getScreenshotImageView().setImageBitmap(bm);

        // Picasso resizes to 1200 by 1200 with a center crop before placing the image in the view.
        if (url != null && ! url.isEmpty())
            Picasso.with(getContext())
                    .load(url)
                    .centerCrop()
                    .resize(1200, 1200)
                    .into(getScreenshotImageView());
    }

    public ImageView getScreenshotImageView()
    {
        return (ImageView) getView().findViewById(R.id.ivScreenshot);
    }

    public ImageView getPlayImageView()
    {
        return (ImageView) getView().findViewById(R.id.ivPlay);
    }

    public void setOnClickScreenshotListener(View.OnClickListener listener)
    {
        getScreenshotImageView().setOnClickListener(listener);
    }

    public void setOnClickPlayListener(View.OnClickListener listener)
    {
        getPlayImageView().setOnClickListener(listener);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Cancels a timer still running when the object is finalized, as a fallback to callers
        // invoking unbindTimer().
        unbindTimer();
        super.finalize();
    }
}
