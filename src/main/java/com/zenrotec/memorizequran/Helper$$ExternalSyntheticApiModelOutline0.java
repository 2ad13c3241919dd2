/*
 * Static helpers that each forward one call, arguments unchanged, to a MainActivity or
 * QurraService instance and return its result as is. The calls are starting a foreground service,
 * registering a broadcast receiver with a flags argument, and looking up a system service by its
 * class.
 */
package com.zenrotec.memorizequran;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

//D8{"b":["startForegroundService"]}
//D8{"b":["registerReceiver"]}
//D8{"b":["registerReceiver"]}
//D8{"b":["getSystemService"]}
public final /* synthetic */ class Helper$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * The int is passed as the flags argument of the three-argument registerReceiver overload, so
     * it must be a valid receiver flag value.
     */
    public static /* synthetic */ Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(QurraService qurraService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return qurraService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Object m(QurraService qurraService, Class cls) {
        return qurraService.getSystemService(cls);
    }
}
