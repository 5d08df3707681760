/*
 * Shows a still image ad decoded from a local file into a center-cropped ImageView. getView
 * creates the ImageView and must run before show. hide and setMuted do nothing, so the bitmap
 * stays set until the view itself goes away.
 */
package com.baidu.hi.widget.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.eapp.entity.SplashConfEntity;
import com.baidu.hi.utils.LogUtil;

/**
 * 图片广告
 */
public class ImageAdView implements AdFactory.AdView {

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
    public ImageAdView(SplashConfEntity entity, AdListener listener){
        this.entity = entity;
        this.listener = listener;
    }


    @Override
    public View getView(Context context) {
        imageView = new ImageView(context);
        // CENTER_CROP keeps the aspect ratio and fills the view, cropping whatever overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public boolean show() {
        boolean result =false;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(entity.filepath);
            // decodeFile returns null for a missing or undecodable file. That case returns false
            // without calling the listener here, leaving AdLayout.showAd to call onAdClosed.
            if (bitmap == null) {
                LogUtil.e("AdFactory", "AdImage show error: bitmap is null");
                return false;
            }
            imageView.setImageBitmap(bitmap);
            result = true;
        } catch (Exception e) {
            // Unlike a null bitmap, an exception is reported through onAdClosed right here.
            listener.onAdClosed();
            LogUtil.e("AdFactory","AdImage show error:",e);
        }
        return result;
    }

    @Override
    public void hide() {

    }

    @Override
    public void setMuted(boolean muted) {

    }
}
