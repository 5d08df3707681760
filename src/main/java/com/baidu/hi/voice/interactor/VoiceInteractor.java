/*
 * Combines every VoiceCallbacks listener into one contract and adds attach, which binds a context,
 * call, audio state and CallHandler, plus prepare and tearDown.
 */
package com.baidu.hi.voice.interactor;

import android.content.Context;

import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.utils.CallAudioState;

public interface VoiceInteractor extends VoiceCallbacks.StatusListener,
        VoiceCallbacks.ConferenceEventListener,
        VoiceCallbacks.KickListener, VoiceCallbacks.ClosedListener,
        VoiceCallbacks.ReportListener, VoiceCallbacks.ResultListener,
        VoiceCallbacks.MemberListener,VoiceCallbacks.ErrorListener {
    void attach(final Context context, final ConferenceCall entity, final CallAudioState callAudioState, final CallHandler pipe);
    void prepare();
    void tearDown();
}
