/*
 * Tablet home screen that splits into a list pane and a detail pane and swaps the detail pane as
 * the user picks offers. onCreate reads the offer type and an optional pushed offer from the
 * arguments. onCreateView adds a landscape or portrait list fragment that receives the same
 * arguments and reports selections back through onClick. onActivityCreated fills the detail pane
 * up front only for highlights, and onClick replaces it with an offer detail, a dialog or the
 * generic placeholder. The pushed offer is shown once and then cleared.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.OnClickCallback;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

public class HomeTabFragment extends Fragment implements OnClickCallback {
    /**
     * Tag for the list fragment placed in offer_list, so each replace targets the same slot under
     * one name.
     */
    private static final String FRAGMENT_TAG_ITEMS = "TAG_ITEMS";
    /**
     * Weights used on TV-like devices in portrait: with 3 for the list and 10 for the detail, the
     * detail pane gets 10 of every 13 weighted parts.
     */
    public static final int LIST_WEIGHT_PORTRAIT = 3;
    public static final int DETAIL_WEIGHT_PORTRAIT = 10;

    /**
     * Set from an ordinal in the arguments. onActivityCreated and onClick branch on it, and
     * onClick passes its ordinal on to the detail fragment.
     */
    private OfferType offerType;
    /**
     * Offer handed in as JSON. onActivityCreated uses it to decide whether to open a highlight
     * child as a dialog, and the first non-highlight click consumes it.
     */
    private Offer pushOffer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey("activity_type")) {
            // The argument holds an enum ordinal, the same form this class writes with
            // offerType.ordinal(). A value outside the constants' range throws
            // ArrayIndexOutOfBoundsException.
            offerType = OfferType.values()[getArguments().getInt("activity_type")];
        }
        // Offer passed in the arguments: remember it and its position
        if (getArguments().containsKey("offer")) {
            pushOffer = ResourceManager.fromJson(getArguments().getString("offer"), Offer.class);
            // The position is written into the same Bundle that onCreateView hands to the list
            // fragment, so that fragment can read it.
            getArguments().putInt("com.samsung.upick.offer.position", UPickManager.getInstance().getOfferPosition(pushOffer));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Inflated without a parent, so layout attributes on the XML root are not turned into
        // layout params.
        View rootView = inflater.inflate(R.layout.fragment_home_tablet, null);

        FrameLayout detailFrameLayout = (FrameLayout)rootView.findViewById(R.id.offer_detail_container);
        FrameLayout listFrameLayout = (FrameLayout)rootView.findViewById(R.id.offer_list);

        // If the device is a device with physical screen like tv, set list-detail ratios manually
        if(UPickApplication.isDeviceLikeAPhatTV(getActivity())){

            boolean isLandscape = false;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                isLandscape = true;
            }

            // The casts hold only while both panes sit directly in a LinearLayout, the only parent
            // where weight has an effect.
            LinearLayout.LayoutParams layoutParamsDetail = (LinearLayout.LayoutParams)detailFrameLayout.getLayoutParams();
            LinearLayout.LayoutParams layoutParamsList = (LinearLayout.LayoutParams)listFrameLayout.getLayoutParams();

            // Landscape uses 8 for the detail and 4 for the list, so the detail pane takes two
            // thirds of the weighted space. Portrait uses 10 and 3.
            layoutParamsDetail.weight = isLandscape ? 8 : DETAIL_WEIGHT_PORTRAIT;
            layoutParamsList.weight = isLandscape ? 4 : LIST_WEIGHT_PORTRAIT;

            // Setting the params back makes the panes lay out again with the new weights.
            detailFrameLayout.setLayoutParams(layoutParamsDetail);
            listFrameLayout.setLayoutParams(layoutParamsList);

        }

        // Add listview fragment according to orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final HomeFragmentTabletLandscape fragment = new HomeFragmentTabletLandscape();
            fragment.setOnClickCallback(this);
            fragment.setArguments(getArguments());
            // Using replace rather than add means a recreated view still ends up with a single
            // list fragment in offer_list.
            getFragmentManager().beginTransaction().replace(R.id.offer_list, fragment, FRAGMENT_TAG_ITEMS).commit();
        } else {
            final HomeFragmentTabletPortrait fragment = new HomeFragmentTabletPortrait();
            fragment.setUPickCallback(this);
            fragment.setArguments(getArguments());
            getFragmentManager().beginTransaction().replace(R.id.offer_list, fragment, FRAGMENT_TAG_ITEMS).commit();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only highlights get a detail at this point. For other types the detail pane stays as
        // inflated until the list fragment calls onClick.
        if (offerType.equals(OfferType.HIGHLIGHTS)) {
            if (UPickManager.getInstance().getHighlights().isEmpty()) {
                // No highlights: show the generic fragment
                MainGenericFragment fragment = new MainGenericFragment();
                getFragmentManager().beginTransaction().replace(R.id.offer_detail_container, fragment).commit();
            } else {
                // A passed-in highlight child offer is shown as a dialog
                if (pushOffer != null && pushOffer.getParentId() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("offer", ResourceManager.toJson(pushOffer));
                    OfferDetailFragment fragment = new OfferDetailFragment();
                    fragment.setArguments(bundle);
                    fragment.show(getFragmentManager(), OfferDetailFragment.FRAGMENT_OFFER_DETAIL);
                } else {
                    // For a highlight with no parent id, OfferDetailFragment shows only the header
                    // and body, so the first highlight appears as a title page.
                    Bundle bundle = new Bundle();
                    bundle.putInt("activity_type", offerType.ordinal());
                    bundle.putString("offer", ResourceManager.toJson(UPickManager.getInstance().getHighlights().get(0)));
                    Fragment fragment = new OfferDetailFragment();
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.offer_detail_container, fragment).commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view, int position) {
        // If it is detached it does not fire
        if (isAdded()) {
            if (position == -1) {
                // No item selected: show the generic fragment
                MainGenericFragment fragment = new MainGenericFragment();
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.offer_detail_container, fragment).commit();
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("activity_type", offerType.ordinal());
                if (offerType.equals(OfferType.HIGHLIGHTS)) {
                    // For highlights, the position indexes the children of the first highlight,
                    // and the child opens as a dialog instead of replacing the pane.
                    bundle.putString("offer", ResourceManager.toJson(UPickManager.getInstance().getHighlights().get(0).getChild(position)));
                    OfferDetailFragment fragment = new OfferDetailFragment();
                    fragment.setArguments(bundle);
                    fragment.show(getFragmentManager(), OfferDetailFragment.FRAGMENT_OFFER_DETAIL);
                } else {
                    Offer item = null;
                    // A pushed offer takes precedence over the first selection for every
                    // non-highlight type; later clicks show their own row.
                    if (pushOffer != null) {
                        item = pushOffer;
                        pushOffer = null;
                    } else {
                        try {
                            // An index out of range, or any other failure in the lookup, is logged
                            // and leaves item null. A type not matched by the switch also leaves
                            // item null. Either way the generic fragment is shown below.
                            switch (offerType) {
                                case UPICK:
                                    item = UPickManager.getInstance().getOffers().get(position);
                                    break;
                                case FAVORITE:
                                    item = UPickManager.getInstance().getFavorites().get(position);
                                    break;
                                case HISTORY:
                                    item = UPickManager.getInstance().getHistory().get(position);
                                    break;
                            }
                        } catch (Exception e) {
                            LogUtil.log(e);
                        }
                    }
                    if (item == null) {
                        // The item could not be resolved: show the generic fragment
                        MainGenericFragment fragment = new MainGenericFragment();
                        getActivity().getFragmentManager().beginTransaction()
                                .replace(R.id.offer_detail_container, fragment).commit();
                    } else {
                        // The bundle already carries activity_type, so the detail fragment
                        // receives both the type and the offer.
                        bundle.putString("offer", ResourceManager.toJson(item));
                        OfferDetailFragment fragment = new OfferDetailFragment();
                        fragment.setArguments(bundle);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.offer_detail_container, fragment).commit();
                    }
                }
            }
        }
    }
}
