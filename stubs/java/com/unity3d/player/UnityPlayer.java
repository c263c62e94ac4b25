// Stand-in for the Unity engine's player class (not served here): holds the activity that hosts the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
