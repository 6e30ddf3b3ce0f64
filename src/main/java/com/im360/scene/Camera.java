package com.im360.scene;

import com.im360.IObject;

/** Wraps a scene's native camera. */
public class Camera implements IObject {
	private long _handle;
	private boolean _myHandle;

	public Camera(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	/** The camera's 4x4 view matrix, column-major. */
	public float[] getMatrix() {
		return jniGetMatrix(_handle);
	}

	private native float[] jniGetMatrix(long handle);
}
