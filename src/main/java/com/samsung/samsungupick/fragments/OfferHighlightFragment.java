/*
 * Phone screen for the first highlight. A tall header shows the highlight's header and body over
 * its detail image, followed by a list of its child offers, and tapping a child opens
 * OfferDetailActivityMobile. onCreate picks the highlight and builds the adapter, onCreateView
 * wires up the list, header and footer, and onStart and onStop set and clear the analytics screen
 * name. With no highlights, item and adapter stay null, so the list has no rows and the header
 * shows the layout's text.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.adapters.OfferAdapter;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.enums.Theme;
import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.UPickApplication;

public class OfferHighlightFragment extends Fragment {
    private static final String SCREEN_NAME = "HighlightFragment";

    private Offer item;
    private OfferAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first highlight is used, and its children become the list rows.
        if (!UPickManager.getInstance().getHighlights().isEmpty()) {
            item = UPickManager.getInstance().getHighlights().get(0);

            adapter = new OfferAdapter(getActivity(), 0, item.getChildren(), OfferType.HIGHLIGHTS);
            adapter.setMobile(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The screen name is always set, but the view hit is sent only when a highlight exists.
        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        if (item != null) {
            UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder()
                    .setCustomDimension(1, item.getHeader())
                    .build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        UPickApplication.getGATracker().setScreenName(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_listview_highlight_mobile, null);

        ImageView backgroundImageView = (ImageView) layout.findViewById(R.id.listview_background_imageview);
        // Assigned before setupHeaderView runs, because that method sets the divider on listView.
        listView = (ListView) layout.findViewById(R.id.listview);

        // The header is added as selectable, so taps on it reach the listener, which ignores
        // position 0.
        listView.addHeaderView(setupHeaderView(), null, true);
        // The footer is not selectable, so taps on it do not start an activity.
        listView.addFooterView(setupFooterView(), null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position!=0 && item!=null){

                    // List positions include the header; with one header, position 1 maps to child
                    // 0.
                    int innerPosition = position-listView.getHeaderViewsCount();
                    Intent intent = new Intent(getActivity(), OfferDetailActivityMobile.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("offer", ResourceManager.toJson(item.getChild(innerPosition)));

                    // Marks the detail activity's offer as a highlight, using the enum's ordinal.
                    bundle.putInt("activity_type", OfferType.HIGHLIGHTS.ordinal());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });


        if (item != null) {
            // Handle theme
            layout.setBackgroundColor(item.getTheme().equals(Theme.LIGHT) ? Color.WHITE : getResources().getColor(R.color.offer_detail_background));
            item.loadImage(getActivity(), Image.DETAIL, backgroundImageView);
        }

        return layout;
    }

    private View setupHeaderView() {
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_listview_header_highlight, null);
        // The header is three quarters of the screen tall, so the first rows start near the bottom
        // of the screen.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeightOffset()));

        TextView header = (TextView) headerView.findViewById(R.id.offer_detail_header_textview);
        TextView body = (TextView) headerView.findViewById(R.id.offer_detail_body_textview);

        // Handle theme
        if (item != null) {
            if (item.getTheme().equals(Theme.LIGHT)) {
                // Under the light theme, the list dividers use the same light gradient drawable as
                // the header gradient.
                listView.setDivider(getResources().getDrawable(R.drawable.offer_detail_gradient_light));
                listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.margin_listview_divider));
                headerView.findViewById(R.id.listview_header_gradient).setBackgroundResource(R.drawable.offer_detail_gradient_light);
                header.setTextColor(getResources().getColor(R.color.font_dark));
                body.setTextColor(getResources().getColor(R.color.font_dark));
            }

            header.setText(item.getHeader());
            body.setText(item.getBody());
        }

        return headerView;
    }

    private int getScreenHeightOffset() {
        Point size = ImageManager.getScreenDimension();
        int height = size.y;
        // Integer division is used; a height of 1920 gives 1920 - 480 = 1440.
        int offsetHeight = height - (height / 4);
        return offsetHeight;
    }

    private View setupFooterView() {
        // A spacer below the last row, as wide as the screen and as tall as the divider margin.
        View v = new View(getActivity());

        Point size = ImageManager.getScreenDimension();
        int width = size.x;

        int height = getResources().getDimensionPixelSize(R.dimen.margin_listview_divider);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
        v.setLayoutParams(params);
        return v;
    }


}
