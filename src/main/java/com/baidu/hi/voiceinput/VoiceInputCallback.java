package com.baidu.hi.voiceinput;

/**
 * The screen that the voice input panel types into.
 */
public interface VoiceInputCallback {

    /** The final text of a recognition. */
    void onResultVoice(CharSequence voiceMessage);

    /** The panel was closed. */
    void onExist();

    /** A partial text while the user speaks. */
    void onTempVoice(CharSequence voiceMessage);

    /** Whether the screen holds a text that can be sent. */
    boolean hasVoiceResult();

    /**
     * The user sends the text.
     *
     * @return true when the screen sent it itself, false to let the panel do its default
     */
    boolean onMsgSender(String msg);

    void onVoiceStart();

    void dismissBoardListener(boolean bHideAllLayout);
}
