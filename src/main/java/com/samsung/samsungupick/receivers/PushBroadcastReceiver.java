/*
 * Replaces Parse's default push handling: the extras of each received push are copied onto an
 * intent for PushIntentService, which is started to build the notification.
 */
package com.samsung.samsungupick.receivers;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;
import com.samsung.samsungupick.utilities.PushIntentService;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Intent pushIntentService = new Intent(context, PushIntentService.class);
        pushIntentService.putExtras(intent.getExtras());
        context.startService(pushIntentService);
    }
}
