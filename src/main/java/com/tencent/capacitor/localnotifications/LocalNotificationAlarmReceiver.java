/*
 * Forwards each alarm broadcast, with the application context, to LocalNotificationStore.onAlarm,
 * which handles the reminder and posts its notification.
 */
package com.tencent.capacitor.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotificationStore.onAlarm(context.getApplicationContext(), intent);
    }
}
