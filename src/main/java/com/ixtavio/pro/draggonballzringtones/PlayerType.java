/*
 * There is only one constant, so 0 is the only ordinal the extra can hold.
 */
package com.ixtavio.pro.draggonballzringtones;

/** How the player plays; the PLAYER_TYPE extra is the ordinal. */
public enum PlayerType
{
    STREAM
}
