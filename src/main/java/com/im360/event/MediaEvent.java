package com.im360.event;

/** An event about the media of a scene; getEventId() is an EventId ordinal. */
public class MediaEvent extends Event {
	public enum EventId {
		MEDIA_LOAD_INITIATED, MEDIA_LOADED, MEDIA_PLAYING, MEDIA_PAUSED, MEDIA_STALLED, MEDIA_STALL_RECOVERED, MEDIA_ENDED, MEDIA_UNLOADED, MEDIA_ERROR
	}

	public MediaEvent(long handle, boolean takeOwnership) {
		super(handle, takeOwnership);
	}

	public static boolean isHandleValid(long handle) {
		return jniIsHandleValid(handle);
	}

	private static native boolean jniIsHandleValid(long handle);
}
