/*
 * Contract for a voice input panel. init binds it to an activity, a mode and a callback; the other
 * methods set speaking and listening state, show the panel in one of two ways, reset it and set
 * result text.
 */
package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;

import com.baidu.hi.voiceinput.VoiceInputCallback;

public interface IVoiceInputStubCallBack {

    public static enum SHOW_TYPE {
        TYPE_KEYBOARD_RESULT_DISMISS,
        TYPE_CLEAR_RESULT_SHOW,
    }

    void init(Activity activity, int mode, VoiceInputCallback inputCallBack);

    void setSpeaking(Boolean isSpeaking);

    void showByType(SHOW_TYPE showType);

    void setListening(boolean activity);

    boolean isShow();

    void reset();

    void setResultVisible(boolean isVisible);

    void setVoiceInputParams(String input);

    void showResultText(String text);

    void setResultText(CharSequence charSequence);


}
