// Stand-in for Unity's player class, which the Unity engine (the plug-in's host) supplies in a game.
// It holds only the member that the plug-in reads; it is compiled for the tests and left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
