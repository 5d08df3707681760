/*
 * Plays a sound on the voice-call stream, keeping at most one MediaPlayer alive at a time in the
 * shared player field. play creates, prepares and starts a new player only when the ringer mode is
 * normal and no player exists. When a non-looping player finishes, completionListener releases and
 * clears it, and any setup error releases it at once.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;

/**
 * 音频播放器
 *
 */
public class SoundManager {

    private static final String TAG = "SoundManager";

    private static volatile SoundManager sInstance;

    /**
     * 音频播放器。
     */
    MediaPlayer player;

    /**
     * 播放完成的回调。
     */
    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing the field lets the next play call build a fresh player; a looping
                    // player is left in place.
                    if (!mp.isLooping()) {
                        player.release();
                        player = null;
                    }
                }
            };

    private SoundManager() {

    }

    /**
     * 单例工厂
     *
     * @return 单例对象
     */
    public static SoundManager getInstance() {
        if (sInstance == null) {
            synchronized (SoundManager.class) {
                if (sInstance == null) {
                    sInstance = new SoundManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 播放音乐方法
     *
     * @param uri     媒体uri
     * @param looping 是否循环播放
     */
    public void play(Uri uri, boolean looping) {
        final Context context = HiApplication.context;
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        /* 只有在系统声音打开的状态下, 我们才进行应用内声音播放 */
        if (audioManager != null &&
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // An existing player means a sound is still active, so the new request is logged
                // and dropped, not queued.
                if (player == null) {
                    player = new MediaPlayer();
                    // Stream type and data source must be set before prepare, which runs
                    // synchronously on the caller's thread.
                    player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    player.setDataSource(context, uri);
                    player.prepare();
                    player.setLooping(looping);
                    player.setOnCompletionListener(completionListener);
                    player.start();
                } else {
                    LogUtil.voip(TAG, "A mediaPlay is already ringing.");
                }
            } catch (Exception e) {
                LogUtil.E(TAG, "mSoundPlayer exception: " + e.toString());
                // A failure releases the half-built player, so a later play call can start over.
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        }
    }
}
