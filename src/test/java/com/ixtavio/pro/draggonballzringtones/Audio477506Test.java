/*
 * Runs the shared playlist-screen tests against the Audio477506 screen, whose rows must read Tone
 * 1, Tone 2, Tone 3.
 */
package com.ixtavio.pro.draggonballzringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio477506Test extends PlaylistScreenTest<Audio477506>
{
    public Audio477506Test()
    {
        super(Audio477506.class, "Tone 1", "Tone 2", "Tone 3");
    }
}
