/*
 * Plays a local video ad on a SurfaceView with one MediaPlayer, created with the view and given
 * the surface once that surface exists. play loads and starts a file synchronously, and setMuted
 * switches both volume and audio focus. stop releases the player, so it can't be reused
 * afterwards. Audio focus is requested only when sound is turned on, and it is given back on mute,
 * completion or stop.
 */
package com.baidu.hi.widget.ad;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 开机广告
 * 
 */
public class AdMediaView extends SurfaceView implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;

    final MediaPlayer mMediaPlayer;

    /**
     * 构造函数
     * 
     * @param context 上下文
     */
    public AdMediaView(Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     * 
     * @param context 上下文
     * @param attrs 属性
     */
    public AdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer = new MediaPlayer();
        // STREAM_MUSIC matches the stream that setAudioFocus names in its focus request.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        getHolder().addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) { }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player only gets its display here, once the surface exists; play does not
                // wait for this callback.
                mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback finishes, audio focus is given back, matching the request made
                // when sound was turned on.
                setAudioFocus(false, AdMediaView.this);
            }
        });
    }

    /**
     * 设置media error回调
     * 
     * @param onErrorListener media error回调
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mMediaPlayer.setOnErrorListener(onErrorListener);
    }

    /**
     * 播放视频
     */
    public void play(String filepath, boolean volumeOff) throws IOException {
        mMediaPlayer.setDataSource(filepath);
        // prepare blocks until the file is ready and throws on a bad path; VideoAdView turns any
        // such exception into onAdClosed.
        mMediaPlayer.prepare();
        if (volumeOff) {
            // volumeOff only sets both channels to 0; no audio focus is requested here.
            mMediaPlayer.setVolume(0, 0);
        }
        mMediaPlayer.start();
    }

    /**
     * 设置声音状态
     * 
     * @param muted 是否静音
     */
    public void setMuted(boolean muted) {
        // Unmuting requests transient focus and sets volume 1 on both channels, while muting
        // abandons focus and sets 0. The catch drops any failure, for example setVolume on a
        // player already released by stop.
        setAudioFocus(!muted, this);
        int volume = muted ? 0 : 1;
        try {
            mMediaPlayer.setVolume(volume, volume);
        } catch (Exception ignored) { }
    }

    /**
     * true requests AUDIOFOCUS_GAIN_TRANSIENT on STREAM_MUSIC and false abandons focus for the
     * same listener. Every call in this view passes the view itself.
     */
    void setAudioFocus(boolean focus, AudioManager.OnAudioFocusChangeListener listener) {
        if (focus) {
            mAudioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            mAudioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * Focus changes are received but ignored, so losing focus neither pauses nor mutes playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) { }

    /**
     * 停止视频
     */
    void stop() {
        // Focus is abandoned before the player is stopped and released. Release leaves the player
        // unusable, and any exception from stop or release is dropped.
        setAudioFocus(false, AdMediaView.this);
        try {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        } catch (Exception ignored) { }
    }
}
