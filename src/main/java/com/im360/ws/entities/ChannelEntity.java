/*
 * Reads one channel's fields from the native entity behind the handle, and wraps its child
 * channels and sources in new wrappers that each take ownership of their native entity.
 * Ws360.loadChannels hands out getChannels' list directly. So callers of either list method get
 * null, not an empty Vector, when the native side reports no children.
 */
package com.im360.ws.entities;

import java.util.Vector;

/** A native channel entity of the im360 web service. */
public class ChannelEntity extends BaseEntity {
	public ChannelEntity(long handle, boolean takeOwnership) {
		super(handle, takeOwnership);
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
		// An empty handle array gives null, so every caller must check for null before iterating.
		if (handles.length == 0) return null;
		Vector<ChannelEntity> list = new Vector<ChannelEntity>();
		// Each child wrapper takes ownership, so its native entity is destroyed when that wrapper
		// is finalized.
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

	private native long jniGetChannelId(long handle);

	private native String jniGetChannelName(long handle);

	private native String jniGetChannelDateUpdated(long handle);

	private native String jniGetChannelThumbUrl(long handle);

	private native long[] jniGetChannels(long handle);

	private native long[] jniGetSources(long handle);
}
