package com.dd.template.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.helpers.DDBackgroundHelper;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.models.AssetModel;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentMore extends Fragment {

    LinearLayout llFragmentMoreList;
    LinearLayout llFragmentMoreAbout;
    LinearLayout llFragmentMorePrivacy;
    LinearLayout llFragmentMoreTOS;
    LinearLayout llFragmentMoreFAQs;
    LinearLayout llFragmentMoreCookie;
    TextView tvFragmentMoreFooter;
    ImageView ivFragmentMoreBackground;
    VrPanoramaView vrpvFragmentMorePano;
    ImageView ivFragmentMore;

    /**
     * Text for each detail screen, set by applyAssets from the matching asset value; it stays null
     * when the asset is missing, and in that case the row is removed so its click never reaches
     * goToContent.
     */
    String contentAbout;
    String contentPrivacy;
    String contentTOS;
    String contentFAQ;
    String contentCookie;

    /**
     * Keys passed from each row's click listener into goToContent to select the title and content.
     */
    public static final String SCREEN_ABOUT = "SCREEN_ABOUT";
    public static final String SCREEN_PRIVACY = "SCREEN_PRIVACY";
    public static final String SCREEN_TOS = "SCREEN_TOS";
    public static final String SCREEN_FAQS = "SCREEN_FAQS";
    public static final String SCREEN_COOKIE = "SCREEN_COOKIE";

    /**
     * Argument keys for the Bundle handed to FragmentMoreContent, which reads them back with
     * getString.
     */
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_CONTENT = "ARG_CONTENT";

    /**
     * Placeholder until onCreateView reads the installed version; applyAssets formats both this
     * and buildNumber into the footer.
     */
    String version = "0.0.0";
    int buildNumber;

    public FragmentMore() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        //setup layout
        vrpvFragmentMorePano = (VrPanoramaView) rootView.findViewById(R.id.vrpvFragmentMorePano);
        ivFragmentMoreBackground = (ImageView) rootView.findViewById(R.id.ivFragmentMoreBackground);
        ivFragmentMore = (ImageView) rootView.findViewById(R.id.ivFragmentMore);
        tvFragmentMoreFooter = (TextView) rootView.findViewById(R.id.tvFragmentMoreFooter);
        llFragmentMoreList = (LinearLayout) rootView.findViewById(R.id.llFragmentMoreList);
        llFragmentMoreAbout = (LinearLayout) rootView.findViewById(R.id.llFragmentMoreAbout);
        llFragmentMorePrivacy = (LinearLayout) rootView.findViewById(R.id.llFragmentMorePrivacy);
        llFragmentMoreTOS = (LinearLayout) rootView.findViewById(R.id.llFragmentMoreTOS);
        llFragmentMoreFAQs = (LinearLayout) rootView.findViewById(R.id.llFragmentMoreFAQs);
        llFragmentMoreCookie = (LinearLayout) rootView.findViewById(R.id.llFragmentMoreCookie);

        DDUtilities.View.buttonEffect(llFragmentMoreAbout);
        DDUtilities.View.buttonEffect(llFragmentMorePrivacy);
        DDUtilities.View.buttonEffect(llFragmentMoreTOS);
        DDUtilities.View.buttonEffect(llFragmentMoreFAQs);
        DDUtilities.View.buttonEffect(llFragmentMoreCookie);

        llFragmentMoreAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToContent(SCREEN_ABOUT);
            }
        });
        llFragmentMorePrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToContent(SCREEN_PRIVACY);
            }
        });
        llFragmentMoreTOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToContent(SCREEN_TOS);
            }
        });
        llFragmentMoreFAQs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToContent(SCREEN_FAQS);
            }
        });
        llFragmentMoreCookie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToContent(SCREEN_COOKIE);
            }
        });

        //get device info for displaying on screen.
        this.version = DDUtilities.Device.getAppVersion(getActivity());
        // Version and build must be read before applyAssets runs, because it writes them into the
        // footer text.
        this.buildNumber = DDUtilities.Device.getAppCode(getActivity());

        applyAssets();

        // Runs after the views are bound, since it attaches a listener to ivFragmentMore.
        setupTesting();

        //return the view to be displayed
        return rootView;
    }

    @Override
    public void onPause() {
        // The null check covers callbacks that arrive while no panorama view is bound.
        if (this.vrpvFragmentMorePano != null) {
            this.vrpvFragmentMorePano.pauseRendering();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.vrpvFragmentMorePano != null) {
            this.vrpvFragmentMorePano.resumeRendering();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Each view made in onCreateView has its own panorama, released with the view.
        if (this.vrpvFragmentMorePano != null) {
            this.vrpvFragmentMorePano.shutdown();
        }
        super.onDestroyView();
    }

    private void setupTesting() {
        // a quick double tap on the image opens the test key prompt
        ivFragmentMore.setOnTouchListener(new View.OnTouchListener() {

            // Largest gap in milliseconds between lifting the finger and the next press for the
            // pair to count as a double tap.
            private int duration = 200;
            // Time of the last release; it starts at 0, so the very first press gives a huge gap
            // and never opens the prompt.
            private long startTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        startTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Example: a release at 1000 ms and the next press at 1150 ms give 150,
                        // under 200, so the prompt opens; a press at 1300 ms gives 300 and does
                        // nothing.
                        long timeElapsed = System.currentTimeMillis() - startTime;
                        if (timeElapsed < duration) {
                            promptForTestKey();
                        }
                        break;
                }

                // Returning true for every event, ACTION_DOWN included, keeps the rest of the
                // gesture, such as ACTION_UP, coming to this listener, so startTime keeps being
                // updated.
                return true;
            }
        });
    }

    private void promptForTestKey() {

        // Works as a toggle: with a key stored it clears it at once without asking; otherwise it
        // asks for a new one.
        if(Carnage.hasTestKey()){
            Toast.makeText(getActivity(), getString(R.string.test_mode_disabled), Toast.LENGTH_LONG).show();
            Carnage.clearTestKey();
        } else {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            alertDialog.setTitle("Testing");
            alertDialog.setMessage("To proceed, please enter your key.");

            // The text field is built in code and set as the dialog's content view; the positive
            // button reads it only when pressed.
            final EditText input = new EditText(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            alertDialog.setView(input);

            alertDialog.setPositiveButton(getActivity().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String key = input.getText().toString();
                            // The typed text goes to Carnage.setTestKey exactly as entered.
                            Carnage.setTestKey(key);

                            Toast.makeText(getActivity(), getString(R.string.test_mode_enabled), Toast.LENGTH_LONG).show();
                        }
                    });

            alertDialog.setNegativeButton(getActivity().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; no key is stored.
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }
    }

    private void goToContent(String screen) {

        // These stay empty strings if screen matches none of the five constants, so the content
        // page would then show blank text.
        String title = "";
        String content = "";

        switch (screen)
        {
            case SCREEN_ABOUT:

                title = getActivity().getString(R.string.about);
                content = this.contentAbout;

                break;
            case SCREEN_PRIVACY:

                title = getActivity().getString(R.string.privacy);
                content = this.contentPrivacy;

                break;
            case SCREEN_TOS:

                title = getActivity().getString(R.string.terms_of_service);
                content = this.contentTOS;

                break;
            case SCREEN_FAQS:

                title = getActivity().getString(R.string.faqs);
                content = this.contentFAQ;

                break;
            case SCREEN_COOKIE:

                title = getActivity().getString(R.string.cookie_policy);
                content = this.contentCookie;

                break;
        }

        // Arguments go in a fresh Bundle set before the push, so FragmentMoreContent finds them in
        // its onCreateView; the host must be an ActivityMain, since the cast used to reach
        // fragNavController throws ClassCastException otherwise.
        FragmentMoreContent contentFragment = new FragmentMoreContent();
        Bundle b = new Bundle();
        b.putSerializable(FragmentMore.ARG_TITLE, title);
        b.putSerializable(FragmentMore.ARG_CONTENT, content);
        contentFragment.setArguments(b);

        ((ActivityMain)getActivity()).fragNavController.push(contentFragment);
    }

    private void applyAssets() {

        // Every lookup below searches this one snapshot of the cached asset list.
        ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();

        AssetModel assetModelAbout = DDAssetManager.getAssetWithName(allAssets, "native_text_global_about");
        AssetModel assetModelPrivacy = DDAssetManager.getAssetWithName(allAssets, "native_text_global_privacy");
        AssetModel assetModelTOS = DDAssetManager.getAssetWithName(allAssets, "native_text_global_terms");
        AssetModel assetModelFAQs = DDAssetManager.getAssetWithName(allAssets, "native_text_global_faq");
        AssetModel assetModelCookie = DDAssetManager.getAssetWithName(allAssets, "native_text_global_cookie");

        // a missing asset removes its row and the view that follows it
        LinearLayout llList = this.llFragmentMoreList;
        if(assetModelAbout != null){
            this.contentAbout = assetModelAbout.getValue();
        } else {
            // removeViewAt shifts later children down one place, so the second call at the same
            // index removes the view that followed the row; e.g. row at 2 and follower at 3: after
            // the first removal the follower sits at 2.
            int index = llList.indexOfChild(llFragmentMoreAbout);
            llList.removeViewAt(index);
            llList.removeViewAt(index);
        }
        if(assetModelPrivacy != null){
            this.contentPrivacy = assetModelPrivacy.getValue();
        } else {
            // Each index is looked up afresh because earlier removals shift the positions of later
            // rows.
            int index = llList.indexOfChild(llFragmentMorePrivacy);
            llList.removeViewAt(index);
            llList.removeViewAt(index);
        }
        if(assetModelTOS != null){
            this.contentTOS = assetModelTOS.getValue();
        } else {
            int index = llList.indexOfChild(llFragmentMoreTOS);
            llList.removeViewAt(index);
            llList.removeViewAt(index);
        }
        if(assetModelFAQs != null){
            this.contentFAQ = assetModelFAQs.getValue();
        } else {
            int index = llList.indexOfChild(llFragmentMoreFAQs);
            llList.removeViewAt(index);
            llList.removeViewAt(index);
        }
        if(assetModelCookie != null){
            this.contentCookie = assetModelCookie.getValue();
        } else {
            int index = llList.indexOfChild(llFragmentMoreCookie);
            llList.removeViewAt(index);
            llList.removeViewAt(index);
        }

        // Background image, center-cropped and resized to the dimensions stored under the same
        // asset name.
        DDAssetManager.withContext(getActivity())
                .applyAsset("native_image_more_background_small")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(allAssets)
                .toView(ivFragmentMoreBackground)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<>();
                        options.put(OPTION_IMAGE_SCALE_CENTER_CROP, true);
                        options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_more_background_small"));
                        return options;
                    }
                })
                .go();

        // Header image, scaled to fit inside its view; this is the view that also carries the
        // double-tap listener.
        DDAssetManager.withContext(getActivity())
                .applyAsset("native_image_more")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(allAssets)
                .toView(ivFragmentMore)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<>();
                        options.put(OPTION_IMAGE_SCALE_CENTER_INSIDE, true);
                        options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_more"));
                        return options;
                    }
                })
                .go();

        AssetModel assetCopyright = DDAssetManager.getAssetWithName(allAssets, "native_text_global_copyright");
        String tvFooterContent = String.format("Version: %s. Build: %d.", this.version, this.buildNumber);
        String copyright = null;
        try {
            if (assetCopyright != null) {
                copyright = assetCopyright.getValue();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if(copyright != null){
            tvFooterContent += "\n" + copyright;
        } else {
            tvFooterContent += "\n" + "Copyright \u00a9 2016 Example Studio. All Rights Reserved.";
        }
        this.tvFragmentMoreFooter.setText(tvFooterContent);

        // Runs last and receives both the panorama view and the background image view together
        // with the asset list.
        DDBackgroundHelper.setAssetBackground(getActivity(), allAssets, vrpvFragmentMorePano, ivFragmentMoreBackground);

    }
}
