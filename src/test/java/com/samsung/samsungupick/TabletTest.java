/*
 * Exercises the tablet root under xlarge qualifiers: its custom action-bar tabs, the landscape
 * list or portrait strip with the detail pane beside it, pro-pick highlights, the settings
 * activity and pane weights. Helpers read the custom bar, click a tab by its view id and settle,
 * read the tab fragment's activity_type argument, and read the header of whatever fills the detail
 * container. handOver starts a second root with an offer in its extras, and tests then continue on
 * the returned activity while host.top() follows it. UPickApplication.TAB_INDEX is process-wide,
 * so the last tab chosen carries over to any root created later in a test.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.fragments.HomeTabFragment;
import com.samsung.samsungupick.fragments.MainGenericFragment;
import com.samsung.samsungupick.fragments.OfferDetailFragment;
import com.samsung.samsungupick.fragments.SurveyFragment;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.tablet.activities.RootActivityTablet;
import com.samsung.samsungupick.utilities.UPickApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {

    /**
     * The custom view holds the tab layout, the home button and the popover button that the tests
     * click.
     */
    static View bar(Activity root) {
        return root.getActionBar().getCustomView();
    }

    /**
     * Tab views are looked up by an id equal to their index; index 4 is not a content tab, as the
     * first test shows it opens an outside view intent instead.
     */
    static void tab(Host host, int index) {
        bar(host.top()).findViewById(R.id.action_bar_tabs_layout).findViewById(index).performClick();
        host.settle(700, 3000);
    }

    /**
     * Fails unless the content slot holds a HomeTabFragment, then returns the OfferType ordinal
     * that the tab was created with.
     */
    static int tabType(Activity root) {
        Fragment tab = root.getFragmentManager().findFragmentById(R.id.view_content);
        assertTrue(tab instanceof HomeTabFragment);
        return tab.getArguments().getInt("activity_type");
    }

    /**
     * Reads the header inside the detail container, so it reflects whichever offer the pane
     * currently shows.
     */
    static String detail(Activity root) {
        return ((TextView) root.findViewById(R.id.offer_detail_container)
                .findViewById(R.id.offer_detail_header_textview)).getText().toString();
    }

    /**
     * Returns whatever fragment fills the detail slot; tests expect a MainGenericFragment there
     * once nothing is left to show.
     */
    static Fragment pane(Activity root) {
        return root.getFragmentManager().findFragmentById(R.id.offer_detail_container);
    }

    /** Starts the root from the first tab with an offer handed in, as a push does; the old root is left. */
    static Activity handOver(Host host, Activity root, Offer offer, OfferType type) {
        // Zeroing TAB_INDEX makes the new root open the first tab instead of restoring the last
        // one chosen.
        UPickApplication.TAB_INDEX = 0;
        // The offer goes in as JSON and the type as its ordinal, the two extras the root reads for
        // a handed-in offer.
        Activity handed = host.start(new Intent(root, RootActivityTablet.class)
                .putExtra("offer", ResourceManager.toJson(offer))
                .putExtra("activity_type", type.ordinal()));
        host.settle(300, 3000);
        return handed;
    }


    @Test
    public void tabsShowTheirTypeMarkTheTabHideTheBarAndTheLastIsRestored() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        // types[i] is the OfferType expected for tab i.
        int[] types = {OfferType.UPICK.ordinal(), OfferType.HIGHLIGHTS.ordinal(), OfferType.FAVORITE.ordinal(),
                OfferType.HISTORY.ordinal()};
        // Walking from 3 down to 0 makes every click change the tab, starting from the first tab
        // that is open on start.
        for (int i = 3; i >= 0; i--) {
            // A tab click hides the bar, so it is shown again before each click, and the hide is
            // checked after it.
            root.getActionBar().show();
            tab(host, i);
            assertEquals(types[i], tabType(root));
            assertTrue(bar(root).findViewById(i).isSelected());
            // (i + 1) % 4 is the tab clicked just before, except when i is 3, where it wraps to
            // tab 0, the start tab; e.g. when i is 2 this checks that tab 3 lost its selection.
            assertFalse(bar(root).findViewById((i + 1) % 4).isSelected());
            assertFalse(root.getActionBar().isShowing());
        }
        tab(host, 2);
        // Tab 4 sends an ACTION_VIEW intent out of the app and leaves both TAB_INDEX and the
        // content on favorites, tab 2.
        tab(host, 4);
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals(2, UPickApplication.TAB_INDEX);
        assertEquals(OfferType.FAVORITE.ordinal(), tabType(root));

        // The home button toggles the bar: the first click shows it and the second hides it again.
        View home = bar(root).findViewById(R.id.action_bar_home_button);
        home.performClick();
        host.settle(500, 2000);
        assertTrue(root.getActionBar().isShowing());
        home.performClick();
        host.settle(500, 2000);
        assertFalse(root.getActionBar().isShowing());

        bar(root).findViewById(R.id.action_bar_pop_popover_button).performClick();
        // The popover button starts its activity for a result with request code 1201.
        assertEquals(1201, shadowOf(root).getNextStartedActivityForResult().requestCode);

        // A root built outside the host restores TAB_INDEX, so it opens on favorites with tab 2
        // marked.
        Activity next = Robolectric.buildActivity(RootActivityTablet.class).setup().get();
        assertEquals(OfferType.FAVORITE.ordinal(), tabType(next));
        assertTrue(bar(next).findViewById(2).isSelected());
    }

    @Test
    public void landscapeListSelectsTheFirstRowAndTapsAndFavoriteStarsChangeTheDetail() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        ListView list = root.findViewById(R.id.content_listview);
        // Five offers plus one more row; the list opens with the first offer in the detail pane.
        assertEquals(5 + 1, list.getCount());
        assertEquals("Coffee for two", detail(root));
        // Tapping row 2 moves the detail to Spa day and paints that row in font_main as the
        // selection mark.
        list.performItemClick(list.getChildAt(2), 2, 2);
        host.settle(300, 3000);
        assertEquals("Spa day", detail(root));
        assertEquals(root.getColor(R.color.font_main),
                ((ColorDrawable) list.getChildAt(2).getBackground().getCurrent()).getColor());

        // A handed-in offer is selected first; a row tap after it shows that row.
        Activity handed = handOver(host, root, UPickManager.getInstance().getOffers().get(3), OfferType.UPICK);
        assertEquals("Free cinema ticket", detail(handed));
        ListView handedList = handed.findViewById(R.id.content_listview);
        handedList.performItemClick(handedList.getChildAt(0), 0, 0);
        host.settle(300, 3000);
        assertEquals("Coffee for two", detail(handed));
        root = handed;

        // Two favorites are saved before the favorites tab is opened, so it lists exactly those
        // two.
        Fresh.saveFavorites(host, "103", "104");
        tab(host, 2);
        list = root.findViewById(R.id.content_listview);
        assertEquals("Spa day", detail(root));
        // A star tap removes a favorite: the first removal leaves one row plus the extra one and
        // moves the detail to the remaining offer, and the second leaves the empty favorites
        // layout and a generic pane.
        list.getChildAt(0).findViewById(R.id.cell_offer_imageview_action_layout).performClick();
        host.settle(1000, 5000);
        assertEquals(1 + 1, list.getCount());
        assertEquals("Free cinema ticket", detail(root));
        list.getChildAt(0).findViewById(R.id.cell_offer_imageview_action_layout).performClick();
        host.settle(1000, 5000);
        assertTrue(pane(root) instanceof MainGenericFragment);
        assertEquals(View.VISIBLE, root.findViewById(R.id.offers_empty_layout).getVisibility());
        assertEquals(root.getString(R.string.empty_favorite_label),
                ((TextView) root.findViewById(R.id.offers_empty_label)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void portraitStripSelectsTheFirstCellAndTapsAndFavoriteStarsChangeTheDetail() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        LinearLayout strip = root.findViewById(R.id.offers_scrollview_child);
        // Cells sit at odd child indices among other children, so offer n is child 2n + 1: child 1
        // is the first offer and child 5 the third, Spa day.
        assertEquals(5 * 2 + 1, strip.getChildCount());
        assertTrue(strip.getChildAt(1).isSelected());
        TextView label = strip.getChildAt(1).findViewById(R.id.cell_offer_label_textview);
        // The first cell's label must be tall enough for all its lines and end inside the cell.
        assertTrue(label.getHeight() >= label.getLineCount() * label.getLineHeight()
                && label.getBottom() <= strip.getChildAt(1).getHeight());
        assertEquals("Coffee for two", detail(root));
        // Selecting a cell clears the mark on the cell that was selected before.
        strip.getChildAt(5).performClick();
        host.settle(300, 3000);
        assertTrue(strip.getChildAt(5).isSelected());
        assertFalse(strip.getChildAt(1).isSelected());
        assertEquals("Spa day", detail(root));

        Fresh.saveFavorites(host, "103", "104");
        tab(host, 2);
        strip = root.findViewById(R.id.offers_scrollview_child);
        assertEquals("Spa day", detail(root));
        // Removing the first favorite moves the detail to the remaining one, Free cinema ticket.
        strip.getChildAt(1).findViewById(R.id.cell_offer_imageview_action_layout).performClick();
        host.settle(500, 3000);
        assertEquals("Free cinema ticket", detail(root));
        // The cell after a removed one is the one a tap selects.
        strip.getChildAt(3).performClick();
        host.settle(300, 3000);
        assertTrue(strip.getChildAt(3).isSelected());
        // Removing the last favorite empties both the strip's detail and the manager's favorites
        // list.
        strip.getChildAt(3).findViewById(R.id.cell_offer_imageview_action_layout).performClick();
        host.settle(500, 3000);
        assertTrue(pane(root) instanceof MainGenericFragment);
        assertEquals(View.VISIBLE, root.findViewById(R.id.offers_empty_layout).getVisibility());
        assertTrue(UPickManager.getInstance().getFavorites().isEmpty());

        // A handed-in offer's position past the offers of a later fetch selects the first cell.
        Activity handed = handOver(host, root, UPickManager.getInstance().getOffers().get(3), OfferType.UPICK);
        assertEquals("Free cinema ticket", detail(handed));
        // Only category 1 stays activated, so the fetch started by fireUp returns one offer, and
        // the handed-in index 3 is out of range.
        for (Category category : UPickManager.getInstance().getUser().getCategories()) {
            category.setActivated(category.getId() == 1);
        }
        UPickManager.getInstance().fireUp();
        host.settle(300, 3000);
        strip = handed.findViewById(R.id.offers_scrollview_child);
        assertEquals(1 * 2 + 1, strip.getChildCount());
        assertTrue(strip.getChildAt(1).isSelected());
        assertEquals("Coffee for two", detail(handed));
    }

    @Test
    public void proPickShowsTheHighlightAndOpensChildrenAsDialogs() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        // Tab 1 shows the highlight itself in the detail pane, and its header must have a height,
        // not just text.
        tab(host, 1);
        assertEquals("Winter picks", detail(root));
        assertTrue(root.findViewById(R.id.offer_detail_container).findViewById(R.id.offer_detail_header_textview).getHeight() > 0);
        ListView list = root.findViewById(R.id.content_listview);
        assertEquals(3 + 1, list.getCount());
        // Children of a highlight open as a dialog fragment under FRAGMENT_OFFER_DETAIL instead of
        // replacing the detail pane.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle(300, 3000);
        OfferDetailFragment dialog = (OfferDetailFragment) root.getFragmentManager()
                .findFragmentByTag(OfferDetailFragment.FRAGMENT_OFFER_DETAIL);
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(Host.texts(dialog.getView()).contains("Hot chocolate"));

        Offer child = UPickManager.getInstance().getHighlights().get(0).getChild(0);
        // A child handed in with the HIGHLIGHTS type opens in the same dialog on the new root.
        Activity pushed = handOver(host, root, child, OfferType.HIGHLIGHTS);
        dialog = (OfferDetailFragment) pushed.getFragmentManager().findFragmentByTag(OfferDetailFragment.FRAGMENT_OFFER_DETAIL);
        assertTrue(Host.texts(dialog.getView()).contains("Ski rental"));

        // With no highlights left, reopening tab 1 leaves the generic fragment in the pane.
        UPickManager.getInstance().getHighlights().clear();
        tab(host, 1);
        assertTrue(pane(host.top()) instanceof MainGenericFragment);
    }

    @Test
    public void settingsActivitySavesFetchesAgainAndCloses() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        // On a tablet the popover opens SurveyActivity, with the survey in the list slot and the
        // generic fragment in the pane.
        bar(root).findViewById(R.id.action_bar_pop_popover_button).performClick();
        host.settle(500, 5000);
        Activity survey = host.top();
        assertTrue(survey instanceof SurveyActivity);
        assertTrue(survey.getFragmentManager().findFragmentById(R.id.offer_list) instanceof SurveyFragment);
        assertTrue(pane(survey) instanceof MainGenericFragment);

        // The stored user and the offers are cleared first, so the checks below can only pass if
        // the save writes the user again and refetches the five offers.
        UPickApplication.APPLICATION.removeResource(UPickApplication.SHARED_PREFERENCES_USER);
        UPickManager.getInstance().getOffers().clear();
        survey.findViewById(R.id.survey_button).performClick();
        host.settle(1000, 5000);
        assertTrue(survey.isDestroyed());
        assertEquals("se", Fresh.savedUser().getCountry());
        assertEquals(5, UPickManager.getInstance().getOffers().size());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port")
    public void onlyANearSquareDisplayFixesThePaneWeightsAndHidesTheLabel() throws Exception {
        Host host = Fresh.started();
        View label = host.top().findViewById(R.id.offers_scrollview_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        // At 800 by 1280 the label stays visible and the list keeps weight 1.
        assertEquals(1f, ((LinearLayout.LayoutParams) host.top().findViewById(R.id.offer_list).getLayoutParams()).weight, 0);

        android.view.Display display = ((android.view.WindowManager) host.top()
                .getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A 960 by 1280 display is a 0.75 ratio, against 0.625 before; tab 0 is opened again so
        // the layout reads the new size, hides the label and sets weights 3 and 10.
        shadowOf(display).setWidth(960);
        shadowOf(display).setHeight(1280);
        tab(host, 0);
        label = host.top().findViewById(R.id.offers_scrollview_label);
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(3f, ((LinearLayout.LayoutParams) host.top().findViewById(R.id.offer_list).getLayoutParams()).weight, 0);
        assertEquals(10f, ((LinearLayout.LayoutParams) host.top().findViewById(R.id.offer_detail_container).getLayoutParams()).weight, 0);
    }
}
