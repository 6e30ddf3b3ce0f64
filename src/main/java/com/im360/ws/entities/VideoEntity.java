package com.im360.ws.entities;

import java.util.Vector;

/**
 * Wraps a native video entity reached through _handle; values live on the native side.
 */
public class VideoEntity implements IEntity {
	private long _handle;
	private boolean _myHandle;

	/** A new, empty native entity that this wrapper owns. */
	public VideoEntity() {
		this(jniCreate(), true);
	}

	public VideoEntity(long handle, boolean takeOwnership) {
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
		return getVideoId();
	}

	public long getVideoId() {
		return jniGetVideoId(_handle);
	}

	public String getVideoName() {
		return jniGetVideoName(_handle);
	}

	public String getVideoDateUpdated() {
		return jniGetVideoDateUpdated(_handle);
	}

	public int getVideoWidth() {
		return jniGetVideoWidth(_handle);
	}

	public int getVideoHeight() {
		return jniGetVideoHeight(_handle);
	}

	public String getVideoCodec() {
		return jniGetVideoCodec(_handle);
	}

	public float getVideoDuration() {
		return jniGetVideoDuration(_handle);
	}

	public String getVideoUrl() {
		return jniGetVideoUrl(_handle);
	}

	public String getVideoExternalUrl() {
		return jniGetVideoExternalUrl(_handle);
	}

	public String getVideoFile() {
		return jniGetVideoFile(_handle);
	}

	public String getVideoPath() {
		return jniGetVideoPath(_handle);
	}

	public String getVideoThumbUrl() {
		return jniGetVideoThumbUrl(_handle);
	}

	public String getVideoThumb() {
		return jniGetVideoThumb(_handle);
	}

	public String getVideoMetaComment() {
		return jniGetVideoMetaComment(_handle);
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

	private native long jniGetVideoId(long handle);

	private native String jniGetVideoName(long handle);

	private native String jniGetVideoDateUpdated(long handle);

	private native int jniGetVideoWidth(long handle);

	private native int jniGetVideoHeight(long handle);

	private native String jniGetVideoCodec(long handle);

	private native float jniGetVideoDuration(long handle);

	private native String jniGetVideoUrl(long handle);

	private native String jniGetVideoExternalUrl(long handle);

	private native String jniGetVideoFile(long handle);

	private native String jniGetVideoPath(long handle);

	private native String jniGetVideoThumbUrl(long handle);

	private native String jniGetVideoThumb(long handle);

	private native String jniGetVideoMetaComment(long handle);

	private native String jniGetJson(long handle);

	private native void jniParseJson(long handle, String json);
}
