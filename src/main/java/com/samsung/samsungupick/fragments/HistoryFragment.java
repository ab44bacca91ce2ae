/*
 * Shows the offers in UPickManager's history in a list backed by an OfferAdapter of type HISTORY
 * with the phone layout. That type takes the adapter's default branch, so rows show only image,
 * header and sponsor, with no star action. The adapter is built over the list returned by
 * getHistory and refreshed on every resume. Tapping a row converts that history entry to JSON and
 * starts the phone detail activity with it and the fragment's activity_type argument. Starting and
 * stopping the fragment sets and clears the analytics screen name, and an empty history shows the
 * history-specific empty texts.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.adapters.OfferAdapter;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.OnClickCallback;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.utilities.UPickApplication;

public class HistoryFragment extends Fragment implements OnClickCallback {
    private static final String SCREEN_NAME = "History";
    
    private OfferAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so a rebuilt view reuses the same adapter.
        adapter = new OfferAdapter(getActivity(), 0, UPickManager.getInstance()
                .getHistory(), OfferType.HISTORY);
        adapter.setMobile(true);
        adapter.setCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        // A null name stops later hits from being tagged with this screen.
        UPickApplication.getGATracker().setScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows in case the history list changed while the fragment was not resumed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listview, null);

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // The list has no header views, so this subtracts 0; it would keep indices aligned
                // if a header were added.
                position -= listView.getHeaderViewsCount();
                
                Intent intent = new Intent(getActivity(), OfferDetailActivityMobile.class);
                Bundle bundle = new Bundle();
                // Looks up the offer in the manager's current history, the same list the rows are
                // drawn from.
                bundle.putString("offer", ResourceManager.toJson(UPickManager.getInstance()
                        .getHistory().get(position)));
                bundle.putInt("activity_type", getArguments().getInt("activity_type"));
                intent.putExtras(bundle);
                
                startActivity(intent);
            }
        });
        View emptyView = rootView.findViewById(R.id.offers_empty_layout);
        // Shown by ListView when the history has no entries, with its label and body set below.
        listView.setEmptyView(emptyView);
        ((TextView) rootView.findViewById(R.id.offers_empty_label))
                .setText(R.string.empty_history_label);
        ((TextView) rootView.findViewById(R.id.offers_empty_body))
                .setText(R.string.empty_history_body);
        
        return rootView;
    }

    @Override
    public void onClick(View view, int position) {
        // Refreshes the list when the adapter reports a click through the callback.
        adapter.notifyDataSetChanged();
        
    }

}
