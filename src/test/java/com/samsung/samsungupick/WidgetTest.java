/*
 * Tests the home-screen widget by letting Robolectric's AppWidgetManager shadow play the launcher.
 * Launcher applies partial updates to the widget's inflated view and, on data-changed notices,
 * records the widget ids and reloads Items. Items is an adapter over StackWidgetService's factory
 * that addWidget installs on the widget's flipper. The static notices and items fields link the
 * shadow to that adapter, so reloads only happen after addWidget, and tests clear notices just
 * before the step they check. The tests cover the welcome text, the flip and refresh buttons, the
 * periodic update broadcast, item contents in both orientations, taps on phone and tablet, and
 * rotation.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.utilities.UPickApplication;
import com.samsung.samsungupick.widget.StackWidgetService;
import com.samsung.samsungupick.widget.UPickAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Launcher shadow replaces the widget manager for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {

    /**
     * The home screen's part: partial updates are applied to the widget's view, and data-changed
     * notices reload the items of the widget's flipper from its factory.
     */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Widget ids from every data-changed notice, in arrival order and with repeats kept.
         */
        static final List<Integer> notices = new ArrayList<>();
        /**
         * Set by addWidget; while it is null, notices are only recorded and nothing is reloaded.
         */
        static Items items;

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplying to the view already shown for the id updates that view in place, as a
            // launcher does, instead of inflating a new one.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // The single-id form goes through the array form, so both record and reload alike.
            notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, viewId);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                notices.add(id);
            }
            // The reload happens inside the notice call, so the flipper holds new items as soon as
            // the app's notify returns.
            if (items != null) {
                items.load();
            }
        }
    }

    /** Item views of StackWidgetService's factory, asked for off the main thread. */
    static class Items extends BaseAdapter {
        final RemoteViewsService.RemoteViewsFactory factory;
        final List<RemoteViews> views = new ArrayList<>();

        /**
         * The intent carries the widget id the way the system binds the service, and onCreate runs
         * before the first load, as the factory lifecycle requires.
         */
        Items(int widgetId) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StackWidgetService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            factory = Robolectric.setupService(StackWidgetService.class).onGetViewFactory(intent);
            factory.onCreate();
            load();
        }

        /**
         * The factory runs on its own thread, as the launcher calls it off the main thread, while
         * the main looper is idled until that thread ends, so work posted to the main thread
         * meanwhile still runs.
         */
        void load() {
            Thread thread = new Thread(() -> {
                factory.onDataSetChanged();
                // views is filled only on that thread and read only after it ends, when
                // notifyDataSetChanged tells the flipper.
                views.clear();
                for (int i = 0; i < factory.getCount(); i++) {
                    RemoteViews item = factory.getViewAt(i);
                    try {
                        // Marked as a collection child, as the launcher's collection adapter does.
                        RemoteViews.class.getMethod("addFlags", int.class).invoke(item,
                                RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    views.add(item);
                }
            });
            thread.start();
            while (thread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Notifies the flipper only after the thread has ended, so it never sees a half-filled
            // list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the factory, so the flipper sees the ids the service reports.
            return factory.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates the RemoteViews anew and ignores convertView, so every call
            // yields a separate view.
            return views.get(position).apply(parent.getContext(), parent);
        }
    }

    private static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static AdapterViewFlipper flipper(int widgetId) {
        return shadowOf(manager()).getViewFor(widgetId).findViewById(R.id.widget_adapter_view_flipper);
    }

    private static int addWidget(Host host) {
        // Creating the widget makes the provider lay it out, and the adapter is attached to the
        // flipper only afterwards.
        int id = shadowOf(manager()).createWidget(UPickAppWidgetProvider.class, R.layout.widget_upick);
        Launcher.items = new Items(id);
        flipper(id).setAdapter(Launcher.items);
        host.settle(200, 2000);
        return id;
    }

    @Test
    public void updateLaysOutTheWidgetWelcomesOnceAndItsButtonsFlipAndRefresh() throws Exception {
        Host host = Fresh.started();
        int first = addWidget(host);
        View widget = shadowOf(manager()).getViewFor(first);
        // Only the first widget shows the welcome text; a second widget gets an empty label.
        assertEquals(widget.getContext().getString(R.string.widget_welcome),
                ((TextView) widget.findViewById(R.id.widget_empty_textview)).getText().toString());
        int second = shadowOf(manager()).createWidget(UPickAppWidgetProvider.class, R.layout.widget_upick);
        assertEquals("", ((TextView) shadowOf(manager()).getViewFor(second)
                .findViewById(R.id.widget_empty_textview)).getText().toString());

        AdapterViewFlipper flipper = flipper(first);
        // The five saved offers become five items, and the next and previous buttons move the
        // shown child by one each.
        assertEquals(5, flipper.getCount());
        widget.findViewById(R.id.widget_next_button).performClick();
        host.settle(200, 2000);
        assertEquals(1, flipper.getDisplayedChild());
        widget.findViewById(R.id.widget_previous_button).performClick();
        host.settle(200, 2000);
        assertEquals(0, flipper.getDisplayedChild());

        Launcher.notices.clear();
        widget.findViewById(R.id.widget_refresh_button).performClick();
        host.settle(200, 2000);
        // Refresh sends a notice for its own widget only.
        assertEquals(List.of(first), Launcher.notices);

        // The system's periodic update names its widgets in the id array alone.
        Launcher.notices.clear();
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast names both widgets only in EXTRA_APPWIDGET_IDS, and each of them must get
        // a notice.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{first, second}));
        host.settle(200, 2000);
        assertEquals(List.of(first, second), Launcher.notices);
    }

    @Test
    public void itemsShowEachSavedOfferWithItsImageAndATapOpensItsDetail() throws Exception {
        Host host = Fresh.started();
        int id = addWidget(host);
        AdapterViewFlipper flipper = flipper(id);
        View item = flipper.getCurrentView();
        assertEquals("Coffee for two", ((TextView) item.findViewById(R.id.widget_header_textview)).getText().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.widget_image)).getDrawable()).getBitmap();
        // In portrait the image is as wide as the screen's shortest side, and the sponsor label
        // stays empty.
        assertEquals(ImageManager.getScreenDimensionShortest(), image.getWidth());
        assertEquals("", ((TextView) item.findViewById(R.id.widget_sponsor_textview)).getText().toString());
        // Position 2 is built apart from the flipper only to read its header colour, font_dark.
        View light = Launcher.items.getView(2, null, flipper);
        assertEquals(light.getContext().getColor(R.color.font_dark),
                ((TextView) light.findViewById(R.id.widget_header_textview)).getCurrentTextColor());

        flipper.setDisplayedChild(1);
        // Tapping the image of item 1 opens the phone detail activity on that offer.
        flipper.getCurrentView().findViewById(R.id.widget_image).performClick();
        host.settle(1000, 20000);
        assertTrue(host.top() instanceof OfferDetailActivityMobile);
        assertEquals("20% off headphones", PhoneScreensTest.header(host.top()));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeItemsShowTheSponsorOverTheLandscapeImage() throws Exception {
        Host host = Fresh.started();
        View item = flipper(addWidget(host)).getCurrentView();
        // In landscape the sponsor appears, and the image has a fixed 444 by 780 size.
        assertEquals("Bean Bar", ((TextView) item.findViewById(R.id.widget_sponsor_textview)).getText().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.widget_image)).getDrawable()).getBitmap();
        assertEquals(444, image.getWidth());
        assertEquals(780, image.getHeight());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aTapOnATabletOpensTheTabAtTheOffersPosition() throws Exception {
        Host host = Fresh.started();
        AdapterViewFlipper flipper = flipper(addWidget(host));
        // On a tablet, tapping item 3 opens the tab with the detail on the fourth offer, Free
        // cinema ticket.
        flipper.setDisplayedChild(3);
        flipper.getCurrentView().findViewById(R.id.widget_image).performClick();
        host.settle(1000, 20000);
        assertEquals("Free cinema ticket", TabletTest.detail(host.top()));
    }

    @Test
    public void aRotationTellsTheWidgetsTheirDataChanged() throws Exception {
        Host host = Fresh.started();
        int id = addWidget(host);
        Launcher.notices.clear();
        Configuration configuration = new Configuration(UPickApplication.APPLICATION.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is passed straight to the application, and the notice for the
        // widget is expected before any settle.
        UPickApplication.APPLICATION.onConfigurationChanged(configuration);
        assertEquals(List.of(id), Launcher.notices);
    }
}
