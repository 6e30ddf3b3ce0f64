/*
 * Live search screen. onCreateView builds a candidate list from the fragment arguments, and each
 * edit of the query box reruns filter. filter rebuilds the result list in place, then refreshes
 * the adapter and the empty label. Tapping a result opens the media detail screen with the current
 * results and the tapped item.
 */
package com.dd.template.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.adapters.AdapterMixedMedia.AdapterMixedMedia;
import com.dd.template.android.fragments.FragmentExploreMediaDetail.FragmentExploreMediaDetail;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.models.DDTopic;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches the content that FragmentSearch fetched: lists the items whose title, headline,
 * description or category holds what is typed. A given topic's items come first.
 */
public class FragmentSearchTyping extends Fragment {
    /**
     * Backs the adapter directly, so it is cleared and refilled in place, never replaced.
     */
    private final ArrayList<BaseContentModel> _results = new ArrayList<>();
    private ArrayList<BaseContentModel> _content;
    private DDTopic _topic;
    private AdapterMixedMedia _adapter;
    private TextView _tvEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_typing, container, false);
        EditText etQuery = (EditText) rootView.findViewById(R.id.etFragmentSearchTypingQuery);
        ListView lvResults = (ListView) rootView.findViewById(R.id.lvFragmentSearchTypingResults);
        _tvEmpty = (TextView) rootView.findViewById(R.id.tvFragmentSearchTypingEmpty);

        // getArguments must not be null and must hold ARG_ALL_CONTENT; iterating a missing list
        // would throw, while ARG_TOPIC may be absent.
        Bundle b = getArguments();
        _topic = (DDTopic) b.getSerializable(FragmentSearch.ARG_TOPIC);
        _content = new ArrayList<>();
        if (_topic != null) _content.addAll(_topic.getItems());
        for (BaseContentModel item : (ArrayList<BaseContentModel>) b.getSerializable(FragmentSearch.ARG_ALL_CONTENT)) {
            // contains uses equals, so an item already added from the topic is skipped: topic
            // items [A, B] and all content [B, C] give [A, B, C].
            if (!_content.contains(item)) _content.add(item);
        }

        _adapter = new AdapterMixedMedia(getActivity(), _results);
        lvResults.setAdapter(_adapter);
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DDUtilities.Device.hideKeyboard(getActivity());
                // A copy of the results is passed, so later typing here does not change the detail
                // screen's list; without a topic the title is the search string.
                FragmentExploreMediaDetail.launch(getActivity(), _topic != null ? _topic.getTitle() : getString(R.string.search),
                        new ArrayList<>(_results), _results.get(position));
            }
        });
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        // The empty query matches every candidate, so the screen opens listing all content, with
        // the empty label shown only when there is none.
        filter("");
        return rootView;
    }

    private void filter(String query) {
        // Trimmed and lowercased with the default locale, so "  Car " searches for "car"; a query
        // of only spaces counts as empty.
        String q = query.trim().toLowerCase(Locale.getDefault());
        _results.clear();
        for (BaseContentModel item : _content) {
            if (q.isEmpty() || matches(item, q)) _results.add(item);
        }
        _adapter.notifyDataSetChanged();
        _tvEmpty.setVisibility(_results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static boolean matches(BaseContentModel item, String q) {
        // Any item that is not a MediaModel is cast to StreamMediaModel, so content of another
        // type would throw here. A stream's category text is "Live", so typing "live" matches
        // every stream.
        String[] texts = item instanceof MediaModel
                ? new String[]{((MediaModel) item).getTitle(), ((MediaModel) item).getHeadline(), ((MediaModel) item).getDescription(), ((MediaModel) item).getCategory()}
                : new String[]{((StreamMediaModel) item).getName(), ((StreamMediaModel) item).getHeadline(), ((StreamMediaModel) item).getDescription(), DDUtilities.Media.getMediaCategory(item)};
        for (String t : texts) {
            // Null fields are skipped; each text is lowercased the same way as the query and
            // matched as a substring.
            if (t != null && t.toLowerCase(Locale.getDefault()).contains(q)) return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Stops the adapter before the view is torn down; onCreateView makes a new adapter if it
        // runs again.
        _adapter.destroy();
        super.onDestroyView();
    }
}
