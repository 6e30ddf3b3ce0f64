/*
 * Watches touches on one view, forwards every touch event to an optional 360 view, and reports a
 * tap to a listener when a press ends close to where it began. The listener and passthrough view
 * can be set or replaced at any time after construction.
 */
package com.dd.template.android.helpers;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.im360.player.IM360View;

public class DDTouchHelper {
	public static final String TAG = DDTouchHelper.class.getSimpleName();
	
	public static abstract class TouchListener {
		public abstract void onTap();
	}
	
	private View _view;
	private TouchListener _listener;
	private IM360View _passthroughView;
	
	private Point endPos, startPos;
	/**
	 * Largest distance in pixels, inclusive, between the down and up points that still counts as a
	 * tap.
	 */
	private int threshold = 50;
	
	public DDTouchHelper(Activity ctx, View view) {
		_view = view;
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The passthrough view gets each event first, so it can still drag or pan while
				// taps are being detected.
				if (_passthroughView != null)
					_passthroughView.onTouchEvent(motionEvent);
				
				if (_listener != null) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
						startPos = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						endPos = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
						int dragDistance = getDistance(endPos, startPos);
						// a touch that barely moved counts as a tap
						if (dragDistance <= threshold) {
							_listener.onTap();
						}
					}
				}
				// Returning true claims the whole gesture, so the view keeps getting move and up
				// events after the down.
				return true;
			}
		});
	}
	
	public void setTouchListener(TouchListener l) {
		_listener = l;
	}
	
	public void setPassthroughView(IM360View vImage) {
		_passthroughView = vImage;
	}
	
	private int getDistance(Point p1, Point p2) {
		// Straight-line distance, truncated to int; for example, from (0,0) to (30,40) it is
		// sqrt(900+1600) = 50, which is within the threshold and counts as a tap.
		int distance = (int) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
		return distance;
	}
	
}
