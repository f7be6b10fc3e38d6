/*
 * Hands callers UnityPlayer's current activity, and passes a string message to a named method of a
 * named game object through UnityPlayer.
 */
package com.talvavia.ctengine;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityBridge
{
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    public static void sendMessage(String gameObject, String method, String message)
    {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
