/*
 * Runs a detail screen's presenter and view wiring, swipe detection and a delayed loading
 * indicator on the main thread. The presenter is built during field initialization, bound to
 * getView2() in onActivityCreated and unbound in onDestroyView. onCreate requires the hosting
 * activity to be a FragmentHost and creates the gesture detector and main-looper handler; onStart
 * hands this fragment to the host. Touches fed through dispatchTouchProcess update the swipe
 * offsets and go on to the host, flings are reduced to a direction code for checkFling, and
 * handler message 1 switches loading on through setLoading.
 */
package com.baidu.hi.luckymoney;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.hi.utils.CommonUtils;

/**
 * @param <T> presenter
 * @param <U> view
 */

@SuppressWarnings("deprecation")
public abstract class BaseDetailFragment<T extends BasePresenter<U>, U extends BaseView> extends Fragment
        implements BaseView {

    private FragmentHost backHandler;
    private GestureDetector gestureDetector;

    /**
     * Coordinates captured at ACTION_DOWN; moveX is the signed horizontal offset from them and
     * moveY the absolute vertical one, both reset to 0 on each new down event.
     */
    private int touchDownX;
    int moveX;
    private int touchDownY;
    int moveY;
    /**
     * Ensures the synthetic cancel in dispatchTouchProcess is sent at most once per gesture.
     */
    private boolean canceled = false;
    abstract T createPresenter();

    abstract U getView2();

    /**
     * Runs during field initialization, before any subclass constructor body or field initializer,
     * so createPresenter must not depend on subclass instance state.
     */
    private final T presenter = createPresenter();

    private Handler mHandler;

    MessageCallback messageReceiver;

    abstract boolean onBackPressed();

    // type: 1 上滑, 2 下滑, 3 左滑, 4 右滑
    protected abstract void checkFling(int type);

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The larger velocity component decides the axis; a rightward fling (type 4) also
            // needs the tracked offsets, e.g. moveX 120 and moveY 30 gives 4, while moveX 50 gives
            // nothing. moveX and moveY only change when events pass through dispatchTouchProcess.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX > 0) {

                    Log.d("TMP_MOVE", "x_move: " + moveX);
                    Log.d("TMP_MOVE", "y_move: " + moveY);

                    // 右滑距离足够且纵向偏移较小时才算右滑
                    if (moveX > 80 && moveY < 80) {
                        checkFling(4);
                    }

                } else {
                    checkFling(3);
                }
            } else {
                if (velocityY > 0) {
                    checkFling(2);
                } else {
                    checkFling(1);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    BaseDetailFragment() {
    }

    T getPresenter() {
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.bindView(getView2());
    }

    @Override
    public void onStart() {
        super.onStart();
        backHandler.setFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.unbindView(getView2());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending messages keeps a delayed loading message or callback from running after
        // the fragment is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    void onPrepare() {

    }

    /**
     * The first move that goes more than 80px right with under 80px vertical drift, e.g. down at
     * x=100 and move to x=190 with 10px drift, sends the host a copied event set to ACTION_CANCEL
     * and returns the host's answer without passing that move to the gesture detector. Other
     * events go to the detector and then to the host. Any exception yields false.
     */
    public boolean dispatchTouchProcess(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                canceled = false;

                moveX = moveY = 0;
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int touchEndX = (int) event.getX();
                int touchEndY = (int) event.getY();

                moveX = touchEndX - touchDownX;
                moveY = Math.abs(touchEndY - touchDownY);
                if (moveX > 80 && moveY < 80 && !canceled) {

                    MotionEvent event2 = MotionEvent.obtain(event);
                    event2.setAction(MotionEvent.ACTION_CANCEL);

                    canceled = true;

                    if (backHandler != null && backHandler.dispatchFragmentTouchEvent(event2)) {
                        return true;
                    } else {

                        return false;
                    }
                }
            }

            // Null until onCreate has run.
            if (gestureDetector == null) {
                return false;
            }

            gestureDetector.onTouchEvent(event);

            if (backHandler != null && backHandler.dispatchFragmentTouchEvent(event)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!(getActivity() instanceof FragmentHost)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }

        gestureDetector = new GestureDetector(getActivity(), gestureListener);

        backHandler = (FragmentHost) getActivity();
        // Code 1 is reserved for showing loading; every other code goes to the most recently
        // registered messageReceiver. Returning false lets Handler.handleMessage run as well.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    setLoading(true);
                } else {
                    if (messageReceiver != null) {
                        messageReceiver.handleMessage2(msg);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Replaces any pending message with the same code. messageReceiver is one shared field, so a
     * later call with a different code also redirects messages still pending from earlier calls.
     */
    void sendDelayedMessage(int what, long time, MessageCallback messageCallback) {
        mHandler.removeMessages(what);

        this.messageReceiver = messageCallback;

        mHandler.sendEmptyMessageDelayed(what, time);
    }

    void cancelMessage(int what) {
        mHandler.removeMessages(what);
    }

    @Override
    public void showLoading(boolean immediately) {
        if (immediately) {
            setLoading(true);
        } else {
            // Loading appears only after 500 ms; hideLoading removes message 1 first, so work that
            // finishes sooner never shows it.
            mHandler.sendEmptyMessageDelayed(1, 500);
        }
    }

    @Override
    public void showLoading() {
        showLoading(false);
    }

    @Override
    public void hideLoading() {
        mHandler.removeMessages(1);
        setLoading(false);
    }

    abstract void setLoading(boolean isLoading);

    @Override
    public void showToast(String message) {
        CommonUtils.showToast(message);
    }
}
