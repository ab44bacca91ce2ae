/*
 * Drives the phone drawer of the started root activity through Host. The first test toggles the
 * drawer from the home icon and opens each of the five screen items in turn, checking the content
 * fragment, the drawer state and the action-bar title. The second test picks the FAQ item and
 * expects a browser intent instead of a screen change.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.samsung.samsungupick.fragments.FavoritesFragment;
import com.samsung.samsungupick.fragments.HistoryFragment;
import com.samsung.samsungupick.fragments.HomeFragmentMobile;
import com.samsung.samsungupick.fragments.OfferHighlightFragment;
import com.samsung.samsungupick.fragments.SurveyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void homeIconTogglesTheDrawerAndItsItemsShowTheirScreens() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        DrawerLayout drawer = root.findViewById(R.id.drawer_layout);
        ListView items = root.findViewById(R.id.drawer_listview);
        assertTrue(PhoneScreensTest.content(root) instanceof HomeFragmentMobile);

        shadowOf(root).clickMenuItem(android.R.id.home);
        // A quiet time of 700 ms lets the drawer slide finish, since the slide advances while Host
        // draws frames; 3000 ms is the upper bound.
        host.settle(700, 3000);
        assertTrue(drawer.isDrawerOpen(items));
        shadowOf(root).clickMenuItem(android.R.id.home);
        host.settle(700, 3000);
        assertFalse(drawer.isDrawerOpen(items));

        Class<?>[] screens = {HomeFragmentMobile.class, OfferHighlightFragment.class, FavoritesFragment.class,
                HistoryFragment.class, SurveyFragment.class};
        // Walks the items from last to first, so the loop ends on index 0 and leaves the home
        // screen showing.
        for (int i = screens.length - 1; i >= 0; i--) {
            shadowOf(root).clickMenuItem(android.R.id.home);
            host.settle(700, 3000);
            // Each item is selected only after the drawer has been opened again, which is why the
            // drawer must be closed afterwards.
            items.performItemClick(items.getChildAt(i), i, i);
            host.settle(700, 3000);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(PhoneScreensTest.content(root)));
            assertFalse(drawer.isDrawerOpen(items));
            // Only items 2 and 3, Favorites and History, put the item's own label in the title;
            // the other screens leave it empty.
            assertEquals(i == 2 || i == 3 ? items.getItemAtPosition(i) : "", root.getActionBar().getTitle());
        }
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_frame).getVisibility());
    }

    @Test
    public void faqOpensTheBrowserForTheUsersCountryAndKeepsTheScreen() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        ListView items = root.findViewById(R.id.drawer_listview);
        // Index 5 is the first item after the five screen items.
        items.performItemClick(items.getChildAt(5), 5, 5);
        host.settle(700, 3000);
        Intent browser = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The FAQ address is built from R.string.faq_url and the user's country, which is "se" for
        // this started app. The home fragment stays in place because the page opens outside the
        // app.
        assertEquals(root.getString(R.string.faq_url, "se"), browser.getDataString());
        assertTrue(PhoneScreensTest.content(root) instanceof HomeFragmentMobile);
    }
}
