package com.im360;

/** An object of the engine's native side, reached through its handle. */
public interface IObject {
	long getNativeHandle();
}
