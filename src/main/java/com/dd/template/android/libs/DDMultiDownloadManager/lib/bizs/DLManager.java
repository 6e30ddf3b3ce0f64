/*
 * Runs HTTP file downloads keyed by URL. dlStart queues a Task in an insertion-ordered map, and
 * startWaiting gives threads to waiting tasks until maxTask are running. Each task thread streams
 * the response into a file and reports to its IDListener from that thread. It then leaves the map
 * and calls startWaiting to fill the freed slot. Stop and cancel calls on a running task only set
 * its end flag, which the thread checks between reads.
 */
package com.dd.template.android.libs.DDMultiDownloadManager.lib.bizs;

import android.content.Context;
import android.util.Log;

import com.dd.template.android.libs.DDMultiDownloadManager.lib.interfaces.IDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP downloads, each on its own thread, no more at once than setMaxTask allows; the rest wait
 * in order. A stopped download keeps its bytes, and a later dlStart of the same URL goes on from
 * them with a Range request where the server allows it.
 */
public class DLManager {
    private static final String TAG = DLManager.class.getSimpleName();
    /** The URL is already downloading or waiting. */
    public static final int ERROR_ALREADY_RUNNING = 101;
    /** The connection or the file failed. */
    public static final int ERROR_IO = 102;

    private static DLManager instance;

    /**
     * Holds both running and waiting tasks in start order; a task leaves the map when it finishes,
     * fails or is ended, which frees its URL for a new dlStart.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private int maxTask = 2;
    private boolean debug;

    /**
     * ctx is not used; the first call creates the one shared instance, and later calls return it.
     */
    public static synchronized DLManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new DLManager();
        }
        return instance;
    }

    public synchronized void setMaxTask(int max) {
        // Values below 1 become 1; raising the limit starts waiting tasks at once, and lowering it
        // stops none of the running ones.
        maxTask = Math.max(1, max);
        startWaiting();
    }

    public void setDebugEnable(boolean enable) {
        debug = enable;
    }

    public void dlStart(String url, String dir, IDListener listener) {
        synchronized (this) {
            if (!tasks.containsKey(url)) {
                tasks.put(url, new Task(url, dir, listener));
                startWaiting();
                return;
            }
        }
        listener.onError(ERROR_ALREADY_RUNNING, "already downloading: " + url);
    }

    /** Stops the download and keeps its bytes. */
    public void dlStop(String url) {
        end(url, Task.STOP);
    }

    /** Stops the download and deletes its file, with no callback. */
    public void dlCancel(String url) {
        end(url, Task.CANCEL);
    }

    /** Stops the download and deletes its file, then calls onCancel. */
    public void dlCancelAlt(String url) {
        end(url, Task.CANCEL_NOTIFY);
    }

    private void end(String url, int how) {
        Task task;
        synchronized (this) {
            task = tasks.get(url);
            if (task == null) return;
            task.end = how;
            // Only a waiting task is finished here, on the caller's thread: stop gives onStop(0),
            // and cancel deletes any bytes left from an earlier stop.
            if (task.thread != null) return; // the running thread ends it
            tasks.remove(url);
        }
        task.finishEnded(0);
    }

    private synchronized void startWaiting() {
        int running = 0;
        for (Task t : tasks.values()) if (t.thread != null) running++;
        // Example: with maxTask 2, A running and B and C waiting, only B is started; C starts when
        // A or B leaves the map.
        for (Task t : new ArrayList<>(tasks.values())) {
            if (running >= maxTask) break;
            if (t.thread == null && t.end == Task.RUN) {
                t.thread = new Thread(t, "DLManager " + t.url);
                t.thread.start();
                running++;
            }
        }
    }

    private void log(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    private class Task implements Runnable {
        static final int RUN = 0, STOP = 1, CANCEL = 2, CANCEL_NOTIFY = 3;
        final String url;
        final File dir;
        final IDListener listener;
        volatile int end = RUN;
        Thread thread;
        File file;

        Task(String url, String dir, IDListener listener) {
            this.url = url;
            this.dir = new File(dir);
            this.listener = listener;
            // Query and fragment are cut off before the last path segment is taken, so
            // .../a/b.mp4?x=1 saves as b.mp4 and URLs differing only there share a file.
            String name = url.replaceAll("[?#].*$", "");
            this.file = new File(this.dir, name.substring(name.lastIndexOf('/') + 1));
        }

        @Override
        public void run() {
            long done = 0;
            try {
                listener.onPrepare();
                dir.mkdirs();
                long had = file.length();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // A file that already has bytes asks only for the rest: with 1000 bytes on disk
                // the request is bytes=1000-.
                if (had > 0) conn.setRequestProperty("Range", "bytes=" + had + "-");
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    conn.disconnect();
                    fail(status, "HTTP " + status + " for " + url);
                    return;
                }
                // A 206 means the server honoured the range, so bytes are appended after the 1000;
                // a 200 means it sent the whole body, so the file is rewritten from 0.
                boolean append = status == HttpURLConnection.HTTP_PARTIAL;
                done = append ? had : 0;
                long length = conn.getContentLengthLong();
                // The total is the bytes kept plus the body length (1000 kept and 500 sent give
                // 1500), or -1 when the server gives no length.
                listener.onStart(file.getName(), conn.getURL().toString(), length < 0 ? -1 : (int) (done + length));
                log("start " + url + " at " + done);
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    // The end flag is checked before each read, so a stop or cancel takes effect
                    // after at most one more 16 KB chunk.
                    while (end == RUN && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        listener.onProgress((int) done);
                    }
                } finally {
                    conn.disconnect();
                }
                // A body that ends short of its declared length counts as an I/O failure, and the
                // bytes stay on disk for a later resume.
                if (end == RUN && length >= 0 && done < (append ? had : 0) + length) {
                    throw new IOException("connection closed after " + done + " bytes");
                }
            } catch (IOException e) {
                // After a stop or cancel an I/O error is not reported; the task ends as it was
                // asked to below.
                if (end == RUN) {
                    fail(ERROR_IO, e.toString());
                    return;
                }
            }
            synchronized (DLManager.this) {
                tasks.remove(url);
            }
            if (end == RUN) {
                log("finish " + url);
                listener.onFinish(file);
            } else {
                finishEnded((int) done);
            }
            startWaiting();
        }

        /**
         * The file is kept, so a later dlStart of the URL resumes from its bytes; status is either
         * the HTTP code or ERROR_IO.
         */
        private void fail(int status, String error) {
            synchronized (DLManager.this) {
                tasks.remove(url);
            }
            log("error " + url + ": " + error);
            listener.onError(status, error);
            startWaiting();
        }

        void finishEnded(int done) {
            if (end == STOP) {
                listener.onStop(done);
                return;
            }
            file.delete();
            if (end == CANCEL_NOTIFY) listener.onCancel();
        }
    }
}
