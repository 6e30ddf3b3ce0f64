/*
 * Callback contract for the touch and release events a touch watcher broadcasts.
 */
package com.dd.template.android.libs.DDTouchWatcher;

public abstract class DDTouchListener {
    public abstract void onEvent(EVENT evt);
    public enum EVENT {
        TOUCH,
        RELEASE,
    }
}
