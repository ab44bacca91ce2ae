/*
 * Placeholder for the detail pane when no offer is shown. Its only behavior is a home button that
 * reveals the activity's action bar. The button is hidden in landscape and whenever the activity
 * has no action bar.
 */
package com.samsung.samsungupick.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.samsung.samsungupick.R;

public class MainGenericFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_main_generic, null);
        ImageButton homeButton = (ImageButton)rootView.findViewById(R.id.content_home_button);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || getActivity().getActionBar() == null) {
            homeButton.setVisibility(View.GONE);
        } else {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action bar is looked up again at click time, because the earlier check
                    // ran only once, when the view was created.
                    if (getActivity().getActionBar() != null) {
                        getActivity().getActionBar().show();
                    }
                }
            });
        }

        return rootView;
    }
}
