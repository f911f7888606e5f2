// Stand-in for Unity's engine.
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Unity delivers the message to the named GameObject's method, whereas this stub only logs
		// it.
		android.util.Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
