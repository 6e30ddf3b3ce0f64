package com.im360.video;

/** Media error codes, as the native side takes them (by ordinal). */
public enum ErrorCode {
	NONE, LOAD_FAILED, PLAYBACK_FAILED
}
