/*
 * Hosts the splash ad. showAdView builds an AdFactory.AdView for the configuration and inserts its
 * view beneath the layout's own children. It also wires the click-through link, starts the
 * countdown and, when needed, shows an audio toggle. showAd must come after showAdView: it calls
 * show on the built view and, on success, makes the layout visible and advances the countdown.
 * adView, adListener and countdownView are shared between these steps and the callbacks. The ad
 * ends either when the countdown finishes, which calls onAdClosed, or on a click, which calls
 * dismissAd and then openLink.
 */
package com.baidu.hi.widget.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.activities.Logo;
import com.baidu.hi.eapp.entity.SplashConfEntity;
import com.baidu.hi.logic.SplashLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.CountdownTextView;

/**
 * 广告展示布局
 */
public class AdLayout extends RelativeLayout {

    private static final String TAG = "AdFactory";

    /**
     * 开发广告view
     */
    @Nullable
    AdFactory.AdView adView;

    /**
     * 开发广告点击回调
     */
    AdListener adListener;

    /**
     * 开发广告倒计时
     */
    @Nullable
    CountdownTextView countdownView;

    public AdLayout(@NonNull Context context) {
        super(context);
    }

    public AdLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 显示广告view
     *
     * @param entity 开屏公告配置
     * @param listener 开机广告回调
     */
    public void showAdView(@Nullable SplashConfEntity entity, @NonNull AdListener listener) {
        // With no configuration nothing is built and onAdClosed is called at once, so the caller
        // carries on as if the ad had already ended.
        if (entity == null) {
            LogUtil.w(TAG, "showAdView entity null");
            listener.onAdClosed();
            return;
        }
        //视图
        addAdView(entity, listener);
        //跳转
        setupLinkClick(entity, listener);
        //顶部倒计时
        setupCountdown(entity);
        //设置音量按钮
        setupAudioCheckBox(entity);

    }

    /**
     * 设置音量按钮
     * @param entity 开机广告配置
     */
    private void setupAudioCheckBox(SplashConfEntity entity) {
        // The toggle stays hidden unless the configuration says the ad has sound. A checked box
        // means muted and is passed straight to setMuted; it is ignored when no ad view was built.
        if (entity.containsAudio) {
            CheckBox checkBox = (CheckBox) findViewById(
                    R.id.check_audio);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v,
                                boolean checked) {
                            if (null != adView) {
                                adView.setMuted(checked);
                            }
                        }
                    });
        }
    }

    /**
     * 添加广告view
     * 
     * @param entity 开屏公告配置
     * @param listener 开机广告回调
     */
    private void addAdView(@NonNull SplashConfEntity entity, @NonNull AdListener listener){
        // The factory returns null for an unknown type. The layout then hides itself and adView
        // stays null, so showAd later returns false and the callbacks skip the view.
        adView = new AdFactory().createAdView(entity, listener);
        if (adView == null) {
            setVisibility(GONE);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Index 0 places the ad view under the children declared in the layout, such as the
            // countdown and audio toggle, so those stay on top. MATCH_PARENT plus the four
            // parent-align rules make it fill the layout.
            addView(adView.getView(getContext()), 0, layoutParams);
        }
    }

    /**
     * 设置跳转
     * 
     * @param entity 开屏公告配置
     * @param listener 开机广告回调
     */
    private void setupLinkClick(@NonNull final SplashConfEntity entity, @NonNull AdListener listener){
        // The listener is stored here even when there is no link, because the countdown callback
        // and showAd both read adListener. This step must run before either of them can fire.
        this.adListener = listener;
        if (TextUtils.isEmpty(entity.linkurl)) {
            LogUtil.d(TAG, "linkurl null");
        } else {
            // A click on the layout dismisses the ad and then hands the link to the listener. With
            // an empty link no click handler is set, so clicks do nothing.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAd();
                    adListener.openLink(entity.linkurl);
                }
            });
        }
    }

    /**
     * 设置倒计时
     *
     * @param entity 开屏公告配置
     */
    private void setupCountdown(@NonNull SplashConfEntity entity){
        countdownView = (CountdownTextView) findViewById(R.id.text_countdown);
        if (null != countdownView) {
            // When the countdown of entity.category.duration ends, the ad view is hidden and
            // onAdClosed is called; this is how an unclicked ad normally ends.
            countdownView.startCountdown(new CountdownTextView.CountdownCallback() {
                @Override
                public void onCountdownFinish() {
                    if (adView != null) {
                        adView.hide();
                    }
                    adListener.onAdClosed();
                }
            }, entity.category.duration);
            //是否显示跳过按钮
            countdownView.setVisibility(entity.isShowSkipButton() ? VISIBLE : GONE );
        }
    }

    /**
     * 显示广告view
     */
    public boolean showAd() {
        // Returns false without calling any listener when no ad view was built. Otherwise a failed
        // show closes the ad through onAdClosed, and only a successful one makes the layout
        // visible and ticks the countdown.
        boolean result = false;
        if (adView != null) {
            result = adView.show();
            if (result) {
                setVisibility(VISIBLE);
            }else {
                adListener.onAdClosed();
            }
            if (result && null != countdownView) {
                countdownView.tick();
            }
        }
        return result;
    }

    /**
     * 关闭广告view
     */
    public void dismissAd() {
        if (null != countdownView) {
            countdownView.stopCountdown();
        }
        if (adView != null) {
            adView.hide();
        }
        //所在的activity
        Logo logo = null;
        // The splash is finished only when the layout lives in the Logo activity. In any other
        // context dismissAd just stops the countdown and hides the ad view.
        if (getContext() instanceof Logo) {
            logo = (Logo) getContext();
        }
        if (null != logo) {
            SplashLogic.finishSplash(logo);
        }
    }


}
