/*
 * Loading indicator that inflates R.layout.loading and takes its image, caption and whether the
 * image spins from custom attributes. The spin is an endless RotateAnimation on the image,
 * cancelled when the view leaves the window.
 */
package com.baidu.hi.luckymoney;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * @brief: Display for loading, support rotating.
 * 展示loading效果，支持旋转加载到图片。
 */
public class Loading extends RelativeLayout {

    private ImageView loadingImage = null;

    private TextView descView = null;

    public Loading(Context context) {
        super(context);
    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views are inflated only here and in the three-argument constructor, and not in the
        // layout editor. With the one-argument constructor, loadingImage and descView stay null.
        if (!isInEditMode()) {
            initAttributes(attrs, context);
        }
    }

    public Loading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initAttributes(attrs, context);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelRotateAnimation();
        super.onDetachedFromWindow();
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.loading, this, true);
        loadingImage = (ImageView) this.findViewById(R.id.img_loading);
        descView = (TextView) this.findViewById(R.id.desc);
        // The caption is set to white in code, whatever the layout style says.
        descView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    private void initAttributes(AttributeSet attrs, Context context) {
        initView(context);
        int loadingImageId;
        int desc;
        boolean isRotate = false;
        // Attributes are looked up by name in the res-auto namespace. A resource ID of 0 means the
        // attribute is absent, and the layout's own image or text is kept.
        if (attrs != null) {
            Resources res = getResources();
            loadingImageId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "loadingImage", 0);
            desc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "desc", 0);
            isRotate = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isRotate", false);
            if (loadingImageId > 0) {
                loadingImage.setImageResource(loadingImageId);
            }
            if (desc > 0) {
                descView.setText(res.getString(desc));
            }
            if (isRotate) {
                startRotateAnimation();
            }
        }
    }

    /**
     * Replaces any animation on the image with a fresh one that turns 0 to 360 degrees around its
     * centre every 2000 ms, forever and at constant speed. Calling it again restarts the spin from
     * 0 degrees.
     */
    public void startRotateAnimation() {
        Animation mRotateAnimation = loadingImage.getAnimation();
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(2000);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.setAnimation(mRotateAnimation);
        mRotateAnimation.start();
    }

    private void cancelRotateAnimation() {
        // Covers the one-argument constructor and edit mode, where the views were never inflated.
        if (loadingImage == null) {
            return;
        }
        Animation mRotateAnimation = loadingImage.getAnimation();
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
    }

    /**
     * setImage and both setDesc methods need the views that the attribute constructors inflate.
     */
    public void setImage(int id) {
        loadingImage.setImageResource(id);
    }

    public void setDesc(int id) {
        descView.setText(getContext().getString(id));
    }

    public void setDesc(String desc) {
        descView.setText(desc);
    }
}
