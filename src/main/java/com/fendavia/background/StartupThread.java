package com.fendavia.background;

import android.util.Log;

/**
 * Started once with the SDK; it logs the start.
 */
public class StartupThread extends Thread {
    public StartupThread() {
        super("Peer5Startup");
        setDaemon(true);
    }

    @Override
    public void run() {
        Log.d("Peer5Sdk", "started");
    }
}
