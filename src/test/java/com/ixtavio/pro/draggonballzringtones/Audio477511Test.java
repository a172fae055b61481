/*
 * Runs the shared playlist-screen tests against the Audio477511 screen, whose rows must read Tone
 * 1, Tone 2, Tone 3.
 */
package com.ixtavio.pro.draggonballzringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio477511Test extends PlaylistScreenTest<Audio477511>
{
    public Audio477511Test()
    {
        super(Audio477511.class, "Tone 1", "Tone 2", "Tone 3");
    }
}
