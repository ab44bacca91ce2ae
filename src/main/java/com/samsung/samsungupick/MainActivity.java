package com.samsung.samsungupick;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseAnalytics;
import com.samsung.samsungupick.fragments.MainFragment;
import com.samsung.samsungupick.fragments.MainGenericFragment;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.interfaces.OnAPIResultListener;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.models.User;
import com.samsung.samsungupick.tablet.activities.RootActivityTablet;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main Activity. Splash screen. Handle login/authentication.
 */

public class MainActivity extends Activity implements OnAPIResultListener {

    /**
     * Screen name set on the analytics tracker in onCreate and onStart and cleared again in onStop.
     */
    private static final String SCREEN_NAME = "Main";

    /**
     * Used as both the intent extra key and the fragment argument key for the survey flag.
     */
    public static final String INTENT_EXTRA_SURVEY = "fromStart";
    public static final int ACTIVITY_REQUEST_CODE_SURVEY = 1201;

    /**
     * Ties the Play Services error dialog to its result in onActivityResult.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1203;

    private Dialog dialog;
    private ProgressDialog progressDialog;

    /**
     * The splash waits at most 10 seconds.
     */
    private static final int DIALOG_MILLISECONDS_THRESHOLD = 10000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        determineContentView(savedInstanceState);

        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        UPickApplication.APPLICATION.trackOrientation(true);

        // Keeps track of when the app was opened
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        determineEntrance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so the Play Services dialog can appear again after the user
        // returns.
        checkPlayServices();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling the dialog also stops the pending splash timeout from starting the root activity
        // after the app is left.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                // Giving up on the Play Services recovery dialog closes the app with the error
                // toast.
                if (resultCode == RESULT_CANCELED) {
                    terminate();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();

        UPickApplication.getGATracker().setScreenName(null);
    }

    /**
     * Saves the user on the server, then shows the splash screen.
     */
    private void createUser() {

        UPickManager.getInstance().updateUser(new APIListener() {
            @Override
            public void onSuccess(Response result) {

                // Dismiss dialog
                progressDialog.dismiss();

                // Show splash screen
                showSplash();
            }

            @Override
            public void onFail(Response result) {
                failHandling(result);
            }
        });
    }

    /**
     * Logs in a user, then saves the user on the server.
     */
    private void loginUser() {

        UPickManager.getInstance().loginUser(new APIListener() {
            @Override
            public void onSuccess(Response result) {

                createUser();
            }

            @Override
            public void onFail(Response result) {
                failHandling(result);
            }
        });
    }

    private void failHandling(Response result) {

        // Only reached from prepareUser, which always creates progressDialog first.
        progressDialog.dismiss();

        String message = "status: " + result.getStatusCode() + " body: " + result.getContent();
        LogUtil.log(SCREEN_NAME, message);

        // The content was hidden in determineContentView; showing it again is the only visible
        // result of a failure.
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
    }
    /**
     * Starts root activity
     */
    private void startRoot() {

        // Tablets and phones get separate root activities.
        Intent intent = new Intent(this,
                UPickApplication.APPLICATION.isTablet() ? RootActivityTablet.class : RootActivityMobile.class);

        // Check if an offer was passed along, and forward it to the root activity
        if (getIntent().getStringExtra("offer") != null) {
            Offer offer = ResourceManager.fromJson(getIntent().getStringExtra("offer"), Offer.class);

            // An offer position is only set when launched from the widget,
            // otherwise the offer comes from a notification.
            if (getIntent().getIntExtra("com.samsung.upick.offer.position", -1) != -1) {
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("button_press")
                        .setLabel("_button")
                        .setCustomDimension(1, offer.getHeader())
                        .setCustomDimension(2, "widget")
                        .build());
            } else {
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("push_press")
                        .setLabel("content_view")
                        .setCustomDimension(1, offer.getHeader())
                        .setCustomDimension(2, "push")
                        .build());
            }

            // All extras are copied, so the root activity sees the same offer and position keys.
            intent.putExtras(getIntent().getExtras());
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        // Finishing means Back from the root activity does not return to this splash.
        startActivity(intent);

        finish();
    }

    /**
     * Shows the splash screen while offers are fetched. Starts root activity
     * after a timeout if fetching hasn't finished by then.
     */
    private void showSplash() {

        // Cancelling the loading dialog finished this activity; a login that ends after that
        // shows and starts nothing.
        if (isFinishing()) {
            return;
        }

        // The listener is registered before fetching starts, so a finished fetch is delivered to
        // this activity.
        UPickManager.getInstance().setOnFetchFinishListener(this);
        UPickManager.getInstance().fireUp();

        dialog = new Dialog(this, R.style.DialogFullscreen);
        dialog.setCancelable(false);

        View dialogContent = determineDialogView();
        dialog.setContentView(dialogContent);
        dialog.show();

        // Whichever comes first wins: fetch completion or this timeout. startRoot dismisses the
        // dialog, so a later timeout finds it not showing, and the timeout drops the fetch
        // listener, so a later fetch does nothing.
        dialogContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    UPickManager.getInstance().setOnFetchFinishListener(null);
                    dialog.dismiss();
                    startRoot();
                }
            }
        }, DIALOG_MILLISECONDS_THRESHOLD);
    }

    private View determineDialogView() {

        // Tablets choose their background and logo by the current orientation; phones always use
        // the mobile set.
        View view = getLayoutInflater().inflate(R.layout.view_splash_screen, null);
        ImageView samsungImageView = (ImageView) view.findViewById(R.id.splash_samsung_imageview);
        ImageView logoImageView = (ImageView) view.findViewById(R.id.splash_logo_imageview);

        if (UPickApplication.APPLICATION.isTablet()) {

            samsungImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash_samsung_logo_tablet));

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                view.setBackgroundResource(R.drawable.splash_bg_tablet_landscape);
                logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash_upick_logo_tablet_landscape));
            } else {

                view.setBackgroundResource(R.drawable.splash_bg_tablet_portrait);
                logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash_upick_logo_tablet_portrait));
            }
        } else {

            view.setBackgroundResource(R.drawable.splash_bg_mobile);
            samsungImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash_samsung_logo_mobile));
            logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash_upick_logo_mobile));
        }

        return view;
    }

    private void determineEntrance() {

        // A user that does not exist yet, or exists but is not prepared, goes through prepareUser
        // and login before the splash.
        boolean exist = UPickManager.getInstance().userReady();

        if (exist) {

            LogUtil.log(SCREEN_NAME, "User exists");

            if (!UPickManager.getInstance().isUserPrepared()) {
                prepareUser();
            } else {
                showSplash();
            }
        } else {
            prepareUser();
        }
    }

    private void prepareUser() {

        // The dialog can be cancelled, and cancelling finishes the activity.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.dialog_loading_message), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        User user = UPickManager.getInstance().getUser();

        // A user with no categories gets ids 1 to 9, all activated.
        if (user.getCategories().isEmpty()) {

            ArrayList<Category> categories = new ArrayList<>();

            for (int i = 1; i < 10; i++) {
                Category category = new Category();
                category.setActivated(true);
                category.setId(i);
                categories.add(category);
            }

            UPickManager.getInstance().setCategories(categories);
        }

        String countryCode = user.getCountry();

        // Country code should be null if user is new
        if (countryCode == null) {

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Fallback order: SIM country, then network country, then the locale country. Any
            // value that is empty or longer than two characters is rejected.
            countryCode = telephonyManager.getSimCountryIso();

            // Country based on sim state does not exist, normally at tablet cases
            if (countryCode == null || countryCode.isEmpty() || countryCode.length() > 2) {

                // Network country is not used on CDMA devices
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    countryCode = telephonyManager.getNetworkCountryIso();
                }

                // If everything else fails, check default locale; fall back to "se" for unsupported countries
                if (countryCode == null || countryCode.isEmpty() || countryCode.length() > 2) {

                    // An empty locale country is not in the list either, so it also becomes "se".
                    countryCode = Locale.getDefault().getCountry();

                    if (!countryCode.equalsIgnoreCase("se") && !countryCode.equalsIgnoreCase("fi") && !countryCode.equalsIgnoreCase("no") && !countryCode.equalsIgnoreCase("dk")) {
                        countryCode = "se";
                    }
                }
            }

            // Every source is lowercased before it is stored, so "SE" and "se" end up the same.
            countryCode = countryCode.toLowerCase(Locale.ROOT);

            user.setCountry(countryCode);
        }

        // The user is saved and subscribed before login. Login then updates the user on the
        // server, which leads to the splash.
        UPickManager.getInstance().saveUser();

        UPickApplication.APPLICATION.subscribeToParse();

        loginUser();
    }

    /**
     * Sets content view according to device. If mobile, host contents in a single view.
     * If tablet, show the offer list and offer detail side by side.
     */
    private void determineContentView(Bundle savedInstanceState) {

        if (UPickApplication.APPLICATION.isTablet()) {
            // Fragment 1 on left, fragment 2 on the right
            setContentView(R.layout.fragment_home_tablet);

            // On recreation the framework restores the fragments, so adding them again would
            // create duplicates.
            if (savedInstanceState == null) {
                MainFragment contentFragment = new MainFragment();
                getFragmentManager().beginTransaction().replace(R.id.offer_list, contentFragment).commit();

                MainGenericFragment genericFragment = new MainGenericFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.offer_detail_container, genericFragment)
                        .commit();
            }
        } else {

            setContentView(R.layout.activity_single_view);
            // Phones are fixed to portrait; tablets follow the device orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (savedInstanceState == null) {
                MainFragment fragment = new MainFragment();
                getFragmentManager().beginTransaction().add(R.id.view_content, fragment).commit();
            }
        }

        // Content stays hidden; it is only shown if preparing the user fails
        findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
    }


    /**
     * Check if Google Play Services are Available. If not, display Dialog for this.
     */
    private void checkPlayServices() {

        // Any status other than SUCCESS either shows the recovery dialog or ends the app.
        int googlePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (googlePlayServiceStatus != ConnectionResult.SUCCESS) {
            // Get result of error

            if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServiceStatus)) {
                // Show the dialog
                GooglePlayServicesUtil.getErrorDialog(googlePlayServiceStatus, this, REQUEST_CODE_RECOVER_PLAY_SERVICES,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
            } else {
                terminate();
            }
        }
    }

    /**
     * Show unavailable toast and finish Activity
     */
    private void terminate() {

        Toast.makeText(this, R.string.toast_error_gms, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onPostExecution(ArrayList<Offer> offers) {

        // The listener is cleared so the manager does not call this finished activity again.
        UPickManager.getInstance().setOnFetchFinishListener(null);

        startRoot();
    }

    @Override
    public void onCancelled() {
        // A cancelled fetch is only logged; the splash timeout still moves on to the root
        // activity.
        LogUtil.log("MainActivity", "onCancelled");
    }

    @Override
    public void onProgress(Integer progress) {
    }
}
