/*
 * Builds a bottom action sheet from a list of actions, each deciding whether it appears, what its
 * label is and what runs when it is picked. withContext creates the builder and addItem appends
 * actions in order, returning the builder for chaining. show filters the actions and displays the
 * sheet through the ActionSheet library. openActionSheet assembles the share and download actions
 * for one content item and shows them at once.
 */
package com.dd.template.android.models;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.helpers.DDShareHelper;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.MediaModel;

import java.util.ArrayList;

public class DDActionSheet {
    /**
     * One sheet entry: shouldRender is asked once per show call, getLabel gives the button title
     * and getAction runs the entry when it is tapped.
     */
    public static abstract class Action {
        public abstract boolean shouldRender();
        public abstract String getLabel();
        public abstract void getAction();
    }

    private ArrayList<Action> actions;
    private Context ctx;

    /**
     * The context is later cast to AppCompatActivity in show, so it must be one.
     */
    public static DDActionSheet withContext(Context ctx) {
        DDActionSheet d = new DDActionSheet();
        d.ctx = ctx;
        d.actions = new ArrayList<Action>();
        return d;
    }

    /**
     * Returns this so items can be chained; the order of addition is the order on the sheet, and
     * duplicates are kept.
     */
    public DDActionSheet addItem(Action action) {
        actions.add(action);
        return this;
    }

    public void show() {
        ArrayList<String> textList = new ArrayList<String>();
        // Labels and actions that pass the filter are kept in parallel lists, so a clicked button
        // index maps straight to its action.
        final ArrayList<Action> actionsList = new ArrayList<Action>();
        for (Action a : actions) {
            if (a.shouldRender()) {
                textList.add(a.getLabel());
                actionsList.add(a);
            }
        }

        String[] items = textList.toArray(new String[textList.size()]);

        // The cancel title comes from resources, and tapping outside the sheet dismisses it.
        ActionSheet.createBuilder(ctx, ((AppCompatActivity)ctx).getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getString(R.string.cancel))
                .setOtherButtonTitles(items)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // The index counts rendered entries only; for example, if the first of
                        // three actions is hidden, index 0 picks the second.
                        Action a = actionsList.get(index);
                        a.getAction();
                    }

                })
                .show();
    }

    /**
     * -- static helpers
     *
     */

    // open the action sheet for items
    public static void openActionSheet(final Context ctx, final BaseContentModel media) {
        // The four share entries always render and pass their share method and the item to
        // DDShareHelper; only the download entry depends on the item.
        DDActionSheet.withContext(ctx)
                .addItem(new DDActionSheet.Action() {
                    @Override
                    public boolean shouldRender() {
                        return true;
                    }

                    @Override
                    public String getLabel() {
                        return "Email";
                    }

                    @Override
                    public void getAction() {
                        DDShareHelper.shareMedia(ctx, DDShareHelper.SHARE_METHOD.EMAIL, media);
                    }
                })
                .addItem(new DDActionSheet.Action() {
                    @Override
                    public boolean shouldRender() {
                        return true;
                    }

                    @Override
                    public String getLabel() {
                        return "Copy Share URL";
                    }

                    @Override
                    public void getAction() {
                        DDShareHelper.shareMedia(ctx, DDShareHelper.SHARE_METHOD.COPY, media);
                    }
                })
                .addItem(new DDActionSheet.Action() {
                    @Override
                    public boolean shouldRender() {
                        return true;
                    }

                    @Override
                    public String getLabel() {
                        return "Share via Twitter";
                    }

                    @Override
                    public void getAction() {
                        DDShareHelper.shareMedia(ctx, DDShareHelper.SHARE_METHOD.TWITTER, media);
                    }
                })
                .addItem(new DDActionSheet.Action() {
                    @Override
                    public boolean shouldRender() {
                        return true;
                    }

                    @Override
                    public String getLabel() {
                        return "Share via Facebook";
                    }

                    @Override
                    public void getAction() {
                        DDShareHelper.shareMedia(ctx, DDShareHelper.SHARE_METHOD.FACEBOOK, media);
                    }
                })
                .addItem(new DDActionSheet.Action() {
                    @Override
                    public boolean shouldRender() {
                        // The entry shows only for a MediaModel that reports itself downloadable,
                        // which also makes the casts in getAction hold.
                        return (media instanceof MediaModel && ((MediaModel)media).isDownloadable());
                    }

                    @Override
                    public String getLabel() {
                        return ctx.getString(R.string.download);
                    }

                    @Override
                    public void getAction() {
                        // The context must be an Activity whose application is ApplicationMain, or
                        // these casts fail.
                        DDMultiDownloadManager downloadManager = ((ApplicationMain)((Activity)ctx).getApplication()).getDownloadManager();
                        DDDownloadItem download = downloadManager.getPersistedDownload((MediaModel)media);
                        // A persisted download means the item was already added, so nothing is
                        // started a second time; either way the user gets a long toast.
                        if (download != null) {
                            Toast.makeText(ctx, ctx.getString(R.string.download_already_added), Toast.LENGTH_LONG).show();
                        } else {
                            downloadManager.start((MediaModel) media);
                            Toast.makeText(ctx, ctx.getString(R.string.download_added), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }
}
