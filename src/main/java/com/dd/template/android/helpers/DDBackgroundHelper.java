/*
 * Fills a landing background with either a 360° panorama, when a large background asset exists, or
 * otherwise a flat image from a small background asset. The panorama bitmap is looked up in the
 * file cache under the MD5 of its file URL. On a miss it is downloaded with a Volley ImageRequest,
 * shown, and then written under that same key. Whichever view is used is made visible, and the
 * other view is not touched.
 */
package com.dd.template.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.models.AssetModel;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.util.ArrayList;
import java.util.HashMap;

public class DDBackgroundHelper
{
    private static void setupPano(final VrPanoramaView panoView, Bitmap bm)
    {
        VrPanoramaView.Options options = new VrPanoramaView.Options();
        // TYPE_MONO tells the panorama widget that the bitmap is a single image rather than a
        // stereo pair.
        options.inputType = VrPanoramaView.Options.TYPE_MONO;
        panoView.loadImageFromBitmap(bm, options);
        // The fullscreen, info and stereo buttons are turned off so the widget shows only the
        // panorama.
        panoView.setFullscreenButtonEnabled(false);
        panoView.setInfoButtonEnabled(false);
        panoView.setStereoModeButtonEnabled(false);
        panoView.setVisibility(View.VISIBLE);
    }

    private static void setupFlat(Context ctx, ArrayList<AssetModel> allAssets, ImageView flatView)
    {
        // The chain names the asset, its type, the list to search, the target view and the
        // options, and ends with go().
        DDAssetManager
                .withContext(ctx)
                .applyAsset("native_image_landing_background_small")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(allAssets)
                .toView(flatView)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        // Options are built when the asset manager asks for them; the resize uses
                        // the dimensions registered under the same asset name.
                        options.put(OPTION_IMAGE_SCALE_CENTER_CROP, true);
                        options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_landing_background_small"));
                        return options;
                    }
                })
                .go();

        flatView.setVisibility(View.VISIBLE);
    }

    public static void setAssetBackground(final Context ctx, final ArrayList<AssetModel> allAssets, final VrPanoramaView panoView, final ImageView flatView)
    {
        AssetModel panoAsset = DDAssetManager.getAssetWithName(allAssets, "native_image_landing_background_large");
        if (panoAsset != null)
        {
            // check cache
            final String key = DDUtilities.Parse.toMD5(panoAsset.getFileUrl());
            Bitmap bm = DDFileCache.getBitmap(ctx, key);
            if (bm != null)
            {
                setupPano(panoView, bm);
            }
            else
            {
                // The raw file URL forms the cache key, while the URL parsed from it is what gets
                // downloaded.
                String url = CarnageUtilities.Parse.parseUrl(panoAsset.getFileUrl());

                // download
                ImageRequest req = new ImageRequest(url,
                    new Response.Listener <Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bm) {
                            setupPano(panoView, bm);

                            // cache
                            DDFileCache.saveBitmap(ctx, key, bm);
                        }
                    },
                    0, 0, null, null);

                Carnage.getQueue().add(req);
            }
        }
        else
        {
            setupFlat(ctx, allAssets, flatView);
        }
    }
}
