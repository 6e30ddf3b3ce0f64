/*
 * Callback contract for download events: filter decides per item whether onEvent receives one of
 * the EVENT kinds.
 */
package com.dd.template.android.libs.DDMultiDownloadManager;

public interface DDDownloadListener {

    enum EVENT {
        START,
        DOWNLOADING,
        STOP,
        COMPLETE,
        ERROR,
        ADD,
        DELETE
    }

    void onEvent(DDDownloadItem downloadItem, EVENT event);

    boolean filter(DDDownloadItem downloadItem);
}
