/*
 * Application subclass that sets up crash reporting, Google Analytics, an HTTP response cache and
 * Parse push on start, and holds shared helpers for preferences, device identity, external offer
 * links and the terms dialogs. It registers itself for activity lifecycle callbacks and uses one
 * flag, shouldTerminate, to decide whether a root activity is finished when it stops. Starting an
 * offer detail or survey activity, opening the FAQ or an orientation change clears the flag;
 * starting any other activity, or destroying one of those two, sets it again. The static
 * APPLICATION field, assigned in onCreate, is what the static helpers read, so they cannot run
 * before the application is created. Terms acceptance is kept as an app version code in the main
 * preferences file and compared with LAST_VERSION_WITH_UPDATED_TERMS.
 */
package com.samsung.samsungupick.utilities;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.SurveyActivity;
import com.samsung.samsungupick.fragments.dialogs.DisclaimerDialogFragment;
import com.samsung.samsungupick.fragments.dialogs.PushDisclaimerDialogFragment;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.tablet.activities.RootActivityTablet;
import com.samsung.samsungupick.widget.UPickAppWidgetProvider;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

public class UPickApplication extends Application implements
        Application.ActivityLifecycleCallbacks {
    /**
     * Set to this instance in onCreate and null until then, so every static helper that reads it
     * (getUUID, getOperator, the dialog helpers) depends on the application having been created.
     */
    public static UPickApplication APPLICATION;

    private static final String TAG = "UPickApplication";

    public static final String GA_PROPERTY_ID = "YOUR_GA_PROPERTY_ID", GA_PROPERTY_ID_DEBUG = "YOUR_GA_PROPERTY_ID_DEBUG";
    public static final int GA_LOG_VERBOSITY = 0;

    public static final String SHARED_PREFERENCES = "com.samsung.upick.sharedpreferences";
    public static final String SHARED_PREFERENCES_CONTENT = "com.samsung.upick.sharedpreferences.content";
    public static final String SHARED_PREFERENCES_CONTENT_CACHE = "com.samsung.upick.sharedpreferences.content.cache";
    public static final String SHARED_PREFERENCES_USER = "com.samsung.upick.sharedpreferences.user";
    public static final String SHARED_PREFERENCES_WIDGET = "com.samsung.upick.sharedpreferences.widget";
    public static final String SHARED_PREFERENCES_TERMS_VERSION_CODE = "com.samsung.upick.sharedpreferences.terms.version.code";
    public static final String SHARED_PREFERENCES_TERMS_VERSION_NAME = "com.samsung.upick.sharedpreferences.terms.version.name";
    public static final String SHARED_PREFERENCES_EXTERNAL_DIALOG = "com.samsung.upick.sharedpreferences.external.dialog";

    public static final boolean IS_RELEASE = true;

    private static final String PARSE_APP_ID_DEBUG = "YOUR_PARSE_APP_ID_DEBUG";
    private static final String PARSE_CLIENT_ID_DEBUG = "YOUR_PARSE_CLIENT_ID_DEBUG";
    private static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    private static final String PARSE_CLIENT_ID = "YOUR_PARSE_CLIENT_ID";

    /**
     * Version code of the last release whose terms changed. A saved terms version code below this
     * makes showTerms return true, and an installed version code at or below it makes
     * popFollowUpDialog show the push disclaimer.
     */
    private static final int LAST_VERSION_WITH_UPDATED_TERMS = 45;

    public static int TAB_INDEX = 0, WIDGET_INDEX = 0;

    private static UPickOkHttpDownloader DOWNLOADER;
    private static Picasso PICASSO;
    /**
     * Last orientation seen by onConfigurationChanged; -1 matches no Configuration orientation
     * value, so the first change always counts as new.
     */
    private static int OLD_ORIENTATION = -1;

    /**
     * Private preferences file named SHARED_PREFERENCES, opened in onCreate and used by every
     * save, remove and read helper below.
     */
    private SharedPreferences sharedPreferences;

    public static GoogleAnalytics ga;
    public static Tracker tracker;

    // Determines if the application should be terminated
    private boolean shouldTerminate = true;

    public static final String OFFER_TYPE = "activity_type";

    /**
     * Crash reporting starts first so that failures in the later steps are reported; APPLICATION
     * and sharedPreferences are assigned before the init steps and before any activity callbacks
     * can arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.start(this);
        APPLICATION = this;

        sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        initializeGA();
        initHttpResponseCache();
        initParse();

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * The platform starts a new activity before stopping the one it covers, so this runs before
     * onActivityStopped for the root and clears the flag in time to keep the root alive when a
     * detail or survey screen opens over it.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // The application should be terminated if we are not on a surveyActivity or a offerDetailActivity
        shouldTerminate = !(activity instanceof OfferDetailActivityMobile || activity instanceof SurveyActivity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtil.log(TAG, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtil.log(TAG, "onActivityPaused");
    }

    /**
     * Example: with the root open, the user presses Home; the root was the last started activity,
     * so the flag is true and the root is finished. If an offer detail activity had been started
     * on top instead, the flag is false and the root survives.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // Terminate the application if the activity is the root one (Mobile or Tablet)
        if ((activity instanceof RootActivityMobile || activity instanceof RootActivityTablet)
                && shouldTerminate)
            activity.finish();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Once the detail or survey screen ends, a later root stop finishes the root again unless
     * another start changes the flag first.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // We must set the terminate on true on the end of the OfferDetailActivityMobile or SurveyActivity life
        if (activity instanceof OfferDetailActivityMobile || activity instanceof SurveyActivity)
            shouldTerminate = true;
    }

    /**
     * Runs for every configuration change, but only an orientation that differs from the last
     * recorded one logs the event, refreshes the flipper data of each placed widget and records
     * the new orientation. Clearing shouldTerminate keeps a root activity that is stopped during
     * the change from being finished.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.log(TAG, "onConfigurationChanged");
        if (newConfig.orientation != OLD_ORIENTATION) {
            LogUtil.log(TAG, "new orientation");
            trackOrientation(false);
            // Reload widget because of the possible orientation change
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Looks up every placed instance of the widget provider.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, UPickAppWidgetProvider.class));
            OLD_ORIENTATION = newConfig.orientation;
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_adapter_view_flipper);
            shouldTerminate = false;
        }
    }

    /**
     * Builds one Picasso instance lazily on the first call, backed by a UPickOkHttpDownloader kept
     * in DOWNLOADER, and returns that same instance on later calls whatever context is passed.
     */
    public static Picasso getPicasso(Context context) {
        if (PICASSO == null) {
            DOWNLOADER = new UPickOkHttpDownloader(context);
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.downloader(DOWNLOADER);
            PICASSO = builder.build();
        }
        return PICASSO;
    }

    /**
     * IS_RELEASE picks the release or debug property ID; the tracker is stored in the static field
     * that getGATracker returns.
     */
    private void initializeGA() {
        ga = GoogleAnalytics.getInstance(this);
        tracker = !IS_RELEASE ? ga.newTracker(GA_PROPERTY_ID_DEBUG) : ga.newTracker(GA_PROPERTY_ID);
    }

    /**
     * Both branches subscribe to the channel named by an empty string; only the app and client
     * keys depend on IS_RELEASE.
     */
    private void initParse() {
        if (IS_RELEASE) {
            Parse.initialize(this, PARSE_APP_ID, PARSE_CLIENT_ID);
            ParsePush.subscribeInBackground("");
        } else {
            Parse.initialize(this, PARSE_APP_ID_DEBUG, PARSE_CLIENT_ID_DEBUG);
            ParsePush.subscribeInBackground("");
        }
    }

    /**
     * Installs a 10 MiB response cache for HttpURLConnection under the app cache directory; if
     * installation fails the error is only logged and requests run without a cache.
     */
    private void initHttpResponseCache() {
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            LogUtil.log(e);
        }
    }

    /**
     * Writes pending cache data to disk, and does nothing when no cache was installed.
     */
    public static void flushHttpResponseCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    public static Tracker getGATracker() {
        return tracker;
    }

    public static GoogleAnalytics getGAInstance() {
        return ga;
    }

    /**
     * Stores the installed version code and name as the accepted terms version, which showTerms
     * reads back. Any failure, such as the package lookup throwing, is logged and nothing is
     * saved. commit writes synchronously, so the data is stored when this returns.
     */
    public void saveTermsVersion() {
        try {
            int currentVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String currentVersionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SHARED_PREFERENCES_TERMS_VERSION_CODE, currentVersion);
            editor.putString(SHARED_PREFERENCES_TERMS_VERSION_NAME, currentVersionName);
            editor.commit();
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    /**
     * Stores the flag that showExternalDialog reads back; commit writes synchronously.
     */
    public void saveExternalDialog(boolean show) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_EXTERNAL_DIALOG, show);
        editor.commit();
    }

    /**
     * Returns the result of commit, which is true when the value was written.
     */
    public boolean saveBoolean(String key, boolean value) {
        LogUtil.log(TAG, "key: " + key + " value: " + value);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * Same as saveBoolean but for strings; both key and value are logged.
     */
    public boolean saveResource(String key, String value) {
        LogUtil.log(TAG, "key: " + key + " value: " + value);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Removing a key that is absent still commits and returns the commit result.
     */
    public boolean removeResource(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        return editor.commit();
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Returns true unless a terms version code was saved and it is at least
     * LAST_VERSION_WITH_UPDATED_TERMS. Example: nothing saved reads as -1, so the terms show; a
     * saved 44 shows them; a saved 45 or 46 hides them. A read error also leaves the result true.
     */
    public boolean showTerms() {
        boolean showTerms = true;
        try {
            int actualAppVersion = sharedPreferences.getInt(SHARED_PREFERENCES_TERMS_VERSION_CODE, -1);
            if (actualAppVersion != -1 && LAST_VERSION_WITH_UPDATED_TERMS <= actualAppVersion)
                showTerms = false;
        } catch (Exception e) {
            LogUtil.log(e);
        }
        return showTerms;
    }


    /**
     * Defaults to true until saveExternalDialog stores a value.
     */
    public boolean showExternalDialog() {
        return sharedPreferences.getBoolean(SHARED_PREFERENCES_EXTERNAL_DIALOG, true);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public boolean isWidgetVanilla() {
        return sharedPreferences.getBoolean(SHARED_PREFERENCES_WIDGET, true);
    }

    /**
     * Only the extra-large size class counts; a large layout, one class below, returns false.
     */
    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line, so
     * "\r\n" endings become "\n" and non-empty input always ends with a newline. The stream is
     * closed in every case; on a read error the text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String generateDeviceToken() {
        return getUUID();
    }

    /**
     * Combines three identifiers into a UUID: the ANDROID_ID hash fills the high 64 bits, and the
     * device ID hash shifted left 32 and ORed with the SIM serial hash fills the low 64 bits.
     * Prefixing each with "" turns a null into the string "null", so hashCode never runs on null.
     * The same three inputs always give the same string. Needs APPLICATION to be set.
     */
    public static String getUUID() {
        final TelephonyManager tm = (TelephonyManager) APPLICATION.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(APPLICATION.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        final String deviceId = deviceUuid.toString();

        LogUtil.log("Samsung uPick", "UUUD: " + deviceId);
        return deviceId;
    }

    /**
     * Returns the SIM operator name, which can be empty, as subscribeToParse checks.
     */
    public static String getOperator() {
        TelephonyManager telephonyManager = ((TelephonyManager) APPLICATION.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getSimOperatorName();
    }

    public static String getDevice() {
        return android.os.Build.MODEL;
    }

    /**
     * Parses the offer's external URL and adds a "code" query parameter holding the offer code,
     * unless the code is null or the host contains "tinyurl"; the intent opens the result with
     * ACTION_VIEW. Example: code "A1" yields the same URL with "code=A1" added to its query.
     */
    public static Intent generateExternalIntent(Offer item) {
        Uri uri = Uri.parse(item.getExternalUrl());
        Uri.Builder b = uri.buildUpon();
        // In case that the code is null OR the link is based on TinyUrl page,
        // we don't append the code
        if (item.getCode() != null && !(uri.getHost().contains("tinyurl"))) {
            b.appendQueryParameter("code", item.getCode());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, b.build());
        return intent;
    }

    /**
     * Clears shouldTerminate so that the next root activity stop does not finish it, then fills
     * the FAQ URL string resource with the current user's country.
     */
    public String generateFAQURL(){
        shouldTerminate = false;
        return APPLICATION.getString(R.string.faq_url, UPickManager.getInstance().getUser().getCountry());
    }

    /**
     * Writes country, operator (only when non-empty), device platform, model, push setting and the
     * ids of activated categories into the current Parse installation, then saves it in the
     * background. Requires UPickManager to already hold a user and categories.
     */
    public void subscribeToParse() {
        UPickManager manager = UPickManager.getInstance();
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        String userCountry = manager.getUser().getCountry();
        parseInstallation.put("country", userCountry);
        LogUtil.log("SubscribeToParse", "Country: " + userCountry);

        if (!getOperator().isEmpty()) {
            String userOperator = getOperator();
            parseInstallation.put("operator", userOperator);
            LogUtil.log("SubscribeToParse", "Operator: " + userOperator);
        }

        String platformType = APPLICATION.isTablet() ? "tablet" : "mobile";
        parseInstallation.put("devicePlatform", platformType);
        LogUtil.log("SubscribeToParse", "Device platform: " + platformType);

        String deviceModel = getDevice();
        parseInstallation.put("deviceModel", deviceModel);
        LogUtil.log("SubscribeToParse", "Device model: " + deviceModel);

        boolean pushEnabled = manager.getUser().isPushEnabled();
        parseInstallation.put("pushEnabled", pushEnabled);
        LogUtil.log("SubscribeToParse", "Push enabled: " + pushEnabled);

        // Every category id is logged but only activated ones are sent; example: categories 1, 2
        // and 3 with only 2 activated give [2].
        ArrayList<Integer> pushCategories = new ArrayList<>();
        for (Category category : UPickManager.getInstance().getUserCategories()) {
            if (category.isActivated())
                pushCategories.add(category.getId());
            LogUtil.log("SubscribeToParse", "Category: " + category.getId());
        }
        parseInstallation.put("categories", pushCategories);
        parseInstallation.saveInBackground();
    }

    /**
     * Only tablets send an event. Portrait is reported as "Portrait" and any other value as
     * "Landscape", and the action tells the first launch apart from a later change. Relies on the
     * tracker set up in onCreate.
     */
    public void trackOrientation(boolean isFirstLaunch) {
        if (isTablet()) {
            int orientation = APPLICATION.getResources().getConfiguration().orientation;
            String label = "";
            if (orientation == Configuration.ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                label = "Portrait";
            else
                label = "Landscape";

            UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Orientation")
                    .setAction(isFirstLaunch ? "Initial" : "Changed")
                    .setLabel(label)
                    .build());

        }
    }

    /**
     * Shows the terms dialog only when showTerms is true. Accepting saves the terms version and
     * goes on to popFollowUpDialog; declining finishes the calling activity; other buttons do
     * nothing.
     */
    public static void popDisclaimerDialog(final Activity activity) {
        if (UPickApplication.APPLICATION.showTerms()) {
            DisclaimerDialogFragment disclaimerDialogFragment = DisclaimerDialogFragment.newInstance();
            disclaimerDialogFragment.show(activity.getFragmentManager(), "disclaimer");
            disclaimerDialogFragment.setOnClickCallback(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    switch (position) {
                        case DialogInterface.BUTTON_POSITIVE:
                            APPLICATION.saveTermsVersion();
                            UPickApplication.popFollowUpDialog(activity);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            activity.finish();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks the installed version code, not the saved one: the push disclaimer shows when it is
     * at or below LAST_VERSION_WITH_UPDATED_TERMS, so 45 shows it and 46 does not. Lookup failures
     * are logged and no dialog appears.
     */
    public static void popFollowUpDialog(Activity activity) {
        try {
            int actualAppVersion = UPickApplication.APPLICATION.getPackageManager().getPackageInfo(UPickApplication.APPLICATION.getPackageName(), 0).versionCode;
            if (actualAppVersion <= LAST_VERSION_WITH_UPDATED_TERMS) {
                PushDisclaimerDialogFragment pushDisclaimerDialogFragment = PushDisclaimerDialogFragment.newInstance();
                pushDisclaimerDialogFragment.show(activity.getFragmentManager(), "pushdisclaimer");
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    /**
     * Divides the shorter screen side by the longer one, floored to two decimals, and returns true
     * at 0.75 or more. Example: 1536 by 2048 gives 0.75, true; 1080 by 1920 gives 0.5625, floored
     * to 0.56, false. Taking min and max makes the result the same in either orientation.
     */
    public static boolean isDeviceLikeAPhatTV(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);

        BigDecimal visibleWidth = new BigDecimal(Math.min(outPoint.x, outPoint.y));
        BigDecimal visibleHeight = new BigDecimal(Math.max(outPoint.x, outPoint.y));
        double newValue = visibleWidth.divide(visibleHeight, 2, BigDecimal.ROUND_FLOOR).doubleValue();
        return newValue >= 0.75;
    }
}
