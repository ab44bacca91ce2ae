/*
 * Hands the widget host a WidgetRemoteViewsFactory, built on the application context with the
 * binding intent, to fill the widget's offer flipper.
 */
package com.samsung.samsungupick.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class StackWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
