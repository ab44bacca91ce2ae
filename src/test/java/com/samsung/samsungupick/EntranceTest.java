/*
 * Tests how MainActivity takes the user in. The tests cover country detection, a returning user
 * skipping the login, a server that drops each connection, the content fetch and its cache, and
 * the splash timeout. They also cover races where a late fetch or login answer must not start
 * anything more, a widget loading during login, and the Play Services dialog. Several tests hold
 * the stub server's lock to keep a request unanswered while they act.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.models.CacheHolder;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.UPickApplication;
import com.samsung.samsungupick.widget.StackWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntranceTest {

    /**
     * A Gson type for the offer cache, keyed by offer id as a string. The same type writes the
     * seeded cache and reads back what the app kept.
     */
    private static final Type CACHE = new TypeToken<HashMap<String, CacheHolder>>() {
    }.getType();

    @Test
    public void countryComesFromTheSimThenTheNetworkUnlessCdmaThenTheLocale() throws Exception {
        Host.install();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        Locale locale = Locale.getDefault();
        // The expected country comes from the SIM if set ("FI" gives "fi"), else from the network
        // ("DK" gives "dk"). A CDMA phone skips the network and uses the locale ("NO" gives "no").
        // With neither SIM nor network on GSM, the result is "se" even though the locale is US.
        String[][] cases = {
                // sim, network, phone type, locale, expected
                {"FI", "DK", "gsm", "US", "fi"},
                {"", "DK", "gsm", "US", "dk"},
                {"", "DK", "cdma", "NO", "no"},
                {"", "", "gsm", "US", "se"},
        };
        // Locale.setDefault changes the whole JVM, so the finally block restores it for the tests
        // that follow.
        try {
            for (String[] c : cases) {
                shadowOf(telephony).setSimCountryIso(c[0]);
                shadowOf(telephony).setNetworkCountryIso(c[1]);
                shadowOf(telephony).setPhoneType(c[2].equals("cdma")
                        ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM);
                Locale.setDefault(new Locale("en", c[3]));
                // Each row starts without a stored user, so a new user is created and its country
                // is chosen again.
                UPickApplication.APPLICATION.removeResource(UPickApplication.SHARED_PREFERENCES_USER);
                TestUPickApplication.newProcess();
                // Creating the activity is enough: the saved user already carries the country
                // after onCreate.
                Robolectric.buildActivity(MainActivity.class).create();
                assertEquals(c[4], Fresh.savedUser().getCountry());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void returningUserGoesStraightToTheSplashWithoutLogin() throws Exception {
        Fresh.started();
        String token = Fresh.savedUser().getToken();
        TestUPickApplication.newProcess();
        ShadowDialog.reset();

        Host host = new Host();
        host.launch();
        // The latest dialog showing is not a ProgressDialog, so no login loading dialog was opened
        // for a user who already has a token.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle(1000, 20000);

        assertTrue(host.top() instanceof RootActivityMobile);
        assertEquals(token, Fresh.savedUser().getToken());
        // The five offers show that the fetch ran with the kept token.
        assertEquals(5, UPickManager.getInstance().getOffers().size());
    }

    @Test
    public void failingServerClosesTheLoadingDialogAndShowsTheContent() throws Exception {
        Host host = Fresh.host();
        int port = Host.server().getPort();
        // Stopping the server frees its port. The dropping listener then takes that same port, so
        // the app's configured URL reaches it.
        Host.stopServer();
        // In its place, a listener that drops each connection after a moment.
        ServerSocket dropping = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread dropper = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = dropping.accept();
                    Thread.sleep(300);
                    socket.close();
                }
            } catch (Exception e) {
                // closed
            }
        });
        dropper.start();
        try {
            Activity main = host.launch();
            host.settle(3000, 10000);

            assertTrue(host.top() instanceof MainActivity);
            // Every ProgressDialog ever shown must be closed by now, not only the latest one.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }
            assertEquals(View.VISIBLE, main.findViewById(android.R.id.content).getVisibility());
            // After the failure no further activity is started; MainActivity's own content becomes
            // visible instead.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            dropping.close();
            // The port is free only once the accept under way has returned.
            dropper.join();
            // Host.server restarts the stub on the port it used before, so the tests that follow
            // find it at the same URL.
            Host.server();
        }
    }

    @Test
    public void fetchFillsTheListsAndMarksMovedOffersDirtyUntilLoadedOnce() throws Exception {
        // Offer 101 is still valid and offer 102 has already expired. Both are seeded into the
        // cache before the app starts, so the fetch must reconcile them with the server's content.
        Offer moved = new Offer();
        moved.setPublicationDate(date(2026, 1));
        moved.setValidTo(date(2027, 1));
        Offer expired = new Offer();
        expired.setPublicationDate(date(2026, 1));
        expired.setValidTo(date(2026, 1));
        HashMap<String, CacheHolder> cache = new HashMap<>();
        cache.put("101", new CacheHolder(moved));
        cache.put("102", new CacheHolder(expired));
        UPickApplication.APPLICATION.saveResource(UPickApplication.SHARED_PREFERENCES_CONTENT_CACHE,
                ResourceManager.toJson(cache, CACHE));

        Host host = Fresh.started();
        UPickManager manager = UPickManager.getInstance();
        // Checks what the stub serves: five offers and one highlight with three children.
        // Favorites and history are empty, and the stored content holds the same five offers.
        assertEquals(5, manager.getOffers().size());
        assertEquals(1, manager.getHighlights().size());
        assertEquals(3, manager.getHighlights().get(0).getChildren().size());
        assertTrue(manager.getFavorites().isEmpty());
        assertTrue(manager.getHistory().isEmpty());
        assertEquals(5, ResourceManager.parseArray(UPickApplication.APPLICATION.getSharedPreferences()
                .getString(UPickApplication.SHARED_PREFERENCES_CONTENT, null)).size());

        HashMap<String, CacheHolder> kept = ResourceManager.fromJson(UPickApplication.APPLICATION
                .getSharedPreferences().getString(UPickApplication.SHARED_PREFERENCES_CONTENT_CACHE, null), CACHE);
        // The cache drops 102, while 101 is kept with its new publication date.
        assertFalse(kept.containsKey("102"));
        // Year and month are folded into one number, year × 12 + month, so one assertion checks
        // both. December 2026 gives 2026 × 12 + 11 = 24323.
        assertEquals(2026 * 12 + Calendar.DECEMBER, kept.get("101").getPublicationDate().get(Calendar.YEAR) * 12
                + kept.get("101").getPublicationDate().get(Calendar.MONTH));

        // The phone home shows offer 101 in its header, so its detail image was loaded once.
        Offer offer = manager.getOffers().get(0);
        assertEquals(Boolean.FALSE, offer.getDirtyMap().get(Image.DETAIL));
        assertEquals(Boolean.TRUE, offer.getDirtyMap().get(Image.LIST));
        // Loading the LIST image clears only that kind's dirty flag.
        offer.loadImage(host.top(), Image.LIST, new ImageView(host.top()));
        assertEquals(Boolean.FALSE, offer.getDirtyMap().get(Image.LIST));
        // The widget's first offer also reports LIST as loaded, while WIDGET_PORTRAIT stays dirty
        // because it was never drawn.
        assertEquals(Boolean.FALSE, manager.getWidgetOffers().get(0).getDirtyMap().get(Image.LIST));
        assertEquals(Boolean.TRUE, manager.getWidgetOffers().get(0).getDirtyMap().get(Image.WIDGET_PORTRAIT));
    }

    /**
     * Checks that the splash moves on by itself when the fetch gets no answer for a user whose
     * saved token is "refused".
     */
    @Test
    public void splashStartsTheRootAfterItsTimeoutWhenTheFetchDoesNotAnswer() throws Exception {
        Host.install();
        Fresh.saveUser("refused");
        TestUPickApplication.newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        // 40 rounds of 25 ms give about one second of real time, with the looper idled each round
        // so any result can arrive. No activity may start in that time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Moving the looper clock ten seconds ahead passes the splash timeout, and the root
        // activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivityMobile.class.getName(), root.getComponent().getClassName());
    }

    @Test
    public void aFetchFinishingAfterTheSplashTimeoutStartsNoSecondRoot() throws Exception {
        Fresh.started();
        TestUPickApplication.newProcess();
        // The stub server answers under its own lock, so holding it keeps the fetch unanswered
        // until the splash has timed out.
        synchronized (Host.server()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // Once the lock is released the held fetch can finish. Exactly one root start must be
        // queued, so the late answer adds no second one.
        TestUPickApplication.drain();
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivityMobile.class.getName(), root.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cancellingTheLoadingDialogDuringLoginStartsNothingMore() throws Exception {
        Host.install();
        // Login stays unanswered while the dialog is cancelled.
        synchronized (Host.server()) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog) {
                    // Cancels only the loading dialog of the login that is still waiting.
                    dialog.cancel();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.get().isFinishing());
        }
        TestUPickApplication.drain();
        // After the held login finally answers, the finished activity starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aWidgetLoadingDuringTheFirstLoginKeepsTheNewToken() throws Exception {
        Host host = Fresh.host();
        // The widget loads while login is still unanswered.
        synchronized (Host.server()) {
            host.launch();
            // Only the widget factory's onCreate runs, while login is still held, so the widget
            // loads at the same moment the first login is waiting.
            Robolectric.setupService(StackWidgetService.class)
                    .onGetViewFactory(new Intent(RuntimeEnvironment.getApplication(), StackWidgetService.class))
                    .onCreate();
        }
        host.settle(1000, 20000);
        assertTrue(host.top() instanceof RootActivityMobile);
        // The token from the login survives the widget's concurrent load.
        assertNotNull(Fresh.savedUser().getToken());
    }

    @Test
    public void playServicesDialogOrItsCancelledRecoveryFinishesTheActivity() throws Exception {
        Host.install();
        Fresh.saveUser("refused");
        TestUPickApplication.newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With a "refused" token the newest dialog is the Play Services one; cancelling it must
        // finish the activity.
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());
        playServices.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A cancelled result for that request code shows the gms error toast and finishes the
        // activity.
        second.onActivityResult(1203, Activity.RESULT_CANCELED, null);
        assertEquals(second.getString(R.string.toast_error_gms), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based month, on the first day with the
     * time fields cleared. For example, date(2026, 1) is 1 January 2026 at 00:00.
     */
    private static Calendar date(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar;
    }
}
