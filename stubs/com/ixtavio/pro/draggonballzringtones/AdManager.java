package com.ixtavio.pro.draggonballzringtones;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads and leaves the ad layout empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void initialize(Context context)
    {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout)
    {
    }

    public static void resume()
    {
    }
}
