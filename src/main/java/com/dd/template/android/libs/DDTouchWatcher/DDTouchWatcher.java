/*
 * Keeps an ordered list of listeners and forwards each broadcast event to every one of them, in
 * the order they were added, on the caller's thread.
 */
package com.dd.template.android.libs.DDTouchWatcher;

import java.util.ArrayList;

public class DDTouchWatcher {
    ArrayList<DDTouchListener> listeners;

    public DDTouchWatcher() {
        listeners = new ArrayList<DDTouchListener>();
    }

    /**
     * The loop walks the live list, so a listener must not add or remove listeners from inside
     * onEvent.
     */
    public void broadcastEvent(DDTouchListener.EVENT evt) {
        for (DDTouchListener listener : listeners) {
            listener.onEvent(evt);
        }
    }

    public void addListener(DDTouchListener listener) {
        // There is no duplicate check, so a listener added twice gets each event twice, and
        // removeListener drops only its first entry.
        listeners.add(listener);
    }

    public void removeListener(DDTouchListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }
}
