/*
 * Static helpers for voice calls: availability checks, a microphone permission request made on the
 * main thread, and a notification-permission check that varies by platform level. It also has ID
 * range checks and text-to-speech prompts that switch audio to the speaker and then restore it.
 * speakText and resetSpeaker work together. The speech callback restores the saved audio mode,
 * then resetSpeaker returns speaker, mode, Bluetooth SCO and audio focus to idle, but only when no
 * call is active.
 */
package com.baidu.hi.voice.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.tts.SpeechCallback;
import com.baidu.hi.tts.TTsConfig;
import com.baidu.hi.tts.TtsController;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.speech.mediasdk.VoiceModule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VoiceUtils {
    /**
     * True when the multi-call flag is set, even without a network; otherwise network connectivity
     * decides.
     */
    public static boolean isVoiceEnabled(){
        return VoipConfig.isMultiCallEnabled()||NetworkUtil.isNetworkStateConnected();
    }

    public static boolean isVoiceAvailable(){
        // Unlike isVoiceEnabled, this needs the user online and the voice engine started, unless
        // the multi-call flag is set.
        return  VoipConfig.isMultiCallEnabled()||(HiApplication.isOnline()&&VoiceEngine.getInstance().isStarted());
    }

    public static void requestPermission(PermissionCallback callback) {
        // Posted to the main looper so that the activity lookup and the permission request run on
        // the UI thread whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = BaseActivity.getTopActivity();
                if (activity != null) {
                    // A finishing top activity is replaced by the second one. If neither exists,
                    // no request is made and the callback is not invoked.
                    if (activity.isFinishing()) {
                        activity = BaseActivity.getSecondActivity();
                    }
                    if (activity != null) {
                        PermissionRequester.RequestBuilder.with(activity)
                                .microphone()
                                .withCallback(callback)
                                .setCallbackOnMain(true)
                                .check();
                    }
                }
            }
        });
    }

    public static boolean isInCall(){
        // Any call state other than 0 counts as being in a call.
        return VoiceDaemonService.getCallState() != 0;
    }

    public static List<String> getCannedResponses() {
        List<String> responses = new ArrayList<String>();
        responses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_1));
        responses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_2));
        responses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_3));
        responses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_4));
        return responses;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static boolean areNotificationsEnabled() {
        Context context = HiApplication.context;
        boolean bool;
        // API 24 and above asks NotificationManager directly, API 19 to 23 goes through
        // AppOpsManager by reflection, and older levels are assumed enabled.
        if (Build.VERSION.SDK_INT >= 24) {
            bool = ((NotificationManager)
                    context.getSystemService(context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                bool = isPostNotificationAllowed(context);
            } else {
                bool = true;
            }
        }
        return bool;
    }

    @TargetApi(19)
    private static boolean isPostNotificationAllowed(Context context) {
        int result;
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection. Any lookup or
            // invocation failure falls through to the catch, which reports notifications as
            // allowed.
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            result = (int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg);
            // Only MODE_ALLOWED counts as enabled; any other mode returns false.
            return (result == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | NoSuchFieldException
                | InvocationTargetException
                | IllegalAccessException
                | RuntimeException e) {
            return true;
        }
    }
    public static boolean isLargeNumber(long hiid) {
        // Inclusive lower bound: 5000000000 returns true and 4999999999 returns false.
        if (hiid >= 5000000000L) {
            return true;
        }
        return false;
    }

    public static boolean isZeroNumber(long hiid) {
        if (hiid == 0) {
            return true;
        }
        return false;
    }

    public static boolean isPhoneNumberInRange(long hiid) {
        // Both ends are inclusive, so 4110000000 and 4119999999 return true and 4120000000 returns
        // false.
        if (hiid >= 4110000000L && hiid <= 4119999999L) {
            return true;
        }
        return false;
    }

    public static void speakText(String text) {
        // A prompt already speaking is cancelled before reconfiguring, so a new prompt replaces it
        // rather than queuing behind it.
        TtsController.getInstance().cancel();
        TTsConfig config = new TTsConfig("0", "0");
        TtsController.getInstance().configure(config);
        TtsController.getInstance().speakWithCallback(text, new SpeechCallback() {
            // Captured when the callback object is built, which is before speech starts and before
            // start switches on the speaker, so finish can restore the earlier mode.
            private final int prevMode = CallAudioState.getInstance().getMode();
            @Override
            public void start() {
                InCallPresenter.getInstance().setSpeakerOn(true);
            }
            @Override
            public void finish(boolean fromManual) {
                // The mode is restored only when a call interactor exists. resetSpeaker then
                // changes audio only if there is no current call or that call is disconnected.
                if (InCallPresenter.getInstance().getCallInteractor() != null) {
                    InCallPresenter.getInstance().getCallInteractor().setAudioMode(prevMode, CallAudioState.getInstance().isMuted());
                }
                resetSpeaker(InCallPresenter.getInstance().getCurrentCall());
            }
        });
    }

    public static void speakResource(@StringRes int resId) {
        String text = HiApplication.context.getString(resId);
        speakText(text);
    }

    //无通话或通话已结束时，恢复扬声器和音频模式
    public static void resetSpeaker(final ConferenceCall call) {
        // With a live call nothing is touched, so in-call audio routing stays as it is.
        if (call == null || call.getState() == ConferenceCall.CallState.DISCONNECTED) {
            // The speaker goes back to the state recorded by VoiceModule, not simply off.
            boolean isOpenSpeaker = VoiceModule.getSpeakerOriginalState();
            AudioManager audioManager = (AudioManager) HiApplication.getInstance().getSystemService(HiApplication.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(isOpenSpeaker);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                CommonUtils.stopBluetoothSco(HiApplication.getInstance());
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    public static boolean isPstnPort(String type, int port) {
        // Calling equals on the literal makes a null type return false. The port range 3000 to
        // 4000 is inclusive.
        return "pstn".equals(type) && port >= 3000 && port <= 4000;
    }
}
