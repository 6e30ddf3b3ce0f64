package com.im360.ws.entities;

import java.util.Vector;

/**
 * Wraps a native channel entity reached through _handle; values live on the native side.
 */
public class ChannelEntity implements IEntity {
	private long _handle;
	private boolean _myHandle;

	public ChannelEntity(long handle, boolean takeOwnership) {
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
		return getChannelId();
	}

	public long getChannelId() {
		return jniGetChannelId(_handle);
	}

	public String getChannelName() {
		return jniGetChannelName(_handle);
	}

	public String getChannelDateUpdated() {
		return jniGetChannelDateUpdated(_handle);
	}

	public String getChannelThumbUrl() {
		return jniGetChannelThumbUrl(_handle);
	}

	/** The channel's child channels, or null when it has none. */
	public Vector<ChannelEntity> getChannels() {
		long[] handles = jniGetChannels(_handle);
		if (handles.length == 0) return null;
		Vector<ChannelEntity> list = new Vector<ChannelEntity>();
		for (long h : handles) list.add(new ChannelEntity(h, true));
		return list;
	}

	/** The channel's sources, or null when it has none. */
	public Vector<SourceEntity> getSources() {
		long[] handles = jniGetSources(_handle);
		if (handles.length == 0) return null;
		Vector<SourceEntity> list = new Vector<SourceEntity>();
		for (long h : handles) list.add(new SourceEntity(h, true));
		return list;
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

	private native long jniGetChannelId(long handle);

	private native String jniGetChannelName(long handle);

	private native String jniGetChannelDateUpdated(long handle);

	private native String jniGetChannelThumbUrl(long handle);

	private native long[] jniGetChannels(long handle);

	private native long[] jniGetSources(long handle);

	private native String jniGetJson(long handle);

	private native void jniParseJson(long handle, String json);
}
