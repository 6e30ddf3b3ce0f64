package com.im360.device;

/** Screen orientations; stored by ordinal in Config's info.screenOrientation. */
public enum ScreenOrientation {
	PORTRAIT,
	PORTRAIT_UPSIDE_DOWN,
	LANDSCAPE_LEFT,
	LANDSCAPE_RIGHT
}
