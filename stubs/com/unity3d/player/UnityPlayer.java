/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the game brings. It holds the
 * current activity and writes each message to the log (tag "Unity") in place of the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
