/*
 * Reports whether the chat activity class can be loaded. It checks once with Class.forName and
 * caches the answer, with a null Boolean meaning not yet checked.
 */
package com.baidu.hi.apssdk;

public class ChatActivityProbe {
    private static Boolean chatAvailable = null;

    public static boolean isChatAvailable() {
        if (chatAvailable == null) {
            try {
                Class.forName("com.baidu.hi.activities.Chat");
                chatAvailable = true;
            } catch (ClassNotFoundException e) {
                chatAvailable = false;
            }
        }
        return chatAvailable.booleanValue();
    }
}
