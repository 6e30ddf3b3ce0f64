/*
 * Builds a process-wide singleton once and loads a script page into a hidden WebView. Under one
 * lock, initialize reads the debuggable flag, BuildConfig.DEBUG and a manifest API key. It then
 * creates the instance, which starts a StartupThread, and fills WebHolder with a configured
 * WebView. After the page finishes loading, calls queued in WebHolder.pendingCalls are drained one
 * at a time on the view. getInstance works only after a successful initialize.
 */
package com.fendavia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendavia.background.StartupThread;
import com.fendavia.web.WebHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class Peer5Sdk {

    /**
     * Guarded by lock; it stays null if initialize returns early for a missing key.
     */
    static Peer5Sdk instance = null;
    final String className = Peer5Sdk.class.getSimpleName();
    /**
     * Weak, so holding it does not keep the Application from being collected.
     */
    static WeakReference<Application> applicationRef;
    static boolean debuggable;
    /**
     * Falls back to false when BuildConfig or its DEBUG field cannot be read.
     */
    static boolean debugFlag;
    final static Object lock = new Object();

    private Peer5Sdk() {
        StartupThread startupThread = new StartupThread();
        startupThread.start();
    }

    /**
     * Initializes the SDK and loads the player page into a WebView.
     */
    static Peer5Sdk initialize(Context context) {
        // The whole setup runs under the lock, so a concurrent second caller waits and then skips
        // straight to returning the existing instance.
        synchronized (lock) {
            if (instance == null) {
                debuggable = 0 != (context.getApplicationInfo().flags &
                        ApplicationInfo.FLAG_DEBUGGABLE);
                // The reflective read returns an Object, so it is cast to Boolean here.
                debugFlag = (Boolean) readBuildConfigField(context, "DEBUG");
                String apiKey;

                try {
                    android.os.Bundle metaData = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    // metaData is null when the manifest declares none, hence the check before
                    // reading the key.
                    apiKey = metaData == null ? null : metaData.getString("com.peer5.ApiKey");

                    // A debuggable app fails loudly. Otherwise null is returned and instance stays
                    // null, so a later call repeats the whole attempt.
                    if (TextUtils.isEmpty(apiKey)) {
                        if (debuggable) {
                            throw new IllegalArgumentException(
                                    "Default Peer5 is not initialized. apiKey is null!");
                        }

                        return null;
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    if (debuggable) {
                        throw new IllegalStateException("Default Peer5 is not initialized in "
                                + "this process. Make sure to add ApiKey to Your manifest");
                    }

                    return null;
                }

                Application application = (Application) context.getApplicationContext();

                if (instance == null) {
                    instance = new Peer5Sdk();
                    // A key already stored in SdkConfig wins over the manifest value.
                    if (TextUtils.isEmpty(SdkConfig.apiKey)) {
                        SdkConfig.apiKey = apiKey;
                    }
                }

                if (applicationRef == null) {
                    applicationRef = new WeakReference<>(application);
                }

                //Initialize web holder and html peer5 loader
                WebHolder wh = WebHolder.getInstance();
                wh.applicationRef = new WeakReference<>(application);

                // Built on the Application context, not an Activity, so it is not tied to any
                // screen.
                wh.webView = new WebView(application);
                wh.webView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        // Console output of the page is swallowed
                        return true;
                    }
                });

                // Caching is disabled and the cache cleared, so each start fetches fresh content.
                // Pages may read file and content URLs, but file-URL pages may not reach other
                // files or origins.
                wh.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                wh.webView.getSettings().setAppCacheEnabled(false);
                wh.webView.getSettings().setAllowFileAccessFromFileURLs(false);
                wh.webView.getSettings().setAllowFileAccess(true);
                wh.webView.getSettings().setAllowContentAccess(true);
                wh.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                wh.webView.clearHistory();
                wh.webView.clearCache(true);
                wh.webView.getSettings().setJavaScriptEnabled(true);

                try {
                    String pageHtml = null;
                    if (wh.applicationRef.get() != null){
                        // Substitutes SdkConfig.apiKey for the "<apikey>" placeholder. pageHtml
                        // stays null if the Application has already been collected.
                        pageHtml = SdkUtils.readAsset(wh.applicationRef.get(), "peer5.html").replace("<apikey>", SdkConfig.apiKey);
                    }
                    // The asset base URL makes relative references in the page resolve against the
                    // app's assets.
                    wh.webView.loadDataWithBaseURL("file:///android_asset/", pageHtml ,"text/html", "UTF-8", null);
                }
                catch (IOException e) {
                    // The page could not be loaded, so no page client is set
                    e.printStackTrace();
                    // instance was assigned above, so this returns it instead of throwing.
                    return getInstance();
                }
                wh.webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Marks the page ready in WebHolder before any queued call is replayed.
                        wh.pageLoaded = true;
                        if (wh.pendingCalls != null && wh.pendingCalls.size() > 0) {
                            // Once the page is ready, run the calls queued before it one by one
                            class FlushTask implements Runnable {
                                @Override
                                public void run() {
                                    try {
                                        if (wh.pendingCalls.size() > 0)
                                            wh.pendingCalls.poll().run();
                                    }
                                    catch (Exception e) {
                                        if (debuggable)
                                            e.printStackTrace();
                                    }
                                    // Posting on the view keeps every replayed call on the UI
                                    // thread.
                                    if (wh.pendingCalls.size() > 0)
                                        view.postDelayed(this, 250);
                                    else
                                        wh.pendingCalls = null;
                                }
                            }
                            view.postDelayed(new FlushTask(),200);
                        }
                    }
                });
            }
            return getInstance();
        }
    }

    /**
     * Any failure, from a missing class to a missing or non-static field, is swallowed and yields
     * false.
     */
    private static Object readBuildConfigField(Context context, String fieldName) {
        try {
            Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = buildConfigClass.getField(fieldName);
            return field.get(null);
        }
        catch (Exception e) {

        }
        return false;
    }

    /**
     * Gets the shared instance.
     *
     * @return an instance of {@link Peer5Sdk}
     */
    public static Peer5Sdk getInstance() {
        // Also reached from inside initialize while the lock is already held; Java monitors are
        // reentrant, so that call does not block.
        synchronized (lock) {
            if (instance == null) {
                throw new IllegalStateException("Default Peer5 is not initialized. Make sure to"
                        + " call Peer5Sdk.initializeApp(Context) first.");
            }

            return instance;
        }
    }

    /**
     * Delegates straight to SdkUtils.buildUrl without checking that initialize has run.
     */
    public static String getPeer5Url(String mediaUrl){

        return SdkUtils.buildUrl(mediaUrl);
    }
}
