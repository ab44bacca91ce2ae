package com.samsung.samsungupick;

import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.User;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;

import host.Host;

/**
 * A host for one test, on a device installed as the start command installs it, and the users the
 * tests start from.
 */
public final class Fresh {

    public static Host host() throws Exception {
        Host.install();
        return new Host();
    }

    /** A host that has run the app once for a new user, up to its settled root screen. */
    public static Host started() throws Exception {
        Host.install();
        return launched();
    }

    /** A new host that has run the app from its launcher, up to its settled screen. */
    public static Host launched() {
        Host host = new Host();
        host.launch();
        host.settle(1000, 20000);
        return host;
    }

    /** The user as the app saved it, or null. */
    public static User savedUser() {
        String json = UPickApplication.APPLICATION.getSharedPreferences()
                .getString(UPickApplication.SHARED_PREFERENCES_USER, null);
        return json == null ? null : ResourceManager.fromJson(json, User.class);
    }

    /** Saves a prepared user in Sweden with all nine categories and the given token. */
    public static User saveUser(String token) {
        User user = UPickManager.getInstance().getUser();
        ArrayList<Category> categories = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            Category category = new Category();
            category.setId(i);
            category.setActivated(true);
            categories.add(category);
        }
        user.setCategories(categories);
        user.setCountry("se");
        user.setId("1");
        user.setToken(token);
        user.setDeviceToken("device");
        UPickManager.getInstance().saveUser();
        return user;
    }

    /** Saves the offers with these ids as favorites on the server, then fetches again. */
    public static void saveFavorites(Host host, String... ids) {
        UPickManager manager = UPickManager.getInstance();
        for (String id : ids) {
            for (Offer offer : manager.getOffers()) {
                if (offer.getId().equals(id)) {
                    manager.updateOffer(OfferType.FAVORITE, offer, false, null);
                }
            }
            host.settle(200, 2000);
        }
        manager.fireUp();
        host.settle(300, 3000);
    }
}
