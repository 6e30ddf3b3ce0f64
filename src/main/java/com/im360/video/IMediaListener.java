package com.im360.video;

/** Play states of a media, as its native side takes them (by ordinal). */
public interface IMediaListener {
	enum PlayState {
		PAUSED, PLAYING, STALLED, STALL_RECOVERED, ENDED
	}
}
