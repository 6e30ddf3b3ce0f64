/*
 * A SeekBar that, after its normal drawing, paints the current progress as formatted time text
 * that slides along the track with the thumb. The value from getProgress() feeds both the text and
 * its horizontal position.
 */
package com.dd.template.android.libs.DDPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.dd.template.android.helpers.DDUtilities;

public class DDPlayerSeekBar extends SeekBar {
    public DDPlayerSeekBar(Context context) {
        super(context);
    }

    public DDPlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DDPlayerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    Paint paint;

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = (int)DDUtilities.Math.pxFromDp(33.0f);
        double usableWidth = (double)getWidth() - (double)padding;
        int offset = (int)DDUtilities.Math.pxFromDp(5.0f);

        // Progress is scaled by progress/max across usableWidth. For example, progress 30, max 120
        // and usableWidth 900 give 0.25 * 900 = 225, plus offset. With max 0 the progress is also
        // 0, so the NaN ratio casts to 0 and the text sits at offset.
        int x = (int)(((double)getProgress() / (double)getMax()) * usableWidth) + offset;
        int y = (int)((getHeight() / 2) + DDUtilities.Math.pxFromDp(20.0f));

        // The Paint is created once on the first draw and reused. Its settings are reapplied on
        // every draw, and the text size of 30 is in raw pixels.
        if (paint == null) paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(128);
        paint.setTextSize(30);
        paint.setAntiAlias(true);

        String text = DDUtilities.DateTime.secondsToHoursMinutesSeconds(getProgress());

        canvas.drawText(text, x, y, paint);
    }
}
