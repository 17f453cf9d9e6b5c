// Stand-in for Unity's UnityPlayer: UnitySendMessage only logs what would reach the game's
// scripts, under the tag "Unity", so that the host's side can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
