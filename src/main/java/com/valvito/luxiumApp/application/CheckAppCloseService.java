/*
 * Keeps a started, unbound service running beside the app so that the app's end can be noticed.
 * When the service is destroyed, or the user removes the app's task, it asks the application's
 * shared BleManager to disconnect active devices. MainApplication starts it at launch if it is not
 * already running, and stops it on termination.
 */
package com.valvito.luxiumApp.application;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CheckAppCloseService extends Service
{
    private static final String TAG = "CheckAppCloseService";

    public static void startService(Context context)
    {
        Log.d(TAG, "startService");
        Intent service = new Intent(context, CheckAppCloseService.class);
        context.startService(service);
    }

    public static void stopService(Context context)
    {
        Log.d(TAG, "stopService");
        Intent service = new Intent(context, CheckAppCloseService.class);
        context.stopService(service);
    }

    /**
     * Scans the running services that ActivityManager reports and matches them on this class's
     * fully qualified name. Returns false when none matches.
     */
    public static boolean isServiceRunning(Context context)
    {
        Log.d(TAG, "isServiceRunning");
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (CheckAppCloseService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it. No work is
     * done here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        MainApplication.getMainApplicationBleManager().disconnectActiveDevices();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Runs when the app's task is removed. Devices are disconnected here as well as in
        // onDestroy, so either path ends the connections.
        Log.d(TAG, "onTaskRemoved");
        MainApplication.getMainApplicationBleManager().disconnectActiveDevices();
        super.onTaskRemoved(rootIntent);
    }
}
