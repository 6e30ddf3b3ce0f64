package com.dd.template.android.libs.DDNetworkWatcher;

import android.content.Context;
import android.util.Log;

import com.dd.template.android.helpers.DDUtilities;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DDNetworkWatcher
 *
 * Provides a network availability polling mechanism
 */
public class DDNetworkWatcher {
    public static final String TAG = "DDNetworkWatcher";

    private boolean loggingEnabled;
    private boolean enabled;
    private int pollingFrequency;

    private final static int EVENT_NETWORK_AVAILABLE = 0;
    private final static int EVENT_NETWORK_UNAVAILABLE = 1;

    /**
     * Holds the last state seen or broadcast, so only transitions reach listeners.
     */
    int lastEvent;
    ArrayList<DDNetworkListener> listeners;

    private Timer timer;

    /**
     * Creates a new DDNetworkWatcher. This serves as a network availability polling tool.
     *
     * @param ctx              - application context
     */
    public DDNetworkWatcher(final Context ctx) {
        // Logging starts off, so the constructor's own log line is skipped.
        this.loggingEnabled = false;
        this.enabled = true;
        // Period in milliseconds. It is read once when the timer is scheduled, so changing it
        // later has no effect.
        this.pollingFrequency = 2000;

        this.lastEvent = -1;
        this.listeners = new ArrayList<DDNetworkListener>();

        // Seeded with the current state, so the first tick broadcasts nothing unless the state has
        // changed. Listeners added later are not told the state they start in.
        lastEvent = DDUtilities.Network.isNetworkAvailable(ctx)
                ? EVENT_NETWORK_AVAILABLE
                : EVENT_NETWORK_UNAVAILABLE;

        timer = new Timer();
        // Delay 0 runs the first check at once, then every pollingFrequency ms on the Timer's own
        // background thread.
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // While paused, ticks still fire but skip the check and leave lastEvent
                        // alone. A change that happened during the pause is broadcast on the first
                        // tick after resume.
                        if (enabled) {
                            int event = DDUtilities.Network.isNetworkAvailable(ctx)
                                    ? EVENT_NETWORK_AVAILABLE
                                    : EVENT_NETWORK_UNAVAILABLE;
                            if (event != lastEvent) {
                                lastEvent = event;
                                broadcast(event);
                            }
                        }
                    }
                },
                0,
                pollingFrequency);
        if (loggingEnabled) Log.d(TAG, String.format("initialized, polling at %dms", pollingFrequency));
    }

    /**
     * Removes all listeners being broadcast to by the DDNetworkWatcher instance
     */
    public synchronized void removeAllListeners() {
        // Size is taken before clear() so the log can report how many were removed.
        int numListeners = listeners.size();
        listeners.clear();
        if (loggingEnabled) Log.d(TAG, String.format("removed all listeners (%s)", numListeners));
    }

    /**
     * Adds a new DDNetworkListener to notify
     *
     * @param listener - DDNetworkListener listener
     */
    public synchronized void addListener(DDNetworkListener listener) {
        if (loggingEnabled) Log.d(TAG, String.format("added listener: %s", listener.toString()));
        listeners.add(listener);
    }

    /**
     * Removes a DDNetworkListener so it no longer recieves updates from the DDNetworkWatcher instance
     *
     * @param listener - DDNetworkListener listener
     */
    public synchronized void removeListener(DDNetworkListener listener) {
        if (loggingEnabled) Log.d(TAG, String.format("removed listener: %s", listener.toString()));
        listeners.remove(listener);
    }

    /**
     * Notifies every listener of the given event
     *
     * @param event - int event
     */
    private void broadcast(int event) {
        // Callbacks run on the timer thread, over a copy of the listeners taken under the lock,
        // so listeners may be added or removed meanwhile, from inside a callback too.
        ArrayList<DDNetworkListener> copy;
        synchronized (this) { copy = new ArrayList<>(listeners); }
        for (DDNetworkListener listener : copy) {
            switch (event) {
                case EVENT_NETWORK_AVAILABLE:
                    if (loggingEnabled) Log.d(TAG, String.format("broadcasting event: %s", "EVENT_NETWORK_AVAILABLE"));
                    listener.onNetworkAvailable();
                    break;
                case EVENT_NETWORK_UNAVAILABLE:
                    if (loggingEnabled) Log.d(TAG, String.format("broadcasting event: %s", "EVENT_NETWORK_UNAVAILABLE"));
                    listener.onNetworkUnavailable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Can be used to represent the lifecycle of an Activity.
     * <p/>
     * Pauses the DDNetworkWatcher instance so it will no longer poll or notify listeners
     */
    public void pause() {
        // Only stops the checks; the timer keeps running. Use destroy() to stop it.
        enabled = false;
        if (loggingEnabled) Log.d(TAG, "paused");
    }

    /**
     * Can be used to represent the lifecycle of an Activity.
     * <p/>
     * Resumes the paused DDNetworkWatcher instance to enable polling and resume notifying listeners
     */
    public void resume() {
        enabled = true;
        if (loggingEnabled) Log.d(TAG, "resumed");
    }

    /**
     * Stops and destroys the current DDNetworkWatcher instance. Destroyed DDNetworkWatcher instances will no longer
     * poll or notify listeners, and therefore should be allowed for garbage collection.
     */
    public void destroy() {
        enabled = false;
        // The null check and reset make a second destroy() call a no-op for the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Clearing listeners drops their references so they are not kept alive by this instance.
        removeAllListeners();
        if (loggingEnabled) Log.d(TAG, "destroyed");
    }

    /**
     * Enables or disables debug logging
     *
     * @param b - (boolean) b
     */
    public void setLoggingEnabled(boolean b) {
        this.loggingEnabled = b;
        if (loggingEnabled) Log.d(TAG, "logging enabled");
    }
}
