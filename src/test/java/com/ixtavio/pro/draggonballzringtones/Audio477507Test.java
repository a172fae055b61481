/*
 * Runs the shared playlist-screen tests against the Audio477507 screen, whose rows must read Tone
 * 1, Tone 2, Tone 3.
 */
package com.ixtavio.pro.draggonballzringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio477507Test extends PlaylistScreenTest<Audio477507>
{
    public Audio477507Test()
    {
        super(Audio477507.class, "Tone 1", "Tone 2", "Tone 3");
    }
}
