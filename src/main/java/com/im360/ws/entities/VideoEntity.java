/*
 * Gives read access to one native video entity: its id, which is also its key, its size, codec,
 * duration and several string locations and thumbnails. Each getter asks the native side on every
 * call, so values follow any later parseJson or clear on the same handle. The no-argument
 * constructor creates an empty native entity and owns it; the other wraps a handle with the
 * ownership the caller passes.
 */
package com.im360.ws.entities;

/** A native video entity of the im360 web service. */
public class VideoEntity extends BaseEntity {
	/** A new, empty native entity that this wrapper owns. */
	public VideoEntity() {
		// Ownership is true, so the base class destroys the created entity when this wrapper is
		// finalized, provided the handle is nonzero.
		this(jniCreate(), true);
	}

	public VideoEntity(long handle, boolean takeOwnership) {
		super(handle, takeOwnership);
	}

	/**
	 * The key is the video id, as each other entity uses its own id.
	 */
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

	private static native long jniCreate();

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
}
