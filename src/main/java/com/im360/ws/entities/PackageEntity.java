package com.im360.ws.entities;

import java.util.Vector;

/**
 * Wraps a native package entity reached through _handle; values live on the native side.
 */
public class PackageEntity implements IEntity {
	private long _handle;
	private boolean _myHandle;

	/** A new, empty native entity that this wrapper owns. */
	public PackageEntity() {
		this(jniCreate(), true);
	}

	public PackageEntity(long handle, boolean takeOwnership) {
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
		if (_handle > 0 && _myHandle)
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
	public long getKey() {
		return getPackageId();
	}

	public long getPackageId() {
		return jniGetPackageId(_handle);
	}

	public String getPackageName() {
		return jniGetPackageName(_handle);
	}

	public String getPackageDateUpdated() {
		return jniGetPackageDateUpdated(_handle);
	}

	public String getPackageUrl() {
		return jniGetPackageUrl(_handle);
	}

	public String getPackageFile() {
		return jniGetPackageFile(_handle);
	}

	public String getPackageThumbUrl() {
		return jniGetPackageThumbUrl(_handle);
	}

	@Override
	public String getJson() {
		return jniGetJson(_handle);
	}

	@Override
	public void parseJson(String json) {
		jniParseJson(_handle, json);
	}

	private static native long jniCreate();

	private native void jniInit(long handle);

	private native void jniDestroy(long handle);

	private native void jniClear(long handle);

	private native long jniGetPackageId(long handle);

	private native String jniGetPackageName(long handle);

	private native String jniGetPackageDateUpdated(long handle);

	private native String jniGetPackageUrl(long handle);

	private native String jniGetPackageFile(long handle);

	private native String jniGetPackageThumbUrl(long handle);

	private native String jniGetJson(long handle);

	private native void jniParseJson(long handle, String json);
}
