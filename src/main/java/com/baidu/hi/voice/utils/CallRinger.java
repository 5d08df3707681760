/*
 * Plays and stops the ringtones, call-progress tones and vibrations of a conference call in
 * response to call, incoming-call and device callbacks. The mediaPlayer field holds whatever sound
 * is playing, and startRinging creates a player only when that field is null. Any new tone is
 * dropped until the current one is stopped, or, for a non-looping tone, released by the completion
 * listener. playRingtone records the system ringer mode in ringerMode, and stopRingtone uses that
 * recorded mode to decide what to undo, so the two work as a pair. onStateChange keeps the
 * previous call state in callState to detect transitions such as the first move into ACTIVE.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceCall.CallState;
import com.baidu.hi.voice.entities.ConferenceCall.Direction;
import com.baidu.hi.voice.presenter.CallListeners;
import com.baidu.hi.voice.presenter.DeviceListeners;
import com.baidu.hi.voice.presenter.InCallPresenter;

import java.util.Locale;

public class CallRinger implements CallListeners.CallControlListener, CallListeners.CallStateListener,
        CallListeners.IncomingCallListener, DeviceListeners.AudioRouteListener {
    private final Vibrator vibrator;
    MediaPlayer mediaPlayer;
    /**
     * Set once by updateRingingState so that the connect vibration fires at most once per
     * CallRinger instance; nothing in this class clears it.
     */
    private boolean connectingHandled;
    /**
     * Set once by updateRingingState so that the end tone plays at most once per CallRinger
     * instance; nothing in this class clears it.
     */
    private boolean hangupHandled;
    /**
     * Vibrator patterns alternate off and on durations in milliseconds, starting with a delay:
     * 1200 ms still, then 600 ms buzzing. playRingtone repeats this pattern from index 0 until
     * vibrator.cancel().
     */
    private static final long[] ringVibratePattern = new long[] { 1200, 600 };
    private static final long[] outgoingVibratePattern = new long[] { 200, 150 };
    /**
     * A 1 ms delay then a 300 ms buzz; vibrateOnce passes repeat index -1, so it runs once.
     */
    private static final long[] singleVibratePattern = new long[] { 1, 300 };
    // Used to store the default ringer mode (e.g. Normal, Silent)
    private int ringerMode = -1;

    private final Context mContext;

    /**
     * Releases the player when a non-looping tone finishes, so the next startRinging can create a
     * fresh one. The mp == mediaPlayer check ignores completions from a player that has already
     * been replaced. It locks CallRinger.this, the same monitor the synchronized startRinging and
     * stopRinging use.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (CallRinger.this) {
                if (mp == mediaPlayer && !mp.isLooping()) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    };
    /**
     * Last call state seen, starting at IDLE; set by onIncomingCall and onStateChange.
     */
    private CallState callState = CallState.IDLE;

    public CallRinger(Context context) {
        mContext = context;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }


    private void vibrateOnce() {
        vibrator.vibrate(singleVibratePattern, -1);
    }

    /**
     * Unlike isRinging, this catches IllegalStateException from MediaPlayer.isPlaying, logs it and
     * reports false.
     */
    public boolean isPlaying() {
        boolean result = false;

        try {
            result = mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            LogUtil.voipError("CallRinger", "", e);
        }

        return result;
    }

    /**
     * Decision table: inside a do-not-disturb period nothing happens. VIBRATE: outgoing calls play
     * the outgoing resource looping, incoming calls vibrate with ringVibratePattern. SILENT: only
     * outgoing calls play. NORMAL: outgoing and incoming calls each loop their own resource. Any
     * other ringer mode does nothing.
     */
    private void playRingtone(Direction direction, boolean isSpeakerOn) {
        // 是否正在响铃
        if (isRinging()) return;

        boolean isInDoNotDisturbPeriod = SettingLogic.getInstance().isDoNotDisturb()
                && SettingLogic.getInstance().isInDndPeriod();
        // 免打扰模式时间内
        if (isInDoNotDisturbPeriod) {
            LogUtil.voip("CallRinger", "免打扰模式时间内, 不响铃。");
        } else {
            AudioManager audioManager = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {

                // Saved so that stopRingtone later undoes exactly what this mode started.
                ringerMode = audioManager.getRingerMode();
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_VIBRATE:

                        Uri uri;
                        if (direction == Direction.OUTGOING) {
                            uri = Uri.parse("android.resource://com.baidu.hi/2131558417");
                            startRinging(uri, true, isSpeakerOn);
                        } else {
                            vibrator.vibrate(ringVibratePattern, 0);
                        }

                        break;

                    case AudioManager.RINGER_MODE_SILENT:
                        if (direction == Direction.OUTGOING) {
                            Uri uri1 = Uri.parse("android.resource://com.baidu.hi/2131558417");
                            startRinging(uri1, true, isSpeakerOn);
                        }
                        break;

                    case AudioManager.RINGER_MODE_NORMAL:

                        Uri uri2 = null;
                        if (direction == Direction.OUTGOING) {
                            uri2 = Uri.parse("android.resource://com.baidu.hi/2131558417");
                        } else {
                            uri2 = Uri.parse("android.resource://com.baidu.hi/2131558433");
                        }

                        startRinging(uri2, true, isSpeakerOn);
                        break;
                }
            }
        }
    }

    /**
     * Undoes playRingtone according to the saved ringerMode. When it is -1 (nothing started, or
     * stopRinging already ran), no case matches and nothing happens. In SILENT only outgoing calls
     * played a sound, so only those are stopped. The VIBRATE case stops playback first and then
     * cancels the vibrator, because incoming calls there only vibrate.
     */
    public void stopRingtone(Direction direction) {

        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                stopRinging();
                break;

            case AudioManager.RINGER_MODE_SILENT:
                if (direction == Direction.OUTGOING) {
                    stopRinging();
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                stopRinging();
                vibrator.cancel();
                break;
        }
    }

    private void playDialTone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558400");

        startRinging(uri, false, isSpeakerOn);
    }

    private void playHangupTone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558409");

        startRinging(uri, false, isSpeakerOn);
    }

    public void playFailedTone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558410");

        startRinging(uri, false, isSpeakerOn);
    }

    /**
     * Plays once; uses the same resource as playWaitingTone.
     */
    public void playRingbackTone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558403");

        startRinging(uri, false, isSpeakerOn);
    }

    public void playWaitingTone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558403");
        startRinging(uri, false, isSpeakerOn);
    }

    /**
     * The only tone helper besides playRingtone that loops; onKickedOut uses it.
     */
    private void playIncomingRingtone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558411");
        startRinging(uri, true, isSpeakerOn);
    }

    private void playEndTone(boolean isSpeakerOn) {
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558412");
        startRinging(uri, false, isSpeakerOn);
    }

    /**
     * isSpeakerOn chooses STREAM_RING, otherwise STREAM_VOICE_CALL. prepare() is synchronous, so
     * start() follows immediately. When a player already exists the request is only logged, even
     * if the uri differs. Any exception releases the half-built player and nulls the field, so a
     * later call can try again.
     */
    private synchronized void startRinging(Uri uri, boolean isLooper, boolean isSpeakerOn) {
        LogUtil.voip("CallRinger", "startRinging->uri: " + uri);
        LogUtil.voip("CallRinger", "startRinging->isLooper: " + isLooper +
            " isSpeakerOn: " + isSpeakerOn);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(isSpeakerOn ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(HiApplication.context, uri);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(isLooper);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.start();
            } else {
                LogUtil.voip("CallRinger", "already ringing");
            }
        } catch (Exception ex) {
            LogUtil.E("CallRinger", "startRinging exception: " + ex.toString());
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private synchronized void stopRinging() {
        LogUtil.voip("CallRinger", "stopRinging");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Resetting to -1 makes a following stopRingtone a no-op.
        ringerMode = -1;
    }

    private boolean isRinging() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void onIncomingCall(ConferenceCall call) {
        callState = call.getState();

        // If audio focus is refused, the incoming call neither rings nor vibrates.
        if (requestAudioFocus()) {
            playRingtone(call.getDirection(), true);
        }
    }

    /**
     * Asks for transient focus on STREAM_MUSIC with no change listener. Returns true only for
     * AUDIOFOCUS_REQUEST_GRANTED; a missing AudioManager or any other result gives false.
     */
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            LogUtil.voip("CallRinger", "AudioManager null");
            return false;
        }
        int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogUtil.voip("CallRinger", "AUDIOFOCUS_REQUEST_GRANTED");
            return true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            LogUtil.voip("CallRinger", "AUDIOFOCUS REQUEST FAILED");
        }
        return false;
    }

    /**
     * 状态改变监听
     */
    @Override
    public void onStateChange(ConferenceCall call) {
        // CallAudioState mode 4 is read as isSpeakerOn and is passed on to startRinging to pick
        // the stream.
        boolean isSpeakerOn = CallAudioState.getInstance().getMode() == 4;
        // Captured before callState is overwritten, so the ACTIVE branch below can tell a first
        // entry from a repeat.
        CallState prevState = callState;

        // Buzzes once on a move into ACTIVE from CONNECTED, REDIRECTED_PSTN or INCOMING. For
        // example, INCOMING to ACTIVE buzzes, but ACTIVE to ACTIVE does not.
        if ((callState == CallState.CONNECTED || callState == CallState.REDIRECTED_PSTN || callState == CallState.INCOMING)
            && call.getState() == CallState.ACTIVE) {
            vibrateOnce();
        }
        callState = call.getState();

        if (callState == CallState.CONNECTED || callState == CallState.REDIRECTED_PSTN) {
            requestAudioFocus();
        }
        // With exactly two reconnects on a call that is not disconnected, the ringtone is only
        // stopped. All tone selection and disconnect handling below are skipped.
        if (call.getReconnectCount() == 2 && call.getState() != ConferenceCall.CallState.DISCONNECTED) {
            stopRingtone(call.getDirection());
        } else {
            if (call.getState() == ConferenceCall.CallState.CONNECTED) {
                // For a double conference whose peer member has state 3, the waiting tone plays
                // instead of the ringtone; an ended call plays neither.
                if (call.isDoubleConf() && call.getPeerMember().getState() == 3) {
                    playWaitingTone(isSpeakerOn);
                } else if (!call.isEnded()) {
                    playRingtone(call.getDirection(), isSpeakerOn);
                }
            } else if (call.getState() == ConferenceCall.CallState.ACTIVE && prevState != ConferenceCall.CallState.ACTIVE) {
                // The ringtone must be stopped first; otherwise startRinging would find the
                // existing player and drop the dial tone.
                stopRingtone(call.getDirection());
                playDialTone(isSpeakerOn);
            } else if (call.getState() == ConferenceCall.CallState.DISCONNECTED) {
                // Stopping here frees the player so that the disconnect-reason tone chosen below
                // can start.
                vibrateOnce();
                stopRingtone(call.getDirection());
            }

            // Reasons 1, 2, 3, 5, 71 and 303 play the failed tone. Reasons 7, 9–12, 16, 54, 56,
            // 63–65 and 68 play the hangup tone. Reason 8 speaks a TTS string for a double
            // conference and otherwise plays the hangup tone. Reason 4 speaks the reject TTS.
            // Reason 72 speaks text supplied by the primary member. Unlisted reasons are silent.
            if (callState == CallState.DISCONNECTED) {
                // hangup
                switch (call.getDisconnectReason()) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 71:
                    case 303:
                        playFailedTone(isSpeakerOn);
                        break;
                    case 8:
                        if (call.isDoubleConf()) {
                            VoiceUtils.speakResource(R.string.remote_timeout_no_answer_tts);
                        } else {
                            playHangupTone(isSpeakerOn);
                        }
                        break;
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 54:
                    case 56:
                    case 63:
                    case 64:
                    case 65:
                    case 68:
                        playHangupTone(isSpeakerOn);
                        break;
                    case 4:
                        VoiceUtils.speakResource(R.string.remote_reject_tts);
                        break;
                    case 72:
                    final Locale locale = HiApplication.getAppLocale();
                    String tts;
                        // Both checks are exact Locale.equals, so only zh and zh_CN pick the
                        // Chinese text. zh_TW, for example, gets the English text. Empty or null
                        // text is skipped below.
                        if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                            tts = call.getPrimaryMember().getChineseTts();
                        } else {
                            tts = call.getPrimaryMember().getEnglishTts();
                        }
                        if (!TextUtils.isEmpty(tts)) {
                            VoiceUtils.speakText(tts);
                        }
                        break;
                }
            }
        }
    }

    /**
     * 转PSTN监听
     */
    @Override
    public void onRecordChanged(boolean success) {
        // Only a failed switch is announced; success is silent.
        if (!success) {
            VoiceUtils.speakResource(R.string.remote_timeout_forward_pstn_tts);
        }
    }

    @Override
    public void onKickedOut() {
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        // Acts only for the current outgoing double conference that is still CONNECTED.
        if (call != null && call.isDoubleConf() && call.getState() == CallState.CONNECTED && call.getDirection() == Direction.OUTGOING) {
            boolean isSpeakerOn = CallAudioState.getInstance().getMode() == 4;
            stopRinging();
            AudioManager audioManager = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Records the ringer mode again so that a later stopRingtone stops this looping
                // ringtone. In SILENT mode the call is outgoing, so stopRingtone still stops it.
                ringerMode = audioManager.getRingerMode();
            }
            playIncomingRingtone(isSpeakerOn);
        }
    }

    @Override
    public void onMuteChanged() {
    }

    /**
     * With no current call nothing happens. In the CONNECTED state it buzzes once. In any other
     * state it stops playback and plays the end tone once, so repeated calls cannot replay either.
     */
    public synchronized void updateRingingState() {
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        if (call == null) {
            return;
        }

        if (call.getState() == CallState.CONNECTED) {
            if (!connectingHandled) {
                connectingHandled = true;
                vibrateOnce();
            }
        } else {
            if (!hangupHandled) {
                hangupHandled = true;
                stopRinging();
                playEndTone(CallAudioState.getInstance().getMode() == 4);
            }
        }
    }

    @Override
    public void onScreenOff() {
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        // Silences ringing and vibration only while the call is still INCOMING.
        if (call != null && call.getState() == CallState.INCOMING) {
            stopRinging();
            vibrator.cancel();
        }
    }
}
