/*
 * Walks the phone root screen after a fresh start: home with its header offer and list, the empty
 * state, and the drawer entries for highlights, favorites and history. Drawer rows are clicked by
 * position, so the tests expect positions 1, 2 and 3 to open highlights, favorites and history.
 * Tests that change favorites or history call fireUp afterwards to confirm the change reached the
 * server, and switch screens when a list has to be rebuilt.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.fragments.FavoritesFragment;
import com.samsung.samsungupick.fragments.OfferDetailFragment;
import com.samsung.samsungupick.fragments.OfferHighlightFragment;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.models.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    /**
     * The fragment placed in the root's content frame, which the drawer replaces on each choice.
     */
    static Fragment content(Activity root) {
        return root.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Clicks the drawer row at this position, passing the position as the id too, then settles
     * long enough for the content fragment to be swapped.
     */
    static void drawerItem(Host host, int position) {
        ListView items = host.top().findViewById(R.id.drawer_listview);
        items.performItemClick(items.getChildAt(position), position, position);
        host.settle(700, 3000);
    }

    /**
     * Also used by PushTest to read the offer title on whatever detail screen is on top.
     */
    static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.offer_detail_header_textview)).getText().toString();
    }

    @Test
    public void homeShowsTheFirstOfferInItsHeaderAndOpensRowsInTheDetailScreen() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        Fragment headerFragment = root.getFragmentManager().findFragmentById(R.id.fragment_listview_header);
        assertTrue(headerFragment instanceof OfferDetailFragment);
        assertEquals("Coffee for two", header(root));
        ListView list = root.findViewById(R.id.listview);
        // Six rows, written as 1 + 4 + 1, and asserted again after the fetch below to show the
        // count is unchanged.
        assertEquals(1 + 4 + 1, list.getCount());

        // Clicking row 1 must start the detail activity for that row's offer rather than swap a
        // fragment inside the root.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle(500, 5000);
        assertTrue(host.top() instanceof OfferDetailActivityMobile);
        assertEquals("20% off headphones", header(host.top()));

        // A fetch that lands after home's state was saved under the detail screen keeps its rows.
        host.activities.get(0).saveInstanceState(new Bundle());
        // host.activities.get(0) is the root controller, and list still refers to its ListView, so
        // the fetch below is checked on the screen whose state was saved.
        UPickManager.getInstance().fireUp();
        host.settle(300, 3000);
        assertEquals(1 + 4 + 1, list.getCount());
    }

    @Test
    public void homeWithoutOffersShowsTheEmptyView() throws Exception {
        Fresh.started();
        // Every category is turned off and the user saved, so the launch below reads a user who
        // has chosen no categories.
        for (Category category : UPickManager.getInstance().getUser().getCategories()) {
            category.setActivated(false);
        }
        UPickManager.getInstance().saveUser();
        // A new process is started before launching again, so the root is rebuilt from the saved
        // user rather than from memory.
        TestUPickApplication.newProcess();
        Host host = Fresh.launched();
        assertEquals(View.VISIBLE, host.top().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void highlightsShowTheFirstHighlightOverItsChildrenWhichOpenTheirDetail() throws Exception {
        Host host = Fresh.started();
        drawerItem(host, 1);
        Activity root = host.top();
        assertTrue(content(root) instanceof OfferHighlightFragment);
        List<String> texts = Host.texts(root.findViewById(R.id.content_frame));
        // texts.toString() is the failure message, listing everything shown when an expected title
        // is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Winter picks", "Ski rental", "Hot chocolate")));

        ListView list = root.findViewById(R.id.listview);
        // Clicking a child row must open the detail activity for that child's offer.
        list.performItemClick(list.getChildAt(2), 2, 2);
        host.settle(500, 5000);
        assertTrue(host.top() instanceof OfferDetailActivityMobile);
        assertEquals("Hot chocolate", header(host.top()));
    }

    @Test
    public void favoritesStarTakesTheOfferOffTheServerListAndTheRow() throws Exception {
        Host host = Fresh.started();
        UPickManager manager = UPickManager.getInstance();
        // Saves the third fetched offer as a favorite and fetches again, so the favorites screen
        // starts with exactly one row.
        Fresh.saveFavorites(host, manager.getOffers().get(2).getId());
        assertEquals(1, manager.getFavorites().size());

        drawerItem(host, 2);
        Activity root = host.top();
        assertTrue(content(root) instanceof FavoritesFragment);
        ListView list = root.findViewById(R.id.listview);
        assertEquals(1, list.getCount());
        // Tapping the row's action area removes the favorite; the longer settle lets the row
        // disappear and the empty layout show.
        list.getChildAt(0).findViewById(R.id.cell_offer_imageview_action_layout).performClick();
        host.settle(1000, 5000);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.offers_empty_layout).getVisibility());

        manager.fireUp();
        host.settle(300, 3000);
        assertTrue(manager.getFavorites().isEmpty());
    }

    @Test
    public void historyListsClaimedOffersAndOpensThem() throws Exception {
        Host host = Fresh.started();
        drawerItem(host, 3);
        // Before anything is claimed, history shows the empty layout with the history label.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.offers_empty_layout).getVisibility());
        assertEquals(host.top().getString(R.string.empty_history_label),
                ((TextView) host.top().findViewById(R.id.offers_empty_label)).getText().toString());

        UPickManager manager = UPickManager.getInstance();
        // Claims the fourth fetched offer through the manager, then fetches again so the server
        // history holds it.
        manager.updateOffer(OfferType.HISTORY, manager.getOffers().get(3), false, null);
        host.settle(300, 3000);
        manager.fireUp();
        host.settle(300, 3000);
        // Switching to home and back reopens history, so its list is built from the freshly
        // fetched data.
        drawerItem(host, 0);
        drawerItem(host, 3);
        ListView list = host.top().findViewById(R.id.listview);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle(500, 5000);
        assertEquals("Free cinema ticket", header(host.top()));
    }
}
