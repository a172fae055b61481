/*
 * Runs the shared playlist-screen tests against the Audio477509 screen, whose rows must read Tone
 * 1, Tone 2, Tone 3.
 */
package com.ixtavio.pro.draggonballzringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio477509Test extends PlaylistScreenTest<Audio477509>
{
    public Audio477509Test()
    {
        super(Audio477509.class, "Tone 1", "Tone 2", "Tone 3");
    }
}
