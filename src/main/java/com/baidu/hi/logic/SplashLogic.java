/*
 * Helpers for the Logo splash screen: choosing and showing the logo drawable, building a
 * one-second fade-out, and finishing the splash. Finishing opens MainActivity when
 * checkLogin(true) returns false, then closes any Logo activity still in the top two stack
 * positions.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.Logo;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;

public class SplashLogic {

    public static Drawable getLogoDrawable(@NonNull Context activity) {
        // The literal contains "duenergy", so the condition holds and R.drawable.logo_duenergy is
        // requested.
        return ImageUtils.getDrawable(activity,"com.baidu.hi.duenergy".contains("duenergy")?R.drawable.logo_duenergy:R.drawable.logo);
    }
    public static void showLogo(Drawable drawable, ImageView imageView) {
        // A null drawable or view makes the call a no-op.
        if (drawable == null || imageView == null)
            return;
        imageView.setImageDrawable(drawable);
        LogUtil.d("SplashLogic", "CipherDB::showLogo OK.");
    }

    public static void finishSplash(Logo splashActivity) {
        LogUtil.d("SplashLogic", "finish SplashActivity");
        // MainActivity opens without a transition only when checkLogin(true) returns false;
        // otherwise nothing is started here.
        if (!LoginLogic.getInstance().checkLogin(true)) {
            final Intent mainIntent = new Intent(splashActivity, MainActivity.class);
            splashActivity.orignalStartActivityWithoutAnimation(mainIntent);
        }
        splashActivity.finish();

        // 关闭栈中残留的Logo页面
        LogUtil.e("SplashLogic", "isPageFinished is not finished");
        // The top and second activities are checked separately, so at most two leftover Logo pages
        // are finished.
        BaseBridgeActivity topActivity = BaseBridgeActivity.getTopActivity();
        if (topActivity instanceof Logo) {
            LogUtil.e("SplashLogic", "topActivity is Logo. finish it.");
            topActivity.finish();
        }
        BaseBridgeActivity secondActivity = BaseBridgeActivity.getSecondActivity();
        if (secondActivity instanceof Logo) {
            LogUtil.e("SplashLogic", "secondActivity is Logo. finish it.");
            secondActivity.finish();
        }

    }

    public static Animation createFadeOutAnimation() {
        final Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        // Fades alpha from 1 to 0 over 1000 ms; setFillAfter keeps the view transparent after the
        // end instead of snapping back.
        fadeOutAnimation.setDuration(1000);
        fadeOutAnimation.setFillAfter(true);
        return fadeOutAnimation;
    }
}
