/*
 * Applies named, server-supplied assets to Android views through a fluent chain: withContext,
 * fromList, applyAsset, ofType, toView, optionally withOptions, then go. go() looks up the asset
 * by name in the supplied list and sets one property on the view, chosen by the asset type. That
 * property is text, text colour, image, background colour, alpha or visibility. Images load
 * through Picasso, with scaling and fade options taken from an OptionsCreator map. Colours are
 * reordered from RRGGBBAA to Android's AARRGGBB before parsing. The static name constants and the
 * dimensions table give callers shared keys and image sizes.
 */
package com.dd.template.android.libs.DDAssetManager;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.models.AssetModel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;

public class DDAssetManager {

	private static final String TAG = "DDAssetManager";
	
	public static final String native_image_splash = "native_image_splash";
	public static final String native_image_landing_background_large = "native_image_landing_background_large";
	public static final String native_image_landing_background_small = "native_image_landing_background_small";
	public static final String native_image_landing_foreground = "native_image_landing_foreground";
	public static final String native_image_global_top_banner = "native_image_global_top_banner";
	public static final String native_image_global_top_banner_tablet = "native_image_global_top_banner_tablet";
	public static final String native_image_collection_picker_background = "native_image_collection_picker_background";
	public static final String native_image_player_watermark = "native_image_player_watermark";
	public static final String native_image_more = "native_image_more";
	public static final String native_image_more_background_large = "native_image_more_background_large";
	public static final String native_image_more_background_small = "native_image_more_background_small";
	public static final String native_image_item_placeholder = "native_image_item_placeholder";
	public static final String native_image_global_header_background = "native_image_global_header_background";
	public static final String native_image_global_header_background_tablet = "native_image_global_header_background_tablet";

	public static final String native_text_splash_background_color = "native_text_splash_background_color";
	public static final String native_text_landing_footer_text = "native_text_landing_footer_text";
	public static final String native_text_landing_footer_text_color = "native_text_landing_footer_text_color";
	public static final String native_text_landing_cta_button_text = "native_text_landing_cta_button_text";
	public static final String native_text_landing_cta_button_text_color = "native_text_landing_cta_button_text_color";
	public static final String native_text_landing_cta_button_background_color = "native_text_landing_cta_button_background_color";
	public static final String native_text_landing_cta_button_visible = "native_text_landing_cta_button_visible";
	public static final String native_text_global_cookie = "native_text_global_cookie";
	public static final String native_text_global_header_background_color = "native_text_global_header_background_color";
	public static final String native_text_global_header_text_color = "native_text_global_header_text_color";
	public static final String native_text_global_live_background_color = "native_text_global_live_background_color";
	public static final String native_text_global_share_app_prefix = "native_text_global_share_app_prefix";
	public static final String native_text_global_share_media_prefix = "native_text_global_share_media_prefix";
	public static final String native_text_global_about = "native_text_global_about";
	public static final String native_text_global_copyright = "native_text_global_copyright";
	public static final String native_text_global_bottom_tab_background_color = "native_text_global_bottom_tab_background_color";
	public static final String native_text_global_faq = "native_text_global_faq";
	public static final String native_text_global_terms = "native_text_global_terms";
	public static final String native_text_global_privacy = "native_text_global_privacy";
	public static final String native_text_global_share_media_url = "native_text_global_share_media_url";
	public static final String native_text_global_bottom_tab_icon_style = "native_text_global_bottom_tab_icon_style";
	public static final String native_text_global_header_icon_style = "native_text_global_header_icon_style";
	public static final String native_text_global_background_style = "native_text_global_background_style";

	/**
	 * Selects which view property go() sets; the value and file URL of the found asset feed that
	 * property.
	 */
	public static final int ASSET_TYPE_NONE = -1;
	public static final int ASSET_TYPE_TEXT = 0;
	public static final int ASSET_TYPE_TEXT_COLOR = 1;
	public static final int ASSET_TYPE_IMAGE_SOURCE = 2;
	public static final int ASSET_TYPE_BACKGROUND_COLOR = 3;
	public static final int ASSET_TYPE_VISIBILITY = 4;
	public static final int ASSET_TYPE_ALPHA = 5;

	/**
	 * Maps an image asset name to {width, height} in pixels; native_image_landing_background_large
	 * has no entry.
	 */
	public static final HashMap<String, int[]> dimensions = new HashMap<String, int[]>();

	static
	{
		dimensions.put(native_image_splash, new int[] {816,1065});
		dimensions.put(native_image_landing_background_small, new int[]{750,823});
		dimensions.put(native_image_landing_foreground, new int[]{816,1065});
		dimensions.put(native_image_global_top_banner, new int[]{1242,132});
		dimensions.put(native_image_global_top_banner_tablet, new int[]{2304,132});
		dimensions.put(native_image_collection_picker_background, new int[]{512,512});
		dimensions.put(native_image_player_watermark, new int[]{256,256});
		dimensions.put(native_image_more, new int[]{765,459});
		dimensions.put(native_image_more_background_large, new int[]{1500,1645});
		dimensions.put(native_image_more_background_small, new int[]{750,823});
		dimensions.put(native_image_item_placeholder, new int[]{800,200});

		dimensions.put(native_image_global_header_background, new int[]{1242,132});
		dimensions.put(native_image_global_header_background_tablet, new int[]{2304,132});
	}

	
	/**
	 * Builder state filled by the chained setters; each go() call reads it as it stands at that
	 * moment.
	 */
	private Context ctx;
	private View view;
	private String assetName;
	/**
	 * As an int field this starts at 0, which is ASSET_TYPE_TEXT, so go() treats the asset as text
	 * unless ofType is called.
	 */
	private int assetType;
	private ArrayList<AssetModel> list;
	private AssetModel asset;
	private HashMap<String, Object> options;

	/**
	 * Starts a chain on a fresh instance, so separate chains never share state.
	 */
	public static DDAssetManager withContext(Context ctx)
	{
		DDAssetManager d = new DDAssetManager();
		d.ctx = ctx;

		return d;
	}

	
	/**
	 * go() searches this list for the asset, so it must be supplied before go().
	 */
	public DDAssetManager fromList(ArrayList<AssetModel> list)
	{
		this.list = list;
		return this;
	}
	
	/**
	 * Used as a regular expression by getAssetWithName, not as a plain string.
	 */
	public DDAssetManager applyAsset(String assetName)
	{
		this.assetName = assetName;
		return this;
	}
	
	public DDAssetManager ofType(int type)
	{
		this.assetType = type;
		return this;
	}
	
	public DDAssetManager toView(View v)
	{
		this.view = v;
		return this;
	}
	
	/**
	 * The map is read once here; only the image case of go() consults it.
	 */
	public DDAssetManager withOptions(OptionsCreator optionsCreator)
	{
		this.options = optionsCreator.getOptions();
		return this;
	}

	/**
	 * The scale and fade keys expect Boolean values. OPTION_IMAGE_RESIZE expects an int[] of
	 * {width, height}.
	 */
	public static abstract class OptionsCreator
	{
		public static final String OPTION_IMAGE_SCALE_FIT = "OPTION_IMAGE_SCALE_FIT";
		public static final String OPTION_IMAGE_SCALE_CENTER_CROP = "OPTION_IMAGE_SCALE_CENTER_CROP";
		public static final String OPTION_IMAGE_SCALE_CENTER_INSIDE = "OPTION_IMAGE_SCALE_CENTER_INSIDE";
		public static final String OPTION_IMAGE_NO_FADE = "OPTION_IMAGE_NO_FADE";
		public static final String OPTION_IMAGE_RESIZE = "OPTION_IMAGE_RESIZE";

		public abstract HashMap<String, Object> getOptions();
	}

	
	/**
	 * Does nothing but log when the context, name or view is missing, when the type is
	 * ASSET_TYPE_NONE, or when no asset name matches.
	 */
	public void go()
	{
		if(ctx == null || assetName == null || assetType == ASSET_TYPE_NONE || view == null)
		{
			Log.e(TAG, "invalid arg");
			return;
		}
		
		AssetModel asset = DDAssetManager.getAssetWithName(list,assetName);
		
		if(asset == null)
		{
			Log.e(TAG, "asset not found: " + assetName);
			return;
		}
		
		String value = asset.getValue();
		String fileUrl = asset.getFileUrl();
		
		switch(assetType)
		{
		// The text and text-colour cases cast the view, so it must be a TextView for these types.
		case ASSET_TYPE_TEXT:
			((TextView) view).setText(value);
			break;
		case ASSET_TYPE_TEXT_COLOR:
			// For example, "#FF000080" becomes "#80FF0000" before Color.parseColor.
			value = swapAlphaPosition(value);
			((TextView) view).setTextColor(Color.parseColor(value));
			break;
		case ASSET_TYPE_IMAGE_SOURCE:
			
			// If the parsed URL is null or empty, the ImageView is left as it is.
			String url = CarnageUtilities.Parse.parseUrl(fileUrl);
			
			
			if(url != null && !url.isEmpty())
			{
				RequestCreator req = Picasso.with(ctx).load(url);

				if(options != null)
				{
					// Each Boolean option is applied only when its key is present and its value is
					// true. The options are applied in order: fit, centerCrop, centerInside,
					// noFade, then resize.
					if(options.containsKey(OptionsCreator.OPTION_IMAGE_SCALE_FIT) && (Boolean) options.get(OptionsCreator.OPTION_IMAGE_SCALE_FIT))
					{
						req.fit();
					}

					if(options.containsKey(OptionsCreator.OPTION_IMAGE_SCALE_CENTER_CROP) && (Boolean) options.get(OptionsCreator.OPTION_IMAGE_SCALE_CENTER_CROP))
					{
							req.centerCrop();
					}

					if(options.containsKey(OptionsCreator.OPTION_IMAGE_SCALE_CENTER_INSIDE) && (Boolean) options.get(OptionsCreator.OPTION_IMAGE_SCALE_CENTER_INSIDE))
					{
							req.centerInside();
					}
					if(options.containsKey(OptionsCreator.OPTION_IMAGE_NO_FADE) && (Boolean) options.get(OptionsCreator.OPTION_IMAGE_NO_FADE))
					{
							req.noFade();
					}

					if(options.containsKey(OptionsCreator.OPTION_IMAGE_RESIZE))
					{
						int[] size = (int[]) options.get(OptionsCreator.OPTION_IMAGE_RESIZE);
						// size[0] is the width and size[1] the height.
						req.resize(size[0], size[1]);
					}

				}
				req.into((ImageView) view);
			}
			break;
		case ASSET_TYPE_BACKGROUND_COLOR:
			value = swapAlphaPosition(value);
			view.setBackgroundColor(Color.parseColor(value));
			break;
		case ASSET_TYPE_ALPHA:
			// The value must be a decimal such as "0.5"; Float.valueOf throws on other text.
			view.setAlpha(Float.valueOf(value));
			break;
		case ASSET_TYPE_VISIBILITY:
			// Only "true", ignoring case, makes the view visible; any other value hides it with
			// INVISIBLE, so it still takes up layout space.
			view.setVisibility(Boolean.parseBoolean(value) ? View.VISIBLE : View.INVISIBLE);
			break;
		case ASSET_TYPE_NONE:
		default:
			break;
		}
	}
	
	//color hex values from the API are #RRGGBBAA
	//Android expects #AARRGGBB, so the trailing alpha pair is moved to the front
	private String swapAlphaPosition(String value)
	{
		// Only the nine-character "#RRGGBBAA" form is changed. For example, "#11223380" gives
		// lastTwo "80" and rest "112233", so the result is "#80112233". A six-digit "#RRGGBB"
		// passes through unchanged.
		if(value.length() == 9)
		{
			String lastTwo = value.substring(7,9);
			String rest = value.substring(1,7);
			value = "#" + lastTwo + rest;
		}
		return value;
	}
	
	//returns the first asset whose name matches the given pattern
	public static AssetModel getAssetWithName(ArrayList<AssetModel> list, String name) 
	{		
		for(AssetModel model : list)
		{
			// String.matches needs the whole name to match the pattern. A "." in the pattern
			// therefore matches any character, and the first match in list order wins.
			if(model.getName().matches(name))
			{
				return model;
			}
		}
		return null;
	}

}
