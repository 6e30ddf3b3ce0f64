package com.zalvanix.android.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Thumbnail images of the browser: rounded corners and crops of large stills. */
public class ImageHelper {
	private static final int THUMB_SIZE = 256;

	/** The bitmap with its corners rounded by the radius in pixels. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The drawable drawn into a bitmap with rounded corners; null stays null. */
	public static Drawable getRoundedCornerDrawable(Drawable drawable, int radius) {
		if (drawable == null) return null;
		int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return new BitmapDrawable(null, getRoundedCornerBitmap(bitmap, radius));
	}

	/** A square thumbnail from the centre of a large image file, decoded at a reduced size. */
	public static Bitmap cropLargeImage(String filename) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / THUMB_SIZE);
		Bitmap full = BitmapFactory.decodeFile(filename, options);
		if (full == null) return null;
		int side = Math.min(full.getWidth(), full.getHeight());
		return Bitmap.createBitmap(full, (full.getWidth() - side) / 2, (full.getHeight() - side) / 2, side, side);
	}
}
