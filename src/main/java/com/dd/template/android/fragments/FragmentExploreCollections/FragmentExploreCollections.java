/*
 * Shows one property's collections as a pull-to-refresh list of mixed content, with a picker
 * overlay for switching collection. The property arrives through the arguments Bundle read in
 * onCreate. onCreateView binds the views and builds the adapter over the shared _content list, and
 * onResume builds the picker and loads the selected collection. fetchCollection is called from
 * resume, pull-to-refresh and picker selection; on success it refills _content in place and
 * notifies the adapter, so the adapter and the item click handler read the same list. Scroll
 * events go to ScrollHelper, which resizes the visible rows.
 */
package com.dd.template.android.fragments.FragmentExploreCollections;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.adapters.AdapterMixedMedia.AdapterMixedMedia;
import com.dd.template.android.fragments.FragmentExploreMediaDetail.FragmentExploreMediaDetail;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAdManager.DDAdManager;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.ui.DDCollectionPicker;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.models.AdModel;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.CollectionModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.dradevik.carnage.android.models.PropertyModel;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.yalantis.phoenix.PullToRefreshView;

import java.util.ArrayList;

/**
 * Registers itself as the list's scroll listener, so both the scroll state and the scroll
 * positions reach this class.
 */
public class FragmentExploreCollections extends Fragment implements AbsListView.OnScrollListener {
    public static String TAG = FragmentExploreCollections.class.getSimpleName();

    private ParallaxListView _plvFragmentExploreCollectionListView;
    private DDCollectionPicker _collectionPicker;
    private AdapterMixedMedia _adapter;
    private ScrollHelper _scrollHelper;
    private PullToRefreshView _ptrFragmentListPullRefresh;

    private ImageView _ivFragmentListMediaNavBack;
    private ImageView _ivFragmentListMediaTopBanner;
    private FrameLayout _flFragmentListMediaSliderContainer;
    private ImageView _ivFragmentListMediaNavToggle;

    private ProgressBar _pbFragmentListMediaCollectionProgress;
    private TextView _tvFragmentListMediaNoContent;

    private ArrayList<BaseContentModel> _content;
    /**
     * Index into _property.getCollections(). It changes only after a successful fetch, so a failed
     * switch keeps the previous index for refresh and for the picker rebuilt on resume.
     */
    private int _selectedCollection = 0;
    /**
     * Last state reported by onScrollStateChanged; ScrollHelper does nothing while it is idle.
     */
    private int _scrollState = SCROLL_STATE_IDLE;

    private PropertyModel _property;

    /**
     * Must be created through this method. The property goes into the arguments Bundle, which the
     * framework keeps when it recreates the fragment.
     */
    public static Fragment generateFragment(PropertyModel property) {
        FragmentExploreCollections frag = new FragmentExploreCollections();
        Bundle args = new Bundle();
        args.putSerializable("property", property);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by generateFragment; with no arguments Bundle, getArguments()
        // returns null and this line throws.
        _property = (PropertyModel) getArguments().getSerializable("property");
        _content = new ArrayList<>();
        _scrollHelper = new ScrollHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_explore_collections, null);

        _ivFragmentListMediaNavBack = (ImageView) rootView.findViewById(R.id.ivFragmentListMediaNavBack);
        _ptrFragmentListPullRefresh = (PullToRefreshView) rootView.findViewById(R.id.ptrFragmentListPullRefresh);
        _tvFragmentListMediaNoContent = (TextView) rootView.findViewById(R.id.tvFragmentListMediaNoContent);
        _ivFragmentListMediaNavToggle = (ImageView) rootView.findViewById(R.id.ivFragmentListMediaNavToggle);
        _flFragmentListMediaSliderContainer = (FrameLayout) rootView.findViewById(R.id.flFragmentListMediaSliderContainer);
        _plvFragmentExploreCollectionListView = (ParallaxListView) rootView.findViewById(R.id.plvFragmentExploreCollectionListView);
        _pbFragmentListMediaCollectionProgress = (ProgressBar) rootView.findViewById(R.id.pbFragmentListMediaCollectionProgress);
        _ivFragmentListMediaTopBanner = (ImageView) rootView.findViewById(R.id.ivFragmentListMediaTopBanner);

        _ivFragmentListMediaNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        _ptrFragmentListPullRefresh.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The same adapter instance stays attached to the list and is refilled when the
                // fetch succeeds.
                if (_adapter != null) { _adapter.destroy(); }
                // Reloads the collection that is currently selected rather than the one shown in
                // the picker.
                fetchCollection(_selectedCollection);
            }
        });

        _tvFragmentListMediaNoContent.setVisibility(View.INVISIBLE);

        // Must run before onResume's first fetch, because fetchCollection's success path calls
        // notifyDataSetChanged on _adapter.
        setupListView();

        //Hide toggle button if the property has only one collection
        if (_property.getCollections().size() == 1) {
            _ivFragmentListMediaNavToggle.setVisibility(View.INVISIBLE);
        }

        //Hide back button if this is the only property
        OrganizationModel org = ((ApplicationMain) getActivity().getApplication()).getOrganization();
        if(org.getProperties().size() == 1){
            _ivFragmentListMediaNavBack.setVisibility(View.INVISIBLE);
        }

        // Sizes the top banner from the screen width and the stored size of the banner asset.
        applyAssets();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The picker is rebuilt on every resume because onPause destroys it. It starts at
        // _selectedCollection, so it matches the list shown when the user returns.
        setupCollectionPicker();
        fetchCollection(_selectedCollection);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with setupCollectionPicker in onResume; the toggle and click handlers use
        // whichever picker was built last.
        _collectionPicker.destroy();
    }

    private void setupCollectionPicker() {
        _collectionPicker = new DDCollectionPicker(
                getChildFragmentManager(),
                _flFragmentListMediaSliderContainer,
                _property.getCollections(),
                _selectedCollection);

        _collectionPicker.setListener(new DDCollectionPicker.DDCollectionPickerListener() {
            @Override
            public void onChange(boolean isOpen) {

                //Set alpha of collection list to show overlay
                _plvFragmentExploreCollectionListView.setAlpha(isOpen ? 0.3f : 1f);
                // Disabling the list stops taps while the overlay is open; the item click handler
                // also checks isOpen.
                _plvFragmentExploreCollectionListView.setEnabled(!isOpen);

                AssetModel themeAsset = DDAssetManager.getAssetWithName(DDCache.AssetCache.getAll(), "native_text_global_header_icon_style");
                // The theme defaults to light when the asset is missing. matches() needs the whole
                // value to equal "light", so a value such as "Light" or "dark" picks the dark
                // arrows.
                String theme = themeAsset != null ? themeAsset.getValue() : "light";

                // The arrow points up while the picker is open and down while it is closed, each
                // in a light or dark variant.
                _ivFragmentListMediaNavToggle.setImageResource(isOpen ?
                        theme.matches("light") ? R.drawable.arrow_up_light :  R.drawable.arrow_up_dark :
                        theme.matches("light") ? R.drawable.arrow_down_light : R.drawable.arrow_down_dark);

            }

            @Override
            public void onSelect(CollectionModel collection) {
                // indexOf returns the first equal element of the property's own list, so the
                // picker must hand back an element of that list for fetchCollection to get a valid
                // index.
                fetchCollection(_property.getCollections().indexOf(collection));
            }
        });

        _ivFragmentListMediaNavToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_collectionPicker.isOpen()) {
                    _collectionPicker.close();
                } else {
                    _collectionPicker.open();
                }
            }
        });
    }

    private void setupListView() {
        // The adapter wraps _content itself, so later clear/addAll calls followed by
        // notifyDataSetChanged update the list without a new adapter.
        _adapter = new AdapterMixedMedia(getActivity(), _content);
        _plvFragmentExploreCollectionListView.setAdapter(_adapter);

        _plvFragmentExploreCollectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (_collectionPicker.isOpen()) { return; }
                // The position is used directly as an index into _content, the same list the
                // adapter shows.
                BaseContentModel item = _content.get(position);

                //Open ads through the ad manager
                if (item instanceof AdModel) {
                    DDAdManager.openAd(getActivity(), (AdModel) item);
                    return;
                }

                //Launch new media detail page
                FragmentExploreMediaDetail.launch(getActivity(), _property.getName(), _content, item);
            }
        });
        _plvFragmentExploreCollectionListView.setOnScrollListener(this);
    }

    /**
     * Shows the progress bar and hides the no-content label, then requests the collection at
     * index. The list keeps its old content until the reply arrives, and index must be valid for
     * _property.getCollections().
     */
    private void fetchCollection(final int index) {
        _pbFragmentListMediaCollectionProgress.setVisibility(View.VISIBLE);
        _tvFragmentListMediaNoContent.setVisibility(View.INVISIBLE);

        new Carnage.Collection.OnGetCollectionCallback() {
            @Override
            public void onGetCollectionSuccess(CollectionModel collection) {

                _ptrFragmentListPullRefresh.setRefreshing(false);
                // The index is committed only here, so it always names a collection that loaded.
                _selectedCollection = index;

                ArrayList<BaseContentModel> content = collection.getVideosAndStreamsAndAds();

                _pbFragmentListMediaCollectionProgress.setVisibility(View.INVISIBLE);
                // An empty collection shows the no-content label over the empty list.
                _tvFragmentListMediaNoContent.setVisibility(content.size() == 0 ? View.VISIBLE : View.INVISIBLE);

                // The list is refilled in place rather than reassigned, because the adapter and
                // the click handler both hold this same list object.
                _content.clear();
                _content.addAll(content);
                _adapter.notifyDataSetChanged();

                // Closes the picker after every successful load, including loads started by resume
                // and by refresh.
                _collectionPicker.close();
            }

            @Override
            public void onGetCollectionFailure(Exception e) {
                // On failure only the refresh spinner stops; the progress bar stays visible and
                // the previous content remains.
                _ptrFragmentListPullRefresh.setRefreshing(false);
            }

        }.go(getActivity(), _property.getCollections().get(index).getId());

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        _scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called for each scroll event and during layout; ScrollHelper returns at once while the
        // state is idle.
        _scrollHelper.updateItemHeights(getActivity(), _scrollState, listView, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void applyAssets() {

        ArrayList<AssetModel> assets = DDCache.AssetCache.getAll();

        DDAssetManager
                .withContext(getActivity())
                .applyAsset("native_image_global_top_banner")
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(assets)
                .toView(_ivFragmentListMediaTopBanner)
                .go();

        // Stored pixel size of the banner as {width, height}, read without a null check.
        int[] size = DDAssetManager.dimensions.get("native_image_global_top_banner");

        // Example: a 1200x400 banner gives an aspect of 3.0, and on a 1080 px wide screen
        // newHeight is 360, so the banner spans the width at its own proportions. The int cast
        // truncates any fraction.
        float aspect = (float) size[0] / size[1];
        int screenWidth = DDUtilities.Display.getDisplayDimensionsPx(getActivity())[0];
        int newHeight = (int) (screenWidth / aspect);
        // These RelativeLayout params assume the banner's parent is a RelativeLayout.
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
        _ivFragmentListMediaTopBanner.setLayoutParams(ll);
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter when the view goes away; onCreateView builds a new one.
        if (_adapter != null) { _adapter.destroy(); }
        super.onDestroyView();
    }


}
