/*
 * Stand-in for com.crashlytics.android.Crashlytics (a crash-reporting kit), which no registry
 * serves. It only exists to be handed to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
