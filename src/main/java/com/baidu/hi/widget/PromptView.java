/*
 * Shows a short tip message in a PopupWindow just below an anchor view, with an arrow image lined
 * up under the anchor's center. The caller chains setMessage, setOnClickListener and dismissAfter,
 * then calls showAt. Tapping the tip releases the popup and then calls the caller's listener.
 * dismissAfter starts a java.util.Timer whose task posts the dismiss to the main looper. release
 * and onDismiss cancel that timer so it does not fire after the popup closes.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 提示窗的支持
 */

public class PromptView extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
    final Context mContext;
    /**
     * Static, so every instance posts its timed dismiss through the one main-thread handler.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private TextView msgText;
    private View tipsImage;
    private View.OnClickListener onClickListener;

    public PromptView(Context context) {
        super(context);
        mContext = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_prompt_view, null, false);
        if (contentView != null) {
            // Measuring with unspecified specs gives the content, and so tipsImage, a measured
            // width before the first layout. showAt uses that width to center the arrow.
            contentView.measure(0,0);
            msgText = contentView.findViewById(R.id.tips_text);
            tipsImage = contentView.findViewById(R.id.tips_image);
            setContentView(contentView);
            contentView.setOnClickListener(this);
        }
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside the window can dismiss the popup, and onDismiss then cancels any pending
        // timer.
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
        setOnDismissListener(this);
    }

    /**
     * x is a horizontal margin in dp and is converted to pixels. y is added to the anchor's bottom
     * edge as given, in pixels.
     */
    public void showAt(@NonNull View anchor, @ViewGravity int gravity, int x,int y) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if(getContentView() != null && tipsImage != null){
            final int posOffset = CommonUtils.dip2px(mContext, x);
            final int iconOffset = CommonUtils.dip2px(mContext, 3.0F);
            switch (gravity) {
                case Gravity.START | Gravity.TOP:
                    getContentView().setPadding(posOffset,0,0,0);
                    // Gives the arrow the left padding that puts its center under the anchor's
                    // center. Example: anchor left 100 and width 80 (center 140), arrow width 20,
                    // posOffset 30 gives 100 - 10 + 40 - 30 = 100. The content padding of 30 then
                    // places the arrow at 130 to 150, centered on 140.
                    int offset = location[0] + - tipsImage.getMeasuredWidth() / 2 + anchor.getWidth()/2 - posOffset;
                    tipsImage.setPadding(offset,0,iconOffset,0);
                    ((LinearLayout.LayoutParams)msgText.getLayoutParams()).gravity = Gravity.END;
                    break;
                case Gravity.END | Gravity.TOP:
                    int screenWidth = CommonUtils.getScreenWidth(mContext);
                    getContentView().setPadding(0,0,posOffset,0);
                    // This is the mirror case, measured from the right screen edge. The right
                    // padding leaves the arrow's center at the anchor's center.
                    int iconOffset1 = screenWidth - location[0] - tipsImage.getMeasuredWidth() / 2 - anchor.getWidth()/2 - posOffset ;
                    tipsImage.setPadding(iconOffset,0,iconOffset1,0);
                    ((LinearLayout.LayoutParams)msgText.getLayoutParams()).gravity = Gravity.START;
                    break;
                // Any other gravity leaves the paddings and the message alignment unchanged. The
                // arrow's layout gravity is still set below.
                default:
                    break;
            }
            ((LinearLayout.LayoutParams)tipsImage.getLayoutParams()).gravity = gravity;
        }
        try {
            // The window is placed at x 0 with the given gravity. Its top sits y pixels below the
            // anchor's bottom edge in screen coordinates.
            showAtLocation(anchor, gravity, 0, location[1] + anchor.getHeight()+y);
            LogUtil.d("PromptView", String.format(Locale.getDefault(), "showLocation::anchor(%d,%d)", location[0], location[1]));
        } catch (WindowManager.BadTokenException e) {
            LogUtil.e("PromptView", e.getMessage(), e);
        }
    }

    public PromptView setMessage(CharSequence msg) {
        if (msgText != null && msg != null) {
            msgText.setText(msg);
        }
        return this;
    }
    public PromptView setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // The popup is released before the caller's listener runs, so the tip is already closed
        // and its timer cancelled when the listener is called.
        release();
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public PromptView dismissAfter(long millSeconds) {
        // Only the latest delay counts, because any earlier timer is cancelled first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the dismiss is posted to the
                // main thread. It is skipped if the popup has already been closed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                });
            }
        }, millSeconds);
        return this;
    }

    public void release() {
        // Nulling the timer lets a later dismissAfter start fresh. Calling release when nothing is
        // pending or showing does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // Any dismissal, including an outside touch, stops a pending timed dismiss.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Source-only marker for the gravity parameter of showAt. It declares no elements and so does
     * not restrict values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewGravity {
    }
}
