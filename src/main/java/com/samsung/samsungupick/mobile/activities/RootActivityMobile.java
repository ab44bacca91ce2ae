/*
 * Hosts the main mobile screens behind a navigation drawer. setDataSource builds one fragment per
 * entry of the menu_drawer string array, keyed by the entry's text and relying on array order. A
 * drawer click passes its position to setDrawerSelection, which logs an analytics event and swaps
 * the content frame, except position 5, which opens an FAQ link instead. The drawer's open and
 * close callbacks run fadeIcon and fadeTitle, which read lastPosition to choose the icon layer and
 * the title. lastPosition is the shared state: it starts at -1, changes on each content swap, and
 * stops a repeated selection from reloading the same screen.
 */
package com.samsung.samsungupick.mobile.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.fragments.FavoritesFragment;
import com.samsung.samsungupick.fragments.HistoryFragment;
import com.samsung.samsungupick.fragments.HomeFragmentMobile;
import com.samsung.samsungupick.fragments.OfferHighlightFragment;
import com.samsung.samsungupick.fragments.SurveyFragment;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity RootActivityMobile is an Activity driven View.
 * Its purpose is to host fragments and attach all of them together with the drawer menu.
 * This activity is only used on mobile.
 */
public class RootActivityMobile extends Activity {

    /**
     * Id assigned to layer 0 of the home icon's TransitionDrawable, so fadeIcon can later swap
     * that layer's drawable by id.
     */
    private final static int LAYER_ID = 1337;
    private ArrayAdapter<String> drawerAdapter;
    /**
     * Keys are the drawer item display strings; two items with the same text would map to one
     * entry, because a later put overwrites an earlier one.
     */
    private Map<String, Fragment> drawerMap = new HashMap<>();
    private String[] drawerItems;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private Fragment contentFragment;
    private Fragment nextContentFragment;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Staging values used only inside setDrawerSelection, set before and reset after each content
     * commit.
     */
    private boolean changeContentFragment;
    /**
     * -1 means no screen is shown yet, so the first setDrawerSelection(0) passes the lastPosition
     * != position check and loads the home screen.
     */
    private int lastPosition = -1;
    private TransitionDrawable drawerIcon;
    private Animation titleFadeInAnimation;
    private Animation titleFadeOutAnimation;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView, because Android throws once content is
        // added; the overlay lets content draw under the transparent action bar set below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_root_mobile);

        // The cast requires this resource to be a transition drawable; its layer 0 is the one
        // re-tagged with LAYER_ID.
        drawerIcon = (TransitionDrawable) getResources().getDrawable(R.drawable.actionbar_home_icon_grey_transition);
        drawerIcon.setId(0, LAYER_ID);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                android.R.color.transparent)));
        actionBar.setIcon(drawerIcon);
        actionBar.setHomeButtonEnabled(true);

        titleFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        titleFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle's callbacks fire only once the drawer has fully settled, so the icon and
        // title fades start at the end of a drag, not during it.
        drawerToggle = new ActionBarDrawerToggle(/* host Activity */this, drawerLayout/*
         * DrawerLayout object
         */
                , R.drawable.ic_launcher, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                fadeIcon(false);
                fadeTitle(false);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                fadeIcon(true);
                fadeTitle(true);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Has to run before the adapter is built, because it fills drawerItems; the adapter shows
        // those strings in array order.
        setDataSource();

        drawerAdapter = new ArrayAdapter<>(/* Context */this, R.layout.cell_drawer, drawerItems);

        drawerListView = (ListView) findViewById(R.id.drawer_listview);
        drawerListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts header views so the position indexes drawerItems directly; with no
                // headers the value is unchanged.
                position -= drawerListView.getHeaderViewsCount();
                setDrawerSelection(position);
            }
        });

        // Runs on every create and shows the home screen; lastPosition is -1 in a new instance, so
        // the fragment is always swapped in.
        setDrawerSelection(0);

        // An offer handed to this activity opens the detail screen on top, forwarded with all of
        // its extras; only on the first create, not when the activity is recreated.
        if (savedInstanceState == null && getIntent().getStringExtra("offer") != null) {
            Intent offerIntent = new Intent(this,OfferDetailActivityMobile.class);
            offerIntent.putExtras(getIntent().getExtras());
            startActivity(offerIntent);
        }

        UPickApplication.popDisclaimerDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // A home press logs a screen view and an "actionbar_press" event, then toggles the
            // drawer: it closes if open and opens otherwise.
            case android.R.id.home:
                // GA
                UPickApplication.getGATracker().setScreenName("mobile");
                UPickApplication.getGATracker().send(
                        new HitBuilders.AppViewBuilder().build());

                // GA - Actionbar event
                UPickApplication.getGATracker().send(
                        new HitBuilders.EventBuilder().setCategory("ux").setAction("actionbar_press")
                                .setLabel("home_button").build());
                if (drawerLayout.isDrawerOpen(drawerListView)) {
                    drawerLayout.closeDrawer(drawerListView);
                } else {
                    drawerLayout.openDrawer(drawerListView);
                }
                consumed = true;
                break;

            default:
                // Items other than home are passed to the framework default.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    public void reboot() {
        // Returns to the home screen; if home is already shown, only the analytics calls run,
        // because lastPosition equals 0.
        setDrawerSelection(0);
    }

    private void setDataSource() {
        // The menu drawer consists of ordered items, we rely heavily on the ordering in this implementation.
        drawerItems = getResources().getStringArray(R.array.menu_drawer);

        // For every drawer item there is an associated fragment.
        Fragment homeFragment = new HomeFragmentMobile();

        Bundle args = new Bundle();
        // The offer type is sent as an ordinal int, so its meaning depends on the declaration
        // order of OfferType's constants.
        args.putInt("activity_type", OfferType.UPICK.ordinal());
        homeFragment.setArguments(args);

        // Indexes 0 to 5 require menu_drawer to have at least six entries; a shorter array throws
        // ArrayIndexOutOfBoundsException here.
        drawerMap.put(drawerItems[0], homeFragment);
        Bundle args1 = new Bundle();
        args1.putInt("activity_type", OfferType.HIGHLIGHTS.ordinal());
        Fragment highlightFragment = new OfferHighlightFragment();
        highlightFragment.setArguments(args1);

        drawerMap.put(drawerItems[1], highlightFragment);

        Fragment favoritesFragment = new FavoritesFragment();
        Bundle args2 = new Bundle();
        args2.putInt("activity_type", OfferType.FAVORITE.ordinal());
        favoritesFragment.setArguments(args2);

        drawerMap.put(drawerItems[2], favoritesFragment);

        Fragment historyFragment = new HistoryFragment();
        Bundle args3 = new Bundle();
        args3.putInt("activity_type", OfferType.HISTORY.ordinal());
        historyFragment.setArguments(args3);

        drawerMap.put(drawerItems[3], historyFragment);

        // Entry 4 (analytics label "settings") shows SurveyFragment with no arguments.
        Fragment settingsFragment = new SurveyFragment();
        drawerMap.put(drawerItems[4], settingsFragment);

        // Entry 5 maps to an empty Fragment, which setDrawerSelection never shows, because
        // position 5 opens the FAQ link instead.
        Fragment faqFragment = new Fragment();
        drawerMap.put(drawerItems[5], faqFragment);
    }

    private void setDrawerSelection(final int position) {
        // A position outside 0 to 5 leaves event null, and the string concatenation below then
        // sends the label "null_button".
        String event = null;
        switch (position) {
            case 0:
                event = "home";
                break;
            case 1:
                event = "highlight";
                break;
            case 2:
                event = "favorites";
                break;
            case 3:
                event = "history";
                break;
            case 4:
                event = "settings";
                break;
            case 5:
                event = "faq";
                break;
        }

        // GA
        UPickApplication.getGATracker().setScreenName("mobile");
        UPickApplication.getGATracker().send(
                new HitBuilders.AppViewBuilder().build());

        // GA - Event
        UPickApplication.getGATracker().send(
                new HitBuilders.EventBuilder().setCategory("ux").setAction("drawer_press")
                        .setLabel(event + "_button").build());

        if (position == 5) {
            // The FAQ opens through an ACTION_VIEW intent; contentFragment, lastPosition and the
            // drawer are left as they are, so the current screen stays.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(UPickApplication.APPLICATION.generateFAQURL()));
            startActivity(intent);
        } else if (lastPosition != position) {
            if (contentFragment != null) {
                // The old fragment is removed in its own transaction before the replace below
                // commits.
                getFragmentManager().beginTransaction().remove(contentFragment)
                        .commit();
            }

            nextContentFragment = drawerMap.get(drawerItems[position]);
            changeContentFragment = true;

            // A position with no mapped fragment still gets an empty Fragment, so the replace
            // always has a target.
            if (nextContentFragment == null) {
                nextContentFragment = new Fragment();
            }

            if (changeContentFragment) {
                drawerLayout.closeDrawer(drawerListView);
            }

            if (changeContentFragment) {
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.content_frame, nextContentFragment).commit();

                // Example: tapping favorites (2) while home is shown removes home, fades in the
                // favorites fragment and sets lastPosition to 2, which fadeTitle then reads to
                // show the title.
                contentFragment = nextContentFragment;
                changeContentFragment = false;
                nextContentFragment = null;
                lastPosition = position;
            }
        }
    }

    private void fadeIcon(final boolean isOpening) {

        // Home (0), highlights (1) and position 4 use the grey menu icon for the transition layer;
        // every other screen uses the plain one.
        if ((lastPosition == 0) || (lastPosition == 1) || (lastPosition == 4)) {
            drawerIcon.setDrawableByLayerId(LAYER_ID, getResources().getDrawable(R.drawable.ic_main_menu_grey));
        } else {
            drawerIcon.setDrawableByLayerId(LAYER_ID, getResources().getDrawable(R.drawable.ic_main_menu));
        }

        // Posting to the decor view runs the transition on a later main-thread pass, after the
        // layer swap above has been applied.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isOpening) {
                    // Opening plays the transition forward over 600 ms; closing reverses it over
                    // the same time.
                    drawerIcon.startTransition(600);
                } else {
                    drawerIcon.reverseTransition(600);
                }
            }
        });
    }

    private void fadeTitle(final boolean isOpening) {
        // Looks up the platform's own action bar title view by resource name, because no app id
        // points to it.
        final int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        final TextView title = (TextView) findViewById(titleId);
        title.startAnimation(isOpening ? titleFadeInAnimation : titleFadeOutAnimation);

        // Only favorites (2) and history (3) show a title, and only after the drawer closes:
        // closing on history sets drawerItems[3], while opening always clears the title.
        if (((lastPosition == 2) || (lastPosition == 3)) && (!isOpening)) {
            getActionBar().setTitle(drawerItems[lastPosition]);
        } else {
            getActionBar().setTitle("");
        }
    }

    /**
     * Open the navigation drawer.
     */
    public void openDrawer() {
        // Opens the same drawer that the home button toggles.
        drawerLayout.openDrawer(drawerListView);
    }
}
