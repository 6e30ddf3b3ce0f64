/*
 * Builds a horizontally paged picker with one slider-item fragment per collection, inflating it
 * once in the constructor and caching the view. open() puts that cached view into the container
 * and fades and slides it in with a spring, and close() removes it again. A tap on any item
 * updates the shared _selectedCollection index and the selection flag of every fragment, then
 * notifies the listener. Call setListener before open or close to receive onChange. After
 * destroy() the container and view fields are null, so open() and close() would dereference null.
 */
package com.dd.template.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.fragments.FragmentCollectionSliderItem;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.models.DDPageIndicator;
import com.dradevik.carnage.android.models.CollectionModel;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;

public class DDCollectionPicker {
	private CenterViewPager _cvpCollectionPickerViewPager;
	private PagerAdapter _adapter;
	private FragmentManager _fragmentManager;
	private ViewGroup _container;
	private ArrayList<CollectionModel> _collections;
	private ArrayList<FragmentCollectionSliderItem> _fragments;
	private DDCollectionPickerListener _listener;
	private SpringSystem _springSystem;
	private View _cachedView;

	/**
	 * Horizontal inset in dp on each side of a page, converted to px in getPageWidth.
	 */
	private final float itemPadding = 72f;

	/**
	 * Index into _collections. The constructor sets it, render reads it to flag the initial
	 * fragment and choose the starting page, and item clicks overwrite it.
	 */
	private int _selectedCollection = 0;

	private boolean _open = false;

	public DDCollectionPicker(FragmentManager _fragmentManager, ViewGroup _container, ArrayList<CollectionModel> _collections, int _selectedCollection) {
		this._fragmentManager = _fragmentManager;
		this._container = _container;
		this._collections = _collections;
		this._fragments = new ArrayList<FragmentCollectionSliderItem>();
		this._selectedCollection = _selectedCollection;

		_springSystem = SpringSystem.create();

		// If render throws, _cachedView stays null and _fragments may hold only the fragments
		// built before the failure.
		try {
			_cachedView = render();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Assumes the container's context is an Activity whose Application is ApplicationMain; any
		// other context fails these casts with ClassCastException.
		Context ctx = _container.getContext();
		Bitmap placeholder = ((ApplicationMain)((Activity)ctx).getApplication()).getPlaceholderImage();
		BitmapDrawable bPlaceholder = new BitmapDrawable(_container.getContext().getResources(), placeholder);

		// Runs after render has filled _fragments, so every fragment gets the same placeholder
		// drawable.
		for (FragmentCollectionSliderItem f : _fragments) {
			f._placeholderImage = bPlaceholder;
		}
	}

	/**
	 * Meant to run once, from the constructor. Each call appends a new fragment per collection to
	 * _fragments, while getCount stays at _collections.size(), so a second call would leave
	 * getItem returning the first set of fragments.
	 */
	public View render() {
		final Context ctx = _container.getContext();
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);

		final int screenWidth = DDUtilities.Display.getDisplayDimensionsPx(ctx)[0];

		View picker = inflater.inflate(R.layout.collection_picker, null);

		final DDPageIndicator pageIndicator = new DDPageIndicator();
		LinearLayout llRowItemSliderPageIndicator = (LinearLayout)picker.findViewById(R.id.llCollectionPickerPageIndicator);
		pageIndicator.init((Activity)ctx, _collections.size(), llRowItemSliderPageIndicator);
		pageIndicator.setPage((Activity)ctx, 0);

		_cvpCollectionPickerViewPager = (CenterViewPager)picker.findViewById(R.id.cvpCollectionPickerViewPager);

		for (int i = 0; i < _collections.size(); i++) {
			final CollectionModel collection = _collections.get(i);
			final int index = i;
			FragmentCollectionSliderItem fragment = new FragmentCollectionSliderItem();
			// Only the fragment at _selectedCollection starts selected; an out-of-range index
			// leaves none selected.
			fragment.selected = i == _selectedCollection;
			Bundle b = new Bundle();
			b.putSerializable(FragmentCollectionSliderItem.ARG_COLLECTION, collection);
			fragment.setArguments(b);
			// The listener captures this item's index and collection, so a tap selects that item
			// even when another page is centred.
			fragment.onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The stored index and onSelect both follow the clicked item, whether or not it
					// is the current page.
					_selectedCollection = index;
					// Clear every flag before setting one, so at most one fragment shows as
					// selected.
					for (FragmentCollectionSliderItem fc : _fragments) {
						fc.setSelected(false);
					}
					_fragments.get(_selectedCollection).setSelected(true);

					if (_listener != null) {
						_listener.onSelect(collection);
					}
				}
			};

			_fragments.add(fragment);
		}

		_adapter = new FragmentPagerAdapter(_fragmentManager) {
			@Override
			public Fragment getItem(int position) {
				return _fragments.get(position);
			}

			@Override
			public int getCount() {
				return _collections.size();
			}
			
			@Override
			public float getPageWidth(int position) {
				// Fraction of the screen width each page takes: the screen width minus the inset
				// on both sides, divided by the screen width. For example, with a 1080 px screen
				// and pxFromDp(72) returning 216, (1080 − 432) / 1080 = 0.6.
				float pw = (float) (((float)screenWidth - DDUtilities.Math.pxFromDp(itemPadding) * 2f) / (float)screenWidth);
				return pw;
			}
		};

		_cvpCollectionPickerViewPager.setOnPageChangeListener(new CenterViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The indicator follows swipes only; item taps do not move it.
				pageIndicator.setPage((Activity)ctx, position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});		
		_cvpCollectionPickerViewPager.setAdapter(_adapter);
		// 36 dp gap between adjacent pages.
		_cvpCollectionPickerViewPager.setPageMargin((int) DDUtilities.Math.pxFromDp(36f));
		// Opens on the selected collection rather than on page 0.
		_cvpCollectionPickerViewPager.setCurrentItem(_selectedCollection);

		return picker;
	}

	public void setListener(DDCollectionPickerListener listener) {
		_listener = listener;
	}

	/**
	 * Removes any existing children so the container holds only the picker. A new spring is
	 * created on each call. For example, with a container height of 600 and a spring value of 0.5,
	 * padding is 300, translationY is −300 and alpha is 0.5; at 1 both settle to 0 offset and full
	 * opacity.
	 */
	public void open() {
		_container.removeAllViews();
		_container.addView(_cachedView);

		Spring spring = _springSystem.createSpring();
		spring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				super.onSpringUpdate(spring);
				float value = (float) spring.getCurrentValue();
				int padding = (int) (_container.getHeight() - _container.getHeight() * value);
				_container.setTranslationY(-padding);
				_container.setAlpha(value);
			}
		});
		// Setting the start value and then the end value is what starts the animation from 0 to 1.
		spring.setCurrentValue(0d);
		spring.setEndValue(1d);

		_open = true;
		if (_listener != null) {
			_listener.onChange(_open);
		}
	}

	/**
	 * No animation here; the container keeps the translation and alpha the last spring update gave
	 * it.
	 */
	public void close() {
		_container.removeAllViews();

		_open = false;
		if (_listener != null) {
			_listener.onChange(_open);
		}
	}

	/**
	 * Removes every FragmentCollectionSliderItem held by the manager, including any not created by
	 * this picker, each in its own committed transaction.
	 */
	public void destroy() {
		if (_fragmentManager != null && _fragmentManager.getFragments() != null) {
			for (Fragment f : _fragmentManager.getFragments()) {
				if (f instanceof FragmentCollectionSliderItem) {
					_fragmentManager.beginTransaction().remove(f).commit();
				}
			}
		}
		_container.removeAllViews();

		_fragmentManager = null;
		_container = null;
		_collections = null;
		_cachedView = null;
		_listener = null;
		_fragments = null;
		_adapter = null;
		_cvpCollectionPickerViewPager = null;
	}

	public boolean isOpen() {
		return _open;
	}

	public int getSelectedCollection() {
		return _selectedCollection;
	}

	/**
	 * onChange receives the new open state after open() and close(); onSelect receives the tapped
	 * collection.
	 */
	public interface DDCollectionPickerListener {
		public void onChange(boolean open);

		public void onSelect(CollectionModel collection);
	}
}
