package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine hands in when it loads the plug-in.
 * Only what the plug-in uses: the activity Unity runs in, set by the host.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
