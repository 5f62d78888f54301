package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity, the host program that loads the plug-in. UnitySendMessage prints each call
 * and keeps it, in order, as "gameObject.method(message)", for the example and the tests to read.
 */
public class UnityPlayer {
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + call);
        messages.add(call);
    }
}
