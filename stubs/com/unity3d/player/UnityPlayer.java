package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which can't be had here: it keeps and prints each
 * message sent to a game object. Unity supplies the real class.
 */
public final class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    /**
     * Only records and prints; Unity delivers to the object.
     */
    public static synchronized void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + ": " + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
