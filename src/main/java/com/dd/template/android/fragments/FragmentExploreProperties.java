/*
 * Loads the configured organization and lists its properties. Choosing one fetches that property
 * and pushes its collections screen onto the main activity's navigation controller. Each onResume
 * refetches the organization into the list that the adapter shows. When there is exactly one
 * property, the list is skipped and that property opens at once, and the activity is marked as
 * single-property.
 */
package com.dd.template.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dd.template.android.ApplicationConfig;
import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.adapters.AdapterProperty;
import com.dd.template.android.fragments.FragmentExploreCollections.FragmentExploreCollections;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.dradevik.carnage.android.models.PropertyModel;

import java.util.ArrayList;

/**
 * This is the fragment in charge of directing the user to the requested property.
 * - In the simplest case, the given organization has a single property which means that
 * we will direct the user directly to it and the user won't see this fragment
 * - In normal cases, this fragment will present a list of properties to select and then nudge the
 * user to the property level.
 */
public class FragmentExploreProperties extends Fragment {

    ProgressBar pbFragmentExploreProperties;
    ListView lvFragmentListPropertiesMain;
    /**
     * The same list instance is handed to the adapter, so fetchData changes it in place and then
     * notifies the adapter.
     */
    ArrayList<PropertyModel> properties;
    AdapterProperty adapter;
    ImageView ivFragmentListPropertiesTopBanner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        properties = new ArrayList<PropertyModel>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_properties, container, false);
        pbFragmentExploreProperties = (ProgressBar) rootView.findViewById(R.id.pbFragmentExploreProperties);
        lvFragmentListPropertiesMain = (ListView) rootView.findViewById(R.id.lvFragmentListPropertiesMain);
        ivFragmentListPropertiesTopBanner = (ImageView) rootView.findViewById(R.id.ivFragmentListPropertiesTopBanner);

        /* setup interactions */
        lvFragmentListPropertiesMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                goToPropertyAtIndex(position);
            }
        });

        // The adapter is built over the list created in onCreate, which must run before this.
        adapter = new AdapterProperty(getActivity(), properties);
        lvFragmentListPropertiesMain.setAdapter(adapter);

        applyAssets();

        return rootView;
    }

    /**
     * Refetches on every resume, so the list reflects the server each time the screen returns.
     */
    @Override
    public void onResume() {

        /* fetch the data */
        fetchData();

        super.onResume();
    }

    /**
     * The callback object also issues the request through go, using the activity and the
     * configured organization id. The progress bar stays visible until a branch below hides it.
     */
    private void fetchData() {
        pbFragmentExploreProperties.setVisibility(View.VISIBLE);
        (new Carnage.Organization.OnGetOrganizationCallback() {
            @Override
            public void onGetOrganizationSuccess(OrganizationModel organization) {
                // A reply to a fragment that has since been detached is dropped.
                if (getActivity() == null) return;

                /* populate the list of properties */
                properties.clear();
                // The list is cleared first, so a refetch replaces the previous entries instead of
                // appending to them.
                properties.addAll(organization.getProperties());

                // With one property the list is never shown. The progress bar stays visible until
                // the property fetch hides it. Zero properties falls into the else branch and
                // shows an empty list.
                if (properties.size() == 1) {

                    ((ActivityMain)getActivity()).singleProperty = true;

                    /* jump to it */
                    goToPropertyAtIndex(0);

                } else {
                    /* update the listview */
                    adapter.notifyDataSetChanged();

                    // The bar is hidden only after the adapter has been told about the new data.
                    pbFragmentExploreProperties.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onGetOrganizationFailure(Exception e) {
                e.printStackTrace();
                // On failure the bar is hidden and the list keeps whatever entries it had before.
                pbFragmentExploreProperties.setVisibility(View.INVISIBLE);
            }
        }).go(getActivity(), ApplicationConfig.orgId);
    }

    /**
     * Fetches the full property for the chosen row before moving to its collections screen.
     */
    private void goToPropertyAtIndex(int index) {

        // This is equivalent to index < size. On an empty list, size - 1 is -1, so no index passes
        // and nothing happens.
        if (index <= properties.size() - 1) {
            pbFragmentExploreProperties.setVisibility(View.VISIBLE);
            (new Carnage.Property.OnGetPropertyCallback() {
                @Override
                public void onGetPropertySuccess(PropertyModel property) {
                    // A reply that arrives after the fragment has been detached is dropped before
                    // any view or activity is touched.
                    if (getActivity() == null) return;

                    pbFragmentExploreProperties.setVisibility(View.INVISIBLE);

                    /* move to the collections of this property */
                    Fragment fragment = FragmentExploreCollections.generateFragment(property);
                    ((ActivityMain)getActivity()).fragNavController.push(fragment);
                }

                @Override
                public void onGetPropertyFailure(Exception e) {
                    e.printStackTrace();
                    pbFragmentExploreProperties.setVisibility(View.INVISIBLE);
                }
            }).go(getActivity(), properties.get(index).getId());
        }
    }

    private void applyAssets() {
        ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();
        DDAssetManager.withContext(getActivity())
                .applyAsset("native_image_global_top_banner")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(allAssets)
                .toView(ivFragmentListPropertiesTopBanner)
                .go();

        // Change dimensions of top imageview
        int propertiesImageDimensions[] = DDAssetManager.dimensions.get("native_image_global_top_banner");
        // Divides entry 0 of the registered dimensions by entry 1 in floating point. For example,
        // {1200, 400} gives 3.0.
        float scaledImageHeight = (float) propertiesImageDimensions[0] / propertiesImageDimensions[1];
        int screenWidth = DDUtilities.Display.getDisplayDimensionsPx(getActivity())[0];
        // Divides the screen width by that ratio. For example, a 1080 pixel screen with ratio 3.0
        // gives a height of 360, so the banner spans the full width and keeps the registered
        // proportions.
        int newHeight = (int) (screenWidth / scaledImageHeight);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
        ivFragmentListPropertiesTopBanner.setLayoutParams(lp);
    }

}
