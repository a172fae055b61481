/*
 * Robolectric test that starts the about screen and checks what it shows: the toolbar title built
 * from the app name, the up arrow, the version and build lines, a hidden analytics notice and a
 * visible separator.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest
{
    @Test
    public void showsTitleVersionAndBuild()
    {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();

        Toolbar toolbar = about.findViewById(R.id.toolbar);
        assertEquals("About " + about.getString(R.string.app_name), toolbar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so the mask tests that bit alone.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // These expected strings depend on this build's version name and build values and must
        // change when those change.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
    }
}
