/*
 * Reads the app's own versionName from the package manager. A missing name or a failed lookup both
 * become an empty string, so callers can show the result directly.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionInfo
{
    private VersionInfo()
    {
    }

    /** The package's versionName, or "" when it cannot be read. */
    static String getVersionName(Context context)
    {
        try
        {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
