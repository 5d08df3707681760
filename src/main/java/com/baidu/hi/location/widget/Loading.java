/*
 * A loading view made of an inflated image and a white description text, configured from custom
 * XML attributes and optionally spun without end. The two attribute constructors inflate the
 * layout and read the image, text and rotation flag unless running in the layout editor. The
 * one-argument constructor inflates nothing, so the child views stay null there. startRotation and
 * stopRotation drive the image's animation, and detaching from the window stops it.
 */
package com.baidu.hi.location.widget;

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

import com.baidu.hi.baiduhilocationlib.R;

/**
 * Description: loading.
 */
public class Loading extends RelativeLayout {

    private ImageView loadingImage = null;
    private TextView descView = null;
    private boolean isRotate = false;

    public Loading(Context context) {
        super(context);
    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            applyAttributes(attrs, context);
        }
    }

    public Loading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!this.isInEditMode()) {
            applyAttributes(attrs, context);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The null check covers the one-argument constructor and edit mode, where initView never
        // ran.
        if (loadingImage != null) {
            stopRotation();
        }
        super.onDetachedFromWindow();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.location_loading, this, true);
        loadingImage = (ImageView) findViewById(R.id.lib_img_loading);
        descView = (TextView) findViewById(R.id.lib_desc);
        // The description colour is forced to white here, before any attribute text is applied.
        descView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    private void applyAttributes(AttributeSet attrs, Context context) {
        initView(context);
        if (attrs != null) {
            Resources resources = getResources();
            // Attributes come from the app's res-auto namespace; a missing resource attribute
            // yields 0, so only positive ids below replace the layout defaults.
            int imageId = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res-auto", "loadingImage", 0);
            int descId = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res-auto", "desc", 0);
            isRotate = attrs.getAttributeBooleanValue(
                    "http://schemas.android.com/apk/res-auto", "isRotate", false);
            if (imageId > 0) {
                loadingImage.setImageResource(imageId);
            }

            if (descId > 0) {
                descView.setText(resources.getString(descId));
            }

            if (isRotate) {
                startRotation();
            }
        }
    }

    public void startRotation() {
        Animation animation = loadingImage.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        // Any running animation is cancelled first, then a fresh rotation about the image centre
        // replaces it: 0 to 360 degrees every 2000 ms, linear and repeating without end.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        loadingImage.setAnimation(animation);
        animation.start();
    }

    public void stopRotation() {
        // Cancels but does not detach the animation; startRotation cancels it again before
        // replacing it.
        Animation animation = loadingImage.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
    }

    public void setImage(int id) {
        loadingImage.setImageResource(id);
    }

    public void setDesc(int id) {
        descView.setText(getContext().getString(id));
    }

    public void setDesc(String descStr) {
        descView.setText(descStr);
    }
}
