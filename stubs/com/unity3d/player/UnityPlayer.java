/*
 * Prints each message, unlike Unity, which calls the named method on the named scene GameObject.
 */
package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): only the member
 * the app calls. Each message that the game's scripts would receive is printed as one line.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
