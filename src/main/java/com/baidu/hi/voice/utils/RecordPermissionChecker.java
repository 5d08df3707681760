/*
 * Checks whether the app may record audio and, where asked, starts the microphone permission
 * request. ensureRecordPermission checks only the permission. canRecordAudio also opens, starts
 * and releases a short-lived AudioRecord to see whether recording actually begins.
 */
package com.baidu.hi.voice.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionRequester;

public class RecordPermissionChecker {

    /**
     * Returns at once. When permission is missing, the request is started with no callback and
     * false is returned, so the caller has to check again later.
     */
    public static boolean ensureRecordPermission(@NonNull Activity activity) {
        if (PermissionRequester.hasRecordAudioPermission(activity)) {
            return true;
        } else {
            PermissionRequester.RequestBuilder
                    .with(activity)
                    .microphone()
                    .withCallback(null)
                    .setCallbackOnMain(true)
                    .check();
            return false;
        }
    }

    public static boolean canRecordAudio(Context context, boolean withDialog) {
        boolean result = true;
        Context activity;
        // A null context falls back to the current top activity, both for the permission check and
        // for any request.
        if (context == null) {
            activity = BaseBridgeActivity.getTopActivity();
        } else {
            activity = context;
        }
        if (PermissionRequester.hasRecordAudioPermission(activity)) {
            LogUtil.i("AudioRecord", "checkPermission ok");
            // Probes at 11025 Hz, mono, 16-bit PCM, with the smallest buffer the platform reports
            // for that format.
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(11025,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    11025,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes);

            int audioRecordState = audioRecord.getState();

            LogUtil.i("AudioRecord", "state: " + audioRecordState);
            // An uninitialized recorder gives false even though permission is granted, and the
            // recorder is released before returning.
            switch (audioRecordState) {
                case AudioRecord.STATE_UNINITIALIZED:
                    Log.e("AudioRecord", "audio record initialize failed");
                    audioRecord.release();
                    return false;
                case AudioRecord.STATE_INITIALIZED:
                    Log.i("AudioRecord", "getState ok");
                    break;
            }

            audioRecord.startRecording();
            int recordState = audioRecord.getRecordingState();
            LogUtil.i("AudioRecord", "recordState: " + recordState);
            // A recorder still stopped after startRecording gives false. A recording state, or any
            // other value, leaves the result true.
            switch (recordState) {
                case AudioRecord.RECORDSTATE_STOPPED:
                    Log.e("AudioRecord", "audio record not started");
                    audioRecord.release();
                    return false;
                case AudioRecord.RECORDSTATE_RECORDING:
                    Log.i("AudioRecord", "getRecordingState ok");
                    break;
            }
            // Releases the recorder on the success path too, so the probe does not keep it after
            // returning.
            audioRecord.release();
        } else {
            LogUtil.e("AudioRecord", "no record audio permission");
            result = false;
            // Without withDialog, the method only reports false. With it, the request goes to the
            // given context when that is an Activity, and otherwise to the top activity.
            if (withDialog) {
                Activity topActivity;
                if (activity instanceof Activity) {
                    topActivity = (Activity) activity;
                } else {
                    topActivity = BaseBridgeActivity.getTopActivity();
                }
                PermissionRequester.RequestBuilder
                        .with(topActivity)
                        .microphone()
                        .withCallback(null)
                        .setCallbackOnMain(true)
                        .check();
            }
        }
        return result;
    }
}
