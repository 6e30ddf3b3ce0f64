/*
 * Loads the content of every collection in the organization, groups the videos and streams by
 * category into topics, and lists those topics. Tapping a topic or the search header pushes
 * FragmentSearchTyping with the topics and the gathered content. Each onResume starts a new load:
 * first the organization, then all its properties in parallel, then all their collections in
 * parallel. Replies are counted so the next step starts once every request has answered. The load
 * counter lets callbacks from a superseded load return without touching shared state, and
 * onFetchDone may open the topic named by ARG_LAUNCH_QUERY.
 */
package com.dd.template.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.template.android.ApplicationConfig;
import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.adapters.AdapterTopic;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.helpers.DDViewGroupIterator;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.models.DDTopic;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.CollectionModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.dradevik.carnage.android.models.PropertyModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentSearch extends Fragment {

    /**
     * Bundle keys shared with FragmentSearchTyping for the chosen topic, all topics and all
     * content. ARG_LAUNCH_QUERY is read from this fragment's own arguments instead.
     */
    public final static String ARG_TOPIC = "ARG_TOPIC";
    public final static String ARG_ALL_TOPICS = "ARG_ALL_TOPICS";
    public final static String ARG_ALL_CONTENT = "ARG_ALL_CONTENT";
    public final static String ARG_LAUNCH_QUERY = "ARG_LAUNCH_QUERY";

    ProgressBar pbFragmentSearchMain;
    ListView lvFragmentSearchTopics;
    FrameLayout flFragmentSearchHeader;
    TextView tvFragmentSearchSuggestedTopics;
    ImageView ivFragmentSearchHeaderBackground;
    LinearLayout llFragmentSearchContainer;
    TextView tvFragmentSearchBarText;

    /**
     * Set by onFetchDone and null until the first load finishes.
     */
    ArrayList<DDTopic> topics;
    /**
     * Replaced by a fresh list at the start of each load and filled by collection replies.
     */
    ArrayList<BaseContentModel> items;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        llFragmentSearchContainer = (LinearLayout) rootView.findViewById(R.id.llFragmentSearchContainer);
        pbFragmentSearchMain = (ProgressBar) rootView.findViewById(R.id.pbFragmentSearchMain);
        lvFragmentSearchTopics = (ListView) rootView.findViewById(R.id.lvFragmentSearchTopics);
        flFragmentSearchHeader = (FrameLayout) rootView.findViewById(R.id.flFragmentSearchHeader);
        tvFragmentSearchSuggestedTopics = (TextView) rootView.findViewById(R.id.tvFragmentSearchSuggestedTopics);
        // Stays hidden until onFetchDone finds at least one topic.
        tvFragmentSearchSuggestedTopics.setVisibility(View.INVISIBLE);
        ivFragmentSearchHeaderBackground = (ImageView) rootView.findViewById(R.id.ivFragmentSearchHeaderBackground);
        tvFragmentSearchBarText = (TextView) rootView.findViewById(R.id.tvFragmentSearchBarText);

        lvFragmentSearchTopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToTopic(position);
            }
        });

        flFragmentSearchHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // While a load runs, items is the empty list created by fetchAll, so the header
                // only shows a loading toast.
                if (items == null || items.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.loading_dotdotdot), Toast.LENGTH_SHORT).show();
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable(ARG_ALL_TOPICS, topics);
                bundle.putSerializable(ARG_ALL_CONTENT, items);

                FragmentSearchTyping fragment = new FragmentSearchTyping();
                fragment.setArguments(bundle);

                ((ActivityMain) getActivity()).fragNavController.push(fragment);
            }
        });

        DDUtilities.Device.hideKeyboard(getActivity());

        applyAssets();

        return rootView;
    }

    public void onResume() {
        super.onResume();
        // Reloads everything on every resume, including after returning from a pushed fragment.
        fetchAll();
    }

    private void goToTopic(int topicPosition){

        // The row position indexes topics directly, because the adapter is built from this same
        // list.
        DDTopic item = this.topics.get(topicPosition);

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TOPIC, item);
        bundle.putSerializable(ARG_ALL_TOPICS, this.topics);
        bundle.putSerializable(ARG_ALL_CONTENT, this.items);

        FragmentSearchTyping fragment = new FragmentSearchTyping();
        fragment.setArguments(bundle);

        ((ActivityMain)getActivity()).fragNavController.push(fragment);
    }


    /**
     * Reply counters for the current load. fetchAll resets them, and each stage compares them with
     * its own total.
     */
    int numPropertiesFetched = 0;
    int numCollectionsFetched = 0;
    /** Which load is current; callbacks of an earlier load are dropped. */
    int load = 0;

    private void fetchAll(){

        final FragmentSearch self = this;
        // Incrementing load invalidates any callbacks still pending from an earlier resume.
        final int thisLoad = ++load;
        items = new ArrayList<BaseContentModel>();

        numCollectionsFetched = 0;
        numPropertiesFetched = 0;

        // Step 1: fetch organization
        new Carnage.Organization.OnGetOrganizationCallback() {

            @Override
            public void onGetOrganizationSuccess(OrganizationModel organization) {
                if (thisLoad != self.load) return;

                // Step 2: on callback, fetch properties
                self.fetchProperties(organization);

            }

            @Override
            public void onGetOrganizationFailure(Exception e) {
                // A failed organization request ends the load: the progress bar stays visible and
                // no topics appear.
                e.printStackTrace();
            }
        }.go(getActivity(), ApplicationConfig.orgId);

    }

    /**
     * Requests all properties at once. Replies may arrive in any order. With zero properties no
     * callback fires, so fetchCollections is called at once.
     */
    private void fetchProperties(OrganizationModel organization){

        final FragmentSearch self = this;
        // Captures the current load so the replies can be checked against it.
        final int thisLoad = self.load;

        final int total = organization.getProperties().size();
        final ArrayList<PropertyModel> properties = new ArrayList<PropertyModel>();


        Carnage.Property.OnGetPropertyCallback callback = new Carnage.Property.OnGetPropertyCallback() {
            @Override
            public void onGetPropertySuccess(PropertyModel property) {
                if (thisLoad != self.load) return;
                // Properties are collected in the order their replies arrive, not in the
                // organization's order.
                properties.add(property);

                self.numPropertiesFetched++;
                if (self.numPropertiesFetched == total) {
                    self.fetchCollections(properties);
                }
            }

            @Override
            public void onGetPropertyFailure(Exception e) {
                e.printStackTrace();
                // A failure still counts as a reply, so one failed property doesn't stall the
                // load; only its collections are left out.
                if (thisLoad != self.load) return;
                self.numPropertiesFetched++;
                if (self.numPropertiesFetched == total) {
                    self.fetchCollections(properties);
                }
            }
        };

        // Every request shares one callback, and so shares the properties list and the counter.
        for (PropertyModel p : organization.getProperties()) {
            callback.go(getActivity(), p.getId());
        }
        if (total == 0) {
            self.fetchCollections(properties);
        }

    }

    private void fetchCollections(ArrayList<PropertyModel> properties){

        final FragmentSearch self = this;
        final int thisLoad = self.load;

        // Counts the collections across all fetched properties. Example: two properties with 3 and
        // 2 collections give a total of 5, so onFetchDone runs on the fifth reply, whether that
        // reply is a success or a failure.
        int total = 0;
        for (PropertyModel p : properties) {
            for (CollectionModel c : p.getCollections()) {
                total++;
            }
        }

        new ArrayList<CollectionModel>();
        final int finalTotal = total;

        Carnage.Collection.OnGetCollectionCallback callback = new Carnage.Collection.OnGetCollectionCallback() {
            @Override
            public void onGetCollectionSuccess(CollectionModel collection) {
                if (thisLoad != self.load) return;
                // Only streams and then videos are added from each collection, in reply order;
                // nothing else in the collection is kept.
                self.items.addAll(collection.getStreams());
                self.items.addAll(collection.getVideos());
                self.numCollectionsFetched++;
                if (self.numCollectionsFetched == finalTotal) {
                    self.onFetchDone();
                }
            }

            @Override
            public void onGetCollectionFailure(Exception e) {
                e.printStackTrace();
                if (thisLoad != self.load) return;
                // A failed collection counts toward the total so the load can still finish.
                self.numCollectionsFetched++;
                if (self.numCollectionsFetched == finalTotal) {
                    self.onFetchDone();
                }
            }
        };

        for (PropertyModel p : properties) {
            for (CollectionModel c : p.getCollections()) {
                callback.go(getActivity(), c.getId());
            }
        }
        // With no collections no callback fires, so the load ends here.
        if (finalTotal == 0) {
            self.onFetchDone();
        }

    }

    private void onFetchDone(){
        Log.d("TAG", "DONE");

        pbFragmentSearchMain.setVisibility(View.INVISIBLE);
        // Topics are rebuilt from scratch from the items gathered by this load.
        this.topics = getTopics();

        if(this.topics.size() > 0){
            this.tvFragmentSearchSuggestedTopics.setVisibility(View.VISIBLE);
        }

        AdapterTopic aa = new AdapterTopic(getActivity(), this.topics);
        lvFragmentSearchTopics.setAdapter(aa);

        // A category search from a detail screen opens that category's topic, once.
        String query = getArguments() == null ? null : getArguments().getString(ARG_LAUNCH_QUERY);
        if (query != null) {
            // The query is removed before navigating, so the next load, started by any later
            // resume, doesn't open the topic again.
            getArguments().remove(ARG_LAUNCH_QUERY);
            for (int i = 0; i < this.topics.size(); i++) {
                // The title must match exactly. Topic titles come from map keys and are therefore
                // distinct, so at most one topic is pushed.
                if (this.topics.get(i).getTitle().equals(query)) goToTopic(i);
            }
        }
    }

    /**
     * Groups items into one DDTopic per distinct category. Items that are MediaModel are grouped
     * by getCategory and skipped when it is null; other StreamMediaModel items are grouped by
     * DDUtilities.Media.getMediaCategory; anything else is ignored. Topic order follows HashMap
     * iteration and is not sorted.
     */
    private ArrayList<DDTopic> getTopics(){

        ArrayList<DDTopic> list = new ArrayList<DDTopic>();
        HashMap<String, ArrayList<BaseContentModel>> map = new HashMap<String, ArrayList<BaseContentModel>>();

        for (BaseContentModel item : this.items) {

            String title = "";

            if (item instanceof MediaModel) {
                if (((MediaModel) item).getCategory() == null) { continue; }

                title = ((MediaModel) item).getCategory();

                if (map.get(title) == null) {
                    map.put(title, new ArrayList());
                }

                map.get(title).add(item);
                continue;
            }

            if (item instanceof StreamMediaModel) {
                title = DDUtilities.Media.getMediaCategory(item);

                if (map.get(title) == null) {
                    map.put(title, new ArrayList());
                }

                map.get(title).add(item);
            }
        }

        /* Convert map into topics list */
        for(Map.Entry<String, ArrayList<BaseContentModel>> entry : map.entrySet()){
            String key = entry.getKey();
            ArrayList<BaseContentModel> value = entry.getValue();

            // Each topic holds the item list gathered under its category key.
            list.add(new DDTopic(key, value));
        }

        return list;
    }

    private void applyAssets() {

        ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();

        String backgroundAssetWithName = "native_image_global_header_background";
        DDAssetManager
                .withContext(getActivity())
                .applyAsset(backgroundAssetWithName)
                .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                .fromList(allAssets)
                .toView(ivFragmentSearchHeaderBackground)
                .withOptions(new DDAssetManager.OptionsCreator() {
                    @Override
                    public HashMap<String, Object> getOptions() {
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        // The header image is center-cropped and resized to the stored dimensions
                        // of the background asset.
                        options.put(OPTION_IMAGE_SCALE_CENTER_CROP, true);

                        int[] dimensions = DDAssetManager.dimensions.get(backgroundAssetWithName);
                        options.put(OPTION_IMAGE_RESIZE, dimensions);
                        return options;
                    }
                })
                .go();


        // Applies the header background color asset to the same image view.
        DDAssetManager
                .withContext(getActivity())
                .applyAsset("native_text_global_header_background_color")
                .ofType(DDAssetManager.ASSET_TYPE_BACKGROUND_COLOR)
                .fromList(allAssets)
                .toView(ivFragmentSearchHeaderBackground)
                .go();


        AssetModel a = DDAssetManager.getAssetWithName(allAssets, "native_text_global_background_style");
        // Without the style asset, the layout's own colors are left unchanged.
        String backgroundStyle = a != null ? a.getValue() : null;

        if(backgroundStyle != null){

            // matches() needs the whole value to be "light": that gives black text on white, and
            // any other value gives white text on black.
            final int textColor = backgroundStyle.matches("light") ? Color.BLACK : Color.WHITE;
            int bgColor = backgroundStyle.matches("light") ? Color.WHITE : Color.BLACK;
            llFragmentSearchContainer.setBackgroundColor(bgColor);

            DDViewGroupIterator iterator = new DDViewGroupIterator();
            // Recolors every TextView the iterator visits inside the container except the search
            // bar text, which keeps its own color.
            iterator.iterate(llFragmentSearchContainer, new DDViewGroupIterator.Callback() {
                @Override
                public void run(View v) {
                    if(v instanceof TextView) {
                        if (v != tvFragmentSearchBarText) {
                            ((TextView) v).setTextColor(textColor);
                        }
                    }

                    Log.d("DDViewGroupIterator: ", v.toString());
                }
            });
        }

    }
}
