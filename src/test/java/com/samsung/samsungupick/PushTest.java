/*
 * Delivers push payloads as broadcasts and checks the notifications posted: their texts, big
 * picture, summary and actions, and what their tap and action intents do. A payload is JSON with a
 * title, an alert and an optional offer id, and the id is matched against the offers known to the
 * app. The notification list is read from the notification manager after each push, so within one
 * test it keeps the earlier notifications too.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.utilities.UPickApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Sends the payload as a broadcast limited to this package under com.parse.Data, settles for
     * up to ten seconds, and returns every notification posted so far, not only the new one.
     */
    private static List<Notification> push(Host host, String data) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        host.settle(1500, 10000);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Fires a tap or action intent as the system would, then settles so the started screen or the
     * server call has finished.
     */
    private static void send(Host host, PendingIntent intent) throws Exception {
        intent.send();
        host.settle(1000, 10000);
    }

    @Test
    public void anOfferPushShowsItsPictureAndActionsAndOpensTheOffer() throws Exception {
        Host host = Fresh.started();
        // With offer 102 the expanded notification shows the offer's own texts as big title and
        // summary, a picture, and two actions.
        List<Notification> shown = push(host, "{\"title\": \"New pick\", \"alert\": \"Have a look\", \"offer\": {\"id\": 102}}");
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("New pick", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Have a look", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SoundShop", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("20% off headphones", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, notification.actions.length);

        send(host, notification.contentIntent);
        assertTrue(host.top() instanceof OfferDetailActivityMobile);
        assertEquals("20% off headphones", PhoneScreensTest.header(host.top()));

        // A rotation that recreates the root under the offer does not open the offer again.
        ActivityController<? extends Activity> root = host.activities.get(host.activities.size() - 2);
        // The second-to-last controller must be the root lying under the detail that the tap
        // opened.
        assertTrue(root.get() instanceof RootActivityMobile);
        Configuration landscape = new Configuration(UPickApplication.APPLICATION.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape is pushed to the application before recreate, so the root is rebuilt as on a
        // real rotation.
        UPickApplication.APPLICATION.onConfigurationChanged(landscape);
        root.recreate();
        // Null means the recreated root started no activity, so the push's offer was not opened a
        // second time.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anOlderOfferPushKeepsItsOwnOfferBehindItsTapAndActions() throws Exception {
        Host host = Fresh.started();
        push(host, "{\"title\": \"First\", \"alert\": \"Look\", \"offer\": {\"id\": 102}}");
        Notification first = null;
        // The first notification is picked out by title, so the test does not rely on the order
        // the manager returns them in.
        for (Notification notification : push(host, "{\"title\": \"Second\", \"alert\": \"Look\", \"offer\": {\"id\": 103}}")) {
            if ("First".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                first = notification;
            }
        }
        // Action 0 of the first notification must favorite offer 102, not the later 103, showing
        // each notification keeps its own offer.
        send(host, first.actions[0].actionIntent);
        assertEquals("102", UPickManager.getInstance().getFavorites().get(0).getId());
        send(host, first.contentIntent);
        assertEquals("20% off headphones", PhoneScreensTest.header(host.top()));
    }

    @Test
    public void aTopLevelHighlightPushHasNoActions() throws Exception {
        Host host = Fresh.started();
        // Offer 200 is a top-level highlight, and its notification gets no action array at all, so
        // actions is null rather than empty.
        List<Notification> shown = push(host, "{\"title\": \"Picks\", \"alert\": \"Winter\", \"offer\": {\"id\": 200}}");
        assertNull(shown.get(0).actions);
    }

    @Test
    public void aPushWithoutOfferOrBeforeTheUserIsReadyIsPlain() throws Exception {
        // The host is only installed, not started, so the offer in this payload is not used: the
        // notification is plain, has no actions and keeps the alert as its text.
        Host host = Fresh.host();
        List<Notification> shown = push(host, "{\"title\": \"Hello\", \"alert\": \"Offers soon\", \"offer\": {\"id\": 102}}");
        assertEquals(1, shown.size());
        assertNull(shown.get(0).actions);
        assertEquals("Offers soon", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        host = Fresh.started();
        shown = push(host, "{\"title\": \"Hello\", \"alert\": \"Plain\"}");
        // Two, because the plain notification from before the start is still listed beside the new
        // one.
        assertEquals(2, shown.size());
    }

    @Test
    public void aPushMissingItsTextsOrItsOfferPostsNothing() throws Exception {
        Host host = Fresh.started();
        // A payload missing its alert or its title, or naming an id not among the offers, posts
        // nothing; each list is empty, so none of the three added a notification.
        assertTrue(push(host, "{\"title\": \"No alert\"}").isEmpty());
        assertTrue(push(host, "{\"alert\": \"No title\"}").isEmpty());
        assertTrue(push(host, "{\"title\": \"Gone\", \"alert\": \"Gone\", \"offer\": {\"id\": 999}}").isEmpty());
    }

    @Test
    public void favoriteAndRedeemActionsSaveAndClaimTheOffer() throws Exception {
        Host host = Fresh.started();
        Notification notification = push(host, "{\"title\": \"New\", \"alert\": \"Look\", \"offer\": {\"id\": 101}}").get(0);
        // Action 0 favorites the offer and shows the same toast as the star on the detail screen.
        send(host, notification.actions[0].actionIntent);
        assertEquals(UPickApplication.APPLICATION.getString(R.string.toast_favorite_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("101", UPickManager.getInstance().getFavorites().get(0).getId());

        // Action 1 redeems: it opens the offer's page with its code and claims the offer into
        // history.
        send(host, notification.actions[1].actionIntent);
        assertEquals("http://bean.example/offer?code=BEAN2", host.outside.get(0).getDataString());
        assertEquals("101", UPickManager.getInstance().getHistory().get(0).getId());

        // After fetching again the server holds exactly one favorite and one history entry, so
        // each action saved once.
        UPickManager.getInstance().fireUp();
        host.settle(300, 3000);
        assertEquals(1, UPickManager.getInstance().getFavorites().size());
        assertEquals(1, UPickManager.getInstance().getHistory().size());
    }
}
