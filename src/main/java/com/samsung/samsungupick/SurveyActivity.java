/*
 * Shows the survey screen. On first creation it places a SurveyFragment and, on tablets, also a
 * MainGenericFragment in the detail pane. It passes the launching intent's boolean "fromStart"
 * extra to the survey fragment as an argument. It also keeps the analytics screen name set while
 * the activity is started.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.fragments.MainGenericFragment;
import com.samsung.samsungupick.fragments.SurveyFragment;
import com.samsung.samsungupick.utilities.UPickApplication;

public class SurveyActivity extends Activity {

    private static final String SCREEN_NAME = "Survey";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        determineContentView(savedInstanceState);

        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();

        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        // Sent on every onStart, so each return to this screen counts as another view.
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();

        UPickApplication.getGATracker().setScreenName(null);
    }

    private void determineContentView(Bundle savedInstanceState) {

        Bundle args = new Bundle();
        // A missing extra reads as false; the argument reuses the intent key, so the fragment
        // reads it under MainActivity.INTENT_EXTRA_SURVEY.
        args.putBoolean(MainActivity.INTENT_EXTRA_SURVEY, getIntent().getBooleanExtra(MainActivity.INTENT_EXTRA_SURVEY, false));

        // On tablets the survey takes the list pane of the two-pane layout.
        if (UPickApplication.APPLICATION.isTablet()) {
            // Fragment 1 on left, fragment 2 on the right
            setContentView(R.layout.fragment_home_tablet);

            // After recreation the fragment manager restores the earlier fragments itself, so
            // adding them again would stack duplicates.
            if (savedInstanceState == null) {
                SurveyFragment contentFragment = new SurveyFragment();
                contentFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.offer_list, contentFragment).commit();

                MainGenericFragment genericFragment = new MainGenericFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.offer_detail_container, genericFragment)
                        .commit();
            }
        } else {

            setContentView(R.layout.activity_single_view);
            // Phones are locked to portrait, while tablets keep any orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (savedInstanceState == null) {
                SurveyFragment fragment = new SurveyFragment();
                fragment.setArguments(args);
                getFragmentManager().beginTransaction().add(R.id.view_content, fragment).commit();
            }
        }
    }
}
