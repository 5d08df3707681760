package com.baidu.hi.logic;

/**
 * Settings of the chat input. Some input methods drop the send action of the chat field; the field
 * then asks for it again.
 */
public class ChatSettings {

    private static volatile ChatSettings instance;

    private volatile boolean fixImeOptions = true;

    private ChatSettings() {
    }

    public static ChatSettings getInstance() {
        if (instance == null) {
            synchronized (ChatSettings.class) {
                if (instance == null) {
                    instance = new ChatSettings();
                }
            }
        }
        return instance;
    }

    public boolean shouldFixImeOptions() {
        return fixImeOptions;
    }

    public void setFixImeOptions(boolean fixImeOptions) {
        this.fixImeOptions = fixImeOptions;
    }
}
