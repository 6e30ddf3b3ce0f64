/*
 * Application subclass that sets up process-wide libraries once at startup and then holds state
 * shared by the activities. onCreate returns early inside LeakCanary's analyzer process. Otherwise
 * it installs leak watching, crash reporting, native libraries, the Sugar ORM context, the Carnage
 * client with the configured key and secret, a global Picasso instance and OneSignal, then gets
 * the Peer5Sdk instance and creates a download manager. Activities reach this object through
 * getApplication() and a cast. They store the fetched application and organization models and the
 * placeholder bitmap through its setters, and read them back later.
 */
package com.dd.template.android;

import android.app.Application;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.Config;
import com.dradevik.carnage.android.models.ApplicationModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.im360.util.LibraryUtil;
import com.onesignal.OneSignal;
import com.orm.SugarContext;
import com.fendavia.Peer5Sdk;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

public class ApplicationMain extends Application {
    private RefWatcher _refWatcher;
    private DDMultiDownloadManager _downloadManager;
    /**
     * Starts as false and changes only through setOfflineMode.
     */
    private boolean _offlineMode;
    /**
     * Null until an activity stores the fetched model, so readers must not run before that fetch
     * succeeds.
     */
    private ApplicationModel _application;
    private OrganizationModel _organization;
    private Bitmap _placeholderImage;

    // ---------------------------------------------------------------------------------------------
    // Application
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // The heap analyzer runs in a separate process of the same app, and returning here keeps
        // that process from setting up every library a second time.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        _refWatcher = LeakCanary.install(this);
        Fabric.with(this, new Crashlytics());
        LibraryUtil.loadLibs();
        SugarContext.init(this);

        // Carnage is configured with the signing key and secret from ApplicationConfig before any
        // activity makes a request through it.
        Config carnageConfig = new Config()
                .setApiKey(ApplicationConfig.appKey)
                .setApiSecret(ApplicationConfig.appSecret);

        Carnage.init(carnageConfig);

        Picasso.Builder builder = new Picasso.Builder(this);
        // The second argument is the disk cache size in bytes, so Integer.MAX_VALUE (about 2 GiB)
        // leaves the image cache practically unbounded.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));

        Picasso built = builder.build();
        built.setIndicatorsEnabled(false);
        built.setLoggingEnabled(false);
        // Picasso accepts a singleton only before its first use, so this must run before any code
        // calls Picasso.with().
        Picasso.setSingletonInstance(built);

        OneSignal.startInit(this).init();

        Peer5Sdk.getInstance();
        _downloadManager = new DDMultiDownloadManager(getApplicationContext(), false);
    }

    // ---------------------------------------------------------------------------------------------
    // Getters/Setters
    // ---------------------------------------------------------------------------------------------

    public RefWatcher getRefWatcher() {
        return _refWatcher;
    }

    public void setApplication(ApplicationModel application) {
        _application = application;
    }

    public ApplicationModel getApplication() {
        return _application;
    }

    public void setOrganization(OrganizationModel organization) {
        _organization = organization;
    }

    public OrganizationModel getOrganization() {
        return _organization;
    }

    public DDMultiDownloadManager getDownloadManager() {
        return _downloadManager;
    }

    public boolean isOffline() {
        return _offlineMode;
    }

    public void setOfflineMode(boolean offline) {
        _offlineMode = offline;
    }

    public void setPlaceholderImage(Bitmap bm) {
        _placeholderImage = bm;
    }

    public Bitmap getPlaceholderImage() {
        return _placeholderImage;
    }
}
