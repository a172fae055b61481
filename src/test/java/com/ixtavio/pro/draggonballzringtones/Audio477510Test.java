/*
 * Runs the shared playlist-screen tests against the Audio477510 screen, whose rows must read Tone
 * 1, Tone 2, Tone 3.
 */
package com.ixtavio.pro.draggonballzringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio477510Test extends PlaylistScreenTest<Audio477510>
{
    public Audio477510Test()
    {
        super(Audio477510.class, "Tone 1", "Tone 2", "Tone 3");
    }
}
