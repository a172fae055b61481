/*
 * Runs the shared playlist-screen tests against the Audio477508 screen, whose rows must read Tone
 * 1, Tone 2, Tone 3.
 */
package com.ixtavio.pro.draggonballzringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio477508Test extends PlaylistScreenTest<Audio477508>
{
    public Audio477508Test()
    {
        super(Audio477508.class, "Tone 1", "Tone 2", "Tone 3");
    }
}
