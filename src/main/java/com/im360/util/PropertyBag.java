package com.im360.util;

import java.io.File;

/**
 * Wraps a native key-value store reached through _handle. Values live on the native side only.
 */
public class PropertyBag {
	protected long _handle;
	protected boolean _myHandle;

	public PropertyBag(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;
	}

	public void setString(String key, String value) {
		jniSetString(_handle, key, value);
	}

	public String getString(String key) {
		return jniGetString(_handle, key);
	}

	public void setInt(String key, int value) {
		jniSetInt(_handle, key, value);
	}

	public int getInt(String key) {
		return jniGetInt(_handle, key);
	}

	/** The value, or defaultValue when the key was never set. */
	public int getInt(String key, int defaultValue) {
		return jniHas(_handle, key) ? jniGetInt(_handle, key) : defaultValue;
	}

	/** Reads key=value lines from the file; a missing file leaves the bag as it is. */
	public boolean fromFile(File file) {
		return jniFromFile(_handle, file.getAbsolutePath());
	}

	private native void jniSetString(long handle, String key, String value);

	private native String jniGetString(long handle, String key);

	private native void jniSetInt(long handle, String key, int value);

	private native int jniGetInt(long handle, String key);

	private native boolean jniFromFile(long handle, String path);

	private native boolean jniHas(long handle, String key);
}
