/*
 * Wraps one content item for playback, together with the name of the list it came from and links
 * to the states before and after it, so a player can step through the list. create builds that
 * doubly linked chain around an entry item and returns the entry's state. The other methods read
 * fields from whichever model type the item is (VOD media, stream or ad), preferring localized
 * text from DDLanguageHelper where the item has it. The download-related methods ask the
 * application's download manager, so they need an Activity whose application is ApplicationMain.
 */
package com.dd.template.android.models;

import android.app.Activity;
import android.content.Context;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.helpers.DDLanguageHelper;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dradevik.carnage.android.models.AdModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.LanguageModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.io.Serializable;
import java.util.ArrayList;

public class DDMediaState implements Serializable {
    private String _listName = "";
    private BaseContentModel _data;
    private DDMediaState _next;
    private DDMediaState _prev;

    public static DDMediaState create(String title, ArrayList<BaseContentModel> list, BaseContentModel entryItem) {
        // Ads are left out of the chain unless they are the entry item.
        return create(title, list, entryItem, false);
    }

    public static DDMediaState create(String title, ArrayList<BaseContentModel> list, BaseContentModel entryItem, boolean allowAds) {
        DDMediaState node = new DDMediaState();
        node._listName = title;
        // With no entry item the first list element is used, so the list must then hold at least
        // one element.
        node._data = entryItem == null ? (BaseContentModel)list.get(0) : entryItem;

        // Links the list's items around the entry, in order, into a chain of states; ads take a
        // place only when allowed.
        DDMediaState last = null;
        boolean beforeEntry = true;
        for (BaseContentModel item : list) {
            // An ad is skipped only when ads are not allowed and it is not the entry, so the entry
            // always gets a place.
            if (item instanceof AdModel && !allowAds && !item.equals(node._data)) continue;
            DDMediaState state = node;
            // Only the first item equal to the entry reuses the returned node; later equal items
            // get states of their own. For example, a list of A, an ad and B, with entry B and ads
            // off, gives A then B, so the node's previous state is A and it has no next.
            if (beforeEntry && item.equals(node._data)) {
                beforeEntry = false;
            } else {
                state = new DDMediaState();
                state._listName = title;
                state._data = item;
            }
            // If the entry never appears in the list, the returned node is never linked and has no
            // neighbours, while the list items chain among themselves.
            if (last != null) {
                last.setNextState(state);
                state.setPrevState(last);
            }
            last = state;
        }

        return node;
    }

    private void setNextState(DDMediaState n) {
        _next = n;
    }

    private void setPrevState(DDMediaState p) {
        _prev = p;
    }

    public BaseContentModel getData() {
        return _data;
    }

    public DDMediaState getNextState() {
        return _next;
    }

    public DDMediaState getPrevState() {
        return _prev;
    }

    public boolean hasNextState() {
        return _next != null;
    }

    public boolean hasPrevState() {
        return _prev != null;
    }

    public boolean isVOD() {
        return (_data instanceof MediaModel);
    }

    public boolean isStream() {
        return (_data instanceof StreamMediaModel);
    }

    public boolean isAd() {
        return (_data instanceof AdModel);
    }

    public String getId() {
        return _data.getId();
    }

    public String getHash() {
        return _data.getHash();
    }

    public String getTitle(Context ctx) {
        LanguageModel lang = DDLanguageHelper.getLanguage(ctx, _data);
        String title;
        // A non-empty localized name wins; otherwise ads fall back to Sponsored and unknown types
        // to null.
        if (lang != null && lang.getName() != null && !lang.getName().isEmpty()) title = lang.getName();
        else title = isVOD() ? ((MediaModel)_data).getTitle() : isStream() ? ((StreamMediaModel)_data).getName() : isAd() ? "Sponsored" : null;
        return title;
    }

    public String getDescription(Context ctx) {
        LanguageModel lang = DDLanguageHelper.getLanguage(ctx, _data);
        String desc;
        if (lang != null && lang.getDescription() != null && !lang.getDescription().isEmpty()) desc = lang.getDescription();
        else desc = isVOD() ? ((MediaModel)_data).getDescription() : isStream() ? ((StreamMediaModel)_data).getDescription() : isAd() ? ((AdModel)_data).getDescription() : null;
        return desc;
    }

    public String getHeadline(Context ctx) {
        LanguageModel lang = DDLanguageHelper.getLanguage(ctx, _data);
        String headline;
        if (lang != null && lang.getHeadline() != null && !lang.getHeadline().isEmpty()) headline = lang.getHeadline();
        else headline = isVOD() ? ((MediaModel)_data).getHeadline() : isStream() ? ((StreamMediaModel)_data).getHeadline() : isAd() ? "SPONSOR" : null;
        return headline;
    }

    public boolean isDownloaded(Activity ctx) {
        boolean downloaded = false;

        // Only VOD items can be downloaded, so streams and ads always report false.
        if (isVOD()) {
            DDMultiDownloadManager downloadManager = ((ApplicationMain)ctx.getApplication()).getDownloadManager();
            DDDownloadItem download = downloadManager.getPersistedDownload((MediaModel)getData());
            downloaded = download != null;
        }

        return downloaded;
    }

    public boolean isDownloadable() {
        return (isVOD() && ((MediaModel)_data).isDownloadable());
    }

    public boolean isSharable() {
        return isVOD() ? ((MediaModel)_data).isSharable() : true; // true by default for non-VOD items (i.e. stream urls, ads)
    }

    public String getProjection() {
        // Ads are always treated as Flat, which keeps the cardboard button off in both action bar
        // layers.
        return isVOD() ? ((MediaModel)_data).getProjection() : isStream() ? ((StreamMediaModel)_data).getProjection() : isAd() ? "Flat" : null;
    }

    public ArrayList<String> getTags() {
        // Items that are neither VOD nor stream get a new empty list.
        return isVOD() ? ((MediaModel)_data).getTags() : isStream() ? ((StreamMediaModel)_data).getTags() : new ArrayList<String>();
    }

    // remote location
    public String getSourceUrl() {
        return isVOD() ? ((MediaModel)_data).getFileUrl() : isStream() ? ((StreamMediaModel)_data).getOrigin() : isAd() ? ((AdModel)_data).getFileUrl() : null;
    }

    // local location if present
    public String getSourceUrl(Activity ctx) {
        // A persisted download takes precedence through its local file path; otherwise, and for
        // every non-VOD item, the remote URL is used.
        if (isVOD()) {
            DDMultiDownloadManager downloadManager = ((ApplicationMain)ctx.getApplication()).getDownloadManager();
            DDDownloadItem download = downloadManager.getPersistedDownload((MediaModel)getData());
            if (download != null) {
                return download.getLocalFilepath();
            }
        }

        return getSourceUrl();
    }

    public String getScreenshotUrl() {
        return isVOD() ? ((MediaModel)_data).getScreenshotUrl() : isStream() ? ((StreamMediaModel)_data).getScreenshotUrl() : isAd()? ((AdModel)_data).getScreenshotUrl() : null;
    }

    public String getAttribution(Context ctx) {
        LanguageModel lang = DDLanguageHelper.getLanguage(ctx, _data);
        String attribution;
        if (lang != null && lang.getAttribution() != null && !lang.getAttribution().isEmpty()) attribution = lang.getAttribution();
        else attribution = isVOD() ? ((MediaModel)_data).getAttribution() : isStream() ? ((StreamMediaModel)_data).getAttribution() : null;
        return attribution;
    }

    public String getListName() {
        return _listName;
    }
}
