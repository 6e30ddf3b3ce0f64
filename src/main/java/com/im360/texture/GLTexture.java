/*
 * Creates a native texture of the given format and passes its size to the native side by handle.
 */
package com.im360.texture;

/** Wraps a native GL texture of the given format. */
public class GLTexture implements ITexture {
	private long _handle;

	public GLTexture(TextureFormat format) {
		// The native side receives the format's ordinal, so reordering TextureFormat changes which
		// format gets created.
		_handle = jniCreate(format.ordinal());
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	@Override
	public int getGlHandle() {
		return jniGetGlHandle(_handle);
	}

	public void setWidth(int width) {
		jniSetWidth(_handle, width);
	}

	public void setHeight(int height) {
		jniSetHeight(_handle, height);
	}

	private native long jniCreate(int format);

	private native int jniGetGlHandle(long handle);

	private native void jniSetWidth(long handle, int width);

	private native void jniSetHeight(long handle, int height);
}
