/*
 * Plays recorded voice messages one at a time, either through an Android MediaPlayer or through
 * the native AudioMessage wav player, and reports start, stop, completion and progress to per-id
 * callbacks. A caller registers an id with a file path and callbacks via playEntry, which picks
 * the player mode and output stream, stores a PlayEntry and runs startMedia. startMedia calls
 * beginPlay, which either stops whatever is playing and makes the id current or, when the id is
 * already current, stops it instead. Finishing paths go through endPlay, which fires the stop
 * callback, may fire the complete callback, and drops the entry. Pause, seek, resume and speaker
 * switching act only on the MediaPlayer path.
 */
package com.baidu.hi.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioMessage;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AudioPlayer {

    private static final String TAG = "HiPlayer";

    private static final int MSG_STOP_PLAY = 0;

    // 0: 使用MediaPlayer播放, 1: 使用AudioMessage(JNI)播放wav文件
    private static final int MODE_MEDIA_PLAYER = 0;
    private static final int MODE_AUDIO_TERM = 1;

    /**
     * Lazily created by getInstance; the constructor is also public, so other instances can exist
     * alongside it.
     */
    private static volatile AudioPlayer instance = null;
    /**
     * Registered plays keyed by id; an entry lives from playEntry until endPlay or release removes
     * it.
     */
    private final HashMap<String, PlayEntry> entries = new HashMap<>();

    /**
     * Set when the native wav player starts successfully and cleared by stopHandler; isPlaying
     * counts it alongside the MediaPlayer and AudioTrack states.
     */
    boolean isJniPlaying = false;
    /**
     * Stream requested for the next MediaPlayer start; compared with playingStreamType to decide
     * whether a resume or switch must rebuild the player.
     */
    private int streamType;
    private int playerMode = MODE_MEDIA_PLAYER;
    /**
     * Id of the entry now playing, or null when idle; set in beginPlay and cleared by endPlay for
     * that id or by release.
     */
    private String currentPlayId;
    /**
     * Speakerphone state captured in acquireAudioFocus and restored by releaseAudioFocus.
     */
    private boolean speakerphoneWasOn;
    /**
     * Gate for completion callbacks; notifyComplete returns early while it is false.
     */
    private boolean callbackEnabled;
    /**
     * Last id passed to beginPlay. It is assigned before the previous play is stopped, so the old
     * entry fails the equality check in notifyComplete and receives only its stop callback.
     */
    private String startedId = "";

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public AudioPlayer() {
    }

    /**
     * Tears down the native wav player and ends the entry whose id is in message.obj. Every caller
     * in this class invokes handleMessage directly instead of sending the message, so it runs
     * synchronously on whichever thread calls it, not on the main looper.
     */
    @SuppressLint("HandlerLeak")
    final Handler stopHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            String tag = (String) message.obj;
            try {
                // Each native call may throw; a failure is printed and the teardown steps after it
                // are skipped, but isJniPlaying is still cleared below.
                AudioMessage.StopPlayWavFileAudioTerm();
                AudioMessage.CloseAudioOutAudioTerm();
                AudioMessage.CloseDeviceAudioTerm();
                AudioMessage.ReleaseAudioTerm();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            isJniPlaying = false;
            if (tag != null && tag.length() != 0) {
                endPlay(tag, true);
            }
        }

    };

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    private synchronized int getPlayerMode() {
        return playerMode;
    }

    private synchronized void setPlayerMode(int playerMode) {
        this.playerMode = playerMode;
    }

    private synchronized boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    private synchronized void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    /**
     * Ignores a null or empty id; a second registration under the same id replaces the first entry
     * and its callbacks.
     */
    private synchronized void addEntry(String id, String path, PlayCallback startCallback,
                                       PlayCallback stopCallback, PlayCallback completeCallback) {
        if (id == null || id.length() == 0) {
            return;
        }
        entries.put(id, new PlayEntry(id, path, startCallback, stopCallback, completeCallback));
    }

    /**
     * Drops all entries and play state without firing any callbacks and frees the MediaPlayer and
     * AudioTrack; the native wav player is not touched here.
     */
    public synchronized void release(){
        entries.clear();
        currentPlayId = null;
        pausedId = null;
        callbackEnabled = false;

        releaseResources();
    }

    private synchronized void removeEntry(String id) {
        entries.remove(id);
    }

    private synchronized PlayEntry getEntry(String id) {
        return entries.get(id);
    }

    /**
     * Returns an empty string when nothing is current or the current entry has already been
     * removed.
     */
    public synchronized String getCurrentPath() {
        String path = "";
        if (hasCurrentPlay()) {
            PlayEntry entry = getEntry(currentPlayId);
            if (entry != null) {
                path = entry.getPath();
            }
        }
        return path;
    }

    /**
     * 语音过程中切换扬声器
     */
    public void switchStreamType(boolean open) {
        // When the MediaPlayer exists but is paused, only the requested stream changes, so a later
        // restartPlay sees it differ from playingStreamType and rebuilds the player; with no
        // MediaPlayer nothing changes.
        if ((mediaPlayer != null && mediaPlayer.isPlaying()) == false) {
            if (mediaPlayer != null && mediaPlayer.isPlaying() == false) {
                setStreamType(open ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
            }
            return;
        } else if (open && playingStreamType == AudioManager.STREAM_MUSIC) {

        } else if (!open && playingStreamType == AudioManager.STREAM_VOICE_CALL) {

        } else {
            // Playing on the other stream: rebuild on the requested one at the same position. For
            // example, playing at 12000 ms on STREAM_VOICE_CALL, switchStreamType(true) sets
            // STREAM_MUSIC, and startMedia(true, ...) reads 12000, recreates the player and seeks
            // back to 12000.
            setStreamType(open ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
            startMedia(true, currentPlayId, getStreamType());
        }
    }

    private synchronized boolean hasCurrentPlay() {
        return currentPlayId != null && currentPlayId.length() > 0;
    }

    /**
     * Start and stop callbacks fire regardless of callbackEnabled; only completion is gated.
     */
    private synchronized void notifyStart(String id) {
        PlayEntry entry = getEntry(id);
        if (entry != null && entry.getStartCallback() != null) {
            entry.getStartCallback().callback(id);
        }
    }

    private synchronized void notifyStop(String id) {
        PlayEntry entry = getEntry(id);
        if (entry != null && entry.getStopCallback() != null) {
            entry.getStopCallback().callback(id);
        }
    }

    private synchronized void notifyComplete(String id) {
        if (!isCallbackEnabled()) {
            return;
        }
        if (startedId == null || !startedId.equals(id)) {
            return;
        }

        PlayEntry entry = getEntry(id);
        if (entry != null && entry.getCompleteCallback() != null) {
            entry.getCompleteCallback().callback(id);
        }
    }

    /**
     * Returns true when id became the current play and the caller should build a player; false
     * when id was already current, in which case this call acts as a toggle and stops it.
     */
    synchronized boolean beginPlay(String id){
        boolean result = false;
        startedId = id;
        LogUtil.i(TAG, "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= start id = " + id
                + ",currentPlayId=" + currentPlayId);
        // Same id again: completion callbacks are disabled first, so the handler's endPlay(id,
        // true) fires only the stop callback; then the MediaPlayer and AudioTrack are freed.
        if (hasCurrentPlay() && currentPlayId.equals(id)) {
            setCallbackEnabled(false);
            Message message = stopHandler.obtainMessage();
            message.what = MSG_STOP_PLAY;
            message.obj = id;
            stopHandler.handleMessage(message);

            releaseResources();
        } else {
            // Ends any other play with only its stop callback before switching currentPlayId, so
            // at most one entry is current; stop() also sets callbackEnabled to true when
            // something was playing.
            stop();
            currentPlayId = id;
            if (hasCurrentPlay()) {
                notifyStart(currentPlayId);
            }
            result = true;
        }
        return result;
    }

    /**
     * normal selects whether the complete callback may fire. Either way the stop callback fires,
     * the progress timer is cancelled even if id is not current, and the entry is removed, so
     * later notifications for this id find nothing.
     */
    synchronized void endPlay(String id, boolean normal){
        LogUtil.i(TAG, "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= end id = " + id
                + ", currentPlayId=" + currentPlayId);
        if (hasCurrentPlay() && currentPlayId.equals(id)) {
            currentPlayId = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        notifyStop(id);
        if (normal) {
            notifyComplete(id);
        }
        removeEntry(id);
    }



    /**
     * Does nothing when no output reports playing, so a paused MediaPlayer is not released here.
     * Otherwise it sets the completion gate, frees the Java players, tears down the native player
     * and ends the current entry as a normal finish.
     */
    public synchronized void stopPlayback(boolean callbackEnabled) {
        if (!isPlaying()) {
            return;
        }

        setCallbackEnabled(callbackEnabled);

        releaseResources();

        try {
            AudioMessage.StopPlayWavFileAudioTerm();
            AudioMessage.CloseAudioOutAudioTerm();
            AudioMessage.CloseDeviceAudioTerm();
            AudioMessage.ReleaseAudioTerm();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (currentPlayId != null && currentPlayId.length() != 0) {
            endPlay(currentPlayId, true);
        }
    }

    synchronized void stop() {
        stopPlayback(true);
    }

    /**
     * Other ids are ignored, so a stale caller cannot stop a newer play.
     */
    public synchronized void stopIfCurrent(String id) {
        if (hasCurrentPlay() && currentPlayId.equals(id)) {
            stopPlayback(true);
        }
    }

    /**
     * A paused MediaPlayer counts as not playing.
     */
    public synchronized boolean isPlaying() {
        boolean isMediaPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
        boolean isTrackPlaying = audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        LogUtil.d(TAG, "isMediaPlaying=" + isMediaPlaying + ", isJniPlaying=" + isJniPlaying + ", isTrackPlaying=" + isTrackPlaying);
        return isMediaPlaying || isJniPlaying || isTrackPlaying;
    }

    /**
     * Callers in this class all hold the instance lock. The progress timer is cancelled here only
     * when a MediaPlayer exists.
     */
    private void releaseResources(){
        if (mediaPlayer != null) {
            if (progressTimer != null) {
                progressTimer.cancel();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Current MediaPlayer for MODE_MEDIA_PLAYER, null when idle; the progress task and the pause,
     * seek and resume methods read it without the instance lock.
     */
    MediaPlayer mediaPlayer = null;
    AudioTrack audioTrack = null;

    /**
     * Stream the current MediaPlayer was created with.
     */
    private int playingStreamType;
    /**
     * Ticks every 200 ms while a MediaPlayer play runs; cancelled by endPlay, releaseResources and
     * each new start.
     */
    private Timer progressTimer;
    /**
     * Start callback of the current entry when it is a ProgressCallback, otherwise null.
     */
    ProgressCallback progressCallback;

    /**
     * Tag of the paused play; set by pausePlay and cleared by restartPlay, startMedia and release.
     */
    String pausedId = null;

    /**
     * Acts only on ChatMessageAdapter.defaultTag and only while that play is running or paused;
     * progress goes to MediaPlayer.seekTo in milliseconds.
     */
    @AnyThread
    public void seekPlay(@NonNull String tag, int progress) {
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(ChatMessageAdapter.defaultTag)) {
                if (mediaPlayer != null && (mediaPlayer.isPlaying() || tag.equals(pausedId))) {
                    mediaPlayer.seekTo(progress);
                }
            }
        }
    }

    /**
     * Only a tag that pausePlay recorded matches, and pausePlay records nothing but defaultTag.
     */
    @CheckResult public boolean isPaused(@NonNull String tag) {
        return tag.equals(pausedId);
    }

    /**
     * The tag is recorded before pausing so the progress task stops reporting. Returns false
     * unless tag is defaultTag and the MediaPlayer is playing.
     */
    @AnyThread public boolean pausePlay(@NonNull String tag) {
        boolean result = false;
        LogUtil.w(TAG, "pausePlay:" + tag);
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(ChatMessageAdapter.defaultTag)) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pausedId = tag;
                    mediaPlayer.pause();
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Resumes in place when the stream is unchanged, otherwise rebuilds the player on the new
     * stream at the paused position; pausedId is cleared even when nothing resumed.
     */
    @AnyThread public boolean restartPlay(@NonNull String tag) {
        boolean result = false;
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(ChatMessageAdapter.defaultTag)) {
                if (mediaPlayer != null && tag.equals(pausedId)) {
                    if (streamType == playingStreamType) {
                        mediaPlayer.start();
                    } else {
                        startMedia(true, tag, getStreamType());
                    }

                    result = true;
                }
            }
        }

        pausedId = null;

        LogUtil.w(TAG, "restartPlay:" + tag + ", result:" + result);

        return result;
    }

    /**
     * resumed true keeps the current id and rebuilds the MediaPlayer at its last position without
     * beginPlay; resumed false is a fresh start through beginPlay, which may toggle the id off.
     */
    private synchronized void startMedia(boolean resumed, final String id, int streamType) {
        int rememberedPosition = 0;

        // The position must be read before releaseResources nulls the player.
        if (resumed) {
            if (mediaPlayer != null) {
                rememberedPosition = mediaPlayer.getCurrentPosition();
            }
            releaseResources();
        }

        try {
            // These early returns come after any release above, so a resume with a bad id leaves
            // nothing playing.
            if (id == null || id.length() == 0) {
                return;
            }

            pausedId = null;

            PlayEntry entry = getEntry(id);
            if (entry == null || entry.getPath() == null || entry.getPath().length() == 0) {
                return;
            }
            File file = new File(entry.getPath());
            // A missing file ends the entry with only its stop callback.
            if (!file.exists()) {
                endPlay(id, false);
                return;
            }
            if (!resumed) {
                boolean canPlay = beginPlay(id);
                if (!canPlay) {
                    return;
                }
                // Frees a leftover MediaPlayer, since stop() inside beginPlay does nothing when
                // the old player is paused.
                releaseResources();
            }
            if (getPlayerMode() == MODE_MEDIA_PLAYER) {
                if (entry.getStartCallback() != null && entry.getStartCallback() instanceof ProgressCallback) {
                    progressCallback = (ProgressCallback) entry.getStartCallback();
                } else {
                    progressCallback = null;
                }

                mediaPlayer = new MediaPlayer();
                playingStreamType = streamType;
                mediaPlayer.setAudioStreamType(streamType);
                mediaPlayer.reset();

                if (progressTimer != null) {
                    progressTimer.cancel();
                }
                // Ticks start at once and are posted to the main thread; they skip while this id
                // is paused and once the player is null.
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (id.equals(pausedId)) {
                            // 暂停时不回调进度
                        } else {
                            if (progressCallback != null) {
                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mediaPlayer != null) {
                                            progressCallback.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                                        }
                                    }
                                });

                            }
                        }

                    }
                }, 0, 200);

                // Natural end of playback counts as a normal finish, so the complete callback may
                // fire.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mp) {
                        endPlay(id, true);
                    }
                });
                // prepare is synchronous. Errors from loading or starting are logged and end the
                // entry without the complete callback.
                try {
                    mediaPlayer.setDataSource(entry.getPath());
                    mediaPlayer.prepare();

                    if (progressCallback != null) {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null) {
                                    progressCallback.onDurationReady(mediaPlayer.getDuration());
                                }
                            }
                        });
                    }

                    mediaPlayer.start();

                    // A resume returns to the remembered position; a fresh start uses the
                    // ProgressCallback offset when it is above zero, so getProgress() of 5000
                    // starts 5 s in.
                    if (resumed && rememberedPosition > 0) {
                        mediaPlayer.seekTo(rememberedPosition);
                    } else {
                        if (progressCallback != null && progressCallback.getProgress() > 0) {
                            mediaPlayer.seekTo(progressCallback.getProgress());
                        }
                    }
                } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
                    LogUtil.e(TAG, "mediaPlayer error", e);
                    releaseResources();
                    endPlay(id, false);
                }
            } else if (getPlayerMode() == MODE_AUDIO_TERM) {
                // Native path: create and open the device, register a stop listener that runs the
                // same teardown as a stop, then start the wav file.
                AudioMessage.getInstance().SetJniEnvForCallBack();
                AudioMessage.CreateAudioTerm();
                AudioMessage.OpenDeviceAudioTerm(0, 0);
                AudioMessage.setAudioPlayHandler(new AudioMessage.AudioPlayListener() {
                    @Override
                    public void onStop() {
                        Message message = stopHandler.obtainMessage();
                        message.what = MSG_STOP_PLAY;
                        message.obj = id;
                        stopHandler.handleMessage(message);
                    }
                });

                if (AudioMessage.StartPlayWavFileAudioTerm(entry.getPath(), 1)) {
                    isJniPlaying = true;
                } else {
                    // This message carries no id, so the handler frees native resources without
                    // ending the entry.
                    stopHandler.handleMessage(stopHandler.obtainMessage(MSG_STOP_PLAY));
                }
            }
        } catch (Exception e) {
            // Exceptions not handled above fall back to stop(), which acts only if something
            // reports playing.
            LogUtil.e(TAG, e.getMessage());
            stop();
        }
    }

    private synchronized void startSilently(String id) {
        startMedia(false, id, getStreamType());
    }

    /**
     * callbackEnabled and playerMode apply to this and later plays, and the output stream is
     * recomputed from the account audio mode and connected headsets on every call.
     */
    public void playEntry(String id, String path,
                          PlayCallback startCallback, PlayCallback stopCallback, PlayCallback completeCallback,
                          int playerMode,
                          boolean callbackEnabled
    ) {
        setCallbackEnabled(callbackEnabled);
        setPlayerMode(playerMode);
        setStreamType(getDefaultStreamType());

        addEntry(id, path, startCallback, stopCallback, completeCallback);

        startSilently(id);
    }

    /**
     * 抢占焦点
     */
    public void acquireAudioFocus(Context context) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // Saved so releaseAudioFocus can put the speakerphone back as it was.
        speakerphoneWasOn = audioManager.isSpeakerphoneOn();
        // Transient focus on the voice-call stream with no listener, so focus loss is not observed
        // here.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }


    /**
     * 释放焦点
     */
    public void releaseAudioFocus(Context context) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // Resets the audio mode, restores the saved speakerphone state, gives up focus and ends
        // any Bluetooth SCO link.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(speakerphoneWasOn);
        audioManager.abandonAudioFocus(null);
        CommonUtils.stopBluetoothSco(context);
    }

    /**
     * 获取默认的流音量类型，
     * 音频模式为0且未插耳机、未连蓝牙时使用STREAM_MUSIC
     * 否则使用STREAM_VOICE_CALL
     */
    private int getDefaultStreamType() {
        boolean useSpeaker = AccountUtil.getInstance().getAudioMode() == 0;
        boolean useHeadset = CommonUtils.isHeadsetPlugged(HiApplication.context);
        boolean canUseSpeaker = useSpeaker && !useHeadset && !CommonUtils.isBluetoothHeadsetConnected();
        return canUseSpeaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }
}
