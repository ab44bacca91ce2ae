/*
 * Shows one offer collection (regular offers, highlights, favorites or history, chosen by the
 * "activity_type" argument) as a selectable list for the landscape tablet layout. onCreate builds
 * an adapter over the data list, onCreateView wires the list and its empty view, and each onStart
 * starts the fetch from UPickManager and restyles the screen for that type. Results arrive in
 * onPostExecution, which refills data, auto-selects a row for non-highlight types and reports the
 * choice to the host's OnClickCallback. Row removals reported back by the adapter through onClick
 * shrink the same list and report a new selection.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.adapters.OfferAdapter;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.OnAPIResultListener;
import com.samsung.samsungupick.interfaces.OnClickCallback;
import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;

public class HomeFragmentTabletLandscape extends Fragment implements
		OnAPIResultListener, OnClickCallback {

	private OfferAdapter adapter;
	private ListView listView;
	/**
	 * Backing list handed to the adapter once; it is only cleared and refilled in place, never
	 * reassigned, so the adapter always sees the current entries.
	 */
	private ArrayList<Offer> data = new ArrayList<Offer>();

	private OfferType activityType;

	private LinearLayout emptyContainer;
	private TextView emptyLabelTextView;
	private TextView emptyBodyTextView;
	private ImageButton homeButton;
	private int listViewColor;
	private int emptyColor;
	private int homeIcon;
	private int emptyLabel;
	private int emptyBody;
	private OnClickCallback callback;
	/**
	 * Row requested through the arguments, or -1 for none; the first non-empty non-highlight
	 * result uses it and then resets it to -1.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument holds the enum ordinal; without it getInt yields 0, which picks the first
		// declared constant.
		activityType = OfferType.values()[getArguments().getInt("activity_type")];
		adapter = new OfferAdapter(getActivity(), 0, data,
				activityType);
		// The adapter reports row actions back through onClick below.
		adapter.setCallback(this);
		position = getArguments().getInt(
				"com.samsung.upick.offer.position", -1);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		String screenName;
		// Each branch starts the fetch for its type with this fragment as listener and picks
		// colours, home icon and empty texts; any type not listed falls to the plain offers
		// branch.
		switch (activityType) {
		case HIGHLIGHTS:
			UPickManager.getInstance().getHighlights(this);
			listViewColor = getResources().getColor(
					R.color.listview_background);
			emptyColor = getResources().getColor(R.color.font_dark);
			homeIcon = R.drawable.ic_main_menu_pressed;
			emptyLabel = R.string.empty_general_label;
			emptyBody = R.string.empty_general_body;
			screenName = "Highlights";
			break;
		case FAVORITE:
			UPickManager.getInstance().getFavorites(this);
			listViewColor = getResources().getColor(
					R.color.listview_background_dark);
			emptyColor = getResources().getColor(R.color.font_white);
			homeIcon = R.drawable.ic_main_menu;
			emptyLabel = R.string.empty_favorite_label;
			emptyBody = R.string.empty_favorite_body;
			screenName = "Favorites";
			break;
		case HISTORY:
			UPickManager.getInstance().getHistory(this);
			listViewColor = getResources().getColor(
					R.color.listview_background_dark);
			emptyColor = getResources().getColor(R.color.font_white);
			homeIcon = R.drawable.ic_main_menu;
			emptyLabel = R.string.empty_history_label;
			emptyBody = R.string.empty_history_body;
			screenName = "History";
			break;
		default:
			UPickManager.getInstance().getOffers(this);
			listViewColor = getResources().getColor(
					R.color.listview_background);
			emptyColor = getResources().getColor(R.color.font_dark);
			homeIcon = R.drawable.ic_main_menu_pressed;
			emptyLabel = R.string.empty_general_label;
			emptyBody = R.string.empty_general_body;
			screenName = "Home";
		}
		// The views found in onCreateView are styled here, which the fragment lifecycle allows
		// because onCreateView runs before onStart. Using the background colour for the divider
		// makes the gap between rows look like plain spacing.
		getView().setBackgroundColor(listViewColor);
		listView.setDivider(new ColorDrawable(listViewColor));
		listView.setDividerHeight(getResources().getDimensionPixelSize(
				R.dimen.margin_listview_divider));
		homeButton.setImageResource(homeIcon);
		emptyLabelTextView.setText(emptyLabel);
		emptyBodyTextView.setText(emptyBody);
		emptyLabelTextView.setTextColor(emptyColor);
		emptyBodyTextView.setTextColor(emptyColor);
		UPickApplication.getGATracker().setScreenName(screenName);
		UPickApplication.getGATracker().send(
				new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the tracked screen name so later hits are not attributed to this screen.
		UPickApplication.getGATracker().setScreenName(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_listview_tablet, null);
		homeButton = (ImageButton) v.findViewById(R.id.content_home_button);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The home button only shows the action bar again; it does not navigate.
				getActivity().getActionBar().show();
			}
		});
		listView = (ListView) v.findViewById(R.id.content_listview);
		// Passing false makes the footer unselectable, so it never reaches selectItem.
		listView.addFooterView(setupFooterView(), null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});

		emptyContainer = (LinearLayout) v
				.findViewById(R.id.offers_empty_layout);
		emptyLabelTextView = (TextView) v
				.findViewById(R.id.offers_empty_label);
		emptyBodyTextView = (TextView) v
				.findViewById(R.id.offers_empty_body);

		// The list shows this container in its place whenever the adapter is empty, using the
		// texts and colours set in onStart.
		listView.setEmptyView(emptyContainer);

		return v;
	}

	/**
	 * Builds the footer as a view one pixel high and as wide as the screen size reported by
	 * ImageManager.
	 */
	private View setupFooterView() {
		View v = new View(getActivity());
		Point size = ImageManager.getScreenDimension();
		int width = size.x;
		int height = 1;
		v.setLayoutParams(new AbsListView.LayoutParams(width, height));
		return v;
	}

	public void setOnClickCallback(OnClickCallback callback) {
		this.callback = callback;
	}

	/**
	 * Checks and scrolls to the row, then reports its index with a null view; each step is skipped
	 * while its target is unset.
	 */
	private void selectItem(int position) {
		if (listView != null) {
			listView.setItemChecked(position, true);
			listView.smoothScrollToPosition(position);
		}
		if (callback != null) {
			callback.onClick(null, position);
		}
	}

	@Override
	public void onProgress(Integer progress) {
	}

	@Override
	public void onPostExecution(ArrayList<Offer> offers) {
		// Each result replaces data as a whole; a null result is ignored and leaves the current
		// rows.
		if (data != null && offers != null) {
			data.clear();
			if (offers.size() == 0) {
				// An empty result reports -1 so the host shows nothing as selected.
				callback.onClick(null, -1);
			} else {
				// Highlights arrive as one parent offer whose children become the rows; only the
				// first offer's children are used.
				if (activityType.equals(OfferType.HIGHLIGHTS)) {
					data.addAll(offers.get(0).getChildren());
				} else {
					data.addAll(offers);
				}
				if (!activityType.equals(OfferType.HIGHLIGHTS)
						&& offers.size() > 0) {
					// The requested row is selected once, then row 0 on later fetches: with
					// position 3, the first result selects row 3 and resets position, so a refetch
					// on the next onStart selects row 0.
					selectItem(position != -1 ? position : 0);
					position = -1;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onClick(View view, int position) {
		if (data.size() > 0) {
			// Drops the row the adapter reported, then reports row 0 as the new selection, or -1
			// once the list is empty; removing the only row reports -1.
			data.remove(position);
		}
		callback.onClick(null, data.size() == 0 ? -1 : 0);
		adapter.notifyDataSetChanged();
	}
}
