/*
 * Keeps the app's shared offer and user state in one lazily created instance and syncs it with a
 * REST offers server through asynchronous HTTP tasks. Login and user updates build JSON bodies
 * from the in-memory user, and login stores the returned token and id. getData fills the offer,
 * highlight, favorite and history lists from query-string GET requests, and fireUp starts all four
 * at once. Listeners registered through the list getters receive each later fetch result. The main
 * offer list, its per-image dirty flags and a publication-date cache are saved to shared
 * preferences, where the widget path reads them back.
 */
package com.samsung.samsungupick.managers;

import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.enums.Request;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.interfaces.OnAPIResultListener;
import com.samsung.samsungupick.models.CacheHolder;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.models.User;
import com.samsung.samsungupick.utilities.AsyncHttpResponseCacheTask;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPickManager {
    /**
     * Used as the log tag for every LogUtil call in this class.
     */
    private static final String TAG = "UPickManager";

    /**
     * Created on first use by getInstance and kept for the whole process, so all lists and the
     * user are shared by every caller.
     */
    private static UPickManager instance;

    // The "upick.url" setting points the app at another offers server.
    public static final String URL_BASE          = System.getProperty("upick.url", "https://offers.example/");
    /**
     * Each template has %s slots that String.format fills: the user id, and for URL_OFFER also the
     * offer id.
     */
    private static final String URL_OFFERS        = URL_BASE + "api/users/%s/offers";
    private static final String URL_OFFER         = URL_BASE + "api/users/%s/offers/%s";
    private static final String URL_USER_UPDATE   = URL_BASE + "api/users/%s";
    private static final String URL_USER_LOGIN    = URL_BASE + "api/users/login";
    private static final String URL_CATEGORIES    = URL_BASE + "api/categories";

    /**
     * Receives the main offer list after a UPICK fetch, before the saved dirty flags are merged
     * in.
     */
    private OnAPIResultListener fetchFinishListener;
    /**
     * These four are stored by the matching list getters and passed to getData by fireUp, so each
     * gets the result of the next fetch of its type.
     */
    private OnAPIResultListener offersListener;
    private OnAPIResultListener favoritesListener;
    private OnAPIResultListener historyListener;
    private OnAPIResultListener highlightsListener;
    /**
     * Kept as a field, so the callback of getCategories reads whichever listener was stored last
     * when the response arrives.
     */
    private APIListener categoryListener;

    private User user;
    /**
     * All lists are handed out as is, not copied, so callers see later clears and refills from
     * getData.
     */
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    private ArrayList<Offer> highlights = new ArrayList<Offer>();
    private ArrayList<Offer> history = new ArrayList<Offer>();
    private ArrayList<Offer> favorites = new ArrayList<Offer>();
    /**
     * Lazy copy of the offers last saved to disk. It stays empty until getWidgetOffers loads it,
     * and is cleared to force a reload.
     */
    private ArrayList<Offer> widgetOffers = new ArrayList<Offer>();

    private UPickManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public synchronized static UPickManager getInstance() {
        if (instance == null)
            instance = new UPickManager();
        return instance;
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    public ArrayList<Offer> getHighlights() {
        return highlights;
    }

    public ArrayList<Integer> getUserCategoryIds() {
        return getUser().getCategoryIds();
    }

    public ArrayList<Category> getUserCategories() {
        return getUser().getCategories();
    }

    public ArrayList<Offer> getHistory() {
        return history;
    }

    public ArrayList<Offer> getFavorites() {
        return favorites;
    }

    /**
     * Hands the listener the current list at once and also keeps it, so the next fireUp delivers
     * fresh data to it. The listener must not be null.
     */
    public void getOffers(OnAPIResultListener listener) {
        offersListener = listener;
        offersListener.onPostExecution(offers);
    }

    public void getHighlights(OnAPIResultListener listener) {
        highlightsListener = listener;
        highlightsListener.onPostExecution(highlights);
    }

    public void getFavorites(OnAPIResultListener listener) {
        favoritesListener = listener;
        favoritesListener.onPostExecution(favorites);
    }

    public void getHistory(OnAPIResultListener listener) {
        historyListener = listener;
        historyListener.onPostExecution(history);
    }

    /**
     * Loads only when the cache is empty. An empty result is retried on every call, since nothing
     * is cached until the list has items.
     */
    public ArrayList<Offer> getWidgetOffers() {
        if (widgetOffers.isEmpty()) {
            final String key = UPickApplication.APPLICATION.getSharedPreferences()
                    .getString("com.samsung.upick.sharedpreferences.content", "");
            // userReady loads the saved user only when none is in memory yet, as in a fresh
            // process started for the widget.
            if (userReady()) {
                // Parses the JSON list written by saveOffersToDisk. A null result leaves the cache
                // empty.
                ArrayList<Offer> o = ResourceManager.parseArray(key);
                if (o!=null) {
                    widgetOffers.addAll(o);
                }
            }
        }
        return widgetOffers;
    }

    /**
     * Save offers to shared preferences
     */
    public void saveOffersToDisk() {
        // The TypeToken keeps the generic element type that erasure would otherwise lose during
        // serialisation.
        final String data = ResourceManager.toJson(offers, new TypeToken<ArrayList<Offer>>() {
        }.getType());
        LogUtil.log(TAG, "saveOffersToDisk: " + data);
        // The whole list is written, dirty flags included, under the same key getWidgetOffers
        // reads.
        UPickApplication.APPLICATION.saveResource("com.samsung.upick.sharedpreferences.content", data);
    }

    /**
     * Mark the offer in the main list with the same id as dirty or not.
     *
     * @param offer the given offer to mark, matched by id against the main list
     * @param type  type of image to mark
     * @param state indicate if the given offer is dirty or not
     */
    public void setDirtyForOffer(Offer offer, Image type, boolean state) {
        // Matches by id, so a copy of the offer from another list still updates the entry in the
        // main list.
        for (Offer o : offers) {
            if (o.getId().equals(offer.getId())) {
                o.setDirtyForType(type, state);
                break;
            }
        }
        // Saves even when no id matched, then clears the widget cache so the next getWidgetOffers
        // reads the new file.
        saveOffersToDisk();
        widgetOffers.clear();
    }

    /**
     * Carries dirty flags saved by earlier runs onto freshly fetched offers. It must run before
     * saveOffersToDisk overwrites the file it reads.
     */
    private void mergeOfferData() {
        widgetOffers.clear();
        // Reloads from disk. If userReady is false the list stays empty and nothing is merged.
        getWidgetOffers();  // load data from disk
        for (Offer o : offers) {
            for (Offer wo : widgetOffers) {
                if (o.getId().equals(wo.getId())) {
                    // Types are only compared when either copy has any flag, which skips the Image
                    // loop for untouched offers.
                    if (!o.getDirtyMap().isEmpty() || !wo.getDirtyMap().isEmpty()) {
                        for (Image type : Image.values()) {
                            Boolean offerState = o.getDirtyMap().get(type);
                            Boolean savedState = wo.getDirtyMap().get(type);
                            // A state missing in memory is filled from the saved copy. Otherwise
                            // true wins: Boolean.compareTo orders false before true.
                            if (savedState != null) {
                                if (offerState == null) {
                                    // Example: in memory null, saved false gives false. In memory
                                    // false, saved true gives true. In memory true, saved false
                                    // stays true.
                                    o.setDirtyForType(type, savedState);
                                } else if (offerState.compareTo(savedState) < 0) {  // take bigger value
                                    o.setDirtyForType(type, savedState);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setOnFetchFinishListener(OnAPIResultListener listener) {
        fetchFinishListener = listener;
    }

    /**
     * Toggles only the local favorites list and returns the new state, true when added. No request
     * is sent.
     */
    public boolean postFavorizing(Offer item) {
        if (isOfferFavorized(item)) {
            removeFromFavorites(item);
            return false;
        } else {
            // Adds the given object itself. Later lookups match it by id.
            favorites.add(item);
            return true;
        }
    }

    public boolean isOfferFavorized(Offer offer) {
        for (Offer o : favorites) {
            if (o.getId().equals(offer.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns straight after removing, so the loop never goes on over the changed list.
     */
    public boolean removeFromFavorites(Offer offer) {
        for (Offer o : favorites) {
            if (o.getId().equals(offer.getId())) {
                favorites.remove(o);
                return true;
            }
        }
        return false;
    }

    /**
     * No duplicate check: the same offer can be added more than once.
     */
    public void addToHistory(Offer offer) {
        history.add(offer);
    }

    public void removeFromHistory(Offer offer) {
        if (offerExistInHistory(offer)) {
            history.remove(offer);
        }
    }

    public boolean offerExistInHistory(Offer offer) {
        for (Offer o : history) {
            if (o.getId().equals(offer.getId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Compares ids ignoring case, unlike the other lookups here. Returns -1 when no offer matches.
     */
    public int getOfferPosition(Offer targetOffer) {
        for (int i = 0; i < offers.size(); i++) {
            if (targetOffer.getId().equalsIgnoreCase(offers.get(i).getId()))
                return i;
        }
        return -1;
    }

    /**
     * Removes the saved user first, so a later userReady finds no data and returns false. Then
     * resets the in-memory user.
     */
    public void flush() {
        UPickApplication.APPLICATION.removeResource("com.samsung.upick.sharedpreferences.user");
        user.reset();
    }

    /**
     * Updates the user setting with the new token
     *
     * @param token the user facebook token
     */
    public void setFacebookAccessToken(String token) {
        getUser().setFacebookToken(token);
    }

    /**
     * Returns false when no user has been saved, and makes sure an in-memory user exists.
     * Otherwise it loads the user from disk if none is in memory, so changes not yet saved are
     * kept, and reports whether it has a token.
     */
    public boolean userReady() {
        final String data = UPickApplication.APPLICATION.getSharedPreferences().getString(
                "com.samsung.upick.sharedpreferences.user", null);
        if (data == null) {
            getUser();
            return false;
        } else {
            if (user == null) {
                user = ResourceManager.fromJson(data, User.class);
            }
            return user.hasToken();
        }
    }

    /**
     * Example: country set but no categories gives false. Only the in-memory user is checked,
     * without loading from disk.
     */
    public boolean isUserPrepared() {
        final User user = getUser();
        return !user.getCategories().isEmpty() && user.getCountry() != null;
    }

    /**
     * Saves the in memory user object to disk.
     */
    public void saveUser() {
        // Writes to the same key userReady reads and flush removes.
        final String json = ResourceManager.toJson(user);
        LogUtil.log(TAG, "User obj saved");
        UPickApplication.APPLICATION.saveResource("com.samsung.upick.sharedpreferences.user", json);
    }

    /**
     * Return the in memory user set, create it if not set. Note: does not restore it from disk
     *
     * @return the user
     */
    public User getUser() {
        if (user == null) {
            user = new User();
        }
        return user;
    }

    /**
     * Changes only the in-memory user. saveUser or updateUser's success path persists it.
     */
    public void setCategories(final ArrayList<Category> categories) {
        getUser().setCategories(categories);
    }

    /**
     * Update the user with the current data
     *
     * @param listener gets a call when the http request has finished with the api response.
     */
    public void updateUser(final APIListener listener) {
        String url = URL_USER_UPDATE;
        // The id comes from the login response. Before login it is whatever the new User holds.
        url = String.format(url, getUser().getId());
        String params = null;
        final User user = getUser();
        try {
            final JSONObject json = new JSONObject();
            // facebookId is sent only for a connected user.
            if (getUser().isConnected()) { // check if the user is entered with facebook info
                json.put("facebookId", user.getFacebookId());
            }
            json.put("country", user.getCountry());
            final ArrayList<Integer> ids = new ArrayList<>();
            for (final Category category : user.getCategories()) { // gather the ids from the categories.
                // The server receives category ids, not category objects. For example categories
                // with ids 2 and 5 become [2,5].
                ids.add(category.getId());
            }
            json.put("categoryIds", new JSONArray(ids));
            json.put("deviceId", UPickApplication.getDevice());
            json.put("token", user.getToken());
            // newDeviceToken is sent only when the freshly generated token differs from the stored
            // one. A stored device token is expected, as loginUser sets.
            final String newDeviceToken = UPickApplication.generateDeviceToken();
            if (!user.getDeviceToken().equals(newDeviceToken)) {
                json.put("newDeviceToken", newDeviceToken);
            }
            params = json.toString();
        } catch (final JSONException e) {
            // On a JSON error params stays null and the PUT is still sent without a body.
            LogUtil.log(e);
        }
        new AsyncHttpResponseCacheTask(url, params, Request.PUT) {
            @Override
            protected void onPostExecute(final Response result) {

                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // Persists the in-memory user. Nothing from the response body is read.
                        // An exception from the save or from the listener is logged and reported
                        // to the listener as a failure.
                        saveUser();
                        listener.onSuccess(result);
                    } catch (final Exception e) {
                        LogUtil.log(e);
                        listener.onFail(result);
                    }
                } else {
                    // Any status other than 200 is reported as a failure with the raw response.
                    listener.onFail(result);
                }

            }
        }.execute();
    }

    /**
     * Register a history claim or favorite of an offer.
     *
     * @param type     the offer type
     * @param offer    the offer to update
     * @param listener the listener to notify when feedback is returned, null for no feedback.
     */
    public void updateOffer(final OfferType type, final Offer offer, final APIListener listener) {
        // Same as the full overload with the toast shown.
        updateOffer(type, offer, true, listener);
    }

    /**
     * Register a history claim or favorite of an offer.
     *
     * @param type     the offer type
     * @param offer    the offer to update
     * @param toast    flag indicates whether to show a toast
     * @param listener the listener to notify when feedback is returned, null for no feedback.
     */
    public void updateOffer(final OfferType type, final Offer offer, final boolean toast,
                            final APIListener listener) {
        final User user = getUser();
        String url = URL_OFFER;
        url = String.format(url, user.getId(), offer.getId());
        String params = null;
        try {
            final JSONObject json = new JSONObject();
            json.put("token", user.getToken());
            // HISTORY always sends "claim". FAVORITE sends "save" only when the offer is not in
            // the local favorites yet. Otherwise the body carries only the token.
            if (type.equals(OfferType.HISTORY)) {
                json.put("action", "claim");  // add action "claim" for history
            } else if (type.equals(OfferType.FAVORITE)) {
                if (!isOfferFavorized(offer)) {
                    json.put("action", "save"); // save favorite
                }
            }
            params = json.toString();
        } catch (final JSONException e) {
            LogUtil.log(e);
        }
        new AsyncHttpResponseCacheTask(url, params, Request.PUT) {
            @Override
            protected void onPostExecute(final Response result) {
                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {// all went fine.
                    LogUtil.log(TAG, "Update offer successfully");
                    if (toast) {
                        int toastResId;
                        if (type.equals(OfferType.FAVORITE)) {
                            // Reads the favorites list when the response arrives, not when the
                            // request was made, so the message follows whatever the list holds
                            // then.
                            toastResId = isOfferFavorized(offer) ?
                                    R.string.toast_favorite_removed : R.string.toast_favorite_saved;
                        } else {
                            toastResId = R.string.toast_history_claimed;
                        }
                        Toast.makeText(UPickApplication.APPLICATION, toastResId, Toast.LENGTH_LONG).show();
                    }
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } else {
                    LogUtil.log(TAG, "Update offer failed");
                    if (toast) {
                        int toastResId;
                        if (type.equals(OfferType.FAVORITE)) {
                            toastResId = R.string.toast_error_favorite;
                        } else {
                            // A failed claim for an offer already in the local history gets its
                            // own message.
                            if (offerExistInHistory(offer)) {
                                toastResId = R.string.toast_error_history_exists;
                            } else {
                                toastResId = R.string.toast_error_history;
                            }
                        }
                        Toast.makeText(UPickApplication.APPLICATION, toastResId, Toast.LENGTH_LONG).show();
                    }
                    if (listener != null) {
                        listener.onFail(result);
                    }
                }
            }
        }.execute();
    }

    public void loginUser(final APIListener listener) {
        String params = null;
        final User user = getUser();
        try {
            final JSONObject json = new JSONObject();
            // Facebook id and access token go in only for a connected user. Country is always
            // sent, even when null.
            if (user.isConnected()) { // if the user is entered also with facebook info add it to the request
                json.put("facebookId", user.getFacebookId());
                json.put("accessToken", user.getFacebookToken());
            }
            json.put("country", user.getCountry());
            final String deviceToken;
            // If the device doesn't have a device token yet. Generate one and save it
            if (!user.hasDeviceToken()) {
                deviceToken = UPickApplication.generateDeviceToken();
                user.setDeviceToken(deviceToken);
                // Saved before the request, so the same device token is reused by later logins
                // even if this one fails.
                saveUser();
            } else {
                deviceToken = user.getDeviceToken();
            }
            json.put("deviceToken", deviceToken);
            params = json.toString();
        } catch (final JSONException e) {
            LogUtil.log(e);
        }
        new AsyncHttpResponseCacheTask(URL_USER_LOGIN, params, Request.POST) {
            @Override
            protected void onPostExecute(final Response result) {

                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // Token and id are each taken only when present, and the user is saved
                        // either way. A body that is not JSON, or an exception from onSuccess,
                        // ends in onFail.
                        final JSONObject data = new JSONObject(result.getContent());
                        if (data.has("token")) {
                            user.setToken(data.getString("token"));
                        }
                        if (data.has("id")) {
                            user.setId(data.getString("id"));
                        }
                        saveUser();
                        listener.onSuccess(result);
                    } catch (final Exception e) {
                        LogUtil.log(e);
                        listener.onFail(result);
                    }
                } else {
                    listener.onFail(result);
                }

            }
        }.execute();
    }

    /**
     * Starts four independent requests. They may finish in any order, and a null listener is
     * allowed because getData checks for it.
     */
    public void fireUp() {
        getData(OfferType.FAVORITE, favoritesListener);
        getData(OfferType.HIGHLIGHTS, highlightsListener);
        getData(OfferType.HISTORY, historyListener);
        getData(OfferType.UPICK, offersListener);
    }

    /**
     * Get the data from the server based on the type
     *
     * @param type     the offer type, like uPick
     * @param listener the listener to return the result to
     */
    public void getData(final OfferType type, final OnAPIResultListener listener) {
        String url = URL_OFFERS;
        final User user = getUser();
        // The user token travels in the query string, not in a body.
        url = String.format(url, user.getId());
        final List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("country", user.getCountry()));
        params.add(new BasicNameValuePair("deviceId", UPickApplication.getDevice()));
        params.add(new BasicNameValuePair("token", user.getToken()));
        switch (type) {
            case FAVORITE:  // create list according to each type of offer
                params.add(new BasicNameValuePair("state", "saved"));
                break;
            case HISTORY:
                params.add(new BasicNameValuePair("state", "claimed"));
                break;
            case HIGHLIGHTS:
                params.add(new BasicNameValuePair("type", "propick"));
                break;
            case UPICK:
                params.add(new BasicNameValuePair("type", "upick"));
                // Each activated category adds its own pair. For ids 3 and 7 the query gets
                // categoryIds=3&categoryIds=7.
                for (final Category category : user.getCategories()) { // gather the ids from the cats.
                    if (category.isActivated()) {
                        params.add(new BasicNameValuePair("categoryIds", "" + category.getId()));
                    }
                }
                final String operator = UPickApplication.getOperator();
                // Operator is only sent when the application reports a non-empty one.
                if (operator != null && !operator.isEmpty()) {
                    params.add(new BasicNameValuePair("operator", operator));
                }
                break;
            default:
                break;
        }
        final String paramString;
        if (params != null) {
            if (!url.endsWith("?")) {
                url += "?";
            }
            // Pairs are URL-encoded as UTF-8 and joined with &.
            paramString = URLEncodedUtils.format(params, "utf-8");
        } else {
            paramString = "";
        }
        url += paramString;
        // log only the path, the query carries the user token
        Log.d("hej", url.split("\\?")[0]);

        new AsyncHttpResponseCacheTask(url, null, Request.GET) {
            @Override
            protected void onPostExecute(final Response result) {
                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        final ArrayList<Offer> parsedOffers = ResourceManager.parse(result.getContent());
                        if (parsedOffers != null) {
                            switch (type) {  // create list according to each type of offer
                                case HISTORY:
                                    history.clear();
                                    history.addAll(parsedOffers);
                                    break;
                                case FAVORITE:
                                    favorites.clear();
                                    favorites.addAll(parsedOffers);
                                    break;
                                // The first offer becomes the single highlight and the rest become
                                // its children. For 4 parsed offers, highlights holds one offer
                                // with 3 children.
                                case HIGHLIGHTS:
                                    highlights.clear();
                                    if (!parsedOffers.isEmpty()) {
                                        Offer offer = parsedOffers.get(0);
                                        parsedOffers.remove(0);
                                        ArrayList<Offer> children = new ArrayList<>();
                                        for (int i = 0; i < parsedOffers.size(); i++) {
                                            Offer child = parsedOffers.get(i);
                                            children.add(child);
                                        }
                                        offer.setChildren(children);
                                        highlights.add(offer);
                                        parsedOffers.clear();
                                        // The listener then receives this one-item list instead of
                                        // the flat list.
                                        parsedOffers.addAll(highlights);
                                    }
                                    break;
                                case UPICK:
                                    // offers and parsedOffers share the same Offer objects, so
                                    // dirty flags set later by checkCacheValidation and
                                    // mergeOfferData also show in the list the listeners got.
                                    offers.clear();
                                    offers.addAll(parsedOffers);
                                    // Runs before the listeners, so offers with newer publication
                                    // dates are already marked dirty.
                                    checkCacheValidation();
                                    if (fetchFinishListener != null) {
                                        fetchFinishListener.onPostExecution(parsedOffers);
                                    }
                                    mergeOfferData();
                                    // Saved only after the merge, so flags read from disk are not
                                    // lost.
                                    saveOffersToDisk();
                                    break;
                            }
                            if (listener != null) {
                                listener.onPostExecution(parsedOffers);
                            }
                        } else {
                            if (listener != null) {
                                // A null parse result, an exception or a non-200 status all reach
                                // the listener as null, never as an empty list.
                                listener.onPostExecution(null);
                            }
                        }
                    } catch (final Exception e) {
                        LogUtil.log(e);
                        if (listener != null) {
                            listener.onPostExecution(null);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onPostExecution(null);
                    }
                }
            }
        }.execute();
    }

    /**
     * Polls the server for the given offer Id
     *
     * @param id       the given offer id
     * @param listener the listener to send the feedback to.
     */
    public void getOffer(final int id, final APIListener listener) {
        final User user = getUser();
        String url = URL_OFFER;
        // The int id fills the second %s slot as decimal text.
        url = String.format(url, user.getId(), id);
        try {
            // The token is encoded here by hand, as no NameValuePair list is built.
            url += "?token=" + URLEncoder.encode(user.getToken(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            LogUtil.log(e);
        }
        new AsyncHttpResponseCacheTask(url, null, Request.GET) {
            @Override
            protected void onPostExecute(final Response result) {
                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {// all went fine.
                    LogUtil.log(TAG, "Fetching offer successfully");
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } else {
                    LogUtil.log(TAG, "Fetching offer failed");
                    if (listener != null) {
                        listener.onFail(result);
                    }
                }
            }
        }.execute();
    }

    /**
     * The listener is stored in the field, not captured, so a second call before the first
     * response sends both results to the newer listener.
     */
    public void getCategories(final APIListener listener) {
        final String url = URL_CATEGORIES;
        categoryListener = listener;
        new AsyncHttpResponseCacheTask(url, null, Request.GET) {
            @Override
            protected void onPostExecute(final Response result) {
                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {// all ok
                    LogUtil.log(TAG, "Fetching offer successfully");
                    if (categoryListener != null) {
                        categoryListener.onSuccess(result);
                    }
                } else {
                    LogUtil.log(TAG, "Fetching offer failed");
                    if (categoryListener != null) {
                        categoryListener.onFail(result);
                    }
                }
            }
        }.execute();
    }

    /**
     * Keeps a map from offer id to CacheHolder in shared preferences, used to notice offers the
     * server has republished.
     */
    private void checkCacheValidation() {
        final TypeToken<HashMap<String, CacheHolder>> type = new TypeToken<HashMap<String, CacheHolder>>() {
        };
        final String data = UPickApplication.APPLICATION.getSharedPreferences()
                .getString("com.samsung.upick.sharedpreferences.content.cache", "");
        // With no stored map, or one that fails to parse, a fresh empty map is used.
        HashMap<String, CacheHolder> savedOffers = ResourceManager.fromJson(data, type.getType());
        if (savedOffers == null) {
            savedOffers = new HashMap<String, CacheHolder>();
        }

        for (Offer offer : offers) {
            if (savedOffers.containsKey(offer.getId())) {
                CacheHolder cacheHolder = savedOffers.get(offer.getId());
                // A newer publication date than the cached one updates the cache and marks the
                // offer dirty.
                if (offer.getPublicationDate().after(cacheHolder.getPublicationDate())) {
                    cacheHolder.setPublicationDate(offer.getPublicationDate());
                    offer.setDirty(true);
                }
                Calendar now = Calendar.getInstance();
                // An expired entry is removed. If the offer comes back in a later fetch it is
                // stored again as new, without being marked dirty.
                if (cacheHolder.getValidTo().before(now)) {
                    savedOffers.remove(offer.getId());
                }
            } else {
                // A first-seen offer is only recorded, not marked dirty. Entries for offers
                // missing from this fetch stay in the map.
                savedOffers.put(offer.getId(), new CacheHolder(offer));
            }
        }
        String serialisedData = ResourceManager.toJson(savedOffers, type.getType());
        // The whole updated map is written back each time, replacing the previous one.
        UPickApplication.APPLICATION.saveResource("com.samsung.upick.sharedpreferences.content.cache", serialisedData);
    }
}
