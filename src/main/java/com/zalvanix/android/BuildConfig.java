package com.zalvanix.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
