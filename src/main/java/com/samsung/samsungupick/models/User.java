/*
 * Holds the user's server identity, device token, country, facebook pair, push setting and
 * followed categories. The has- and is- checks test only for null, so an empty string still counts
 * as present. reset returns every field to the same values a new User starts with.
 */
package com.samsung.samsungupick.models;

import java.util.ArrayList;

/**
 * The app's user, stored as JSON in the shared preferences under the user key.
 */
public class User {

    private String id;

    private String token;

    private String deviceToken;

    private String country;

    private String facebookId;

    private String facebookToken;

    /**
     * Push starts on for a new user, and reset turns it back on.
     */
    private boolean pushEnabled = true;

    private ArrayList<Category> categories = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Only null means no token, so an empty token still returns true.
     */
    public boolean hasToken() {
        return token != null;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean hasDeviceToken() {
        return deviceToken != null;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public ArrayList<Category> getCategories() {
        // Returns the live list rather than a copy, so a caller's changes alter this user's
        // categories.
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        // A null list becomes a new empty one, so the loop in getCategoryIds never meets a null
        // list set here.
        this.categories = categories == null ? new ArrayList<Category>() : categories;
    }

    /**
     * Builds a new list on each call, in the same order as the categories, with duplicates kept.
     * It is empty when no category is followed.
     */
    public ArrayList<Integer> getCategoryIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Category category : categories) {
            ids.add(category.getId());
        }
        return ids;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    /**
     * True when the user entered with facebook info.
     */
    public boolean isConnected() {
        // Both the facebook id and the token must be non-null. Only one of them gives false.
        return facebookId != null && facebookToken != null;
    }

    /**
     * Matches the field initializers: push is set back to true and categories to a new empty list
     * rather than null.
     */
    public void reset() {
        id = null;
        token = null;
        deviceToken = null;
        country = null;
        facebookId = null;
        facebookToken = null;
        pushEnabled = true;
        categories = new ArrayList<>();
    }
}
