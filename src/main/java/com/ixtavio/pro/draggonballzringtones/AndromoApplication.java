/*
 * Application subclass that installs multidex support when its base context is attached. On
 * creation it stores the resources and application context in static fields and calls
 * AdManager.initialize.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs right after super.attachBaseContext, so classes in secondary dex files can load
        // before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();

        AdManager.initialize(this);
    }
}
