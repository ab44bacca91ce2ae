/*
 * Tablet home screen with a custom action bar that holds a row of text tabs built from a string
 * array. Picking a tab swaps the fragment in the content area, or opens the FAQ page in an
 * external viewer. Each tab view uses its position as its view id, so a click passes that id
 * straight to changeContent, which matches it against the TAB_ constants. The current tab index
 * lives in the static UPickApplication.TAB_INDEX, which lets onCreate restore the last tab.
 * setupActionBar must run before changeContent, because changeContent highlights tabs through
 * actionBarItemsLayout.
 */
package com.samsung.samsungupick.tablet.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.MainActivity;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.SurveyActivity;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.fragments.HomeTabFragment;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.utilities.UPickApplication;

public class RootActivityTablet extends Activity {
    /**
     * Holds the tab views and the dividers between them. It is set in setupActionBar and read by
     * changeContent and hideActionBar, so it is null until setupActionBar runs.
     */
    private LinearLayout actionBarItemsLayout;

    /**
     * Tab positions in R.array.menu_actionbar. The array's order must match these values, since a
     * tab's position becomes its view id and that id picks the switch case in changeContent.
     */
    private static final int TAB_UPICK = 0, TAB_PROPICK = 1, TAB_FAVORITES = 2, TAB_HISTORY = 3, TAB_FAQ = 4;
    /**
     * Milliseconds the action bar stays visible after a tab is picked.
     */
    private static final int ACTION_BAR_DELAY = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. The overlay makes the action
        // bar float over the content, so hiding and showing it does not resize the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_single_view);
        UPickApplication.getGATracker().setScreenName("tablet");
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());

        //Setup actionbar
        setupActionBar();


        //Change content to previous selection
        int index = UPickApplication.TAB_INDEX;
        // Runs after setupActionBar because it reads actionBarItemsLayout to mark the selected
        // tab. It also sends an actionbar_press event on every start, not only on a user's click.
        changeContent(index);


        UPickApplication.popDisclaimerDialog(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings button opens SurveyActivity with this request code; only RESULT_OK starts
        // fireUp.
        if (requestCode == MainActivity.ACTIVITY_REQUEST_CODE_SURVEY) {
            if (resultCode == RESULT_OK) {
                //user is done, let's fire up!
                UPickManager.getInstance().fireUp();
            }
        }
    }

    private void setupActionBar() {
        final ActionBar bar = getActionBar();
        // Setting only this flag replaces the other display options, so the bar shows the custom
        // view alone, with no title or icon.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        RelativeLayout rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.view_actionbar, null);
        bar.setCustomView(rootView);

        //Listeners to actionbar buttons
        ImageButton homeButton = (ImageButton) rootView.findViewById(R.id.action_bar_home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //GA - track screenview and buttonpress
                UPickApplication.getGATracker().setScreenName("tablet");
                UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder().setCategory("ux").setAction("actionbar_press").setLabel("home_button").build());
                // The home button toggles the bar. Tab clicks only hide it, after
                // ACTION_BAR_DELAY.
                if (bar.isShowing()) {
                    bar.hide();
                } else {
                    bar.show();
                }
            }
        });

        rootView.findViewById(R.id.action_bar_pop_popover_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //GA - track screenview and buttonpress
                UPickApplication.getGATracker().setScreenName("tablet");
                UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder().setCategory("ux").setAction("actionbar_press").setLabel("settings_button").build());
                startActivityForResult(new Intent(RootActivityTablet.this, SurveyActivity.class), MainActivity.ACTIVITY_REQUEST_CODE_SURVEY);
            }
        });

        //Add generated "tabs" to actionbar
        actionBarItemsLayout = (LinearLayout) bar.getCustomView().findViewById(R.id.action_bar_tabs_layout);
        String[] tabs = getResources().getStringArray(R.array.menu_actionbar);

        for (int i = 0; i < tabs.length; i++) {
            TextView tabView = (TextView) getLayoutInflater().inflate(R.layout.view_actionbar_tab, null);
            // The position doubles as the view id, so v.getId() in the click handler and
            // findViewById(TAB_INDEX) in changeContent both resolve to tab positions. For example,
            // the third tab gets id 2, which is TAB_FAVORITES.
            tabView.setId(i);
            tabView.setText(tabs[i]);
            tabView.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hide is posted with a delay while the content switch happens at once, so
                    // the user sees the new tab selected before the bar goes away.
                    hideActionBar();
                    changeContent(v.getId());
                }
            });
            actionBarItemsLayout.addView(tabView);

            // Dividers go only between tabs: five tabs get four dividers, and none follows the
            // last tab.
            if (i < tabs.length - 1) {
                ImageView divider = new ImageView(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
                divider.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_divider));
                divider.setPadding(4, 4, 4, 4);
                actionBarItemsLayout.addView(divider);
            }
        }
    }

    private void hideActionBar() {
        // Posting through a view runs the hide on the UI thread after ACTION_BAR_DELAY
        // milliseconds.
        actionBarItemsLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActionBar().hide();
            }
        }, ACTION_BAR_DELAY);
    }

    /**
     * Shows the screen for tab position id, moves the selected state from the old tab to the new
     * one, and sends a screen view plus an actionbar_press event labelled by the tab. The uPick,
     * proPick, favorites and history tabs all use HomeTabFragment, told apart by the activity_type
     * argument, an OfferType ordinal. An id outside the five constants matches no case, so label
     * stays null and the event label becomes "null_button".
     */
    private void changeContent(int id) {
        String label = null;
        switch (id) {
            case TAB_UPICK:
                HomeTabFragment upickTabFragment = new HomeTabFragment();
                Bundle upickBundle = new Bundle();
                // A launch intent carrying an offer is passed on whole, so the fragment gets that
                // intent's own activity_type rather than UPICK's. Both extras are then removed, so
                // a later visit to either tab builds the default bundle instead of showing the
                // same offer again.
                if (getIntent().getStringExtra("offer") != null) {
                    upickBundle.putAll(getIntent().getExtras()); // Transfer payload from the activity to the fragment
                    upickTabFragment.setArguments(upickBundle);
                    getIntent().removeExtra("offer");
                    getIntent().removeExtra("activity_type");
                } else {
                    upickBundle.putInt("activity_type", OfferType.UPICK.ordinal());
                    upickTabFragment.setArguments(upickBundle);
                }
                getFragmentManager().beginTransaction().replace(R.id.view_content, upickTabFragment).commit();
                label = "home";
                break;
            case TAB_PROPICK:
                HomeTabFragment highlightTabFragment = new HomeTabFragment();
                Bundle highlightBundle = new Bundle();
                // This is the same one-time hand-off as the uPick tab: whichever of the two tabs
                // is built first consumes the offer extras.
                if (getIntent().getStringExtra("offer") != null) {
                    highlightBundle.putAll(getIntent().getExtras()); // Transfer payload from the activity to the fragment
                    highlightTabFragment.setArguments(highlightBundle);
                    getIntent().removeExtra("offer");
                    getIntent().removeExtra("activity_type");
                } else {
                    highlightBundle.putInt("activity_type", OfferType.HIGHLIGHTS.ordinal());
                    highlightTabFragment.setArguments(highlightBundle);
                }
                getFragmentManager().beginTransaction().replace(R.id.view_content, highlightTabFragment).commit();
                label = "propick";
                break;
            case TAB_FAVORITES:
                HomeTabFragment favoritesTabFragment = new HomeTabFragment();
                Bundle favoriteBundle = new Bundle();
                favoriteBundle.putInt("activity_type", OfferType.FAVORITE.ordinal());
                favoritesTabFragment.setArguments(favoriteBundle);

                getFragmentManager().beginTransaction().replace(R.id.view_content, favoritesTabFragment).commit();
                label = "favorites";
                break;
            case TAB_HISTORY:
                HomeTabFragment historyTabFragment = new HomeTabFragment();
                Bundle historyBundle = new Bundle();
                historyBundle.putInt("activity_type", OfferType.HISTORY.ordinal());
                historyTabFragment.setArguments(historyBundle);

                getFragmentManager().beginTransaction().replace(R.id.view_content, historyTabFragment).commit();
                label = "history";
                break;
            case TAB_FAQ:
                // FAQ opens an external viewer for the generated URL and leaves this activity's
                // content as it was.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(UPickApplication.APPLICATION.generateFAQURL()));
                startActivity(i);
                label = "faq";
                break;
        }

        // FAQ leaves the selection and TAB_INDEX untouched, so the previous tab stays highlighted
        // and is the one restored next time. Deselecting before overwriting TAB_INDEX matters,
        // because the old value is the only record of which tab view to clear.
        if (id != TAB_FAQ) {
            actionBarItemsLayout.findViewById(UPickApplication.TAB_INDEX).setSelected(false);
            UPickApplication.TAB_INDEX = id;
            actionBarItemsLayout.findViewById(UPickApplication.TAB_INDEX).setSelected(true);
        }

        //GA - track screenview
        UPickApplication.getGATracker().setScreenName("tablet");
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());

        //GA - track actionbarbutton press
        UPickApplication.getGATracker().send(new HitBuilders.EventBuilder().setCategory("ux").setAction("actionbar_press").setLabel(label + "_button").build());
    }
}
