/*
 * A RelativeLayout that inflates a loading layout holding an image and a white caption, then fills
 * them from optional XML attributes in the res-auto namespace. If the isRotate attribute asks for
 * it, the image starts spinning at construction. The two- and three-argument constructors inflate
 * and apply attributes except in the layout editor. The one-argument constructor inflates nothing,
 * so setImage, setDesc and the rotation methods assume an instance built from XML. Detaching from
 * the window cancels any running rotation.
 */
package com.baidu.hi.widget;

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

public class FaceToFaceCreateLoading extends RelativeLayout {
    /**
     * Set by initView; stays null when the one-argument constructor was used or the view is in
     * edit mode.
     */
    private ImageView loadingImage = null;
    private TextView descText = null;

    /**
     * 自定义loading对象
     *
     * @param context context对象
     */
    public FaceToFaceCreateLoading(Context context) {
        super(context);
    }

    /**
     * 自定义loading对象
     *
     * @param context context对象
     * @param attrs attributeSet对象
     */
    public FaceToFaceCreateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyAttributes(attrs, context);
        }
    }

    /**
     * 自定义loading对象
     *
     * @param context context对象
     * @param attrs attributeSet对象
     * @param defStyle 自定义属性
     */
    public FaceToFaceCreateLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyAttributes(attrs, context);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The null check covers views that were never inflated; cancelling here stops the infinite
        // rotation once the view leaves the window.
        if (loadingImage != null) {
            stopRotation();
        }
        super.onDetachedFromWindow();
    }

    /**
     * inflat loading布局
     */
    private void initView(Context context) {
        // Attaching to this layout makes the inflated views its children, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.face_to_face_loading, this, true);
        loadingImage = (ImageView) findViewById(R.id.img_loading);
        descText = (TextView) findViewById(R.id.desc);
        descText.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * 初始化view 的属性
     *
     * @param attrs attributeSet对象
     */
    private void applyAttributes(AttributeSet attrs, Context context) {
        initView(context);

        // With no attributes, the image and caption keep whatever the inflated layout defines.
        if (attrs != null) {
            Resources resource = getResources();
            int imgRes =
                attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "loadingImage", 0);
            int descRes =
                attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "desc", 0);
            boolean isRoaming =
                attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isRotate", false);
            // getAttributeResourceValue returns the default 0 when the attribute is absent, so the
            // image and caption are replaced only when the XML supplies a resource.
            if (imgRes > 0) {
                loadingImage.setImageResource(imgRes);
            }
            if (descRes > 0) {
                descText.setText(resource.getString(descRes));
            }
            if (isRoaming) {
                startRotation();
            }
        }
    }

    /**
     * 开启动画
     */
    public void startRotation() {
        // Any animation already on the image is cancelled first, so calling this twice replaces
        // the spin instead of stacking a second one.
        Animation animation = loadingImage.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        // Pivots at 0.5 relative to the view itself, so the image turns about its centre: one full
        // turn every 2000 ms at constant speed, restarting at 0 degrees forever.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        loadingImage.setAnimation(animation);
        animation.start();
    }

    /**
     * 结束动画
     */
    public void stopRotation() {
        // The animation is only cancelled and stays attached to the image, where startRotation
        // finds and cancels it again before starting a new one.
        Animation animation = loadingImage.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * 设置image
     *
     * @param drawable 图片资源
     */
    public void setImage(int drawable) {
        loadingImage.setImageResource(drawable);
    }

    /**
     * 设置描述文字
     *
     * @param strId 文字描述资源ID
     */
    public void setDesc(int strId) {
        // strId must name a string resource, or getString throws Resources.NotFoundException.
        descText.setText(getContext().getString(strId));
    }

    /**
     * 设置描述文字
     *
     * @param text 文字描述
     */
    public void setDesc(String text) {
        descText.setText(text);
    }

}
