/*
 * Builds list row views for stream and media content items, filling a background image, category,
 * title, headline, a footer line and a "more" button that opens an action sheet. Localized name,
 * headline and attribution come from the item's language model when present and non-empty, and
 * otherwise from the item's own fields. For a stream whose start time is still ahead, a one-second
 * Timer keyed by the stream id rewrites the row's label as a countdown on the UI thread, then
 * switches it to a LIVE badge when time runs out. All timers live in one shared map; bindTimer,
 * unbindTimer and unbindAllTimers are synchronized on the generator, and destroy cancels every
 * stored timer.
 */
package com.dd.template.android.adapters.AdapterMixedMedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.helpers.DDLanguageHelper;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.libs.shared.DDViewGenerator;
import com.dd.template.android.models.DDActionSheet;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.LanguageModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ViewGeneratorMedia extends DDViewGenerator<BaseContentModel> {
    public static final String TAG = ViewGeneratorMedia.class.getSimpleName();
    /**
     * Hex colors for Color.parseColor: _red is the live badge fallback and the style set when a
     * countdown ends, _black is the countdown background.
     */
    String _red = "#ac162c";
    String _black = "#181a1d";
    /**
     * Running countdown timers keyed by media id, holding at most one entry per id because
     * bindTimer cancels the old timer before storing a new one.
     */
    HashMap<String, Timer> timerMap = new HashMap<>();
    /**
     * Read once when the generator is created and used only to look up the live label color asset.
     */
    ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();

    public ViewGeneratorMedia(LayoutInflater inflator) {
        super(inflator);
    }

    /**
     * Returns null for any item that is neither a StreamMediaModel nor a MediaModel; otherwise a
     * new row is inflated on every call.
     */
    @Override
    protected View getView(BaseContentModel item, int position) {
        View rowItemView = null;

        if (item instanceof StreamMediaModel || item instanceof MediaModel) {
            rowItemView = getLayoutInflator().inflate(R.layout.row_item_content, null);

            ImageView ivBackground = (ImageView) rowItemView.findViewById(R.id.ivRowItemContentBackground);
            LinearLayout llRowItemContentHeader = (LinearLayout) rowItemView.findViewById(R.id.llRowItemContentHeader);
            TextView tvLabel = (TextView) rowItemView.findViewById(R.id.tvRowItemContentLabel);
            TextView tvCategory = (TextView) rowItemView.findViewById(R.id.tvRowItemContentCategory);
            TextView tvTitle = (TextView) rowItemView.findViewById(R.id.tvRowItemContentTitle);
            TextView tvHeadline = (TextView) rowItemView.findViewById(R.id.tvRowItemContentHeadline);
            TextView tvFooter = (TextView) rowItemView.findViewById(R.id.tvRowItemContentFooter);
            Button btnMore = (Button) rowItemView.findViewById(R.id.btnRowItemContentMore);

            LanguageModel language = DDLanguageHelper.getLanguage(getLayoutInflator().getContext(), item);

            // Variables
            String name, headline, backgroundImageUrl, category, footer;

            // Localized values win only when non-null and non-empty; otherwise the name falls back
            // to getName() for streams or getTitle() for media, and the headline to the item's
            // getHeadline().
            String _name =        (language != null && language.getName()     != null && !language.getName().isEmpty()) ?            language.getName()     : null;
            String _headline =    (language != null && language.getHeadline() != null && !language.getHeadline().isEmpty()) ?        language.getHeadline() : null;
            // Any item that is not a stream is a MediaModel here because of the type check above,
            // so the cast holds.
            backgroundImageUrl =  (item instanceof StreamMediaModel) ?                                                                  ((StreamMediaModel)item).getScreenshotUrl() : ((MediaModel)item).getScreenshotUrl();
            category =            DDUtilities.Media.getMediaCategory(item);
            name =                (_name != null) ?                                                                                     _name                                       : ((item instanceof StreamMediaModel) ? ((StreamMediaModel)item).getName()     : ((MediaModel)item).getTitle());
            headline =            (_headline != null) ?                                                                                 _headline                                   : ((item instanceof StreamMediaModel) ? ((StreamMediaModel)item).getHeadline() : ((MediaModel)item).getHeadline());
            footer =              generateFooterText(item);



            // placeholder
            Bitmap placeholderImage = ((ApplicationMain)((Activity)getLayoutInflator().getContext()).getApplication()).getPlaceholderImage();
            // The placeholder comes from the application object, so the inflater's context must be
            // an Activity whose application is ApplicationMain; it stays visible until Picasso
            // replaces it, and remains when the URL is null or empty.
            ivBackground.setImageBitmap(placeholderImage);
            if (backgroundImageUrl != null && !backgroundImageUrl.isEmpty()) {
                // The image is center-cropped to 800x800 pixels, and noFade swaps it in without
                // Picasso's fade animation.
                Picasso.with(getLayoutInflator().getContext())
                        .load(backgroundImageUrl)
                        .centerCrop()
                        .resize(800, 800)
                        .noFade()
                        .into(ivBackground);
            }

            // margin top
            if (position == 0) {
                // Only the first row's label gets margins of 10dp left and 50dp top, converted to
                // pixels; other rows keep the layout's margins.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tvLabel.getLayoutParams();
                int marginLeft = (int)DDUtilities.Math.pxFromDp(10);
                int marginTop = (int)DDUtilities.Math.pxFromDp(50);
                params.setMargins(marginLeft, marginTop, 0, 0);
                tvLabel.setLayoutParams(params);
            }
            // INVISIBLE keeps the label's space in the layout; only stream items make it visible
            // further down.
            tvLabel.setVisibility(View.INVISIBLE);
            tvCategory.setText(category);
            tvTitle.setText(name);
            tvHeadline.setText(headline);
            tvFooter.setText(footer);

            // setup button
            setupMoreButton(btnMore, item);

            // bind timer
            try {
                // A failure while parsing the start time or the color is caught and printed, so
                // the row is still returned.
                if (item instanceof StreamMediaModel) {

                    // determine if we want to countdown or show live
                    Date startDate = DDUtilities.DateTime.toDateObject(((StreamMediaModel) item).getStartTime());
                    // Countdown only when the start is strictly after now; a stream starting now
                    // or earlier shows LIVE at once.
                    boolean doCountdown = startDate.after(new Date());

                    // style
                    AssetModel asset = DDAssetManager.getAssetWithName(allAssets, "native_text_global_live_background_color");
                    // The live color comes from the named asset when one exists; a countdown
                    // always uses _black, and a live stream without the asset uses _red.
                    String colorString = (asset != null) ? asset.getValue() : null;
                    tvLabel.setVisibility(View.VISIBLE);
                    if (doCountdown) {
                        colorString = _black;
                    } else if (colorString == null) {
                        colorString = _red;
                    }
                    tvLabel.setBackgroundColor(Color.parseColor(colorString));
                    // The "..." text lasts only until the timer's first tick, which runs with no
                    // delay.
                    tvLabel.setText((doCountdown) ? "..." : "LIVE");
                    tvLabel.setAlpha((doCountdown) ? 0.9f : 1);

                    // bind timer
                    if (doCountdown && rowItemView.getTag() == null) {
                        bindTimer((StreamMediaModel)item, rowItemView);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return rowItemView;
    }

    /**
     * Joins attribution, duration, event location and a 360° marker with a spaced middle-dot
     * separator, leaving out empty parts; e.g. attribution A, duration D, location L and a flat
     * projection give "A · D · L". The context cast means the inflater must belong to an
     * ActivityMain.
     */
    private String generateFooterText(BaseContentModel item) {

        ActivityMain ctx = (ActivityMain)getLayoutInflator().getContext();
        LanguageModel language = DDLanguageHelper.getLanguage(ctx, item);
        String _attribution = (language != null && language.getAttribution() != null && !language.getAttribution().isEmpty()) ? language.getAttribution() : null;
        String attribution = (_attribution != null) ? _attribution : ((item instanceof MediaModel) ? ((MediaModel)item).getAttribution() : ((StreamMediaModel)item).getAttribution());
        String separator = " " + "\u00B7" + " ";
        String duration = DDUtilities.DateTime.secondsToHoursMinutesSeconds(DDUtilities.Media.getMediaDuration(item));
        // matches needs the whole projection string to equal Flat; any other value adds the 360°
        // marker.
        String spherical = item.getProjection().matches("Flat") ? "" : "360" + "\u00B0";
        String location = (item instanceof MediaModel) ? "" : ((StreamMediaModel)item).getEventLocation();
        String footer = "";
        footer +=   (attribution != null && !attribution.isEmpty()) ? attribution + separator : "";
        // Duration is always present, so the separators placed around it never leave a leading or
        // trailing dot.
        footer +=   duration;
        footer +=   (location != null && !location.isEmpty()) ? separator + location : "";
        footer +=   (!spherical.isEmpty()) ? separator + spherical : "";

        return footer;
    }

    /**
     * The listener captures this row's item, so each button opens the action sheet for its own
     * item.
     */
    private void setupMoreButton(Button btn, BaseContentModel item) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DDActionSheet.openActionSheet(getLayoutInflator().getContext(), item);
            }
        });
    }


    /**
     * Synchronized with bind and unbind so the map is not changed while it is walked and cleared.
     */
    private synchronized void unbindAllTimers() {
        Iterator it = timerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Timer t = (Timer) pair.getValue();
            if (t != null) {
                t.cancel();
            }
        }
        timerMap.clear();
    }

    /**
     * Called from timer threads as well as from bindTimer; does nothing when no timer is stored
     * for the id.
     */
    public synchronized void unbindTimer(final StreamMediaModel media) {
        Timer t = timerMap.get(media.getId());
        if (t != null) {
            t.cancel();
            timerMap.remove(media.getId());
        }
    }

    private synchronized void bindTimer(final StreamMediaModel media, final View view) {

        // Cancelling an earlier timer for this id first keeps at most one countdown per stream
        // running.
        unbindTimer(media);

        final String strLive = "LIVE";

        // The task runs on the Timer's own background thread, first at once and then every 1000 ms
        // at a fixed rate, so all view changes are posted through runOnUiThread.
        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
                                  @Override
                                  public void run() {
                                      Log.d(TAG, "timer");
                                      try {
                                          // A missing label view stops this stream's countdown.
                                          final TextView tvLabel = (TextView) view.findViewById(R.id.tvRowItemContentLabel);
                                          if (tvLabel == null) {
                                              unbindTimer(media);
                                          } else {
                                              Date d1 = DDUtilities.DateTime.toDateObject(media.getStartTime());
                                              Date d2 = new Date();
                                              // Seconds until start, clamped at zero: a start
                                              // 90500 ms ahead gives diff 90, and a past start
                                              // gives a negative diff and timeLeft 0.
                                              long diff = (d1.getTime() - d2.getTime()) / 1000;
                                              long timeLeft = Math.max(diff, 0);

                                              // At zero the timer is cancelled before the label is
                                              // switched to the red LIVE style, so no further
                                              // ticks overwrite it.
                                              if (timeLeft == 0) {
                                                  unbindTimer(media);
                                                  ((Activity)getLayoutInflator().getContext()).runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          tvLabel.setBackgroundColor(Color.parseColor(_red));
                                                          tvLabel.setText(strLive);
                                                          tvLabel.setAlpha(1);
                                                      }
                                                  });
                                              } else {
                                                  String strTimeLeft = DDUtilities.DateTime.secondsToHoursMinutesSeconds((int) timeLeft);
                                                  // The time string is split on colons: three parts
                                                  // fill hours, minutes and seconds, two parts are
                                                  // read as minutes and seconds with hours 00, and any
                                                  // other count leaves the text empty.
                                                  final String[] nums = strTimeLeft.split(":");
                                                  final String newStrTimeLeft = (nums.length == 3) ?
                                                          String.format("LIVE IN %sH %sM %sS", nums[0], nums[1], nums[2]) :
                                                          (nums.length == 2) ? String.format("LIVE IN %sH %sM %sS", "00", nums[0], nums[1]) : "";
                                                  ((Activity) getLayoutInflator().getContext()).runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          tvLabel.setBackgroundColor(Color.parseColor(_black));
                                                          tvLabel.setText(newStrTimeLeft);
                                                          tvLabel.setAlpha(0.9f);
                                                      }
                                                  });
                                              }
                                          }
                                      } catch (Exception e) {
                                          // Any error in a tick cancels this stream's timer so it
                                          // does not fail again every second.
                                          e.printStackTrace();
                                          unbindTimer(media);
                                      }
                                  }
                              },
                0,
                1000);
        // bindTimer still holds the generator's lock here, so a first tick that calls unbindTimer
        // waits until this entry is in the map.
        timerMap.put(media.getId(), t);
    }

    /**
     * Call when the generator is no longer in use so no timer thread keeps posting label updates.
     */
    public void destroy() {
        unbindAllTimers();
    }




}
