/*
 * Shows one detail page whose title and body come from the arguments FragmentMore.goToContent
 * sets. onCreateView binds the views, wires the back arrow to pop this page off the host
 * activity's navigation controller, then shows the body either in a web view when it is an http or
 * https address or as text in a scroll view, hiding the other. applyAssets then styles the header
 * and body from the cached asset list.
 */
package com.dd.template.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dradevik.carnage.android.models.AssetModel;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentMoreContent extends Fragment {

    ScrollView svFragmentMoreContent;
    TextView tvFragmentMoreContent;
    TextView tvFragmentMoreTitle;
    LinearLayout llFragmentMoreContentHeader;
    ImageView ivFragmentMoreContentHeaderBackground;
    ImageView ivFragmentMoreContentBack;
    WebView wvFragmentMoreContent;

    public FragmentMoreContent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_content, container, false);

        //setup layout
        llFragmentMoreContentHeader = (LinearLayout) rootView.findViewById(R.id.llFragmentMoreContentHeader);
        ivFragmentMoreContentHeaderBackground = (ImageView) rootView.findViewById(R.id.ivFragmentMoreContentHeaderBackground);
        ivFragmentMoreContentBack = (ImageView) rootView.findViewById(R.id.ivFragmentMoreContentBack);
        tvFragmentMoreTitle = (TextView) rootView.findViewById(R.id.tvFragmentMoreTitle);
        tvFragmentMoreContent = (TextView) rootView.findViewById(R.id.tvFragmentMoreContent);
        svFragmentMoreContent = (ScrollView) rootView.findViewById(R.id.svFragmentMoreContent);
        wvFragmentMoreContent = (WebView) rootView.findViewById(R.id.wvFragmentMoreContent);

        // Reverses the push done by FragmentMore; the host must be an ActivityMain for the cast to
        // succeed.
        ivFragmentMoreContentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).fragNavController.pop();
            }
        });

        // Without arguments the title and body keep their layout values and neither content view
        // is hidden.
        if(getArguments() != null){
            Bundle b = getArguments();
            this.tvFragmentMoreTitle.setText(b.getString(FragmentMore.ARG_TITLE));
            String content = b.getString(FragmentMore.ARG_CONTENT);

            // web links are shown in the web view, plain text in the scroll view
            if(content != null && (content.startsWith("http://") || content.startsWith("https://"))){
                this.wvFragmentMoreContent.loadUrl(content);
                this.wvFragmentMoreContent.getSettings().setJavaScriptEnabled(true);
                this.wvFragmentMoreContent.setVerticalScrollBarEnabled(true);
                this.svFragmentMoreContent.setVisibility(View.GONE);
            } else {
                // Only one content view stays visible: the scroll view here, the web view in the
                // branch above.
                this.tvFragmentMoreContent.setText(content);
                this.wvFragmentMoreContent.setVisibility(View.GONE);
            }
        }

        applyAssets();

        return rootView;
    }

    private void applyAssets() {
        ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();

        DDAssetManager.withContext(getActivity())
                .applyAsset("native_image_global_header_background")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(allAssets)
                .toView(this.ivFragmentMoreContentHeaderBackground)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<>();
                        options.put(OPTION_IMAGE_SCALE_CENTER_CROP, true);
                        options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_global_header_background"));
                        return options;
                    }
                })
                .go();
        // The background color goes on the same image view as the header image set just above.
        DDAssetManager.withContext(getActivity())
                .applyAsset("native_text_global_header_background_color")
                .ofType(DDAssetManager.ASSET_TYPE_BACKGROUND_COLOR)
                .fromList(allAssets)
                .toView(this.ivFragmentMoreContentHeaderBackground)
                .go();
        DDAssetManager.withContext(getActivity())
                .applyAsset("native_text_global_header_text_color")
                .ofType(DDAssetManager.ASSET_TYPE_TEXT_COLOR)
                .fromList(allAssets)
                .toView(this.tvFragmentMoreTitle)
                .go();

        AssetModel iconStyleModel = DDAssetManager.getAssetWithName(allAssets, "native_text_global_header_icon_style");
        // Without this asset the back arrow keeps the image set by the layout.
        if(iconStyleModel != null){
            String iconStyle = iconStyleModel.getValue();
            // String.matches tests the whole string as a regular expression, so only exactly
            // "light" selects the light arrow; "Light" or any other value gets the dark one.
            this.ivFragmentMoreContentBack.setImageResource((iconStyle.matches("light")) ? R.drawable.ic_arrow_left_light : R.drawable.ic_arrow_left_dark);
        }

        AssetModel backgroundStyleModel = DDAssetManager.getAssetWithName(allAssets, "native_text_global_background_style");
        String backgroundStyle = null;
        if(backgroundStyleModel != null){
            backgroundStyle = backgroundStyleModel.getValue();
        }

        // With no style asset the body keeps its layout colors; exactly "light" gives black text
        // on white, and any other value gives white text on black.
        if(backgroundStyle != null){
            int textColor = (backgroundStyle.matches("light")) ? Color.BLACK : Color.WHITE;
            int background = (backgroundStyle.matches("light")) ? Color.WHITE : Color.BLACK;
            this.tvFragmentMoreContent.setTextColor(textColor);
            this.svFragmentMoreContent.setBackgroundColor(background);
        }
    }
}
