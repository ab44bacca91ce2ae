/*
 * Checks the first start of the app against the host's stub server. On a phone, the new user is
 * saved with country se, category ids 1 to 9 all activated and a token. The Parse installation
 * gets the matching country, a mobile platform, push enabled and the nine categories, and the
 * mobile root shows offers. Under xlarge-land, the tablet root starts instead, filling both the
 * offer list and the detail pane.
 */
package com.samsung.samsungupick;

import com.parse.ParseInstallation;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.User;
import com.samsung.samsungupick.tablet.activities.RootActivityTablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsSavedLoggedInAndReachesThePhoneHomeList() throws Exception {
        Host host = Fresh.started();

        User user = Fresh.savedUser();
        assertEquals("se", user.getCountry());
        // The ids stay in order 1 through 9, and the installation below carries the same nine
        // categories.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), user.getCategoryIds());
        for (Category category : user.getCategories()) {
            assertTrue(category.isActivated());
        }
        assertNotNull(user.getToken());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals("se", installation.getString("country"));
        assertEquals("mobile", installation.getString("devicePlatform"));
        assertEquals(true, installation.getBoolean("pushEnabled"));
        assertEquals(9, installation.getList("categories").size());
        // No operator key is written to the installation.
        assertFalse(installation.containsKey("operator"));

        assertTrue(host.top() instanceof RootActivityMobile);
        // The texts are read from the whole decor view, so an offer anywhere in the window counts.
        List<String> texts = Host.texts(host.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Coffee for two"));
        assertTrue(texts.toString(), texts.contains("20% off headphones"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartFillsTheListAndTheDetailPane() throws Exception {
        Host host = Fresh.started();

        assertTrue(host.top() instanceof RootActivityTablet);
        // The list pane and the detail pane are read separately, so both must be filled on start.
        List<String> list = Host.texts(host.top().findViewById(R.id.offer_list));
        assertTrue(list.toString(), list.containsAll(Arrays.asList("Coffee for two", "20% off headphones",
                "Spa day", "Free cinema ticket")));
        List<String> detail = Host.texts(host.top().findViewById(R.id.offer_detail_container));
        assertTrue(detail.toString(), detail.contains("BEAN2"));
    }
}
