package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity, which hosts the game's scene: a plain
 * Activity, since the engine and its scenes are not rebuilt here.
 */
public class UnityPlayerActivity extends Activity {
}
