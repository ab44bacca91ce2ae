package com.samsung.samsungupick.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.Theme;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;

/**
 * Serves the flipper's item views from a list of offers held in memory. The list is loaded from
 * UPickManager in onCreate and reloaded in onDataSetChanged, which runs after the provider
 * notifies a data change. getCount and getViewAt read that list. Each item shows the offer's
 * header and an image chosen for the current orientation, adds the sponsor in landscape, and
 * switches to dark text for light-themed offers. Its image carries a fill-in intent with the
 * offer's position, type and JSON.
 */
public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{

    /**
     * Positions handed to getViewAt index directly into this list, so it must not change between
     * getCount and the matching getViewAt calls except through getOffers.
     */
    private ArrayList<Offer> data = new ArrayList<>();
    private Context context;

    public WidgetRemoteViewsFactory(Context context, Intent intent)
    {
        this.context = context;
    }

    @Override
    public void onCreate()
    {
        getOffers();
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, which follow the slot, not the offer in it, so they are not stable.
        return position;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        // The position is used only when the list has items. An empty list yields the bare item
        // layout.
        if (!data.isEmpty())
        {
            Offer offer = data.get(position);
            rv.setTextViewText(R.id.widget_header_textview, offer.getHeader());

            // Determine orientation and log widget width and height
            Image type;
            // Portrait and landscape each get their own widget image variant from the offer.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                type = Image.WIDGET_LANDSCAPE;
            } else
            {
                type = Image.WIDGET_PORTRAIT;
            }
            LogUtil.log("WidgetRemoteViewsFactory", "Image type fetched for widget: "
                    + type.name());
            LogUtil.log("WidgetRemoteViewsFactory", "Widget Width: "
                    + context.getResources().getDimension(R.dimen.widget_width) + " pixels: "
                    + context.getResources().getDimensionPixelSize(R.dimen.widget_width));
            LogUtil.log("WidgetRemoteViewsFactory", "Widget Height: "
                    + context.getResources().getDimension(R.dimen.widget_height) + " pixels: "
                    + context.getResources().getDimensionPixelSize(R.dimen.widget_height));
            rv.setImageViewBitmap(R.id.widget_image, offer.getWidgetImage(context, type));

            // If orientation is landscape show the sponsor
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                rv.setTextViewText(R.id.widget_sponsor_textview, offer.getSponsor());
            }

            // Check if theme is light and change accordingly
            if (offer.getTheme().equals(Theme.LIGHT))
            {
                rv.setTextColor(R.id.widget_header_textview, context.getResources().getColor(R.color.font_dark));
                rv.setTextColor(R.id.widget_title_textview, context.getResources().getColor(R.color.font_dark));
                rv.setInt(R.id.widget_image_gradient, "setBackgroundResource", R.drawable.offer_detail_gradient_light);
            }

            //Create intent and fill in intent on click
            Bundle intentExtras = new Bundle();
            intentExtras.putInt(UPickAppWidgetProvider.OFFER_POSITION, position);
            intentExtras.putInt("activity_type", offer.getOfferType().ordinal());
            intentExtras.putString("offer", ResourceManager.toJson(offer));
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(intentExtras);
            rv.setOnClickFillInIntent(R.id.widget_image, fillInIntent);
        }

        //Update the index in Application
        UPickApplication.WIDGET_INDEX = position;
        return rv;
    }

    @Override
    public int getViewTypeCount()
    {
        // Every item uses the single widget_item layout.
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        // Must stay false while getItemId returns positions.
        return false;
    }

    @Override
    public void onDataSetChanged()
    {
        getOffers();
    }

    @Override
    public void onDestroy()
    {
        data.clear();
    }

    /**
     * Clearing before adding makes each call replace the list rather than append to it. Any
     * duplicates the manager returns are kept.
     */
    private void getOffers()
    {
        UPickManager manager = UPickManager.getInstance();
        data.clear();
        data.addAll(manager.getWidgetOffers());
    }
}
