/*
 * Small view helpers: a touch listener that dims a pressed view, and callback classes whose exec
 * method blurs a bitmap off the main thread, loads an image from a URL with Picasso, or fades a
 * view in or out. In each callback class, exec starts the work and the subclass's abstract method
 * receives the result.
 */
package com.dd.template.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DDViewHelpers {
	
	public static class TouchHighlightListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// A disabled view swallows the touch and keeps its alpha.
			if (view.isEnabled() == false) {
				return true;
			}

			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				view.setAlpha(1.0f);
				break;
			}
			}
			// Returning false lets the view's own click handling run after the alpha change.
			return false;
		}
	}
	
	public static abstract class OnImageBlurCallback {
		public abstract void onBlur(Bitmap blurredImage);
		
		public void exec(final Bitmap bitmap) {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object[] params) {
					// Blurs at half scale with radius 20; onBlur then runs on the background
					// thread, so a subclass that changes views must post to the main thread.
					Bitmap bm = DDUtilities.Image.fastblur(bitmap, 0.5f, 20);
					onBlur(bm);
					return null;
				}
			}.execute();
		}
	}
	
	public static abstract class OnImageFetchCallback {
		public abstract void onFetch(Bitmap fetchedImage);
		
		/** Targets under way: Picasso holds a target weakly, so each is kept here until it ends. */
		private static final java.util.Set<Target> fetching = new java.util.HashSet<>();

		public void exec(Context ctx, String url) {
			// A null or empty URL starts nothing, and onFetch is never called.
			if (url != null && !url.isEmpty()) {
				Target target = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {fetching.remove(this); onFetch(bitmap);}
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {fetching.remove(this);}
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {}
				};
				fetching.add(target);
				// Images are cropped to the center and scaled to 1200 by 1200 pixels before
				// onFetch receives them.
				Picasso.with(ctx).load(url).centerCrop().resize(1200, 1200).into(target);
			}
		}
	}
	
	public static abstract class OnViewFadeCallback {
		public abstract void onFade(boolean in);
		
		public void exec(Activity ctx, final View v, final boolean in) {
			// Fading in goes from alpha 0 to 1, and fading out from 1 to 0, over 100 ms.
			final AlphaAnimation fade = new AlphaAnimation(in ? 0 : 1, !in ? 0 : 1);
			fade.setDuration(100);
			fade.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					onFade(in);
				}
			});
			// Starting the animation on the UI thread lets exec be called from any thread; onFade
			// runs when the animation ends.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					v.startAnimation(fade);
				}
			});
		}
	}

}
