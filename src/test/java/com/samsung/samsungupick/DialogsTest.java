/*
 * Tests the terms disclaimer and the push dialog shown over RootActivityMobile. The root helper
 * opens the activity for a user with a saved token, and the dialog helper finds each dialog
 * fragment by its tag. The tests check that accepting stores the terms version and moves on to the
 * push dialog, and that cancelling finishes the activity. They also check that the push dialog
 * writes the user only when the switch was changed.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.utilities.UPickApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Host.install runs before the activity is built, so permissions and the device id are in
     * place. Idling the main looper runs the work the activity queued, so the dialog fragments are
     * attached before the caller looks them up.
     */
    private static Activity root() throws Exception {
        Host.install();
        Fresh.saveUser("token");
        Activity root = Robolectric.buildActivity(RootActivityMobile.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /**
     * Returns null when no fragment with that tag is attached; the check on the second root
     * activity relies on this.
     */
    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void acceptNeedsTheBoxCheckedAndStoresTheVersionThenShowsThePushDialog() throws Exception {
        Activity root = root();
        DialogFragment terms = dialog(root, "disclaimer");
        assertTrue(terms.getDialog().isShowing());
        // The body's links point at the terms and privacy pages for the device's locale.
        Spanned body = (Spanned) ((TextView) terms.getDialog().findViewById(R.id.disclaimer_body_textview)).getText();
        URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
        assertEquals("http://www.vendor.example/en/upick/terms.html", links[0].getURL());
        assertEquals("http://m.vendor.example/en/info/privacy.html", links[1].getURL());
        android.widget.Button accept = terms.getDialog().findViewById(R.id.disclaimer_accept_button);
        android.widget.CheckBox box = terms.getDialog().findViewById(R.id.disclaimer_checkbox);
        // Accept stays disabled until the box is checked. Two clicks return it to disabled, and
        // the third click leaves the box checked before accept is pressed.
        assertFalse(accept.isEnabled());
        box.performClick();
        assertTrue(accept.isEnabled());
        box.performClick();
        assertFalse(accept.isEnabled());
        box.performClick();
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The -1 default would show up if accepting had stored nothing.
        assertEquals(45, UPickApplication.APPLICATION.getSharedPreferences()
                .getInt(UPickApplication.SHARED_PREFERENCES_TERMS_VERSION_CODE, -1));
        assertFalse(UPickApplication.APPLICATION.showTerms());
        assertTrue(dialog(root, "pushdisclaimer").getDialog().isShowing());
        assertFalse(root.isFinishing());

        // Accepted terms are not asked for again.
        Activity again = Robolectric.buildActivity(RootActivityMobile.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No "disclaimer" fragment is added once the stored version counts as accepted.
        assertNull(dialog(again, "disclaimer"));
    }

    /**
     * With nothing stored and with 44, the terms still show. With 46 they do not, and the first
     * test shows that storing 45 already hides them.
     */
    @Test
    public void termsShowWhileTheStoredVersionIsBelowTheLastUpdate() throws Exception {
        Host.install();
        UPickApplication app = UPickApplication.APPLICATION;
        assertTrue(app.showTerms());
        app.getSharedPreferences().edit().putInt(UPickApplication.SHARED_PREFERENCES_TERMS_VERSION_CODE, 44).commit();
        assertTrue(app.showTerms());
        app.getSharedPreferences().edit().putInt(UPickApplication.SHARED_PREFERENCES_TERMS_VERSION_CODE, 46).commit();
        assertFalse(app.showTerms());
    }

    @Test
    public void cancellingTheTermsFinishesTheRootActivity() throws Exception {
        Activity root = root();
        dialog(root, "disclaimer").getDialog().findViewById(R.id.disclaimer_cancel_button).performClick();
        // Cancelling the terms leaves no usable screen, so the root activity must be finishing.
        assertTrue(root.isFinishing());
    }

    @Test
    public void pushDialogSavesOnlyAChangedSetting() throws Exception {
        Activity root = root();
        UPickApplication.popFollowUpDialog(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored user is removed so the next check can tell whether OK wrote anything. An
        // unchanged switch must leave the user absent.
        UPickApplication.APPLICATION.removeResource(UPickApplication.SHARED_PREFERENCES_USER);
        AlertDialog push = (AlertDialog) dialog(root, "pushdisclaimer").getDialog();
        // The neutral button confirms the push dialog here.
        push.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Fresh.savedUser());

        UPickApplication.popFollowUpDialog(root);
        shadowOf(Looper.getMainLooper()).idle();
        push = (AlertDialog) dialog(root, "pushdisclaimer").getDialog();
        ((Switch) push.findViewById(R.id.disclaimer_push_switch)).setChecked(false);
        // After switching push off, the saved user, the manager's in-memory user and the Parse
        // installation must all agree that push is off.
        push.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Fresh.savedUser().isPushEnabled());
        assertFalse(UPickManager.getInstance().getUser().isPushEnabled());
        assertFalse(ParseInstallation.getCurrentInstallation().getBoolean("pushEnabled"));

        // The switch opens on the stored setting, so OK alone keeps push off.
        UPickApplication.popFollowUpDialog(root);
        shadowOf(Looper.getMainLooper()).idle();
        push = (AlertDialog) dialog(root, "pushdisclaimer").getDialog();
        // The switch is left untouched this time. If it opened on the default, push would turn
        // back on.
        push.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Fresh.savedUser().isPushEnabled());
    }
}
