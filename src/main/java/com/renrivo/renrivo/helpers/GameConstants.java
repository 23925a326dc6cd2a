/*
 * Shared static game codes and flags; locationLocked, when true, stops both location listeners
 * writing coordinates.
 */
package com.renrivo.renrivo.helpers;

public class GameConstants {
    static boolean locationLocked = false;

    public static int STATE_IDLE   = 0;
    public static int STATE_ACTIVE = 1;
    public static int STATE_PAUSED = 2;

    public static int LEVEL_CAP = 5;

}
