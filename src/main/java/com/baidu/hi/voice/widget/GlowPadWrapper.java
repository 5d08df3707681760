package com.baidu.hi.voice.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;

public class GlowPadWrapper extends GlowPadView
        implements GlowPadView.OnTriggerListener {

    private static final String TAG = "GlowPadWrapper";
    private static final boolean ENABLE_PING_AUTO_REPEAT = true;
    // Interval between repeated pings
    private static final long PING_REPEAT_DELAY_MS = 1200;
    private static final int PING_MESSAGE_WHAT = 101;
    private final Handler mPingHandler = new MyHandler(this);
    private boolean mPingEnabled = true;

    private boolean mTargetTriggered = false;

    private AnswerListener mAnswerListener;

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stops here in the layout editor preview, so nothing runs that needs a running app.
        if (isInEditMode()) {
            return;
        }

        LogUtil.d(TAG, "class created " + this);
    }

    public GlowPadWrapper(Context context) {
        super(context);
        if (isInEditMode()) {
            return;
        }
        LogUtil.d(TAG, "class created " + this + " ");
    }

    /**
     * Holds the view only weakly, so a pending delayed ping does not keep a detached view alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GlowPadWrapper> mGlowPadWrapper;

        MyHandler(GlowPadWrapper glowPadWrapper) {
            mGlowPadWrapper = new WeakReference<>(glowPadWrapper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final GlowPadWrapper glowPadWrapper = mGlowPadWrapper.get();
            if (glowPadWrapper != null) {
                glowPadWrapper.handleMessage(msg);
            }
        }
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            case PING_MESSAGE_WHAT:
                triggerPing();
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        Log.d(TAG, "onFinishInflate()");
        super.onFinishInflate();
        // Runs only when the view is inflated from XML; a view built in code gets no trigger
        // listener here.
        setOnTriggerListener(this);
    }

    //--Ping相关操作--

    /**
     * Starts pinging.
     */
    private void startPing() {
        Log.d(TAG, "startPing");
        mPingEnabled = true;
        triggerPing();
    }

    /**
     * Cancels "ping" by removing posted message.
     */
    private void stopPing() {
        Log.d(TAG, "stopPing");
        mPingEnabled = false;
        mPingHandler.removeMessages(PING_MESSAGE_WHAT);
    }

    private void triggerPing() {
        // The hasMessages check keeps at most one repeat pending, so calling startPing again does
        // not double the rate. Pings repeat every 1200 ms until stopPing.
        if (mPingEnabled && !mPingHandler.hasMessages(PING_MESSAGE_WHAT)) {
            ping();
            if (ENABLE_PING_AUTO_REPEAT) {
                mPingHandler.sendEmptyMessageDelayed(PING_MESSAGE_WHAT, PING_REPEAT_DELAY_MS);
            }
        }
    }

    //--触发动作--

    @Override
    public void onGrabbed(View v, int handle) {
        Log.d(TAG, "onGrabbed()");
        stopPing();
    }

    @Override
    public void onReleased(View v, int handle) {
        Log.d(TAG, "onReleased()");
        // After a handled target the ping stays stopped and the flag is reset; on a plain release,
        // or an unhandled target, pinging starts again.
        if (mTargetTriggered) {
            mTargetTriggered = false;
        } else {
            startPing();
        }
    }

    @Override
    public void onTrigger(View v, int targetIndex) {
        Log.d(TAG, "onTrigger()");
        final int resId = getResourceIdForTarget(targetIndex);
        switch (resId) {
            case R.drawable.ic_lockscreen_answer:
                // setAnswerListener must be called before any target can trigger, or this throws
                // NullPointerException.
                mAnswerListener.onAnswer();
                mTargetTriggered = true;
                break;

            case R.drawable.ic_lockscreen_decline:
                mAnswerListener.onDecline();
                mTargetTriggered = true;
                break;

            case R.drawable.ic_lockscreen_text:
                mAnswerListener.onText();
                mTargetTriggered = true;
                break;

            default:
                Log.e(TAG, "Trigger detected on unhandled resource. Skipping.");
        }
    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {

    }

    @Override
    public void onFinishFinalAnimation() {

    }

    public void setAnswerListener(AnswerListener answerListener) {
        mAnswerListener = answerListener;
    }

    interface AnswerListener {
        public void onText();
        public void onDecline();
        public void onAnswer();
    }
}
