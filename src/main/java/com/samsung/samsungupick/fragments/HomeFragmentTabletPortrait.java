/*
 * Shows one offer collection, chosen by the "activity_type" argument, as a horizontal strip of
 * cells for the portrait tablet layout. Each onStart rereads the arguments, starts the fetch for
 * that type and styles the section label and empty texts; onPostExecution then rebuilds the strip
 * as divider, cell, divider, and so on, with one cell per offer. Tapping a cell marks it selected,
 * scrolls it into view and passes its view and data index to the OnClickCallback set by
 * setUPickCallback. For non-highlight types the first layout after a rebuild clicks a cell
 * automatically, and in favorites each cell's star can remove its offer from the strip.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.interfaces.OnAPIResultListener;
import com.samsung.samsungupick.interfaces.OnClickCallback;
import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;

public class HomeFragmentTabletPortrait extends Fragment implements
		OnAPIResultListener {

	private HorizontalScrollView itemScrollView;
	private LinearLayout itemContainer;
	/**
	 * Offers shown in the strip; right after a rebuild, entry i here is child 2i+1 of
	 * itemContainer.
	 */
	private ArrayList<Offer> data = new ArrayList<Offer>();

	private LinearLayout emptyContainer;
	private TextView emptyLabelTextView;
	private TextView emptyBodyTextView;
	private TextView sectionTextView;

	private OnClickCallback callback;
	private int listViewColor;
	/**
	 * Requested offer index from the arguments, or -1; reread on every start.
	 */
	private int position;
	private OfferType offerType;

	/**
	 * Child index in itemContainer of the currently selected cell, -1 before the first selection.
	 */
	private int lastPosition = -1;
	private int labelText;
	private int labelColor;
	private int emptyLabel;
	private int emptyBody;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_scrollview_horizontal,
				null);
		itemScrollView = (HorizontalScrollView) root
				.findViewById(R.id.offers_scrollview);
		itemContainer = (LinearLayout) root
				.findViewById(R.id.offers_scrollview_child);
		sectionTextView = (TextView) root
				.findViewById(R.id.offers_scrollview_label);
		emptyContainer = (LinearLayout) root
				.findViewById(R.id.offers_empty_layout);
		emptyLabelTextView = (TextView) root
				.findViewById(R.id.offers_empty_label);
		emptyBodyTextView = (TextView) root
				.findViewById(R.id.offers_empty_body);
		// On devices where isDeviceLikeAPhatTV holds, the section label is hidden and
		// getView(Offer) resizes each cell.
		if (UPickApplication.isDeviceLikeAPhatTV(getActivity())) {
			sectionTextView.setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reading the arguments on every start rather than once restores the requested position
		// for the automatic selection after the next fetch.
		offerType = OfferType.values()[getArguments().getInt("activity_type")];
		position = getArguments().getInt(
				"com.samsung.upick.offer.position", -1);
		String screenName;
		switch (offerType) {
		case HIGHLIGHTS:
			UPickManager.getInstance().getHighlights(this);
			listViewColor = getResources().getColor(R.color.offer_gradient_end);
			labelText = R.string.section_highlight;
			labelColor = getResources().getColor(R.color.font_white);
			emptyLabel = R.string.empty_general_label;
			emptyBody = R.string.empty_general_body;
			screenName = "Propick";
			break;
		case FAVORITE:
			UPickManager.getInstance().getFavorites(this);
			listViewColor = getResources().getColor(
					R.color.listview_background_dark);
			labelText = R.string.section_favorite;
			labelColor = getResources().getColor(R.color.font_white);
			emptyLabel = R.string.empty_favorite_label;
			emptyBody = R.string.empty_favorite_body;
			screenName = "Favorites";
			break;
		case HISTORY:
			UPickManager.getInstance().getHistory(this);
			listViewColor = getResources().getColor(
					R.color.listview_background_dark);
			labelText = R.string.section_history;
			labelColor = getResources().getColor(R.color.font_white);
			emptyLabel = R.string.empty_history_label;
			emptyBody = R.string.empty_history_body;
			screenName = "History";
			break;
		default:
			UPickManager.getInstance().getOffers(this);
			listViewColor = getResources().getColor(
					R.color.listview_background);
			labelText = R.string.section_home;
			labelColor = getResources().getColor(R.color.font_main);
			emptyLabel = R.string.empty_general_label;
			emptyBody = R.string.empty_general_body;
			screenName = "Home";
		}
		// This getView is the fragment's root view, not the cell builder getView(Offer) below.
		getView().setBackgroundColor(listViewColor);
		sectionTextView.setText(labelText);
		sectionTextView.setTextColor(labelColor);

		emptyLabelTextView.setText(emptyLabel);
		emptyBodyTextView.setText(emptyBody);
		UPickApplication.getGATracker().setScreenName(screenName);
		UPickApplication.getGATracker().send(
				new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
		UPickApplication.getGATracker().setScreenName(null);
	}

	/**
	 * Inflates one cell for an offer, binds image, header and sponsor, sends taps to selectItem
	 * and, for favorites, adds a star that removes the offer.
	 */
	private View getView(final Offer item) {
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.cell_offer, null);

		ImageView image = (ImageView) layout
				.findViewById(R.id.cell_offer_imageview);
		TextView label = (TextView) layout.findViewById(R.id.cell_offer_label_textview);
		TextView sponsor = (TextView) layout
				.findViewById(R.id.cell_offer_sponsor_textview);
		View action = layout.findViewById(R.id.cell_offer_imageview_action_layout);
		if (UPickApplication.isDeviceLikeAPhatTV(getActivity())) {
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int screenHeight = size.y;
			// Integer division runs before the multiply, so a screen height of 1300 gives 100 * 3
			// = 300; with a 16 px margin and a 4 px indicator the image is 300 - 32 - 4 = 264 high
			// and about 150 wide.
			float listRealEstate = ((screenHeight / 13) * 3);
			float imageHeight = listRealEstate
					- getResources().getDimensionPixelSize(
							R.dimen.margin_content)
					* 2
					- getResources().getDimensionPixelSize(
							R.dimen.cell_indicator_height);
			float imageWidth = (float) (imageHeight / 1.7567567568);
			int realEstateWidth = (int) ImageManager
					.convertPixelsToDp(imageWidth);
			int realEstateHeight = (int) ImageManager
					.convertPixelsToDp(imageHeight);
			image.setLayoutParams(new RelativeLayout.LayoutParams(realEstateWidth, realEstateHeight));
			RelativeLayout.LayoutParams labelLayoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
			// Narrows the label to two thirds of its layout width, truncated to whole pixels.
			labelLayoutParams.width = (int) (labelLayoutParams.width / 1.5);
			label.setLayoutParams(labelLayoutParams);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			sponsor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		item.loadImage(getActivity(), Image.LIST, image);
		label.setText(item.getHeader());
		sponsor.setText(item.getSponsor());
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectItem(v, item);
			}
		});
		layout.setTag(item);
		switch (offerType) {
		case FAVORITE:
			/* Favorite image */
			action.setVisibility(View.VISIBLE);
			ImageView star = (ImageView) action
					.findViewById(R.id.cell_offer_imageview_action_favorite);
			star.setVisibility(View.VISIBLE);
			action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cell changes only after the update succeeds; on failure the cell and
					// data stay as they are.
					UPickManager.getInstance().updateOffer(OfferType.FAVORITE,
							item, new APIListener() {

								@Override
								public void onFail(Response result) {
								}

								@Override
								public void onSuccess(Response result) {
									// Hiding rather than removing keeps every other cell's child
									// index unchanged, so lastPosition still points at the right
									// child.
									layout.setVisibility(View.GONE);
									UPickManager.getInstance()
											.removeFromFavorites(item);
									data.remove(item);
									// When the last favorite goes, the host is told -1 and both
									// empty texts fade in from transparent over 600 ms; otherwise
									// the host is told index 0.
									if (data.size() == 0) {
										callback.onClick(null, -1);
										if (emptyContainer != null) {
											emptyContainer
													.setVisibility(View.VISIBLE);
											emptyLabelTextView
													.setVisibility(View.VISIBLE);
											emptyLabelTextView.setAlpha(0f);
											emptyLabelTextView
													.animate()
													.alpha(1f)
													.setDuration(600)
													.setListener(null);
											emptyBodyTextView
													.setVisibility(View.VISIBLE);
											emptyBodyTextView.setAlpha(0f);
											emptyBodyTextView
													.animate()
													.alpha(1f)
													.setDuration(600)
													.setListener(null);
										}
									} else {
										callback.onClick(null, 0);
									}
								}
							});
				}
			});
			// The star's selected state shows whether the offer is currently a favorite.
			star.setSelected(UPickManager.getInstance().isOfferFavorized(item));
			break;
		default:

		}
		return layout;
	}

	/**
	 * Linear search by id; returns the index of the first entry with a matching id, or -1 when
	 * none has it.
	 */
	private int getPositionInCollection(Offer item) {
		int position = -1;
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getId().equals(item.getId())) {
				position = i;
				break;
			}
		}
		return position;
	}

	private void selectItem(View v, Offer item) {
		int position = getPositionInCollection(item);
		// The tapped cell's own child index: a removed favourite's cell stays as a hidden child,
		// so the cells after it no longer sit at 2i+1 for their offer's index i.
		int itemPos = itemContainer.indexOfChild(v);
		View view = itemContainer.getChildAt(itemPos);
		// The previous cell is looked up by child index and may be null once a rebuild has left
		// fewer children.
		if (lastPosition != -1) {
			View lastView = itemContainer.getChildAt(lastPosition);
			if (lastView != null) {
				lastView.setSelected(false);
			}
		}
		lastPosition = itemPos;
		view.setSelected(true);
		// This scrolls to the divider before the cell. With cells 200 wide, margin 10 and the
		// fourth cell (left 640), that is 630.
		int scrollX = view.getLeft()
				- getResources().getDimensionPixelSize(R.dimen.margin_content);
		itemScrollView.smoothScrollTo(scrollX, 0);
		// The host receives the cell view and the offer's index in data, which differs from the
		// child index.
		callback.onClick(view, position);
	}

	/**
	 * Spacer as wide as margin_content and as tall as the strip; one sits before each cell and one
	 * after the last.
	 */
	private View getDividerView() {
		View v = new View(UPickApplication.APPLICATION);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.margin_content),
				LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(params);
		return v;
	}

	@Override
	public void onProgress(Integer progress) {
	}

	/**
	 * Delays the automatic click until the rebuilt strip has been laid out, so the chosen cell has
	 * its final left edge for the scroll in selectItem.
	 */
	private void registerViewTreeObserver() {
		ViewTreeObserver vto = itemContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes it act on one layout pass only.
				itemContainer.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
				// Offer i is child 2i+1 of the freshly built strip. The requested offer is picked, or
				// the first when none is requested or the fetch returned fewer offers.
				int itemPos = (position != -1 && position < data.size() ? position : 0) * 2 + 1;
				View v = itemContainer.getChildAt(itemPos);
				// The click runs the cell's own listener, so selection, scrolling and the callback
				// happen as for a tap.
				v.performClick();
			}
		});
	}

	public void setUPickCallback(OnClickCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onPostExecution(ArrayList<Offer> offers) {
		// A null result is ignored and leaves the strip as it is.
		if (data != null && offers != null) {
			data.clear();
			// The whole strip is rebuilt from scratch for every result.
			itemContainer.removeAllViews();
			int visibility = View.GONE;
			if (offers.size() == 0) {
				callback.onClick(null, -1);
				visibility = View.VISIBLE;
			} else {
				// Highlights arrive as one parent offer whose children become the cells.
				if (offerType.equals(OfferType.HIGHLIGHTS)) {
					data.addAll(offers.get(0).getChildren());
				} else {
					data.addAll(offers);
				}
				// For n offers this adds 2n+1 children: with 3 offers, dividers sit at 0, 2, 4, 6
				// and cells at 1, 3, 5.
				for (int i = 0; i < data.size(); i++) {
					Offer offer = data.get(i);
					itemContainer.addView(getDividerView());
					itemContainer.addView(getView(offer));
					if (i == data.size() - 1) {
						itemContainer.addView(getDividerView());
					}
				}
				itemContainer.invalidate();
				// Highlights get no automatic selection; the other types select a cell after
				// layout.
				if (!offerType.equals(OfferType.HIGHLIGHTS)
						&& offers.size() > 0) {
					registerViewTreeObserver();
				}
			}
			// The empty views are shown only for an empty result and hidden otherwise.
			emptyContainer.setVisibility(visibility);
			emptyLabelTextView.setVisibility(visibility);
			emptyBodyTextView.setVisibility(visibility);
		}
	}

	@Override
	public void onCancelled() {
	}
}
