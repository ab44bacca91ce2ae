/*
 * Drives the phone survey screen from a freshly started app and checks what saving it stores and
 * where it leads. Each test opens the screen through survey. It then reads row checkboxes by their
 * child position in the list, and settles the host after each click that may change other rows.
 * The first test saves categories, a country and the push switch, then reopens the screen to see
 * the saved state. The others stop the host's server to get the categories error toast, or launch
 * with a SIM country of us and check that saving is refused.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.samsung.samsungupick.fragments.HomeFragmentMobile;
import com.samsung.samsungupick.fragments.SurveyFragment;
import com.samsung.samsungupick.fragments.dialogs.SelectCountryDialogFragment;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall h1400dp qualifier gives the list room to lay out the rows that row reaches by child
 * index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SettingsTest {

    /**
     * Opens drawer item 4 and asserts that the content is the survey fragment before returning its
     * list, so a wrong drawer index fails here rather than as a null list later.
     */
    private static ListView survey(Host host) {
        PhoneScreensTest.drawerItem(host, 4);
        assertTrue(PhoneScreensTest.content(host.top()) instanceof SurveyFragment);
        return host.top().findViewById(R.id.survey_listview);
    }

    /**
     * getChildAt counts laid-out children, not adapter positions, so position matches an adapter
     * row only while the list has not scrolled.
     */
    private static CheckBox row(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.survey_activated_checkbox);
    }

    @Test
    public void settingsSaveCategoriesCountryAndPushThenFetchAgainAndGoHome() throws Exception {
        Host host = Fresh.started();
        ListView list = survey(host);
        List<String> texts = Host.texts(list);
        // The list holds both category names and the current country, Sweden, which the save later
        // replaces.
        assertTrue(texts.toString(), texts.containsAll(List.of("Food", "Electronics", "Home", "Sweden")));
        // A new user starts with every category activated, so row 2 begins checked.
        assertTrue(row(list, 2).isChecked());

        // Row 1 drives row 2: unchecking it clears row 2 and checking it again restores it.
        // Clicking row 3 afterwards leaves row 1 unchecked, with no settle before the check.
        row(list, 1).performClick();
        host.settle(300, 2000);
        assertFalse(row(list, 2).isChecked());
        row(list, 1).performClick();
        host.settle(300, 2000);
        assertTrue(row(list, 2).isChecked());
        row(list, 3).performClick();
        assertFalse(row(list, 1).isChecked());

        // The footer label opens the country picker, which is found among the fragments by its
        // type because no tag is used here.
        host.top().findViewById(R.id.survey_footer_label_container).performClick();
        host.settle(300, 2000);
        SelectCountryDialogFragment countries = (SelectCountryDialogFragment)
                host.top().getFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof SelectCountryDialogFragment).findFirst().get();
        ListView choices = ((AlertDialog) countries.getDialog()).getListView();
        // Picking item 2 sets the sublabel to Finland, and the save below is expected to store its
        // code, fi.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        host.settle(300, 2000);
        assertEquals("Finland", ((TextView) host.top().findViewById(R.id.survey_sublabel_textview)).getText().toString());

        ((Switch) host.top().findViewById(R.id.survey_push_switch)).setChecked(false);
        host.top().findViewById(R.id.survey_button).performClick();
        host.settle(1000, 5000);

        // The saved user, the Parse installation and the manager's copy are each checked, so a
        // save that updates only one of them fails.
        User user = Fresh.savedUser();
        assertEquals("fi", user.getCountry());
        assertFalse(user.isPushEnabled());
        assertFalse(user.getCategories().get(1).isActivated());
        assertTrue(user.getCategories().get(0).isActivated());
        assertEquals("fi", ParseInstallation.getCurrentInstallation().getString("country"));
        // After saving, the app returns to the home list, and its header is no longer one of the
        // start's offers, which shows that offers were fetched again.
        assertTrue(PhoneScreensTest.content(host.top()) instanceof HomeFragmentMobile);
        assertEquals("Sauna evening", PhoneScreensTest.header(host.top()));

        // Coming back shows what was saved, and leaves the user's categories as saved.
        list = survey(host);
        // Reopening reflects the saved choices rather than the defaults that a new user gets.
        assertTrue(row(list, 2).isChecked());
        assertFalse(row(list, 3).isChecked());
        assertFalse(row(list, 1).isChecked());
        // Showing the screen again must not alter the manager's categories as they were saved.
        assertFalse(UPickManager.getInstance().getUserCategories().get(1).isActivated());
        assertTrue(UPickManager.getInstance().getUserCategories().get(0).isActivated());
    }

    @Test
    public void categoriesThatCannotBeLoadedAreReported() throws Exception {
        Host host = Fresh.started();
        // With the server stopped, the category load inside survey fails and must surface as a
        // toast, not a crash.
        Host.stopServer();
        try {
            survey(host);
            assertEquals(host.top().getString(R.string.toast_error_categories), ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is restarted in finally, so a failed assertion does not leave it down for
            // the next test.
            Host.server();
        }
    }

    @Test
    public void savingWithoutAKnownCountryAsksForOne() throws Exception {
        // The SIM country is set to us before the app launches, so the new user is created with
        // it.
        Host.install();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("us");
        Host host = Fresh.launched();
        survey(host);
        Activity root = host.top();
        // Saving without a known country is refused with a toast, and the user keeps us and all of
        // its activated categories.
        root.findViewById(R.id.survey_button).performClick();
        assertEquals(root.getString(R.string.toast_survey_no_country), ShadowToast.getTextOfLatestToast());
        assertEquals("us", Fresh.savedUser().getCountry());
        for (Category category : UPickManager.getInstance().getUserCategories()) {
            assertTrue(category.isActivated());
        }
    }
}
