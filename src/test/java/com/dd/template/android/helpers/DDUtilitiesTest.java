/*
 * Robolectric tests of the media and time helpers in DDUtilities, run on media models built from
 * JSON text. One test checks how the best format and the duration are chosen, including media with
 * no formats; the other checks time formatting and date parsing.
 */
package com.dd.template.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dradevik.carnage.android.models.FormatModel;
import com.dradevik.carnage.android.models.MediaModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DDUtilitiesTest {
    /**
     * Wraps a formats JSON array into a minimal media object with an id and a category.
     */
    private static MediaModel media(String formats) throws Exception {
        return new MediaModel(new JSONObject("{\"id\":\"m\",\"category\":\"Nature\",\"formats\":" + formats + "}"));
    }

    @Test
    public void bestFormatIsTheLargestActiveOneAndGivesTheDuration() throws Exception {
        MediaModel m = media("[{\"id\":\"sd\",\"is_active\":true,\"file_url\":\"/sd.mp4\",\"resolution\":{\"width\":1920,\"height\":960},\"meta\":\"{\\\"duration\\\":95}\"},"
                + "{\"id\":\"off\",\"is_active\":false,\"file_url\":\"/off.mp4\",\"resolution\":{\"width\":7680,\"height\":3840}},"
                + "{\"id\":\"hd\",\"is_active\":true,\"file_url\":\"/hd.mp4\",\"resolution\":{\"width\":3840,\"height\":1920},\"meta\":\"{\\\"duration\\\":96}\"}]");
        // The inactive format is the largest but is passed over; of the active ones, hd at 3840 by
        // 1920 beats sd at 1920 by 960.
        FormatModel best = DDUtilities.Media.getBestFormat(m);
        assertEquals("hd", best.getId());
        // Duration comes from the chosen format's meta string, so 96 and not sd's 95.
        assertEquals(96, DDUtilities.Media.getMediaDuration(m));
        assertNull(DDUtilities.Media.getBestFormat(media("[]")));
        assertEquals(0, DDUtilities.Media.getMediaDuration(media("[]")));
    }

    @Test
    public void timesShowHoursOnlyWhenThereAreAny() throws Exception {
        assertEquals("01:35", DDUtilities.DateTime.secondsToHoursMinutesSeconds(95));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; 95 seconds has no hours, so only
        // minutes and seconds show.
        assertEquals("01:02:05", DDUtilities.DateTime.secondsToHoursMinutesSeconds(3725));
        assertEquals(1767225600000L, DDUtilities.DateTime.toDateObject("2026-01-01T00:00:00Z").getTime());
    }
}
