/*
 * Builds rich notifications for Parse pushes and carries out the Favorite and Redeem buttons on
 * them. A forwarded push is read for its title and alert. If it names an offer and the user is
 * ready, the offer is fetched, its images are loaded and the notification is built around it;
 * otherwise a plain notification is shown at once. The buttons send intents back to this service
 * carrying INTENT_FAVORITE or INTENT_REDEEM and the offer as JSON, and onHandleIntent dispatches
 * on that action. The title and alert fields are set while the push is read and used later by
 * generateNotification, which may run only after the fetch and image loads finish.
 */
package com.samsung.samsungupick.utilities;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.MainActivity;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends IntentService {
    /**
     * Actions set on the notification button intents; onHandleIntent matches them to choose
     * favorite or redeem.
     */
    public static final String
        INTENT_FAVORITE = "intent_favorite",
        INTENT_REDEEM = "intent_redeem";
    /**
     * Shared between onHandleIntent and generateNotification, which may run later from the image
     * task. They live on the service instance, so they carry over between intents it handles.
     */
    private String pushTitle, pushAlert;

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Offer offer = null;
        LogUtil.log("PushIntentService", "onHandleIntent");
        String offerJson = intent.getStringExtra("offer");
        if (offerJson != null)
            offer = ResourceManager.fromJson(offerJson, Offer.class);

        // Button intents need both a known action and a parsable offer. Anything else, including
        // an action intent whose offer is missing, is read as a Parse push.
        if (intent.getAction() != null && offer != null) {
            if (intent.getAction().equals(INTENT_FAVORITE))
                favoritePushOffer(offer);
            else if (intent.getAction().equals(INTENT_REDEEM))
                redeemPushOffer(offer);
        } else {
            // Incoming Parse push: read title and alert, then fetch the offer if there is one
            try {
                String data = intent.getExtras().getString("com.parse.Data");
                JSONObject dataObject = new JSONObject(data);
                // getString throws JSONException when "title" or "alert" is absent, so such a push
                // is only logged and shows no notification.
                pushTitle = dataObject.getString("title");
                pushAlert = dataObject.getString("alert");
                JSONObject offerObject = ResourceManager.getPushOfferObject(intent);
                // Without an offer or a ready user, the notification goes out straight away with
                // no image or buttons.
                if (offerObject != null && UPickManager.getInstance().userReady()) {
                    int offerId = offerObject.getInt("id");
                    getOffer(offerId);
                } else {
                    generateNotification(null, null);
                }
            } catch (JSONException e) {
                LogUtil.log(e);
            }
        }
    }

    private void getImages(final Offer offer) {
        new AsyncTask<Void, Void, HashMap<Image, Bitmap>>() {

            @Override
            protected HashMap<Image, Bitmap> doInBackground(Void... params) {
                HashMap<Image, Bitmap> map = null;
                try {
                    map = new HashMap<>();
                    // Picasso's get() blocks until the bitmap loads, so it runs here in
                    // doInBackground. Both images must load, because a single IOException drops
                    // the whole map and the notification is built without a picture.
                    map.put(Image.DETAIL, Picasso.with(PushIntentService.this).load(offer.getImageUri(Image.DETAIL)).get());
                    map.put(Image.LIST, Picasso.with(PushIntentService.this).load(offer.getImageUri(Image.LIST)).get());
                } catch (IOException e) {
                    LogUtil.log(e);
                    map = null;
                }
                return map;
            }

            @Override
            protected void onPostExecute(HashMap<Image, Bitmap> result) {
                generateNotification(result, offer);
            }
        }.execute();
    }

    //Without an offer, the notification gets no image
    //and no action buttons: Redeem and Add to Favorites
    private void generateNotification(HashMap<Image, Bitmap> result, Offer offer) {
        if (pushTitle == null)
            pushTitle = "Samsung uPick";
        if (pushAlert == null)
            pushAlert = "";

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setAutoCancel(true)
                .setContentTitle(pushTitle)
                .setContentText(pushAlert)
                .setTicker(pushTitle)
                .setDefaults(Notification.DEFAULT_ALL);

        // The cast binds before the remainder, so the id is the clock's low 32 bits and can be
        // negative; for example, 4294967396 ms casts to 100. The same id serves as the notify id
        // and the PendingIntent request code. Two notifications built in the same millisecond
        // share it, and the later one replaces the earlier.
        int id = (int) System.currentTimeMillis() % Integer.MAX_VALUE;

        //Basic intents for notification
        Intent contentIntent = new Intent(this, MainActivity.class);
        // Started from outside an activity, MainActivity needs NEW_TASK. CLEAR_TASK drops any
        // existing task, so MainActivity starts afresh with these extras.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        if (offer != null) {
            // The offer travels as JSON in the button intents and returns through onHandleIntent,
            // which parses it with ResourceManager.fromJson.
            String offerJson = ResourceManager.toJson(offer);
            Intent favoriteIntent = new Intent(this, PushIntentService.class);
            favoriteIntent.setAction(INTENT_FAVORITE);
            Bundle favoriteBundle = new Bundle();
            favoriteBundle.putString("offer", offerJson);
            favoriteIntent.putExtras(favoriteBundle);
            // The notification id as request code keeps each notification's PendingIntents its
            // own, and the differing actions keep the favorite and redeem ones apart.
            PendingIntent pendingIntentFavorite = PendingIntent.getService(
                    this, id, favoriteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent redeemIntent = new Intent(this, PushIntentService.class);
            redeemIntent.setAction(INTENT_REDEEM);
            Bundle redeemBundle = new Bundle();
            redeemBundle.putString("offer", offerJson);
            redeemIntent.putExtras(redeemBundle);
            PendingIntent pendingIntentRedeem = PendingIntent.getService(
                    this, id, redeemIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            //Add extras to contentIntent to be used as soon as MainActivity is launched
            Bundle extras = new Bundle();
            // These are the same "activity_type" and "offer" keys that
            // RootActivityTablet.changeContent reads from its launch intent to hand an offer to
            // its fragment.
            extras.putInt("activity_type", offer.getOfferType().ordinal());
            extras.putString("offer", ResourceManager.toJson(offer));
            contentIntent.putExtras(extras);

            //Highlight offers without a parentId get no action buttons
            if (!offer.isHighlight() || offer.getParentId() != null) {
                builder.addAction(0, getString(R.string.push_notification_favorite), pendingIntentFavorite);
                builder.addAction(0, offer.getButtonText(), pendingIntentRedeem);
            }

            //Making payload into BigPictureStyle if an image is available
            Notification.BigPictureStyle notificationStyle = new Notification.BigPictureStyle();
            notificationStyle.setBigContentTitle(offer.getSponsor());
            notificationStyle.setSummaryText(offer.getHeader());
            if (result != null && result.get(Image.LIST) != null)
                notificationStyle.bigPicture(result.get(Image.LIST));
            builder.setStyle(notificationStyle);
        }

        // Its own request code keeps each notification opening its own offer.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Saves the offer as a favorite on the server and, whatever the outcome, in the local
     * favorites list, with the same toast either way.
     */
    private void favoritePushOffer(final Offer offer) {
        if (offer == null) {
            LogUtil.log("PushIntentService", "favoritePushOffer is null");
            return;
        }

    /* GA -- */
        UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                .setCategory("ux")
                .setAction("push_action_press")
                .setLabel("favorite_button")
                .setValue(UPickManager.getInstance().isOfferFavorized(offer) ? 0 : 1)
                .setCustomDimension(1, offer.getHeader())
                .setCustomDimension(2, "push")
                .build());

        // The analytics event above was built before this update, so its value is 1 for a newly
        // favorited offer and 0 for one already in favorites.
        UPickManager.getInstance().updateOffer(OfferType.FAVORITE, offer, false, new APIListener() {
            @Override
            public void onSuccess(Response result) {
                UPickManager manager = UPickManager.getInstance();
                // The check keeps the offer from being listed twice when it was already a
                // favorite.
                if (!manager.isOfferFavorized(offer))
                    manager.getFavorites().add(offer);
                Toast.makeText(UPickApplication.APPLICATION, R.string.toast_favorite_saved, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(Response result) {
                UPickManager manager = UPickManager.getInstance();
                if (!manager.isOfferFavorized(offer))
                    manager.getFavorites().add(offer);
                Toast.makeText(UPickApplication.APPLICATION, R.string.toast_favorite_saved, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Records the redemption and opens the offer's external target right away, without waiting for
     * the history request.
     */
    private void redeemPushOffer(final Offer offer) {
        if (offer == null) {
            LogUtil.log("PushIntentService", "redeemPushOffer is null");
            return;
        }

    /* GA -- */
        UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                .setCategory("ux")
                .setAction("push_action_press")
                .setLabel("redeem_button")
                .setCustomDimension(1, offer.getHeader())
                .setCustomDimension(2, "push")
                .build());

        //Save the redeemed offer to history
        UPickManager.getInstance().updateOffer(OfferType.HISTORY, offer, new APIListener() {
            @Override
            public void onSuccess(Response result) {
                // Local history is updated only once the server accepts; a failure leaves it
                // unchanged.
                UPickManager.getInstance().addToHistory(offer);
            }

            @Override
            public void onFail(Response result) {
            }
        });

        Intent intent = UPickApplication.generateExternalIntent(offer);
        // Starting an activity from a service context needs NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getBaseContext().startActivity(intent);
        // Closing system dialogs collapses the notification shade, so the opened target is visible
        // after the button is tapped.
        getBaseContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Fetches the full offer by id. Success goes on to load images and build the notification,
     * while failure is only logged and no notification is shown for the push.
     */
    private void getOffer(int offerId) {
        UPickManager.getInstance().getOffer(offerId, new APIListener() {
            @Override
            public void onSuccess(Response result) {
                Offer offer = ResourceManager.fromJson(result.getContent(), Offer.class);
                getImages(offer);
            }

            @Override
            public void onFail(Response result) {
                LogUtil.log("OfferDetailActivityMobile", "onFail getting a push offer");
            }
        });
    }
}
