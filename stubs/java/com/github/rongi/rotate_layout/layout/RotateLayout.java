/*
 * Stand-in for com.github.rongi.rotate_layout.layout.RotateLayout, which no registry serves:
 * called members only. A layout whose one child is turned by setAngle (a multiple of 90 degrees);
 * at 90 or 270 the child is measured with width and height swapped.
 */
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RotateLayout extends ViewGroup {
    private int angle;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int degrees) {
        // Rounds to the nearest multiple of 90 and wraps into 0 to 270. For example, -100 gives
        // -90, which wraps to 270. The library's layout takes other angles as they are.
        int a = ((Math.round(degrees / 90f) * 90) % 360 + 360) % 360;
        if (a != angle) {
            angle = a;
            requestLayout();
        }
    }

    private boolean sideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if (child != null) {
            if (sideways()) measureChild(child, heightMeasureSpec, widthMeasureSpec);
            else measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
        int left = (r - l - w) / 2, top = (b - t - h) / 2;
        child.layout(left, top, left + w, top + h);
        child.setPivotX(w / 2f);
        child.setPivotY(h / 2f);
        child.setRotation(-angle);
    }
}
