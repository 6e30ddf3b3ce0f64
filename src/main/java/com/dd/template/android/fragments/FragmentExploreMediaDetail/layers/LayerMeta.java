/*
 * Metadata panel for a media item: category, title, description, a "More" link, and one line
 * joining attribution, duration and a 360° marker. The constructor reads a global background-style
 * asset once and stores the result in useDarkTheme. setMediaState then fills the texts and, when
 * that flag is set, recolours them to white on a black container. Views are looked up afresh on
 * every getter call.
 */
package com.dd.template.android.fragments.FragmentExploreMediaDetail.layers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.libs.shared.DDLayer;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.AssetModel;

public class LayerMeta extends DDLayer
{
    /**
     * Fixed for the layer's lifetime: set once in the constructor and read by each setMediaState
     * call.
     */
    boolean useDarkTheme = false;
    public LayerMeta(Context ctx, String key)
    {
        super(ctx, key, R.layout.fragment_explore_media_detail_layer_meta);

        // check background style
        AssetModel backgroundStyleAsset = DDAssetManager.getAssetWithName(DDCache.AssetCache.getAll(), "native_text_global_background_style");
        String value = (backgroundStyleAsset != null) ? backgroundStyleAsset.getValue() : null;
        // Dark only when the asset exists and its value matches "dark" as a whole-string,
        // case-sensitive regex, so "Dark" or "dark " keep the light default.
        useDarkTheme = value != null && value.matches("dark");
    }

    public void setMediaState(DDMediaState mediaState)
    {
        // category
        String category = DDUtilities.Media.getMediaCategory(mediaState.getData());

        // org
        String attribution = mediaState.getAttribution(getContext());
        String org = "";
        // The separator is added only after a non-empty attribution, so without one the line
        // starts directly with the duration instead of a leading dot.
        if (attribution != null && ! attribution.isEmpty())
        {
            org += attribution + " \u00b7 ";
        }
        // Example: attribution "News" gives "News · " plus the formatted duration, then " · 360°"
        // when the projection is "Spherical" or "Equilateral 3D L/R".
        org += DDUtilities.DateTime.secondsToHoursMinutesSeconds(DDUtilities.Media.getMediaDuration(mediaState.getData()));
        if (mediaState.getProjection().matches("Spherical") ||
            mediaState.getProjection().matches("Equilateral 3D L/R"))
            org += " \u00b7 360\u00B0";

        String more = String.format("More %s...", category);
        // The link is hidden, not removed, when the category is empty or the selected tab index is
        // 2; the cast means the layer's context must be an ActivityMain or this throws.
        getMoreTextView().setVisibility(! category.isEmpty() && ((ActivityMain) getContext()).fragNavController.getSelectedTabIndex() != 2 ? View.VISIBLE : View.INVISIBLE);
        getMoreTextView().setText(more);
        getCategoryTextView().setText(category);
        getTitleTextView().setText(mediaState.getTitle(getContext()));
        getDescriptionTextView().setText(mediaState.getDescription(getContext()));
        getOrgTextView().setText(org);

        // Only the dark colours are ever set here and nothing resets them, so a light layer keeps
        // its layout colours; the category text is never recoloured.
        if (useDarkTheme)
        {
            getMoreTextView().setTextColor(Color.WHITE);
            getTitleTextView().setTextColor(Color.WHITE);
            getDescriptionTextView().setTextColor(Color.WHITE);
            getOrgTextView().setTextColor(Color.WHITE);
            getInnerContainerView().setBackgroundColor(Color.BLACK);
        }
    }

    public TextView getCategoryTextView()
    {
        return (TextView) getView().findViewById(R.id.tvCategory);
    }

    public TextView getTitleTextView()
    {
        return (TextView) getView().findViewById(R.id.tvTitle);
    }

    public TextView getOrgTextView()
    {
        return (TextView) getView().findViewById(R.id.tvOrg);
    }

    public TextView getDescriptionTextView()
    {
        return (TextView) getView().findViewById(R.id.tvDescription);
    }

    public TextView getMoreTextView()
    {
        return (TextView) getView().findViewById(R.id.tvMore);
    }

    public void setOnClickMoreListener(View.OnClickListener listener)
    {
        getMoreTextView().setOnClickListener(listener);
    }

    public LinearLayout getInnerContainerView()
    {
        return (LinearLayout) getView().findViewById(R.id.llInnerContainer);
    }
}
