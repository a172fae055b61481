package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;

/** Facts about the app for its screens. */
final class AppInfo
{
    private AppInfo()
    {
    }

    /** The app's accent colour, or -1 when the theme has none. */
    static int getThemeColor(Context context)
    {
        int color = ThemeUtils.resolveColor(context, R.attr.colorAccent);
        return color != 0 ? color : -1;
    }

    /** The app's name as the launcher shows it. */
    static String getLabel(Context context, int color)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
