package com.im360.ws;

import com.im360.ws.entities.SourceEntity;

/**
 * The im360 web service, reached through the native side: each call takes a query path and
 * returns the entity it answered with, or null.
 */
public class Ws360 {
	public static SourceEntity loadSource(String query) {
		long handle = jniLoadSource(query);
		return handle == 0 ? null : new SourceEntity(handle, true);
	}

	private static native long jniLoadSource(String query);
}
