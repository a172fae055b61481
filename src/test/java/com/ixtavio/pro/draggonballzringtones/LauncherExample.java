/*
 * Runs a screen of the app as the launcher would and prints what it shows. It lists the launcher
 * activities the package manager resolves for the package and starts the one named by the screen
 * property with the matching launcher intent. After letting it run for 1.5 s it lays out the list
 * and prints the toolbar title, each row, and the now-playing controls. The only assertion is that
 * the launcher entry exists; everything else is printed output.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts a launcher entry of the app as a user's launcher would, and prints what the screen
 * shows. The screen is named with -Dscreen=... (default Audio477507); see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample
{
    @Test
    public void startAScreenFromTheLauncher() throws Exception
    {
        TestHost host = new TestHost();
        // The host's part: a device whose tracks last 30 s, mounted storage, bindable services.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.provideBoundServices();

        // The property holds only the class's simple name; it is made fully qualified so it can be
        // compared with the resolved activity names.
        String screen = host.app.getPackageName() + "." + System.getProperty("screen", "Audio477507");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent entry = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0))
        {
            System.out.println("launcher entry: " + info.loadLabel(host.app.getPackageManager()) + " (" + info.activityInfo.name + ")");
            if (info.activityInfo.name.equals(screen))
                entry = new Intent(main).setClassName(info.activityInfo.packageName, screen);
        }
        assertNotNull("no launcher entry " + screen, entry);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type, entry).setup().get();
        host.settle(1500);

        System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates child rows only during layout, so the list is measured and laid out
        // at a fixed 480 by 1600 size before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("row " + i + ": " + text(list.getChildAt(i), R.id.row_state) + " " + text(list.getChildAt(i), R.id.row_title)
                    + " - " + text(list.getChildAt(i), R.id.row_description));
        View controls = activity.findViewById(R.id.music_controls);
        System.out.println("now playing: " + text(controls, R.id.track_title) + " " + text(controls, R.id.time_current) + " / " + text(controls, R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " (playing)" : " (stopped)"));
        // Stops the services the screen started so they do not outlive the run.
        host.stopServices();
    }

    private static String text(View parent, int id)
    {
        // The view with the given id under parent must be a TextView, or the cast fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
