/*
 * Loads offers through UPickManager.getOffers every time the fragment starts and receives them in
 * onPostExecution. The first offer becomes headerOffer and is shown by an OfferDetailFragment
 * placed in the header container. The remaining offers fill data, the list backing the
 * OfferAdapter, which is then refreshed. The header view is sized to 1.4 times the screen width,
 * and a one-pixel footer spans the screen. Row taps subtract the header count, so positions index
 * into data. Starting and stopping also set and clear the analytics screen name.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.adapters.OfferAdapter;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.OnAPIResultListener;
import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;

public class HomeFragmentMobile extends Fragment implements OnAPIResultListener {
    private static final String SCREEN_NAME = "Home";
    private OfferAdapter adapter;
    /**
     * Shared with the adapter and holds every offer of the latest result except the first; only
     * onPostExecution changes it.
     */
    private ArrayList<Offer> data = new ArrayList<Offer>();
    private ListView listView;
    /**
     * First offer of the latest result; null until a non-empty result arrives.
     */
    private Offer headerOffer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This adapter uses type UPICK, so its rows get no star action or themed background.
        adapter = new OfferAdapter(getActivity(), 0, data, OfferType.UPICK);
        adapter.setMobile(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests fresh offers on every start; the result comes back through onPostExecution.
        UPickManager.getInstance().getOffers(this);
        
        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        UPickApplication.getGATracker().setScreenName(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listview_home, null);

        listView = (ListView) rootView.findViewById(R.id.listview);
        // Add header
        listView.addHeaderView(setupHeaderView(), null, false);
        // Add footer
        listView.addFooterView(setupFooterView(), null, false);
        
        listView.setAdapter(adapter);
        // ListView shows android.R.id.empty while data has no offers.
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // With one header, a tap on the first offer row arrives as position 1 and becomes
                // index 0 in data.
                position -= listView.getHeaderViewsCount();
                
                Intent intent = new Intent(getActivity(), OfferDetailActivityMobile.class);
                Bundle bundle = new Bundle();
                bundle.putString("offer", ResourceManager.toJson(data.get(position)));
                // getArguments must supply activity_type, because it is read here without a null
                // check.
                bundle.putInt("activity_type", getArguments().getInt("activity_type"));
                intent.putExtras(bundle);
                
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Creates a footer as wide as the screen and 1 pixel high.
     * 
     * @return footer
     */
    private View setupFooterView() {
        View v = new View(getActivity());
        Point screen = ImageManager.getScreenDimension();
        // Fixes the footer at the screen width and exactly one pixel of height.
        v.setLayoutParams(new AbsListView.LayoutParams(screen.x, 1));
        return v;
    }

    private View setupHeaderView() {
        View headerView = getActivity().getLayoutInflater().inflate(
                R.layout.view_listview_header_featured, null);

        // Sets the header height to 1.4 times the screen width
        Point screen = ImageManager.getScreenDimension();
        int imageWidth = screen.x;
        // For a screen 1080 pixels wide the header is 1512 pixels high; the int cast drops any
        // fraction.
        int imageHeight = (int) (imageWidth * 1.4);
        headerView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));

        return headerView;
    }

    private void setHeaderData() {
        // Builds a detail fragment for headerOffer, passing the same JSON and activity_type keys
        // the detail activity receives.
        OfferDetailFragment fragment = new OfferDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("offer", ResourceManager.toJson(headerOffer));
        bundle.putInt("activity_type", getArguments().getInt("activity_type"));
        fragment.setArguments(bundle);
        // Uses replace, so each new result swaps the header fragment instead of stacking another
        // one. A result can land after the activity saved its state; the header is set again on
        // the next start, so losing this one is harmless.
        getFragmentManager().beginTransaction().replace(R.id.fragment_listview_header, fragment)
            .commitAllowingStateLoss();
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onProgress(Integer progress) {

    }

    @Override
    public void onPostExecution(ArrayList<Offer> offers) {
        // data is cleared even when the result is null or empty, which leaves the list empty while
        // the header keeps its last fragment.
        data.clear();
        if (offers != null && offers.size() > 0) {
            headerOffer = offers.get(0);
            // subList(1, size) skips the header offer; five offers give the header plus four rows,
            // and a single offer gives the header and no rows.
            data.addAll(offers.subList(1, offers.size()));
            setHeaderData();
        }
        // Runs on every result, so the adapter also redraws after data has been emptied.
        adapter.notifyDataSetChanged();
    }

}
