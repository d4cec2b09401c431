// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which is not rebuilt here.
// Written for this project from what its callers need: the current activity and a
// UnitySendMessage that only logs.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
