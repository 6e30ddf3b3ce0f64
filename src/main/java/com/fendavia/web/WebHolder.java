package com.fendavia.web;

import android.app.Application;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds the SDK's page: its WebView, whether it has loaded, and the calls queued until it has.
 */
public class WebHolder {
    private static WebHolder instance;

    public WeakReference<Application> applicationRef;
    public WebView webView;
    public volatile boolean pageLoaded;
    public Queue<Runnable> pendingCalls = new LinkedList<>();

    public static synchronized WebHolder getInstance() {
        if (instance == null) {
            instance = new WebHolder();
        }
        return instance;
    }
}
