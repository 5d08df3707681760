/*
 * Shows two tip bubbles as PopupWindows, each with an arrow image shifted by a left margin so its
 * centre lines up with the centre of a target view. Tapping the bubble dismisses it, and the
 * transparent background together with outside-touchable lets touches outside close it too.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.R;

public class TipsUtils {


    @SuppressLint("InflateParams")
    public static void showRecordTips(Context context, View view, final View recordView) {
        View tipsView = LayoutInflater.from(context).inflate(R.layout.voip_record_tips_bottom, null, false);
        if (tipsView != null) {
            // MeasureSpec 0 is UNSPECIFIED, so the view measures at its natural size, which the
            // width and height arithmetic below needs before the popup is shown.
            tipsView.measure(0, 0);
            final PopupWindow popupWindow = new PopupWindow(tipsView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            View tipsImage = tipsView.findViewById(R.id.tips_image);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tipsImage.getLayoutParams();
            int[] location = new int[2];
            recordView.getLocationInWindow(location);
            // The popup's left edge sits at screenWidth - tipsWidth - px_18 (the x offset below,
            // taking the anchor's left edge as 0), so this margin puts the arrow centre at recordX
            // + recordWidth/2. With screen 1080, tips 600, px_18 of 18, record at 900 with width
            // 100 and image 20, the margin is 600 - 130 + 18 - 10 = 478, and the arrow centre is
            // 462 + 478 + 10 = 950.
            int marginLeft = tipsView.getMeasuredWidth()
                    - (CommonUtils.getScreenWidth(context) - location[0] - recordView.getWidth() / 2)
                    + context.getResources().getDimensionPixelSize(R.dimen.px_18) - tipsImage.getMeasuredWidth() / 2;
            layoutParams.setMargins(marginLeft, 0, 0, 0);

            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
            // The y offset raises the popup by the arrow image height less px_9, so the arrow
            // overlaps the bottom of view.
            popupWindow.showAsDropDown(view,
                    CommonUtils.getScreenWidth(context) - tipsView.getMeasuredWidth()
                            - context.getResources().getDimensionPixelSize(R.dimen.px_18), -tipsImage.getMeasuredHeight() + context.getResources().getDimensionPixelSize(R.dimen.px_9));
            tipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
        }
    }

    @SuppressLint({"InflateParams","ObsoleteSdkInt"})
    public static void showVoiceInputSwitchTips(final Activity context, final View anchorView, final View parentView) {
        final View tipsView = LayoutInflater.from(context).inflate(R.layout.voice_input_switch_tips_layout, null, false);
        final PopupWindow popupWindow;
        if (tipsView != null) {
            tipsView.measure(0, 0);
            popupWindow = new PopupWindow(tipsView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tipsText = (TextView) tipsView.findViewById(R.id.tips_text);
            tipsText.setText(R.string.audio_send_mode_guide);
            final View tipsImage = tipsView.findViewById(R.id.tips_image);

            tipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });

            // Positions are read when this runnable runs, 350 ms after the call, not at call time.
            anchorView.postDelayed(new Runnable() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tipsImage.getLayoutParams();
                    int[] locationOnScreen = new int[2];
                    anchorView.getLocationOnScreen(locationOnScreen);
                    // The popup is shown at x = 14dp, so this margin centres the arrow on the
                    // anchor. With the anchor at 200 px and width 80, 14dp = 42 px and a 30 px
                    // image, the margin is 200 + 40 - 42 - 15 = 183, and the arrow centre is 42 +
                    // 183 + 15 = 240.
                    int marginLeft = locationOnScreen[0] + anchorView.getWidth() / 2
                            - CommonUtils.dpToPx(14.0F) - tipsImage.getMeasuredWidth() / 2;
                    layoutParams.setMargins(marginLeft, 0, 0, 0);

                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));

                    int[] parentLocation = new int[2];
                    parentView.getLocationOnScreen(parentLocation);
                    // Activity 已结束或已销毁时不显示
                    if (!context.isFinishing()) {
                        if (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()) {
                            return;
                        }
                        try {
                            // The popup's bottom edge lands at the parent's top plus the arrow
                            // height, so the bubble sits above parentView with the arrow
                            // overlapping it; a BadTokenException from a stale window token is
                            // logged instead of thrown.
                            popupWindow.showAtLocation(anchorView, Gravity.LEFT | Gravity.TOP,
                                    CommonUtils.dpToPx(14.0F), parentLocation[1] + tipsImage.getMeasuredHeight() - tipsView.getMeasuredHeight());
                        } catch (WindowManager.BadTokenException e) {
                            LogUtil.e("TipsUtils", "", e);
                        }
                    }
                }
            }, 350);
        }
    }


}
