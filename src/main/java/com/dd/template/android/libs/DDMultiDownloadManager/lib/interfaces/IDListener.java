package com.dd.template.android.libs.DDMultiDownloadManager.lib.interfaces;

import java.io.File;

/**
 * Callbacks of one download, called on the download's own thread.
 */
public interface IDListener {
    void onPrepare();

    /** fileName is the name in the destination folder, fileSize the whole size in bytes (-1 unknown). */
    void onStart(String fileName, String realUrl, int fileSize);

    /** Bytes of the file that are on disk so far. */
    void onProgress(int progress);

    /** Stopped by dlStop; the bytes so far stay on disk for a later dlStart. */
    void onStop(int progress);

    void onFinish(File file);

    /** status is the HTTP status, DLManager.ERROR_ALREADY_RUNNING or DLManager.ERROR_IO. */
    void onError(int status, String error);

    /** Cancelled by dlCancelAlt; the file is deleted. */
    void onCancel();
}
