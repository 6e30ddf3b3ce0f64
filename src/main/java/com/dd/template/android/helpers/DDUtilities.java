package com.dd.template.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.dd.template.android.models.DDActionSheet;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.FormatModel;
import com.dradevik.carnage.android.models.MediaModel;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens, grouped by what they work on.
 */
public class DDUtilities {

    public static class Device {
        /** The app's version code, or 0 when the package can't be read. */
        public static int getAppCode(Context ctx) {
            try {
                return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        /** The app's version name, or "" when the package can't be read. */
        public static String getAppVersion(Context ctx) {
            try {
                return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }

        public static String getDeviceUuid(Context ctx) {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public static String getDeviceOsVersion() {
            return Build.MODEL + " Android " + Build.VERSION.RELEASE;
        }

        public static void hideKeyboard(Activity activity) {
            android.view.View focus = activity.getCurrentFocus();
            if (focus != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    public static class Display {
        /** Width and height of the screen in pixels. */
        public static int[] getDisplayDimensionsPx(Context ctx) {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            return new int[]{dm.widthPixels, dm.heightPixels};
        }

        public static void setStatusBarColor(Activity activity, String color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(Color.parseColor(color));
            }
        }
    }

    public static class Math {
        public static float pxFromDp(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
        }

        public static float clamp(float value, float min, float max) {
            return java.lang.Math.max(min, java.lang.Math.min(max, value));
        }
    }

    public static class DateTime {
        /** "HH:MM:SS", or "MM:SS" under an hour. */
        public static String secondsToHoursMinutesSeconds(int seconds) {
            int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
            return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
        }

        /** Parses an ISO 8601 time such as "2027-01-01T20:00:00Z". */
        public static Date toDateObject(String iso) throws ParseException {
            if (iso == null) throw new ParseException("no date", 0);
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso);
        }
    }

    public static class Parse {
        /** The MD5 of a text as lowercase hex, used as a cache key. */
        public static String toMD5(String text) {
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (Exception e) {
                return String.valueOf(text.hashCode());
            }
        }
    }

    public static class Network {
        public static boolean isNetworkAvailable(Context ctx) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    public static class Image {
        /** Scales the bitmap by scale and blurs it with a box blur of the given radius. */
        public static Bitmap fastblur(Bitmap source, float scale, int radius) {
            int w = java.lang.Math.max(1, java.lang.Math.round(source.getWidth() * scale));
            int h = java.lang.Math.max(1, java.lang.Math.round(source.getHeight() * scale));
            Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
            int[] pix = new int[w * h];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);
            boxBlur(pix, w, h, radius, 1, w);
            boxBlur(pix, h, w, radius, w, 1);
            bitmap.setPixels(pix, 0, w, 0, 0, w, h);
            return bitmap;
        }

        /** One pass along lines of length n (count lines), step apart within a line, stride apart between lines. */
        private static void boxBlur(int[] pix, int n, int count, int r, int step, int stride) {
            int[] line = new int[n];
            for (int l = 0; l < count; l++) {
                int base = l * stride;
                for (int i = 0; i < n; i++) line[i] = pix[base + i * step];
                for (int i = 0; i < n; i++) {
                    int a = 0, rr = 0, g = 0, b = 0, k = 0;
                    for (int j = java.lang.Math.max(0, i - r); j <= java.lang.Math.min(n - 1, i + r); j++, k++) {
                        a += line[j] >>> 24; rr += (line[j] >> 16) & 0xff; g += (line[j] >> 8) & 0xff; b += line[j] & 0xff;
                    }
                    pix[base + i * step] = ((a / k) << 24) | ((rr / k) << 16) | ((g / k) << 8) | (b / k);
                }
            }
        }
    }

    public static class View {
        /** Darkens the view while it is pressed. */
        public static void buttonEffect(final android.view.View button) {
            button.setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(android.view.View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.6f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1f);
                    }
                    return false;
                }
            });
        }
    }

    public static class Media {
        /**
         * The active format with the largest resolution (the primary one on a tie), or null when
         * the media has none.
         */
        public static FormatModel getBestFormat(MediaModel media) {
            FormatModel best = null;
            if (media == null || media.getFormats() == null) return null;
            for (FormatModel f : media.getFormats()) {
                if (!f.getActive() || f.getFileUrl() == null) continue;
                if (best == null || pixels(f) > pixels(best) || (pixels(f) == pixels(best) && f.getPrimary() && !best.getPrimary())) {
                    best = f;
                }
            }
            return best;
        }

        private static long pixels(FormatModel f) {
            return f.getResolution() == null ? 0 : (long) f.getResolution().getWidth() * f.getResolution().getHeight();
        }

        /** Opens the sheet of share choices (and download, where allowed) for the state's media. */
        public static void openShareMenu(Activity activity, DDMediaState mediaState) {
            DDActionSheet.openActionSheet(activity, mediaState.getData());
        }

        /** A video's own category; a stream's is "Live". */
        public static String getMediaCategory(BaseContentModel item) {
            return item instanceof MediaModel ? ((MediaModel) item).getCategory() : "Live";
        }

        /**
         * Seconds, from the "duration" of the best format's meta (a JSON object); 0 for a stream
         * or when the meta has none.
         */
        public static int getMediaDuration(BaseContentModel item) {
            if (!(item instanceof MediaModel)) return 0;
            FormatModel f = getBestFormat((MediaModel) item);
            if (f == null || f.getMeta() == null) return 0;
            try {
                return (int) new JSONObject(f.getMeta()).optDouble("duration", 0);
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
