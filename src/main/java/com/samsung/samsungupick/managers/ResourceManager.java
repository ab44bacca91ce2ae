/*
 * Converts between JSON and Offer objects through one shared Gson instance that carries custom
 * Offer adapters, and pulls offer payloads out of push Intents. parse takes an object with an
 * "offers" array and parseArray a bare array; both hand each element to Gson in parseOffers, which
 * routes it to OfferDeserializer. That deserializer fills an Offer key by key and, when no image
 * URLs are given, asks ImageManager to build them, which needs a current user. OfferSerializer
 * writes children, imageUrls and dirtyMap as JSON text inside string properties, which is the form
 * the deserializer reads back with getAsString, so the two must change together.
 */
package com.samsung.samsungupick.managers;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.enums.Theme;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.LogUtil;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {

    /**
     * Key under which a push payload carries the offer object.
     */
    public static final String OFFER = "offer";

    /**
     * Also used inside the adapters, so nested children and maps go through the same Offer
     * adapters.
     */
    private static final Gson gson;
    /**
     * Shared by the deserializer and the serializer; the pattern has no zone, so times are read
     * and written in the device's default time zone.
     */
    private static SimpleDateFormat simpleDateFormat;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Offer.class, new OfferDeserializer());

        // Registered separately from the deserializer, so Gson reads Offer with OfferDeserializer
        // and writes it with OfferSerializer.
        gsonBuilder.registerTypeAdapter(Offer.class, new OfferSerializer());

        gson = gsonBuilder.create();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    }

    /*
    Parses the offers wrapped in an "offers" object.
     */
    public static ArrayList<Offer> parse(String response) {
        // Returns null when the text is empty or the object has no "offers" key; a non-array
        // "offers" value makes getAsJsonArray throw. Example: {"offers":[{...},{...}]} yields a
        // list of two offers.
        ArrayList<Offer> offers = null;
        JsonObject json = gson.fromJson(response, JsonObject.class); // complete json object
        if (json != null && json.has("offers")) {
            JsonArray objectarray = json.get("offers").getAsJsonArray();   // GET THE "OFFERS" WRAPPER
            offers = parseOffers(objectarray);
        }
        return offers;
    }


    /**
     * Returns null instead of throwing when the text is not a JSON array or any element fails to
     * parse, since every exception is swallowed; "[]" gives an empty list, so null and empty mean
     * different things.
     */
    public static ArrayList<Offer> parseArray(String response) {
        ArrayList<Offer> offers = null;
        try {
            JsonArray objectarray = gson.fromJson(response, JsonArray.class);
            if (objectarray != null) {
                offers = parseOffers(objectarray);
            }
        } catch (Exception ex) {
            //not an array
        }
        return offers;
    }

    /**
     * Keeps input order; an element that is not a JSON object makes getAsJsonObject throw and
     * aborts the whole list.
     */
    public static ArrayList<Offer> parseOffers(JsonArray response) {
        ArrayList<Offer> offers = new ArrayList<Offer>();
        // PARSE ARRAY OF OBJECTS
        for (int i = 0; i < response.size(); i++) {
            JsonObject offerJsonObject = response.get(i).getAsJsonObject();
            // COMPILE TO OBJECT
            Offer offer = gson.fromJson(offerJsonObject, Offer.class);
            // ADD TO LIST -----------------
            offers.add(offer);
        }
        return offers;
    }

    /**
     * Thin wrappers over the shared Gson, so any Offer inside the requested type also uses the
     * custom adapters.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * ImageManager uses this to log the user object.
     */
    public static String toJson(Object resource) {
        return gson.toJson(resource);
    }

    public static String toJson(Object resource, Type type) {
        return gson.toJson(resource, type);
    }


    /**
     * Deserializer for the offer object
     */
    private static class OfferDeserializer implements JsonDeserializer<Offer> {

        /**
         * Missing keys leave the Offer's own defaults; a key present with a JSON null still passes
         * has(), and its getAs call then throws.
         */
        @Override
        public Offer deserialize(JsonElement aJson, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            Offer offer = new Offer();
            JsonObject json = aJson.getAsJsonObject();

            if (json.has("id")) {
                offer.setId(json.get("id").getAsString());
            }

            if (json.has("featured")) {
                offer.setFeatured(json.get("featured").getAsBoolean());
            }

            if (json.has("sponsor")) {
                offer.setSponsor(json.get("sponsor").getAsString());
            }

            if (json.has("header")) {
                offer.setHeader(json.get("header").getAsString());
            }

            if (json.has("body")) {
                offer.setBody(json.get("body").getAsString());
            }

            // Only the string "2" gives LIGHT; a missing key, "1" or anything else gives DARK.
            String theme = "";
            if (json.has("theme")) {
                theme = json.get("theme").getAsString();
            }
            offer.setTheme(theme.equals("2") ? Theme.LIGHT : Theme.DARK);

            if (json.has("type")) {
                String jsonKey = json.get("type").getAsString();
                // The name is uppercased and must match an OfferType constant, otherwise valueOf
                // throws IllegalArgumentException out of deserialize; the serializer writes
                // name(), which reads back unchanged.
                OfferType offerType = OfferType.valueOf(jsonKey.toUpperCase(Locale.getDefault()));
                offer.setType(offerType);
            }

            if (json.has("externalUrl")) {
                offer.setExternalUrl(json.get("externalUrl").getAsString());
            }

            if (json.has("buttonText")) {
                offer.setButtonText(json.get("buttonText").getAsString());
            }

            if (json.has("code")) {
                offer.setCode(json.get("code").getAsString());
            }

            if (json.has("termsAndConditions")) {
                offer.setTermsAndConditions(json.get("termsAndConditions").getAsString());
            }

            if (json.has("facebookId")) {
                offer.setFacebookId(json.get("facebookId").getAsInt());
            }

            if (json.has("redeemCount")) {
                offer.setRedeemCount(json.get("redeemCount").getAsInt());
            }

            if (json.has("fbLikeCount")) {
                offer.setFbLikeCount(json.get("fbLikeCount").getAsInt());
            }

            if (json.has("fbShareCount")) {
                offer.setFbShareCount(json.get("fbShareCount").getAsInt());
            }

            if (json.has("isLocked")) {
                offer.setLocked(json.get("isLocked").getAsBoolean());
            }

            if (json.has("unlockLevel")) {
                offer.setUnlockLevel(json.get("unlockLevel").getAsInt());
            }

            if (json.has("parentId")) {
                offer.setParentId(json.get("parentId").getAsString());
            }

            // If the text does not match the pattern, the error is only logged and the date is
            // still set, holding the current time from Calendar.getInstance.
            if (json.has("publicationDate")) {
                String date = json.get("publicationDate").getAsString();
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(simpleDateFormat.parse(date));
                } catch (ParseException e) {
                    LogUtil.log(e);
                }
                offer.setPublicationDate(cal);
            }

            // Same fallback as publicationDate: a bad value leaves validTo at the moment of
            // parsing.
            if (json.has("validTo")) {
                String date = json.get("validTo").getAsString();
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(simpleDateFormat.parse(date));
                } catch (ParseException e) {
                    LogUtil.log(e);
                }
                offer.setValidTo(cal);
            }

            // children holds a JSON string, not an array, matching what the serializer writes; the
            // shared gson sends each child back through this deserializer.
            if (json.has("children")) {
                Type typeoflist = new TypeToken<List<Offer>>() {
                }.getType();
                ArrayList<Offer> children = gson.fromJson(json.get("children").getAsString(), typeoflist);
                offer.setChildren(children);
            }

            // imageUrls is likewise JSON text of a map, decoded with the Image-keyed map type.
            if (json.has("imageUrls")) {
                Type typeOfImageUrls = new TypeToken<HashMap<Image, String>>() {
                }.getType();
                HashMap<Image, String> imageUrls = gson.fromJson(json.get("imageUrls").getAsString(), typeOfImageUrls);
                offer.setImageUrls(imageUrls);
            } else {
                // Without stored URLs, one URL per image type is generated from the offer id, so
                // id must be read before this step, as it is above; a missing id appears as "null"
                // in each URL.
                HashMap<Image, String> imageUrls = new HashMap<>();
                imageUrls.put(Image.DETAIL, ImageManager.generateImageUrl(offer.getId(), Image.DETAIL));
                imageUrls.put(Image.LIST, ImageManager.generateImageUrl(offer.getId(), Image.LIST));
                imageUrls.put(Image.WIDGET_LANDSCAPE, ImageManager.generateImageUrl(offer.getId(), Image.WIDGET_LANDSCAPE));
                imageUrls.put(Image.WIDGET_PORTRAIT, ImageManager.generateImageUrl(offer.getId(), Image.WIDGET_PORTRAIT));
                offer.setImageUrls(imageUrls);
            }

            // dirtyMap uses the same string-encoded map form and stays unset when absent.
            if (json.has("dirtyMap")) {
                Type typeOfDirtyMap = new TypeToken<HashMap<Image, Boolean>>() {
                }.getType();
                HashMap<Image, Boolean> map = gson.fromJson(json.get("dirtyMap").getAsString(), typeOfDirtyMap);
                offer.setDirtyMap(map);
            }


            return offer;
        }
    }

    /**
     * Serializer for the offer object
     */
    private static class OfferSerializer implements JsonSerializer<Offer> {

        /**
         * Writes every field; getTheme() and getOfferType() are dereferenced, so both must be
         * non-null. Null string fields become JSON nulls, which Gson's default toJson leaves out
         * of the text, so reading back skips those keys.
         */
        @Override
        public JsonElement serialize(Offer offer, Type type, JsonSerializationContext context) {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", offer.getId());
            jsonObject.addProperty("parentId", offer.getParentId());
            jsonObject.addProperty("sponsor", offer.getSponsor());
            jsonObject.addProperty("header", offer.getHeader());
            jsonObject.addProperty("body", offer.getBody());
            // Ordinals 0 and 1 are written as 1 and 2, and larger ordinals unchanged; the
            // deserializer turns only 2 back into LIGHT.
            int theme = offer.getTheme().ordinal();
            if (theme < 2) {
                theme++;
            }
            jsonObject.addProperty("theme", theme);
            jsonObject.addProperty("type", offer.getOfferType().name());
            jsonObject.addProperty("featured", offer.isFeatured());
            jsonObject.addProperty("externalUrl", offer.getExternalUrl());
            jsonObject.addProperty("buttonText", offer.getButtonText());
            jsonObject.addProperty("code", offer.getCode());
            jsonObject.addProperty("termsAndConditions", offer.getTermsAndConditions());
            jsonObject.addProperty("facebookId", offer.getFacebookId());
            jsonObject.addProperty("redeemCount", offer.getRedeemCount());
            jsonObject.addProperty("fbLikeCount", offer.getFbLikeCount());
            jsonObject.addProperty("fbShareCount", offer.getFbShareCount());
            jsonObject.addProperty("isLocked", offer.isLocked());
            jsonObject.addProperty("unlockLevel", offer.getUnlockLevel());
            // Dates are optional and written only when set, as local time with no zone.
            if (offer.getPublicationDate() != null) {
                jsonObject.addProperty("publicationDate", simpleDateFormat.format(new Date(offer.getPublicationDate().getTimeInMillis())));
            }
            if (offer.getValidTo() != null) {
                jsonObject.addProperty("validTo", simpleDateFormat.format(new Date(offer.getValidTo().getTimeInMillis())));
            }

            Type typeOfChildren = new TypeToken<List<Offer>>() {
            }.getType();
            // Written as a string property holding JSON text; a null list becomes the text "null",
            // which the deserializer decodes back to null.
            jsonObject.addProperty("children", gson.toJson(offer.getChildren(), typeOfChildren));
            Type typeOfImageUrls = new TypeToken<HashMap<Image, String>>() {
            }.getType();
            jsonObject.addProperty("imageUrls", gson.toJson(offer.getImageUrls(), typeOfImageUrls));
            Type typeOfDirtyMap = new TypeToken<HashMap<Image, Boolean>>() {
            }.getType();
            jsonObject.addProperty("dirtyMap", gson.toJson(offer.getDirtyMap(), typeOfDirtyMap));

            return jsonObject;
        }
    }

    /**
     * True only when the "com.parse.Data" extra parses as JSON and holds an object under "offer";
     * a parse failure is logged and gives false.
     */
    public static boolean hasPushOfferData(Intent intent) {
        boolean result = false;
        if (intent != null && intent.getExtras() != null) {
            String jsonString = intent.getExtras().getString("com.parse.Data");
            if (jsonString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    jsonObject = jsonObject.optJSONObject(OFFER);
                    if (jsonObject != null) {
                        result = true;
                    }
                } catch (JSONException e) {
                    LogUtil.log(e);
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as hasPushOfferData but returns the inner offer object, or null when the extra
     * is missing, malformed or lacks an object under "offer"; calling both parses the payload
     * twice.
     */
    public static JSONObject getPushOfferObject(Intent intent) {
        JSONObject jsonObject = null;
        if (intent != null && intent.getExtras() != null) {
            String jsonString = intent.getExtras().getString("com.parse.Data");
            if (jsonString != null) {
                try {
                    jsonObject = new JSONObject(jsonString);
                    jsonObject = jsonObject.optJSONObject(OFFER);
                    if (jsonObject != null) {
                        return jsonObject;
                    }
                } catch (JSONException e) {
                    LogUtil.log(e);
                }
            }
        }
        return jsonObject;

    }

}
