/*
 * Sets up process-wide singletons when the application starts: the context, a DatabaseHelper whose
 * database is opened at once, a BleManager and CustomSharedPreferences. Any class can reach each
 * of these through a static getter. It then starts CheckAppCloseService so BLE links can be
 * dropped when the app closes. onTerminate closes the database, stops that service and sets the DB
 * helper, the instance and the context back to null. The getters return null before onCreate has
 * run, so callers must not use them earlier.
 */
package com.valvito.luxiumApp.application;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.valvito.luxiumApp.bluetooth.BleManager;
import com.valvito.luxiumApp.database.CustomSharedPreferences;
import com.valvito.luxiumApp.database.DatabaseHelper;

public class MainApplication extends MultiDexApplication
{
    private final String TAG = "MainApplication";
    /**
     * These static fields stay null until onCreate assigns them. Because they are public, code can
     * also read them directly, bypassing the getters.
     */
    public static Context g_Application_Context = null;
    public static DatabaseHelper g_Application_DB_Helper = null;
    public static BleManager g_Application_Ble_Manager = null;
    public static MainApplication g_Application_Instance = null;
    public static CustomSharedPreferences g_Application_Custom_SharedPref = null;

    public static MainApplication getMainApplicationInstance()
    {
        return g_Application_Instance;
    }
    public static Context getMainApplicationContext()
    {
        return g_Application_Context;
    }
    public static DatabaseHelper getMainApplicationDBHelper() {return g_Application_DB_Helper;}
    public static BleManager getMainApplicationBleManager() {return g_Application_Ble_Manager;}
    public static CustomSharedPreferences getMainApplicationCustomSharedPref() {return g_Application_Custom_SharedPref;}

    @Override
    public void onCreate()
    {
        super.onCreate();

        //This function enables multiple dex files to be loaded as part of the installed apk
        MultiDex.install(this);

        g_Application_Instance = this;
        g_Application_Context = super.getApplicationContext();
        // The helper is assigned before the open attempt. If opening fails, only a toast is shown
        // and the helper stays assigned, so later callers can get a helper whose database was
        // never opened.
        g_Application_DB_Helper = new DatabaseHelper(this);
        try
        {
            g_Application_DB_Helper.openDatabase();
        }
        catch (Exception mSQLException)
        {
            Toast.makeText(this, "Unable to open database", Toast.LENGTH_LONG).show();
        }

        g_Application_Ble_Manager = new BleManager();
        g_Application_Custom_SharedPref = new CustomSharedPreferences(this);

        // Checking first means a start request is sent only when the process does not already have
        // the service running.
        if (!CheckAppCloseService.isServiceRunning(g_Application_Context))
        {
            CheckAppCloseService.startService(g_Application_Context);
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

        // The null check lets onTerminate run safely even if the helper was already cleared.
        if (g_Application_DB_Helper != null)
        {
            g_Application_DB_Helper.closeDatabase();
            g_Application_DB_Helper = null;
        }

        if (CheckAppCloseService.isServiceRunning(g_Application_Context))
        {
            CheckAppCloseService.stopService(g_Application_Context);
        }

        g_Application_Instance = null;
        g_Application_Context = null;
    }
}
