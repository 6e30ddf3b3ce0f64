/*
 * Builds a share message and sends it by email, clipboard or a social app, chosen by SHARE_METHOD.
 * shareMedia checks the model type, then prefers a media share text made from two global text
 * assets, falling back to an app prefix asset plus the store URL. launchShareIntent then passes
 * the message to one handler per method. The message comes only from assets and the store URL, so
 * it is the same whichever accepted item is passed.
 */
package com.dd.template.android.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.util.ArrayList;

public class DDShareHelper
{
    public static final String TAG = DDShareHelper.class.getSimpleName();

    public enum SHARE_METHOD
    {
        EMAIL,
        COPY,
        TWITTER,
        FACEBOOK
    };

    public static void shareMedia(Context ctx, SHARE_METHOD method, Object model)
    {
        // Only these three model types are accepted; anything else is logged and nothing is
        // shared.
        if (   ! (model instanceof StreamMediaModel)
            && ! (model instanceof MediaModel)
            && ! (model instanceof DDDownloadItem))
        {
            Log.e(TAG, "invalid object");
        }
        else
        {
            if (model instanceof MediaModel)
                ((MediaModel) model).isSharable();
            ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();

            String title = ctx.getString(R.string.app_name);
            String msg = null;

            // media specific share msg
            AssetModel prefixAsset = DDAssetManager.getAssetWithName(allAssets, "native_text_global_share_media_prefix");
            AssetModel urlAsset = DDAssetManager.getAssetWithName(allAssets, "native_text_global_share_media_url");
            // Both assets must exist; one alone is not used. Example: prefix P and URL asset U
            // give the message "P U".
            if (prefixAsset != null && urlAsset != null)
                msg = String.format("%s %s", prefixAsset.getValue(), urlAsset.getValue());

            // app level share msg
            if (msg == null)
            {
                AssetModel appPrefixAsset = DDAssetManager.getAssetWithName(allAssets, "native_text_global_share_app_prefix");
                // Requires ctx to be an Activity whose application is an ApplicationMain, or the
                // casts throw.
                String url = ((ApplicationMain) ((Activity) ctx).getApplication()).getApplication().getStoreUrl();
                if (appPrefixAsset != null && url != null)
                    msg = String.format("%s %s", appPrefixAsset.getValue(), url);
            }

            // A null message is still passed on, so the chosen method runs with no text.
            if (msg == null)
                Log.e(TAG, "no prefix or url asset to use for sharing");

            launchShareIntent(ctx, method, title, msg);
        }
    }

    private static void launchShareIntent(Context ctx, SHARE_METHOD method, String title, String msg)
    {
        // Every current SHARE_METHOD constant has a case; a value without one would do nothing.
        switch (method)
        {
            case EMAIL:
                composeEmail(ctx, title, msg);
                break;

            case COPY:
                copy(ctx, title, msg);
                break;

            case FACEBOOK:
            case TWITTER:
                shareToSocial(ctx, method, title, msg);
                break;
        }
    }

    private static void shareToSocial(Context ctx, SHARE_METHOD method, String title, String msg)
    {
        String packageName = null;
        if (method == SHARE_METHOD.FACEBOOK)
        {
            packageName = "com.facebook.katana";
        }
        else if (method == SHARE_METHOD.TWITTER)
        {
            packageName = "com.twitter.android";
        }
        else
        {
            // launchShareIntent only passes the two social methods here, but this branch keeps
            // packageName from ever being null below.
            return;
        }

        // launch intent for the twitter/facebook app
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
        {
            // turn the launch intent into a share intent
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            ctx.startActivity(intent);
        }
        else
        {
            Toast.makeText(ctx, ctx.getString(R.string.share_method_not_supported_on_this_device), Toast.LENGTH_LONG).show();
        }
    }

    private static void composeEmail(Context ctx, String title, String msg)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // The message goes in the subject line; no EXTRA_TEXT body is set.
        intent.putExtra(Intent.EXTRA_SUBJECT, msg);

        // Starting only when an activity resolves avoids ActivityNotFoundException; otherwise the
        // call does nothing and shows no message.
        if (intent.resolveActivity(ctx.getPackageManager()) != null)
        {
            ctx.startActivity(intent);
        }
    }

    private static void copy(Context ctx, String title, String message)
    {
        // add to clip board
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The title becomes the clip's label, and the message is the copied text.
        ClipData clip = ClipData.newPlainText(title, message);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ctx, ctx.getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
    }
}
