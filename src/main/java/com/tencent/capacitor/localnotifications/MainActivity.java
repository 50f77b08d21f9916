/*
 * The shortest Capacitor host: a BridgeActivity that registers the plug-in before the bridge starts.
 */
package com.tencent.capacitor.localnotifications;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(TencentLocalNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
