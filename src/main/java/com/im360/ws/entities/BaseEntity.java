package com.im360.ws.entities;

/**
 * Wraps a native entity reached through _handle; values live on the native side. The wrapper
 * destroys the native entity when it owns it and is finalized.
 */
public abstract class BaseEntity implements IEntity {
	protected long _handle;
	private boolean _myHandle;

	protected BaseEntity(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;
		if (_handle != 0)
			jniInit(_handle);
	}

	public void takeOwnership() {
		_myHandle = true;
	}

	@Override
	protected void finalize() throws Throwable {
		if (_handle != 0 && _myHandle)
			jniDestroy(_handle);
		super.finalize();
	}

	@Override
	public void clear() {
		jniClear(_handle);
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	@Override
	public String getJson() {
		return jniGetJson(_handle);
	}

	@Override
	public void parseJson(String json) {
		jniParseJson(_handle, json);
	}

	private native void jniInit(long handle);

	private native void jniDestroy(long handle);

	private native void jniClear(long handle);

	private native String jniGetJson(long handle);

	private native void jniParseJson(long handle, String json);
}
