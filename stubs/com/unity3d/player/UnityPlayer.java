// Stand-in for the Unity engine's player class, which the Unity build of the game supplies: it only prints
// what the plug-in sends to the game.
package com.unity3d.player;

public class UnityPlayer {
    /**
     * Unity would call the named method on the game object; this only prints.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
