/*
 * A process-wide singleton property bag backed by a native configuration object: the private
 * constructor gets a native handle, marks it owned and initializes it, and finalize releases it.
 * saveDefaultOrientation reads the window's display, undoes the current rotation to recover the
 * device's natural width and height, and stores the resulting orientation in the singleton.
 */
package com.im360;

import android.view.Display;
import android.view.Surface;
import android.view.Window;

import com.im360.device.ScreenOrientation;
import com.im360.util.PropertyBag;

/** a platform-dependent configuration class for hardware-specific settings. */
public class Config extends PropertyBag {
	private static Config _instance;

	private Config() {
		super(0, false);

		_handle = jniGetHandle();
		_myHandle = true;
		jniInit(_handle);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance and one native handle.
	 */
	public synchronized static Config instance() {
		if (_instance == null) {
			_instance = new Config();
		}
		return _instance;
	}

	@Override
	protected void finalize() throws Throwable {
		if (_handle != 0 && _myHandle) {
			jniDestroy(_handle);
		}
		super.finalize();
	}

	public synchronized static void saveDefaultOrientation(Window w) {
		Display display = w.getWindowManager().getDefaultDisplay();
		final int rotation = display.getRotation();

		int currentWidth = 0;
		int currentHeight = 0;

		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			// mDisplay.mWidth is already oriented with the device default.
			currentWidth = display.getWidth();
			currentHeight = display.getHeight();
			break;

		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			// mDisplay.mHeight is already oriented with the device default.
			currentWidth = display.getHeight();
			currentHeight = display.getWidth();
			break;

		default:
			break;
		}

		final ScreenOrientation so;
		// Example: a display reporting 1920x1080 at ROTATION_90 is swapped to 1080 wide by 1920
		// high, so PORTRAIT is stored; equal sides, or an unknown rotation that leaves both at
		// zero, also give PORTRAIT.
		if (currentWidth > currentHeight) {
			so = ScreenOrientation.LANDSCAPE_LEFT;
		} else {
			so = ScreenOrientation.PORTRAIT;
		}

		instance().setInt("info.screenOrientation", so.ordinal());
	}

	private native long jniGetHandle();

	private native void jniDestroy(long handle);

	private native void jniInit(long handle);
}
