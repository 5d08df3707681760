package com.baidu.hi.voiceinput;

/**
 * The state of the voice input panel.
 */
public enum VoiceStatus {
    /** not listening */
    EXIT,
    /** the user started speaking; the recogniser is getting ready */
    START,
    /** the recogniser listens */
    READY,
    /** the user cancelled; the result is dropped */
    CANCEL,
    /** the panel was dismissed */
    DISMISS
}
