// Stand-in for Unity's UnityPlayerNativeActivity, which the Unity engine supplies to the game:
// a plain Activity, so that UnityActivity can be built and started without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
