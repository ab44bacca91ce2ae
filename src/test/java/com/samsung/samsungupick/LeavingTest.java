/*
 * Checks when the phone root screen ends itself on stop: a plain pause and stop finishes it, while
 * leaving for an offer detail, the survey, the FAQ or a rotation keeps it alive. Each case builds
 * its own host or root controller and then pauses and stops it by hand, checking isFinishing
 * afterwards.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.utilities.UPickApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    /**
     * setup drives the new root through create, start and resume, so a test can then pause and
     * stop it by hand.
     */
    private static ActivityController<RootActivityMobile> root() {
        return Robolectric.buildActivity(RootActivityMobile.class).setup();
    }

    @Test
    public void stoppingTheRootFinishesIt() throws Exception {
        Host.install();
        Fresh.saveUser("token");
        ActivityController<RootActivityMobile> root = root();
        // Nothing is started on top of the root here, which is the one case where the stop is
        // expected to finish it.
        root.pause().stop();
        assertTrue(root.get().isFinishing());
    }

    @Test
    public void anOfferDetailSurveyFaqOrRotationKeepsTheRoot() throws Exception {
        Host host = Fresh.started();
        Activity root = host.top();
        // The offer at index 1 goes into the "offer" extra as JSON, the same form the detail
        // screen is opened with in OfferDetailTest.
        Intent detail = new Intent(root, OfferDetailActivityMobile.class)
                .putExtra("offer", ResourceManager.toJson(UPickManager.getInstance().getOffers().get(1)));
        host.start(detail);
        assertFalse(root.isFinishing());
        // Closing the detail and settling must bring back the very same root instance, showing it
        // was kept rather than recreated.
        host.top().finish();
        host.settle(200, 2000);
        assertTrue(host.top() == root);

        host.start(new Intent(root, SurveyActivity.class));
        assertFalse(root.isFinishing());

        ActivityController<RootActivityMobile> faq = root();
        // The FAQ URL is generated between setup and stop, and the stop that follows is expected
        // to leave this root running.
        UPickApplication.APPLICATION.generateFAQURL();
        faq.pause().stop();
        assertFalse(faq.get().isFinishing());

        ActivityController<RootActivityMobile> rotated = root();
        // A copy of the current configuration is set to landscape, so the application's own
        // configuration object is not edited in place.
        Configuration configuration = new Configuration(UPickApplication.APPLICATION.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        UPickApplication.APPLICATION.onConfigurationChanged(configuration);
        rotated.pause().stop();
        assertFalse(rotated.get().isFinishing());
    }
}
