/*
 * Forwards each notification-click broadcast, with the application context, to
 * LocalNotificationStore.onClick, which saves a launch payload and opens the app.
 */
package com.tencent.capacitor.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotificationStore.onClick(context.getApplicationContext(), intent);
    }
}
