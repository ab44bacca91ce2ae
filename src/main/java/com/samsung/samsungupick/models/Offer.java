/*
 * Models an offer: plain data fields, child offers, and two maps keyed by Image, one holding image
 * URLs and one holding dirty flags. Images load through the shared Picasso instance, either
 * synchronously for widgets or into an ImageView. A dirty flag forces one load that skips
 * Picasso's memory and disk caches, and isDirty has UPickManager reset the flag, so later loads
 * use the cache again. setDirty and setDirtyForType raise the flags.
 */
package com.samsung.samsungupick.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.enums.Theme;
import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Class representing an Offer.
 */
public class Offer {

    /**
     * %tF is Formatter's ISO 8601 date conversion: four-digit year, then month and day, each
     * zero-padded to two digits.
     */
    private final static String VALID_DATE_FORMAT = "%tF"; // YYYY-MM-DD

    //data set
    private String id;

    /**
     * A null parentId marks a top-level offer; OfferDetailActivityMobile shows the highlight
     * screen only for those.
     */
    private String parentId;

    private String sponsor;

    private String body;

    private String buttonText;

    private String code;

    private String termsAndConditions;

    private int facebookId;

    private int redeemCount;

    private int fbLikeCount;

    private int fbShareCount;

    private Theme theme;

    private Calendar validTo;

    private Calendar publicationDate;

    private boolean isFeatured;

    private boolean isLocked;

    private int unlockLevel;

    private HashMap<Image, String> imageUrls = new HashMap<>();

    /**
     * An Image with no entry counts as not dirty in isDirty; the map is sized to the number of
     * Image constants.
     */
    private HashMap<Image, Boolean> dirtyMap = new HashMap<>(Image.values().length);

    private ArrayList<Offer> children = new ArrayList<>();

    private String header;

    private String externalUrl;

    private OfferType type;

    public ArrayList<Offer> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<Offer> items) {
        // Copies the items into the existing list instead of keeping the caller's list, so
        // references from getChildren stay valid; a null argument throws NullPointerException from
        // addAll.
        children.clear();
        children.addAll(items);
    }

    public Offer getChild(final int position) {
        // Positions at or past the end give null instead of throwing; a negative position still
        // throws from ArrayList.get.
        return position < children.size() ? children.get(position) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String id) {
        this.parentId = id;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getBody() {
        return body;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public OfferType getOfferType() {
        return type;
    }

    public void setType(OfferType type) {
        this.type = type;
    }

    public void setFeatured(boolean featured) {
        this.isFeatured = featured;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public boolean isHighlight() {
        return type == OfferType.HIGHLIGHTS;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public int getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(int facebookId) {
        this.facebookId = facebookId;
    }

    public int getRedeemCount() {
        return redeemCount;
    }

    public void setRedeemCount(final int redeems) {
        this.redeemCount = redeems;
    }

    public int getFbLikeCount() {
        return fbLikeCount;
    }

    public void setFbLikeCount(final int facebookLikes) {
        this.fbLikeCount = facebookLikes;
    }

    public int getFbShareCount() {
        return fbShareCount;
    }

    public void setFbShareCount(final int facebookShares) {
        this.fbShareCount = facebookShares;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public int getUnlockLevel() {
        return unlockLevel;
    }

    public void setUnlockLevel(int unlockLevel) {
        this.unlockLevel = unlockLevel;
    }

    public Calendar getValidTo() {
        return validTo;
    }

    public void setValidTo(Calendar to) {
        this.validTo = to;
    }

    public String getValidToFormat() {
        // Formats validTo as a year-month-day date; a null validTo formats as the text "null".
        return String.format(VALID_DATE_FORMAT, validTo);
    }

    public void setPublicationDate(Calendar date) {
        this.publicationDate = date;
    }

    public Calendar getPublicationDate() {
        return publicationDate;
    }

    public HashMap<Image, String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(HashMap<Image, String> images) {
        // Replaces the map reference, so getImageUri reads directly from the caller's map
        // afterwards.
        this.imageUrls = images;
    }

    public String getImageUri(final Image size) {
        return imageUrls.get(size);
    }

    /**
     * Get the widget image synchronously.
     * @param context application context
     * @param type image type
     * @return Bitmap image for this offer, or null if loading failed
     */
    public Bitmap getWidgetImage(Context context, Image type) {
        String url = getImageUri(type);

        Bitmap bitmap;

        LogUtil.log("Offer", "loadImage widget: " + url);

        // get() downloads synchronously and Picasso rejects it on the main thread; any exception,
        // including a failed download, is logged and becomes a null return.
        try {
            final Picasso picasso = UPickApplication.getPicasso(context);
            RequestCreator requestCreator = picasso.load(url);

            // isDirty also resets the flag, so only the first load after marking bypasses the
            // cache. invalidate drops the memory-cache entry, and NO_CACHE skips the disk cache on
            // this read.
            if (isDirty(type)) {
                picasso.invalidate(Uri.parse(url));
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
            }

            bitmap = requestCreator.get();
        } catch (Exception e) {
            LogUtil.log(e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Load offer image into the given ImageView, showing a placeholder meanwhile.
     * @param context activity/application context
     * @param type image type
     * @param iv ImageView which will be used to display the image
     */
    public void loadImage(Context context, Image type, ImageView iv) {
        String url = getImageUri(type);

        LogUtil.log("Offer", "loadImage: " + url);

        final Picasso picasso = UPickApplication.getPicasso(context);
        // Turns off logging and debug indicators on the shared instance before each load.
        picasso.setLoggingEnabled(false);
        picasso.setIndicatorsEnabled(false);

        RequestCreator requestCreator = picasso.load(url);

        // Without a URL there is nothing to invalidate, and the placeholder is shown.
        if (url != null && isDirty(type)) {
            picasso.invalidate(Uri.parse(url));
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        // DETAIL uses the detail placeholder and every other type uses the list placeholder;
        // into() loads asynchronously and replaces the placeholder when done.
        requestCreator.placeholder(type.equals(Image.DETAIL) ? ImageManager.getInstance().getPlaceHolderDetail() :
                ImageManager.getInstance().getPlaceHolderList())
                .into(iv);
    }

    /**
     * Check whether an image is dirty and, if so, reset its dirty flag
     * @param type image type
     * @return true if image was dirty
     */
    private boolean isDirty(final Image type) {
        boolean dirty = false;
        // The null check guards the unboxing of a missing entry, which would otherwise throw.
        if ((dirtyMap.get(type) != null) && (dirtyMap.get(type))) {
            // The reset goes through UPickManager instead of writing dirtyMap here; true is
            // returned only for this call.
            UPickManager.getInstance().setDirtyForOffer(this, type, false);
            dirty = true;
        }
        return dirty;
    }

    public HashMap<Image, Boolean> getDirtyMap() {
        return dirtyMap;
    }

    /**
     * Set dirty for all images. Mark that this Offer should be refreshed
     * @param dirty new dirty value
     */
    public void setDirty(boolean dirty) {
        // Sets the four listed image types; any other Image constant keeps its earlier flag.
        dirtyMap.put(Image.DETAIL, dirty);
        dirtyMap.put(Image.LIST, dirty);
        dirtyMap.put(Image.WIDGET_LANDSCAPE, dirty);
        dirtyMap.put(Image.WIDGET_PORTRAIT, dirty);
    }

    /**
     * Set dirty status for image. Image types can either be dirty or not.
     * @param type image type
     * @param dirty new dirty value
     */
    public void setDirtyForType(Image type, boolean dirty) {
        dirtyMap.put(type, dirty);
    }

    public void setDirtyMap(HashMap<Image, Boolean> map) {
        // Replaces the whole map, dropping flags that are not in the new map.
        dirtyMap = map;
    }

}
