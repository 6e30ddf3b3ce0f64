package com.im360.ws;

import com.im360.ws.entities.ChannelEntity;
import com.im360.ws.entities.SourceEntity;

import java.util.Vector;

/**
 * The im360 web service, reached through the native side: each call takes a query path and
 * returns the entities it answered with, or null.
 */
public class Ws360 {
	public static SourceEntity loadSource(String query) {
		long handle = jniLoadSource(query);
		return handle == 0 ? null : new SourceEntity(handle, true);
	}

	public static ChannelEntity loadChannel(String query) {
		long handle = jniLoadChannel(query);
		return handle == 0 ? null : new ChannelEntity(handle, true);
	}

	public static Vector<ChannelEntity> loadChannels(String query) {
		long[] handles = jniLoadChannels(query);
		if (handles.length == 0) return null;
		Vector<ChannelEntity> channels = new Vector<ChannelEntity>();
		for (long h : handles) channels.add(new ChannelEntity(h, true));
		return channels;
	}

	private static native long jniLoadSource(String query);

	private static native long jniLoadChannel(String query);

	private static native long[] jniLoadChannels(String query);
}
