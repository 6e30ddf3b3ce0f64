package com.im360.math;

/** Base of the engine's placed objects. */
public class Transform {
}
