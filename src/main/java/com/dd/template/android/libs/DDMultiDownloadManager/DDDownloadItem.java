/*
 * Represents one download as a Sugar ORM record: the media it downloads, kept as JSON text and
 * parsed back into a MediaModel on each getMedia call, plus a local file path, a progress
 * percentage and one of the STATUS_ constants. setStatus keeps the prior status in memory, so
 * didChangeStatus can tell whether the last transition changed anything. Two items are equal when
 * their media ids match, and hashCode uses the same id, so lists and hash maps treat records for
 * the same media as one item. clone copies every field, including the database id, into a separate
 * instance.
 */
package com.dd.template.android.libs.DDMultiDownloadManager;

import android.content.Context;

import com.dd.template.android.R;
import com.dd.template.android.libs.shared.DDCloneable;
import com.dradevik.carnage.android.models.MediaModel;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DDDownloadItem extends SugarRecord implements Serializable, DDCloneable<DDDownloadItem> {

    // init
    public static final int STATUS_INIT = 0;

    // starting
    public static final int STATUS_STARTING = 1;

    // is downloading
    public static final int STATUS_DOWNLOADING = 2;

    // stopped
    public static final int STATUS_STOPPED = 3;

    // download complete
    public static final int STATUS_COMPLETE = 4;

    // download error
    public static final int STATUS_ERROR = 5;

    /* Download Item Members */
    private int status = 0;

    // fields to persist
    private String localPath;
    /**
     * Percent done; the manager keeps it below 100 while downloading and sets exactly 100 only on
     * completion.
     */
    private int progress;
    /**
     * Media as its JSON source text; getMedia builds a new MediaModel from it on every call, so
     * changes made to a returned MediaModel are not kept here.
     */
    private String jsonMedia;

    @Ignore
    private int previousStatus = 0;

    // required for Sugar ORM
    public DDDownloadItem() {
        super();
    }

    // primary ctor
    public DDDownloadItem(MediaModel media) {
        super();
        this.jsonMedia = media.jsonSource;
    }

    /**
     * Returns null when the stored JSON cannot be parsed; the exception is only printed.
     */
    public MediaModel getMedia() {
        MediaModel media = null;
        try {
            media = new MediaModel(new JSONObject(this.jsonMedia));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return media;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getLocalFilepath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * For example, STATUS_DOWNLOADING with progress 42 gives the downloading string followed by "
     * 42%...". STATUS_INIT gives "..." and an unknown status gives an empty string.
     */
    public String getStatusMessage(Context ctx) {
        String msg = "";
        switch (this.status) {
            case STATUS_INIT: {
                msg = "...";
                break;
            }
            case STATUS_STARTING: {
                msg = ctx.getString(R.string.downloading);
                break;
            }
            case STATUS_DOWNLOADING: {
                msg = String.format("%s %s...", ctx.getString(R.string.downloading), String.valueOf(this.progress) + "%");
                break;
            }
            case STATUS_STOPPED: {
                msg = ctx.getString(R.string.download_stopped);
                break;
            }
            case STATUS_COMPLETE: {
                msg = ctx.getString(R.string.download_complete);
                break;
            }
            case STATUS_ERROR: {
                msg = ctx.getString(R.string.error);
                break;
            }
            default: {
                msg = "";
            }
        }
        return msg;
    }

    public void setStatus(int status) {
        // The old value must be recorded before it is overwritten; in the other order both fields
        // would hold the same value and didChangeStatus would report no change.
        this.previousStatus = this.status;
        this.status = status;
    }

    /**
     * True when the latest setStatus call moved to a different value; setting the current status
     * again makes it false.
     */
    public boolean didChangeStatus() {
        return this.previousStatus != this.status;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameId = false;

        if (!(object instanceof DDDownloadItem)) {
            sameId = false;
        } else if (this.jsonMedia == null || ((DDDownloadItem) object).jsonMedia == null) {
            // Sugar looks up a blank record, made before its fields are read, by equality.
            sameId = this == object;
        } else {
            // Both items must hold parseable media JSON. The ids are compared as plain text.
            String other = ((DDDownloadItem) object).getMedia().getId();
            String mine = this.getMedia().getId();
            sameId = other.equals(mine);
        }

        return sameId;
    }

    @Override
    public int hashCode() {
        // Returns 0 for items without media JSON, which equals treats as equal only to themselves,
        // so equal items always share a hash.
        return this.jsonMedia == null ? 0 : this.getMedia().getId().hashCode();
    }

    @Override
    public DDDownloadItem clone() {
        // setId carries over the database id, so the clone refers to the same row as the original.
        DDDownloadItem clone = new DDDownloadItem();
        clone.setId(this.getId());
        clone.jsonMedia = this.jsonMedia;
        clone.localPath = this.localPath;
        clone.status = this.status;
        clone.progress = this.progress;
        clone.previousStatus = this.previousStatus;

        return clone;
    }
}
