/*
 * Shows an animated GIF ad from a local file in an ImageView that stretches it. getView must run
 * before show, since it creates the ImageView that show fills with a GifDrawable, and hide
 * detaches and recycles that drawable.
 */
package com.baidu.hi.widget.ad;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.eapp.entity.SplashConfEntity;
import com.baidu.hi.utils.LogUtil;

import pl.droidsonroids.gif.GifDrawable;

/**
 * gif广告
 */
public class GifAdView implements AdFactory.AdView {

    /**
     * 开发广告实体配置
     */
    private final SplashConfEntity entity;

    /**
     * 广告回调
     */
    private final AdListener listener;

    private ImageView imageView;

    /**
     * 构造函数
     * @param entity 开发广告实体配置
     * @param listener 广告回调

     */
    GifAdView(SplashConfEntity entity, AdListener listener){
        this.entity = entity;
        this.listener = listener;
    }


    @Override
    public View getView(Context context) {
        imageView = new ImageView(context);
        // FIT_XY stretches the animation to the view's bounds and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public boolean show() {
        boolean result = false;
        try {
            // Any failure to decode the file is reported through onAdClosed here, and the method
            // then returns false.
            GifDrawable gifDrawable = new GifDrawable(entity.filepath);
            imageView.setImageDrawable(gifDrawable);
            result = true;
        } catch (Exception e) {
            listener.onAdClosed();
            LogUtil.e("AdFactory","AdImageGif show error:",e);
        }
        return result;
    }

    @Override
    public void hide() {
        if (imageView != null && imageView.getDrawable() instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) imageView.getDrawable();
            // The drawable is removed from the view before recycle, so the view does not keep
            // drawing a freed GIF.
            imageView.setImageDrawable(null);
            gifDrawable.recycle();
        }
    }

    /**
     * A GIF has no sound, so muting does nothing.
     */
    @Override
    public void setMuted(boolean muted) {

    }
}
