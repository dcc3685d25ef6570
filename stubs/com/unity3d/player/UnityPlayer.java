// Stand-in for Unity's UnityPlayer (Unity is not rebuilt here): it holds the activity that Unity
// sets and logs each message sent to Unity under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        // Only logs; Unity calls the named GameObject's method.
        Log.i("Unity", objectName + "." + methodName + "(" + message + ")");
    }
}
