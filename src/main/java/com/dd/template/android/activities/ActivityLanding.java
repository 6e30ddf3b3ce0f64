/*
 * Landing screen that fetches the app's configuration, themes itself from the returned assets and
 * hands off to ActivityMain. onCreate hides the content and starts fetchApplication. On success,
 * onFetchApplication stores the model on ApplicationMain, warns about a bundle or version
 * mismatch, sets up tracking and refills the asset cache. It then renders the views, applies the
 * assets and schedules the splash fade, in that order. Tapping the call-to-action button or the
 * overlay runs launchMain, which fetches the organization and starts ActivityMain only once it
 * arrives. Every view field except rlLandingContent stays null until renderAndSetupViews, so the
 * lifecycle methods check the panorama for null.
 */
package com.dd.template.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.anthonycr.grant.PermissionsManager;
import com.dd.template.android.ApplicationConfig;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.helpers.DDBackgroundHelper;
import com.dd.template.android.helpers.DDTracker;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.models.ApplicationModel;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.im360.util.RunnableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ActivityLanding extends AppCompatActivity {
    public static final String TAG = ActivityLanding.class.getSimpleName();

    /**
     * Each of these views is looked up in renderAndSetupViews, so it is null until the first
     * successful fetch.
     */
    FrameLayout flActivityLandingOverlay;
    VrPanoramaView vrpvActivityLandingPano;
    ImageView ivActivityLandingSplash;
    ImageView ivActivityLandingForeground;
    ImageView ivActivityLandingBackground;
    Button btnActivityLandingCTA;
    TextView tvActivityLandingFooter;

    /**
     * Looked up in onCreate, unlike the views around it, because it has to be hidden before the
     * fetch starts.
     */
    RelativeLayout rlLandingContent;
    ProgressBar pbLanding;

    /**
     * Milliseconds between a successful fetch and the start of the splash fade; with the 500 ms
     * fade, the splash is gone about 2.5 s after the fetch returns.
     */
    int _splashDelay = 2000;

    /** Set when the application fetch failed, so the next resume tries it again. */
    boolean fetchFailed;

    // ---------------------------------------------------------------------------------------------
    // Activity
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        rlLandingContent = (RelativeLayout) findViewById(R.id.rlLandingContent);
        // Stays invisible until renderAndSetupViews runs after a successful fetch, so no unthemed
        // content shows.
        rlLandingContent.setVisibility(View.INVISIBLE);

        DDUtilities.Display.setStatusBarColor(this, "#000000");

        // Tracking errors are caught and printed so that they can't stop the application fetch
        // below.
        try {
            JSONObject props = new JSONObject();
            DDTracker.trackEvent(DDTracker.Event.App.launch, props);
        } catch (Exception e) {
            e.printStackTrace();
        }

        fetchApplication();
    }

    @Override
    protected void onPause() {
        // Null until a successful fetch has looked the view up; pausing stops panorama rendering
        // while the screen is hidden.
        if (vrpvActivityLandingPano != null) {
            vrpvActivityLandingPano.pauseRendering();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (vrpvActivityLandingPano != null) {
            vrpvActivityLandingPano.resumeRendering();
        }
        // Retries only after a failure, and clears the flag first, so a resume during the new
        // request doesn't start a second one.
        if (fetchFailed) {
            fetchFailed = false;
            fetchApplication();
        }

        super.onResume();
    }

    // ---------------------------------------------------------------------------------------------
    // Fetch Application Methods
    // ---------------------------------------------------------------------------------------------

    private void fetchApplication() {
        // A failed fetch shows an error and is tried again when the screen resumes; the content
        // stays invisible until then.
        new Carnage.Application.OnGetApplicationCallback() {
            @Override
            public void onGetApplicationSuccess(ApplicationModel applicationModel) {
                onFetchApplication(applicationModel);
            }

            @Override
            public void onGetApplicationFailure(Exception e) {
                e.printStackTrace();
                fetchFailed = true;
                Toast.makeText(ActivityLanding.this, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show();
            }
        }.go(this, ApplicationConfig.appId);
    }

    /**
     * Runs when the fetch succeeds; the bundle and version checks only show toasts and never stop
     * the rest of the setup.
     */
    private void onFetchApplication(final ApplicationModel applicationModel) {
        ((ApplicationMain) getApplication()).setApplication(applicationModel);

        if (!isMatchingBundle()) {
            Toast.makeText(this, getString(R.string.bundle_id_mismatch), Toast.LENGTH_LONG).show();
        };

        if(!isLatestBuild()) {
            Toast.makeText(this, getString(R.string.an_update_is_available), Toast.LENGTH_LONG).show();
        };

        // Tracking is set up here with the analytics id from the fetched model, and the launch
        // event is then sent through the set-up tracker with no properties.
        DDTracker.init(getApplication(), applicationModel.getAnalyticsId());
        DDTracker.trackEvent(DDTracker.Event.App.launch, null);

        // The cache is emptied and refilled with this fetch's assets, and applyAssets reads them
        // back from the cache rather than from the model.
        DDCache.AssetCache.clearAll();
        DDCache.AssetCache.save(applicationModel.getAssets());

        // Order matters: renderAndSetupViews looks up the views that applyAssets and fadeOutSplash
        // write to, and also assigns pbLanding, which the last line needs.
        renderAndSetupViews();
        applyAssets();
        fadeOutSplash();

        pbLanding.setVisibility(View.INVISIBLE);
    }

    // ---------------------------------------------------------------------------------------------
    // Render/Setup Views
    // ---------------------------------------------------------------------------------------------

    private void renderAndSetupViews() {
        rlLandingContent.setVisibility(View.VISIBLE);

        ivActivityLandingSplash = (ImageView) findViewById(R.id.ivActivityLandingSplash);
        ivActivityLandingForeground = (ImageView) findViewById(R.id.ivActivityLandingForeground);
        ivActivityLandingBackground = (ImageView) findViewById(R.id.ivActivityLandingBackground);
        btnActivityLandingCTA = (Button) findViewById(R.id.btnActivityLandingCTA);
        tvActivityLandingFooter = (TextView) findViewById(R.id.tvActivityLandingFooter);
        vrpvActivityLandingPano = (VrPanoramaView) findViewById(R.id.vrpvActivityLandingPano);
        flActivityLandingOverlay = (FrameLayout) findViewById(R.id.flActivityLandingOverlay);
        pbLanding = (ProgressBar) findViewById(R.id.pbLanding);

        // The splash is made visible on every render so the fade always starts from a shown image,
        // and the footer is blanked until its text asset is applied.
        ivActivityLandingSplash.setVisibility(View.VISIBLE);
        tvActivityLandingFooter.setText("");

        // The button and the full overlay both call launchMain, so a tap anywhere on the overlay
        // also continues.
        btnActivityLandingCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchMain();
            }
        });

        flActivityLandingOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMain();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Asset Methods
    // ---------------------------------------------------------------------------------------------

    public void applyAssets() {
        // Read once from the cache and shared by every block below; each block looks up one named
        // asset in this list and applies it to one view as its type selects.
        ArrayList<AssetModel> assets = DDCache.AssetCache.getAll();

        // native_image_splash
        DDAssetManager.withContext(this)
                .applyAsset("native_image_splash")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(assets)
                .toView(ivActivityLandingSplash)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        // The splash image is scaled with centre-crop and resized to the size that
                        // DDAssetManager.dimensions stores under the same asset name.
                        options.put(OPTION_IMAGE_SCALE_CENTER_CROP, true);
                        options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_splash"));
                        return options;
                    }
                })
                .go();

        // native_text_splash_background_color
        DDAssetManager.withContext(this)
                .applyAsset("native_text_splash_background_color")
                .ofType(DDAssetManager.ASSET_TYPE_BACKGROUND_COLOR)
                .fromList(assets)
                .toView(ivActivityLandingSplash)
                .go();

        // native_image_landing_foreground
        DDAssetManager.withContext(this)
                .applyAsset("native_image_landing_foreground")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(assets)
                .toView(ivActivityLandingForeground)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        // The foreground uses centre-inside instead, so the whole image fits
                        // within the view.
                        options.put(OPTION_IMAGE_SCALE_CENTER_INSIDE, true);
                        options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_landing_foreground"));
                        return options;
                    }
                })
                .go();

        // native_text_landing_cta_button_visible
        DDAssetManager.withContext(this)
                .applyAsset("native_text_landing_cta_button_visible")
                .ofType(DDAssetManager.ASSET_TYPE_VISIBILITY)
                .fromList(assets)
                .toView(btnActivityLandingCTA)
                .go();

        // native_text_landing_cta_button_background_color
        DDAssetManager.withContext(this)
                .applyAsset("native_text_landing_cta_button_background_color")
                .ofType(DDAssetManager.ASSET_TYPE_BACKGROUND_COLOR)
                .fromList(assets)
                .toView(btnActivityLandingCTA)
                .go();

        // native_text_landing_cta_button_text_color
        DDAssetManager.withContext(this)
                .applyAsset("native_text_landing_cta_button_text_color")
                .ofType(DDAssetManager.ASSET_TYPE_TEXT_COLOR)
                .fromList(assets)
                .toView(btnActivityLandingCTA)
                .go();

        // native_text_landing_cta_button_text
        DDAssetManager.withContext(this)
                .applyAsset("native_text_landing_cta_button_text")
                .ofType(DDAssetManager.ASSET_TYPE_TEXT)
                .fromList(assets)
                .toView(btnActivityLandingCTA)
                .go();

        // native_text_landing_footer_text
        DDAssetManager.withContext(this)
                .applyAsset("native_text_landing_footer_text")
                .ofType(DDAssetManager.ASSET_TYPE_TEXT)
                .fromList(assets)
                .toView(tvActivityLandingFooter)
                .go();

        // native_text_landing_footer_text_color
        DDAssetManager.withContext(this)
                .applyAsset("native_text_landing_footer_text_color")
                .ofType(DDAssetManager.ASSET_TYPE_TEXT_COLOR)
                .fromList(assets)
                .toView(tvActivityLandingFooter)
                .go();

        // The background step gets the full asset list together with both the panorama view and
        // the background image view, after the per-view assets above.
        DDBackgroundHelper.setAssetBackground(this, assets, vrpvActivityLandingPano, ivActivityLandingBackground);

        // Runs last, and the download goes through a request queue, so it doesn't hold up the
        // splash fade scheduled after this method returns.
        fetchAndCachePlaceholderImage(assets);
    }

    /**
     * Downloads the placeholder item image and stores it on ApplicationMain; nothing happens when
     * the asset or its file URL is missing.
     */
    private void fetchAndCachePlaceholderImage(ArrayList<AssetModel> assets) {
        AssetModel placeholderAsset = DDAssetManager.getAssetWithName(assets, "native_image_item_placeholder");

        if (placeholderAsset != null) {
            String url = placeholderAsset.getFileUrl();

            if (url != null) {
                url = CarnageUtilities.Parse.parseUrl(url);

                // A max width and height of 0 ask Volley for the image at full size; there is no
                // error listener, so a failed download leaves any earlier placeholder in place.
                ImageRequest req = new ImageRequest(url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                ((ApplicationMain) getApplication()).setPlaceholderImage(response);
                            }
                        }, 0, 0, null, null);

                // The request goes on the Carnage request queue, and the listener stores the
                // bitmap on ApplicationMain only when a response arrives.
                Carnage.getQueue().add(req);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Animation Methods
    // ---------------------------------------------------------------------------------------------

    private void fadeOutSplash() {
        // Timer fires on its own background thread after _splashDelay ms, so the animation is
        // posted back to the UI thread, where views may be touched.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new RunnableData() {
                    @Override
                    public void run() {
                        // Fades the splash from fully opaque to fully transparent over 500 ms.
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(500);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // An AlphaAnimation leaves the view's own alpha unchanged, so
                                // without GONE the splash would show fully opaque again when the
                                // animation ends.
                                ivActivityLandingSplash.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        ivActivityLandingSplash.startAnimation(anim);
                    }
                });
            }
        }, _splashDelay);
    }

    // ---------------------------------------------------------------------------------------------
    // Launch Methods
    // ---------------------------------------------------------------------------------------------

    private void launchMain() {
        // The progress bar shows and the button hides while the organization request runs, and a
        // failure restores both so the user can try again.
        pbLanding.setVisibility(View.VISIBLE);
        btnActivityLandingCTA.setVisibility(View.INVISIBLE);

        new Carnage.Organization.OnGetOrganizationCallback() {
            @Override
            public void onGetOrganizationSuccess(OrganizationModel organizationModel) {
                ((ApplicationMain) getApplication()).setOrganization(organizationModel);
                // The organization is stored on ApplicationMain before ActivityMain is launched.
                ActivityMain.launch(ActivityLanding.this);
            }

            @Override
            public void onGetOrganizationFailure(Exception e) {
                pbLanding.setVisibility(View.INVISIBLE);
                btnActivityLandingCTA.setVisibility(View.VISIBLE);
            }
        }.go(this, ApplicationConfig.orgId);
    }

    // ---------------------------------------------------------------------------------------------
    // Upgrader
    // ---------------------------------------------------------------------------------------------

    private boolean isLatestBuild() {

        try {
            int currentBuild = DDUtilities.Device.getAppCode(this);
            // The target version string from the fetched model must parse as an integer; a null or
            // non-numeric value throws and falls through to false, which shows the update toast.
            int targetBuild = Integer.valueOf(((ApplicationMain) getApplication()).getApplication().getCurrentVersion());
            // Example: an installed code of 12 counts as latest for a target of "10" or "12", but
            // not for "13".
            if (currentBuild >= targetBuild) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    private boolean isMatchingBundle() {
        String currentBundle = getPackageName();
        String targetBundle = ((ApplicationMain) getApplication()).getApplication().getBundleId();

        // String.matches treats the target bundle id as a regular expression that must match the
        // whole package name.
        return currentBundle.matches(targetBundle);
    }

    // Forwards permission results to the permissions library
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
