/*
 * Shows one collection as a card with its name, description and icon image, reading the collection
 * from the ARG_COLLECTION argument in onCreate. The host sets the click listener, placeholder
 * drawable and selected flag through public fields or setters; the listener and placeholder take
 * effect only if set before onCreateView builds the view. After the first layout pass the image
 * height is set to half of the card's measured height. setSelected can be called later and updates
 * the border on the UI thread.
 */
package com.dd.template.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dradevik.carnage.android.models.CollectionModel;
import com.squareup.picasso.Picasso;

public class FragmentCollectionSliderItem extends Fragment {

    public static final String ARG_COLLECTION = "ARG_COLLECTION";

    /**
     * ARG_COLLECTION must be supplied, since onCreateView reads the name, description and icon URL
     * without a null check.
     */
    private CollectionModel collection;

    private LinearLayout llFragmentCollectionSliderItemContent;
    private ImageView ivFragmentCollectionSliderItemScreenshot;
    private FrameLayout flFragmentCollectionSliderItemBorder;
    private TextView tvFragmentCollectionSliderItemName;
    private TextView tvFragmentCollectionSliderItemDescription;

    public View.OnClickListener onClickListener;
    public boolean selected = false;

    /**
     * Shown while the icon loads and when the collection has no icon URL.
     */
    public Drawable _placeholderImage;

    public FragmentCollectionSliderItem() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            collection = (CollectionModel)getArguments().getSerializable(ARG_COLLECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v =  inflater.inflate(R.layout.fragment_collection_slider_item, container, false);

        flFragmentCollectionSliderItemBorder = (FrameLayout)v.findViewById(R.id.flFragmentCollectionSliderItemBorder);
        // Only the selected state is applied here; an unselected card keeps the layout's own
        // background.
        if (selected) {
            flFragmentCollectionSliderItemBorder.setBackgroundResource(R.drawable.border_white_thick);
        }
        tvFragmentCollectionSliderItemName = (TextView)v.findViewById(R.id.tvFragmentCollectionSliderItemName);
        tvFragmentCollectionSliderItemDescription = (TextView)v.findViewById(R.id.tvFragmentCollectionSliderItemDescription);

        tvFragmentCollectionSliderItemName.setText(collection.getName());
        tvFragmentCollectionSliderItemDescription.setText(collection.getDescription());

        llFragmentCollectionSliderItemContent = (LinearLayout)v.findViewById(R.id.llFragmentCollectionSliderItemContent);
        ivFragmentCollectionSliderItemScreenshot = (ImageView)v.findViewById(R.id.ivFragmentCollectionSliderItemScreenshot);

        String src = collection.getIconUrl();
        // The icon is resized to 800x400 pixels and center-cropped, with the placeholder shown
        // until it arrives.
        if (src != null && !src.isEmpty()) {
            Picasso.with(getActivity())
                    .load(src)
                    .resize(800, 400)
                    .placeholder(_placeholderImage)
                    .centerCrop()
                    .into(ivFragmentCollectionSliderItemScreenshot);
        } else {
            ivFragmentCollectionSliderItemScreenshot.setImageDrawable(_placeholderImage);
        }


        // setOnClickListener called after the view exists does not reach it; only a listener set
        // beforehand is attached here.
        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }


        // Runs once after the first layout: the image height becomes half the root's measured
        // height, e.g. 301 px gives 150 because integer division happens before ceil, and then the
        // listener removes itself.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = getView().getMeasuredHeight();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivFragmentCollectionSliderItemScreenshot.getLayoutParams();
                lp.height = (int) Math.ceil(height / 2);
                ivFragmentCollectionSliderItemScreenshot.setLayoutParams(lp);

                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        };
        v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        

        return v;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    /**
     * Stores the flag for a later onCreateView and, when attached to an activity, updates an
     * existing border on the UI thread; resource id 0 clears the background.
     */
    public void setSelected (final boolean _selected) {
        this.selected = _selected;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flFragmentCollectionSliderItemBorder != null) {
                        flFragmentCollectionSliderItemBorder.setBackgroundResource(
                                (selected) ?
                                        R.drawable.border_white_thick :
                                        0
                        );
                    }
                }
            });
        }
    }


}
