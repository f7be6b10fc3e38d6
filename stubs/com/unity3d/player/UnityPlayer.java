// Stand-in for Unity's UnityPlayer, which the engine gives a game at run time: it holds just the two
// members that UnityBridge calls. UnitySendMessage logs what the game object would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity = null;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
