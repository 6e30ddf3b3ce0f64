/*
 * For (0,0) and (3,4) this gives 25, taking no square root.
 */
package com.im360.util;

public class MathUtil {
	public static double getDistanceSquared(float x1, float y1, float x2, float y2) {
		double dx = x2 - x1, dy = y2 - y1;
		return dx * dx + dy * dy;
	}
}
