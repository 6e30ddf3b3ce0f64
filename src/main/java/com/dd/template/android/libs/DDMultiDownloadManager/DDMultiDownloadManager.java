/*
 * Runs several media downloads through the shared DLManager and keeps each one as a persisted
 * DDDownloadItem. start looks up fresh media content, saves a new record and passes its resolved
 * URL to DLManager; the IDListener callbacks built in internalStart then update status, path and
 * progress on that record, save it, and broadcast a clone to each registered listener whose filter
 * accepts it. Lookups read records back through getAllPersisted and match them by media id, so the
 * caller's item and the stored row may be different objects. queueDeletion and the onCancel
 * callback remove both the file and the row through delete.
 */
package com.dd.template.android.libs.DDMultiDownloadManager;

import android.content.Context;
import android.util.Log;

import com.dd.template.android.helpers.DDTracker;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDMultiDownloadManager.lib.bizs.DLManager;
import com.dd.template.android.libs.DDMultiDownloadManager.lib.interfaces.IDListener;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.models.FormatModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.orm.SugarRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class DDMultiDownloadManager {

    public static final String TAG = "DDMultiDownloadManager";

    private Context ctx;
    private ArrayList<DDDownloadListener> listeners;
    private HashMap<DDDownloadItem, Timer> timerMap;

    /**
     * Default number of parallel downloads, passed to DLManager during init.
     */
    private int maxConcurrent = 2, timeout = 15000;
    private boolean debugMode = false;
    private String destinationPath;

    /**
     * Time of the last progress save. It is shared by all downloads, so progress writes happen at
     * most about once per second across the whole manager, not per item.
     */
    private long lastTime = System.currentTimeMillis();

    public DDMultiDownloadManager(Context _ctx) {
        init(_ctx, false);
    }

    public DDMultiDownloadManager(Context _ctx, boolean debugMode) {
        init(_ctx, debugMode);
    }

    private void init(Context _ctx, boolean debugMode) {
        this.debugMode = debugMode;
        this.listeners = new ArrayList<>();
        this.timerMap = new HashMap<>();
        this.ctx = _ctx;
        // Downloads go to the app's internal files directory; onStart builds each local path from
        // it.
        destinationPath = this.ctx.getFilesDir().getAbsolutePath();

        // ctx must already be set, since setMaxConcurrent passes it to DLManager.getInstance. The
        // debugMode flag set above only affects this class's logging; only setDebugMode forwards
        // it to DLManager.
        setMaxConcurrent(maxConcurrent);
        removeDanglingEntries();
    }

    private void removeDanglingEntries() {

        // Deletes completed records whose file no longer exists, so finished downloads that can't
        // be opened are not listed.
        for (DDDownloadItem d : this.getAllPersisted()) {

            if (d.getStatus() == DDDownloadItem.STATUS_COMPLETE) {

                // A completed record with no path is kept, since there is no file to check.
                if (d.getLocalFilepath() == null) continue;

                File f = new File(d.getLocalFilepath());
                if (!f.exists()) {
                    String path = d.getLocalFilepath();
                    d.delete();
                    logDebug(String.format("cleaned up dangling entry for file: %s", path));
                }
            }
        }
    }

    // listener
    private synchronized void broadcast(DDDownloadItem downloadItem, DDDownloadListener.EVENT event) {

        // listeners is null only after destroy, so events arriving after that are dropped.
        if (this.listeners == null) {
            logDebug(String.format("attempted to broadcast event, but no listeners: %s", downloadItem.toString()));
            return;
        }
        logDebug(String.format("broadcasting event: %s", event.name()));
        // Listeners receive a clone, so changing it cannot alter the item the callbacks keep
        // updating.
        DDDownloadItem d = downloadItem.clone();
        // Iterating over a copy lets a listener add or remove listeners inside onEvent; the lock
        // is reentrant, so the same thread can call addListener or removeListener while the loop
        // runs.
        for (DDDownloadListener listener : new ArrayList<>(this.listeners)) {
            if (listener.filter(d)) listener.onEvent(d, event);
        }
    }

    public boolean start(MediaModel media) {
        DDDownloadItem d = new DDDownloadItem(media);
        return this.start(d);
    }

    /**
     * Returns true only when the item was not persisted yet and a content lookup was issued,
     * whatever the lookup's outcome. For a known item it returns false, even when it resumes it.
     */
    public boolean start(final DDDownloadItem downloadItem) {

        boolean willAdd = false;

        final DDDownloadItem d = downloadItem.clone();
        ArrayList<DDDownloadItem> list = this.getAllPersisted();

        // if this item is already in our queue
        if (list.contains(d)) {
            // This status comes from the caller's item, not the stored record. DOWNLOADING,
            // COMPLETE and ERROR items are left alone.
            int status = d.getStatus();
            if (status == DDDownloadItem.STATUS_INIT || status == DDDownloadItem.STATUS_STARTING
                    || status == DDDownloadItem.STATUS_STOPPED) {
                this.internalStart(d);
            }
        } else {
            willAdd = true;
            MediaModel m = d.getMedia();

            new Carnage.Content.OnGetContentCallback() {

                @Override
                public void onGetContentSuccess(MediaModel mediaModel) {
                    // The record is built from the freshly fetched media, not from the caller's
                    // item, and saved before internalStart, so the callbacks update an existing
                    // row.
                    final DDDownloadItem newDownload = new DDDownloadItem(mediaModel);
                    newDownload.save();
                    internalStart(newDownload);
                    broadcast(newDownload, DDDownloadListener.EVENT.ADD);
                }

                @Override
                public void onGetContentFailure(Exception e) {
                    e.printStackTrace();
                    // When the lookup fails nothing is saved; listeners get a clone of the
                    // caller's item with an ERROR event.
                    broadcast(d, DDDownloadListener.EVENT.ERROR);
                }
            }.go(this.ctx, m.getId());
        }

        return willAdd;
    }

    /**
     * The callbacks below change and save downloadItem itself, so that one instance carries this
     * download's state from start to finish.
     */
    private void internalStart(final DDDownloadItem downloadItem) {

        this.logDebug(String.format("internalStart: %s", downloadItem.getMedia().getFileUrl()));

        // get properties for Download Manager
        MediaModel media = downloadItem.getMedia();
        // stop, cancel and queueDeletion resolve the URL the same way, so they target the URL
        // passed to dlStart here.
        FormatModel bestFormat = DDUtilities.Media.getBestFormat(media);
        String url_resource = getResourceUrl(media);
        // The denominator for progress, taken from the same best format that supplies the URL, or
        // from the media when there is none.
        final int fileLength = bestFormat != null ? bestFormat.getSize() : media.getSize();

        // set listener for Download Manager
        IDListener downloadListener = new IDListener() {

            @Override
            public void onPrepare() {
            }

            @Override
            public void onStart(String fileName, String realUrl, int fileSize) {

                // fire event
                downloadItem.setStatus(DDDownloadItem.STATUS_STARTING);
                // The local path is the destination directory plus the file name DLManager
                // reports; delete and removeDanglingEntries later look for the file there.
                downloadItem.setLocalPath(destinationPath + "/" + fileName);
                downloadItem.save();
                broadcast(downloadItem, DDDownloadListener.EVENT.START);

                // fire analytics event
                try {
                    JSONObject props = new JSONObject();
                    props.put("media_hash", media.getHash());

                    DDTracker.trackEvent(DDTracker.Event.Content.downloadStart, props);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(int currentProgress) {

                // percentage stays below 100 until the download finishes
                int percentDownloaded = (int) Math
                        .floor(99.0f * ((float) currentProgress / (float) fileLength));

                // fire event
                downloadItem.setStatus(DDDownloadItem.STATUS_DOWNLOADING);
                downloadItem.setProgress(percentDownloaded);

                // saving to database
                long time = System.currentTimeMillis();
                // A save happens only if more than a second has passed since the last save by any
                // download. The broadcast below goes out on every call, so listeners can see
                // progress the database does not hold yet.
                if (time - lastTime > 1000) {
                    downloadItem.save();
                    lastTime = time;
                }

                // fire event
                broadcast(downloadItem, DDDownloadListener.EVENT.DOWNLOADING);
            }

            @Override
            public void onStop(int currentProgress) {

                // fire event
                downloadItem.setStatus(DDDownloadItem.STATUS_STOPPED);
                downloadItem.save();
                broadcast(downloadItem, DDDownloadListener.EVENT.STOP);
            }

            @Override
            public void onFinish(File file) {

                // fire event
                downloadItem.setStatus(DDDownloadItem.STATUS_COMPLETE);
                downloadItem.setProgress(100);
                downloadItem.save();
                broadcast(downloadItem, DDDownloadListener.EVENT.COMPLETE);

                // fire analytics event
                try {
                    JSONObject props = new JSONObject();
                    props.put("media_hash", media.getHash());

                    DDTracker.trackEvent(DDTracker.Event.Content.downloadComplete, props);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int status, String error) {

                // An already-running error leaves the item's status, row and listeners untouched.
                if (status == DLManager.ERROR_ALREADY_RUNNING) return;

                logError(String.format("download error: %s", error));

                // fire event
                downloadItem.setStatus(DDDownloadItem.STATUS_ERROR);
                downloadItem.save();
                broadcast(downloadItem, DDDownloadListener.EVENT.ERROR);

                // cancel from DLManager
                DLManager.getInstance(ctx).dlCancel(getResourceUrl(downloadItem.getMedia()));

                // fire analytics event
                try {
                    JSONObject props = new JSONObject();
                    props.put("media_hash", media.getHash());

                    DDTracker.trackEvent(DDTracker.Event.Content.downloadError, props);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                // Cancellation deletes the file and every row for this media, then broadcasts
                // DELETE.
                delete(downloadItem);
            }
        };

        // call DLManager
        DLManager.getInstance(ctx).dlStart(url_resource, destinationPath, downloadListener);
    }

    /** The URL a media downloads from: its best format's file, or else the media's own file. */
    private String getResourceUrl(MediaModel media) {
        FormatModel bestFormat = DDUtilities.Media.getBestFormat(media);
        return bestFormat != null ? CarnageUtilities.Parse.parseUrl(bestFormat.getFileUrl()) : media.getFileUrl();
    }

    /**
     * Only asks DLManager to stop the URL; the STOPPED status, save and STOP event come through
     * onStop of the listener set in internalStart.
     */
    public void stop(DDDownloadItem downloadItem) {
        DLManager.getInstance(ctx).dlStop(getResourceUrl(downloadItem.getMedia()));
        this.logDebug(String.format("stopped: %s", downloadItem.toString()));
    }

    public synchronized void addListener(DDDownloadListener listener) {
        this.listeners.add(listener);
        this.logDebug(String.format("added listener: %s", listener.toString()));
    }

    public synchronized void removeListener(DDDownloadListener listener) {
        this.listeners.remove(listener);
        this.logDebug(String.format("removed listener: %s", listener.toString()));
    }

    // item lookup
    public DDDownloadItem getPersistedDownload(MediaModel m) {

        // Linear scan comparing media ids over all records; returns the first match, or null when
        // none matches.
        DDDownloadItem d = null;
        for (DDDownloadItem item : this.getAllPersisted()) {
            String retrievedId = item.getMedia().getId();
            if (retrievedId.equals(m.getId())) {
                d = item;
                break;
            }
        }

        return d;
    }

    public ArrayList<DDDownloadItem> getAllPersisted() {

        // Builds a new list on each call, so callers can modify it without affecting the ORM's
        // result.
        ArrayList<DDDownloadItem> items = new ArrayList<>();

        for (DDDownloadItem d : SugarRecord.listAll(DDDownloadItem.class)) {
            items.add(d);
        }

        return items;
    }

    // stops download progress (if downloading), deletes file, and removes db entry
    public void queueDeletion(DDDownloadItem downloadItem) {

        if (downloadItem == null) {
            this.logError(String.format("failed to queue for deletion: null item"));
            return;
        }

        ArrayList<DDDownloadItem> list = this.getAllPersisted();

        if (list.indexOf(downloadItem) == -1) {
            this.logError(String.format("failed to queue for deletion: item not found"));
            return;
        }

        // Uses the stored record, which holds the local path set in onStart, rather than the
        // caller's item, which may not.
        DDDownloadItem d = list.get(list.indexOf(downloadItem));
        String url_resource = getResourceUrl(d.getMedia());

        DLManager.getInstance(ctx).dlCancelAlt(url_resource);

        this.delete(d);
    }

    // deletes file and removes db entry
    private void delete(DDDownloadItem downloadItem) {
        this.logDebug(String.format("evoked delete on: %s", downloadItem.toString()));

        // delete file
        String filepath = downloadItem.getLocalFilepath();
        // A null, empty or missing path skips file removal, but the rows below are still deleted.
        if (filepath != null && !filepath.isEmpty() && new File(filepath).exists()) {
            File f = new File(filepath);
            f.delete();
        }

        // remove entry from ORM Database
        ArrayList<DDDownloadItem> items = this.getAllPersisted();
        // Every row equal by media id is removed, so duplicate records for one media all go.
        for (DDDownloadItem item : items) {
            if (item.equals(downloadItem)) {
                item.delete();
            }
        }

        // DELETE is broadcast even when no file or row was found.
        broadcast(downloadItem, DDDownloadListener.EVENT.DELETE);
    }

    public void setMaxConcurrent(int newMax) {
        // Passed to DLManager as given, with no range check here.
        this.maxConcurrent = newMax;
        DLManager.getInstance(ctx).setMaxTask(this.maxConcurrent);
        this.logDebug(String.format("set max concurrent tasks to: %d", this.maxConcurrent));
    }

    public boolean queuePersistedPending() {
        boolean didAdd = false;

        ArrayList<DDDownloadItem> items = this.getAllPersisted();
        for (DDDownloadItem d : items) {
            int status = d.getStatus();
            // Unlike start, which resumes STOPPED items, this restarts records left INIT, STARTING
            // or DOWNLOADING; stopped, complete and errored records are skipped.
            if (status == DDDownloadItem.STATUS_INIT || status == DDDownloadItem.STATUS_STARTING
                    || status == DDDownloadItem.STATUS_DOWNLOADING) {
                this.internalStart(d);
                // The result is true if at least one record was handed to internalStart.
                didAdd = true;
                this.logDebug(String.format("added to list: %s", d.toString()));
            }
        }
        return didAdd;
    }

    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
        DLManager.getInstance(ctx).setDebugEnable(this.debugMode);
        this.logDebug("logging enabled");
    }

    private void logDebug(String msg) {
        if (this.debugMode) Log.d(TAG, msg);
    }

    private void logError(String msg) {
        Log.e(TAG, msg);
    }

    public void destroy() {
        // Cancels the URL of every persisted record, complete ones included, then clears listeners
        // and context; after that, broadcast drops every event.
        for (DDDownloadItem d : this.getAllPersisted()) {
            DLManager.getInstance(ctx).dlCancel(getResourceUrl(d.getMedia()));
        }
        this.listeners = null;
        this.ctx = null;
        if (this.debugMode) Log.d(TAG, String.format("destroyed"));
    }
}
