package com.im360.input;

/** Phases of a touch gesture as the engine takes them. */
public class HumanInput {
	public static final int STARTED = 0;
	public static final int CHANGED = 1;
	public static final int ENDED = 2;
}
