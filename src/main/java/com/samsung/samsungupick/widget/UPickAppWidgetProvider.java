/*
 * Builds and drives the offer widget: onUpdate gives each widget instance its layout, binds the
 * flipper to StackWidgetService, and gives the buttons and items their click intents. onReceive
 * then handles the button broadcasts those intents send. Previous and next flip the flipper in
 * place. Refresh, like the system update broadcast, asks the adapter to reload its data. Each
 * button press also sends an analytics event before acting. The action constants are the link
 * between the two halves: onUpdate puts them on the intents and onReceive matches them.
 */
package com.samsung.samsungupick.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.MainActivity;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

/**
 * Implementation of App Widget functionality.
 */
public class UPickAppWidgetProvider extends AppWidgetProvider
{

    /**
     * Extra key under which WidgetRemoteViewsFactory stores the tapped item's position in its
     * fill-in intent.
     */
    public static final String OFFER_POSITION = "com.samsung.upick.offer.position";
    public static final String ACTION_PREVIOUS = "com.samsung.upick.widget.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.samsung.upick.widget.ACTION_NEXT";
    public static final String ACTION_REFRESH = "com.samsung.upick.widget.ACTION_REFRESH";
    public static final String ACTION_ONCLICK = "com.samsung.upick.widget.ACTION_ONCLICK";

    /**
     * Handles the custom actions first and then passes every broadcast to the base class. For the
     * system update broadcast this means the adapter is told its data changed before the base
     * class dispatches to onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        LogUtil.log("UPickAppWidgetProvider", action);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Button intents carry a single widget id. The system update broadcast carries an id array
        // instead, so here the id falls back to INVALID_APPWIDGET_ID.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (action.equals(ACTION_PREVIOUS))
        {
            UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                    .setCategory("ux")
                    .setAction("button_press")
                    .setLabel("previous_button")
                    .setCustomDimension(2, "widget")
                    .build());
            // This RemoteViews holds only the flip action, and partiallyUpdateAppWidget merges it
            // into the widget's current views. The adapter and click intents set in onUpdate stay
            // in place, which a full updateAppWidget with this object would drop.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_upick);
            view.showPrevious(R.id.widget_adapter_view_flipper);
            manager.partiallyUpdateAppWidget(appWidgetId, view);
        }
        if (action.equals(ACTION_NEXT))
        {
            UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                    .setCategory("ux")
                    .setAction("button_press")
                    .setLabel("next_button")
                    .setCustomDimension(2, "widget")
                    .build());
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_upick);
            view.showNext(R.id.widget_adapter_view_flipper);
            manager.partiallyUpdateAppWidget(appWidgetId, view);
        }
        // A refresh press and the system update broadcast both make the factory reload its offers
        // through onDataSetChanged. The system's broadcast names its widgets in the id array.
        if (action.equals(ACTION_REFRESH) || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        {
            if (action.equals(ACTION_REFRESH))
            {
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("button_press")
                        .setLabel("refresh_button")
                        .setCustomDimension(2, "widget")
                        .build());
            }
            // Notify the adapter view that the data has been updated
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // With no id array, as on a button press, only the pressed widget is notified. For
            // example, a refresh tapped on widget 7 notifies {7}.
            manager.notifyAppWidgetViewDataChanged(appWidgetIds != null ? appWidgetIds : new int[]{appWidgetId},
                    R.id.widget_adapter_view_flipper);
        }
        // The base class routes standard widget broadcasts to onUpdate and its other callbacks.
        // The custom actions above are not among them.
        super.onReceive(context, intent);
    }

    /**
     * Rebuilds each listed widget from scratch, so every binding the widget needs must be set here
     * before updateAppWidget replaces its views.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        LogUtil.log("UPickAppWidgetProvider", "onUpdate");
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds)
        {
            //Create intent with extras
            Intent intent = new Intent(context, StackWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            Uri data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
            intent.setData(data);

            //Set intent as adapter
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_upick);
            // The host binds to StackWidgetService with this intent, and that service's factory
            // supplies the flipper's item views.
            views.setRemoteAdapter(R.id.widget_adapter_view_flipper, intent);

            //Set empty view
            views.setEmptyView(R.id.widget_adapter_view_flipper, R.id.widget_empty_textview);
            // The welcome text is set only while isWidgetVanilla returns true. After setting it, a
            // false flag is saved under the widget preference key.
            if (UPickApplication.APPLICATION.isWidgetVanilla())
            {
                views.setTextViewText(R.id.widget_empty_textview, context.getString(R.string.widget_welcome));
                UPickApplication.APPLICATION.saveBoolean("com.samsung.upick.sharedpreferences.widget", false);
            }

            // The widget id is used as request code so each widget keeps its own button intents
            //Set previous button
            Intent previousIntent = new Intent(context, UPickAppWidgetProvider.class);
            // The three button intents share a request code but differ in action. They therefore
            // stay separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes each one's id extra.
            previousIntent.setAction(ACTION_PREVIOUS);
            previousIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_previous_button, previousPendingIntent);

            //Set next button
            Intent nextIntent = new Intent(context, UPickAppWidgetProvider.class);
            nextIntent.setAction(ACTION_NEXT);
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_next_button, nextPendingIntent);

            //Set refresh button
            Intent refreshIntent = new Intent(context, UPickAppWidgetProvider.class);
            refreshIntent.setAction(ACTION_REFRESH);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_refresh_button, refreshPendingIntent);

            //Set up each adapter item to start this activity
            Intent activityIntent1 = new Intent(context, MainActivity.class);
            activityIntent1.setAction(ACTION_ONCLICK);
            // Request code 0 and an identical intent make this one PendingIntent shared by all
            // widgets. Its item template has each item's fill-in extras merged in when that item
            // is tapped.
            PendingIntent activityPendingIntent1 = PendingIntent.getActivity(context, 0, activityIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widget_adapter_view_flipper, activityPendingIntent1);

            //Set up empty view
            Intent activityIntent2 = new Intent(context, MainActivity.class);
            activityIntent2.setAction(ACTION_ONCLICK);
            // This intent matches the template's in component, action and request code, so
            // getActivity returns the same PendingIntent. A tap on the empty view therefore opens
            // MainActivity with no offer extras.
            PendingIntent activityPendingIntent2 = PendingIntent.getActivity(context, 0, activityIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_empty_textview, activityPendingIntent2);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
