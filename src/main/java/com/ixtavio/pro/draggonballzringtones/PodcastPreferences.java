/*
 * Answers the player-type setting; the context is not consulted and the answer is always STREAM.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;

/** The user's player settings; the app offers one player. */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
