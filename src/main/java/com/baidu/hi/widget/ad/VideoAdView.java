/*
 * Wraps an AdMediaView so a video ad fits the AdView contract. getView creates the media view;
 * show registers an error handler and starts the file muted; setMuted forwards to the media view;
 * hide stops and releases its player. getView must run before show, hide and setMuted, since all
 * of them use the view it creates.
 */
package com.baidu.hi.widget.ad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.baidu.hi.eapp.entity.SplashConfEntity;
import com.baidu.hi.utils.LogUtil;

/**
 * 视频广告
 */
public class VideoAdView implements AdFactory.AdView {

    /**
     * 开发广告实体配置
     */
    final SplashConfEntity entity;

    /**
     * 广告回调
     */
    final AdListener listener;

    private AdMediaView mediaView;

    /**
     * 构造函数
     * @param entity 开发广告实体配置
     * @param listener 广告回调

     */
    VideoAdView(SplashConfEntity entity, AdListener listener){
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public View getView(Context context) {
        mediaView = new AdMediaView(context);
        return mediaView;
    }

    @Override
    public boolean show() {
        boolean result = false;
        try {
            // The handler is set before play, so errors reported after playback starts also close
            // the ad. Returning true marks the error as handled, so MediaPlayer does not then call
            // the completion listener.
            mediaView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    listener.onAdClosed();
                    LogUtil.e("AdFactory","AdVideoView what:"+what+", extra:"+extra+
                            ", https://developer.android.com/guide/topics/media/media-formats.html");
                    LogUtil.e("AdFactory","AdVideoView :"+entity.toString());
                    return true;
                }
            });
            // Playback always starts with the volume off; sound comes on only through
            // setMuted(false).
            mediaView.play(entity.filepath,true);
            result = true;
        } catch (Exception e) {
            listener.onAdClosed();
            LogUtil.e("AdFactory","AdVideoView show error:",e);
        }
        return result;
    }

    @Override
    public void hide() {
        // After this the player is released, so the same instance cannot play again.
        mediaView.stop();
    }

    @Override
    public void setMuted(boolean muted) {
        mediaView.setMuted(muted);
    }
}
