/*
 * Builds image URLs from the current user's country, an offer id, a pixel size and a type code. It
 * also keeps a static URL-keyed bitmap cache whose soft-reference entries the garbage collector
 * may clear. Sizes come from the default display, or from dp integer resources converted to pixels
 * at the device density. Placeholder drawables are made by laying out an inflated layout
 * off-screen at a fixed size and copying its drawing cache; they are held softly and rebuilt when
 * cleared. All size and placeholder paths read UPickApplication.APPLICATION, and only the
 * placeholder getters need the getInstance singleton.
 */
package com.samsung.samsungupick.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.models.User;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;

public class ImageManager {

    /**
     * Type code written into the URL's last segment; WIDGET_LANDSCAPE also uses the list code.
     */
    private static final String IMAGE_TYPE_LIST = "1";
    private static final String IMAGE_TYPE_DETAIL = "2";

    /**
     * Created lazily by the synchronized getInstance and never replaced afterwards.
     */
    private static ImageManager INSTANCE;

    // The "upick.image.url" setting points the app at another image server.
    private static String URL_IMAGE_BASE = System.getProperty("upick.image.url", "http://images.example/") + "img/%s/%s/%s/%s/%s";

    /**
     * Shared by all callers; an entry whose bitmap was reclaimed stays in the map and reads back
     * as null.
     */
    private static HashMap<String, SoftReference<Bitmap>> images = new HashMap<String, SoftReference<Bitmap>>();

    private ImageManager() {
    }

    public synchronized static ImageManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageManager();
        }
        return INSTANCE;
    }

    /**
     * Returns null both for a URL never cached and for one whose bitmap was cleared, so callers
     * must treat null as a miss and load the image again.
     */
    public static Bitmap getImage(String url) {
        Bitmap bitmap = null;
        SoftReference<Bitmap> data = images.get(url);
        if (data != null) {
            bitmap = data.get();
        }
        return bitmap;
    }

    public static void setImage(String url, Bitmap bmp) {
        images.put(url, new SoftReference<Bitmap>(bmp));
    }

    /**
     * Chooses a code and size per type, then fills the URL pattern with lowercase country, id,
     * width, height and code in that order. The user and its country are dereferenced, so a user
     * must already be set. Example: a DETAIL image on a 1080x1920 screen gets 1080x1080 and code
     * 2, giving segments country/id/1080/1080/2.
     */
    public static String generateImageUrl(String id, Image type) {
        User user = UPickManager.getInstance().getUser();

        String imagetype = "";
        int width = 0, height = 0;

        if (type.equals(Image.DETAIL)) {
            imagetype = IMAGE_TYPE_DETAIL;
            width = getScreenDimensionShortest();
            height = getScreenDimensionShortest();
        } else if (type.equals(Image.LIST)) {
            imagetype = IMAGE_TYPE_LIST;
            Point dimension = getListDimensions();
            width = dimension.x;
            height = dimension.y;
        } else if (type.equals(Image.WIDGET_LANDSCAPE)) {
            imagetype = IMAGE_TYPE_LIST;
            width = 444;
            height = 780;
        } else {
            imagetype = IMAGE_TYPE_DETAIL;
            width = getScreenDimensionShortest();
            height = getScreenDimensionShortest();
        }

        LogUtil.log("ImageManager", "user: " + ResourceManager.toJson(user) + " country: " + user.getCountry()
                + " id: " + id + " width: " + width + " height: "
                + height + " number: " + imagetype);
        // Locale.ROOT keeps the lowercasing of the country segment independent of the device
        // language.
        String url = String.format(URL_IMAGE_BASE, user.getCountry().toLowerCase(Locale.ROOT), id, width,
                height, imagetype);
        LogUtil.log("ImageManager", "url: " + url);
        return url;
    }

    public static int getScreenDimensionShortest() {
        Point size = getScreenDimension();
        // Returns the smaller side, so 1080x1920 and 1920x1080 both give 1080.
        return size.x < size.y ? size.x : size.y;
    }

    /**
     * Reads the list width and height in dp from integer resources and converts them; the int cast
     * drops any fraction.
     */
    public static Point getListDimensions() {
        return new Point((int) convertDpToPixel(UPickApplication.APPLICATION.getResources().getInteger(R.integer.list_width)), (int) convertDpToPixel(UPickApplication.APPLICATION
                .getResources().getInteger(R.integer.list_height)));
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 100 dp at 480 dpi gives 100 * 3 = 300 px.
     */
    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = UPickApplication.APPLICATION.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px) {
        DisplayMetrics metrics = UPickApplication.APPLICATION.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static Point getScreenDimension() {
        WindowManager wm = (WindowManager) UPickApplication.APPLICATION.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /*
	 * Drawables
	 */
    private static SoftReference<Drawable> placeHolderDetail;

    /**
     * Both placeholders are held softly, so after the collector clears one, the next getter call
     * renders it again.
     */
    private static SoftReference<Drawable> placeHolderList;

    /**
     * Both sides take the display's x size, so the placeholder is square in either orientation.
     */
    public Drawable getPlaceHolderDetail() {
        Drawable drawable;
        if (placeHolderDetail != null && placeHolderDetail.get() != null) {
            drawable = placeHolderDetail.get();
        } else {
            Point size = getScreenDimension();
            int width = size.x;
            int height = size.x;
            placeHolderDetail = new SoftReference<Drawable>(getPlaceHolder(width, height, true));
            drawable = placeHolderDetail.get();
        }
        return drawable;
    }

    public Drawable getPlaceHolderList() {
        Drawable drawable;
        if (placeHolderList != null && placeHolderList.get() != null) {
            drawable = placeHolderList.get();
        } else {
            Point spec = getListDimensions();
            int width = spec.x;
            int height = spec.y;
            placeHolderList = new SoftReference<Drawable>(getPlaceHolder(width, height, false));
            drawable = placeHolderList.get();
        }
        return drawable;
    }

    /**
     * Inflates the detail or list layout without a parent and copies what it draws into a bitmap
     * at the given pixel size.
     */
    private Drawable getPlaceHolder(int width, int height, boolean detail) {
        Drawable drawable;
        LayoutInflater inflater = (LayoutInflater) UPickApplication.APPLICATION.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(detail ? R.layout.view_image_placeholder_detail : R.layout.view_image_placeholder_list, null);

        // Render the inflated layout off-screen into its drawing cache
        view.setDrawingCacheEnabled(true);
        // Measure and layout must run before the drawing cache is read, or the view has no size to
        // draw; EXACTLY forces the requested size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        try {
            // The finally block turns the cache off again even when building the bitmap throws.
            drawable = new BitmapDrawable(UPickApplication.APPLICATION.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
        } finally {
            view.setDrawingCacheEnabled(false);
        }
        // return the requested image.
        return drawable;
    }

}
