/*
 * Runs a floating overlay drawn through WindowManager while a screen cast is active. A small
 * draggable button sits at a screen edge, and tapping it swaps in a full-screen expanded layout.
 * The back key, a tap on that layout, or the dialog's left button returns to the button through
 * restoreToBoundary. The type field records which overlay is attached, so onConfigurationChanged
 * and onConnected remove the matching view. A handler token dims the button icon and relights it
 * later, and the service registers with CastManager on create and stops itself when onConnected or
 * onConnectFailed fires.
 */
package com.baidu.hi.hpOfficeScreen.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.apssdk.BaseService;
import com.baidu.hi.apssdk.HandlerRegistry;
import com.baidu.hi.hpOfficeScreen.auth.CommonUtil;
import com.baidu.hi.hpOfficeScreen.auth.DisplayUtil;
import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.cast.ConnectCallback;
import com.baidu.hi.hpOfficeScreen.cast.ConnectResult;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.util.RecordingTimer;
import com.baidu.hi.hpOfficeScreen.widget.CustomLinearLayout;
import com.baidu.hi.utils.LogUtil;

public class ScreenService extends BaseService implements OnClickListener, RecordingTimer.TimeListener,
        ConnectCallback {
    /**
     * Token shared by scheduleBoundaryAlpha and cancelBoundaryAlpha, so removing it cancels every
     * pending relight posted by this service and nothing else on the handler.
     */
    private static final String BOUNDARY_ALPHA = "BOUNDARY_ALPHA";
    /**
     * Pixel tolerance for a tap: a release that moved less than 5 px from the press position on
     * both axes counts as a click, not a drag.
     */
    private static final float AUTO_SCROLL_BOUNDARY = 5.0F;

    private WindowManager windowManager;
    // 当前显示的窗口：0 为关闭按钮，1 为展开布局，2 为提示框
    private int type = -1;

    /**
     * Layout params are kept per overlay so each view can be re-added with the same settings;
     * closeLayoutParams is also changed live while dragging.
     */
    private LayoutParams closeLayoutParams, openLayoutParams, dialogLayoutParams;
    private CustomLinearLayout scanOpenLayout, dialogView;

    private View closeView;
    /**
     * Side length in pixels of the square button window, set from 41 dp in onCreate and used for
     * both its width and its height.
     */
    private int closeViewSize;

    /**
     * Main-looper handler, so the delayed icon change runs on the UI thread that owns the overlay
     * views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // 设置图标的亮/暗状态
    private void setIconLight(boolean isLight) {
        ((ImageView) closeView.findViewById(com.hpplay.hpcastsdk.R.id.image))
                .setImageResource(isLight ? R.mipmap.plugin_light : R.mipmap.plugin_dark);
    }

    /**
     * 移除指定视图，恢复到边界上的关闭按钮状态。
     */
    private void restoreToBoundary(View closeDialog) {
        LogUtil.d("ScreenService", "---restoreToBoundary--" + type);
        // Stops timer updates and queues the 5 s relight, then removes the given overlay before
        // re-adding the button, so only one of these windows is attached at a time.
        RecordingTimer.getInstance().removeListener(this);
        scheduleBoundaryAlpha();
        windowManager.removeViewImmediate(closeDialog);
        closeLayoutParams.x = getScreenWidth();
        // The vertical spot is a quarter of the free height: with a 1920 px screen and a 123 px
        // button, y = (1920 - 123) / 4 = 449.
        closeLayoutParams.y = (getScreenHeight() - closeViewSize) / 4;
        windowManager.addView(closeView, closeLayoutParams);
        type = 0;
    }

    /**
     * 重写某个View的TouchListener监听，来监听拖拽行为，松手后使图标自动吸附至左右边缘
     */
    private void bindDragListener(final View view) {
        view.setOnTouchListener(new OnTouchListener() {

            // Per-gesture state kept across events; touchDownRaw* is advanced after each move, so
            // each MOVE adds only the delta since the previous event.
            private float touchDownRawX, touchDownRawY, rawX, rawY, startX, startY, dx, dy;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelBoundaryAlpha();
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        // Window position at press time, compared on release to tell a tap from a
                        // drag.
                        startX = closeLayoutParams.x;
                        startY = closeLayoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        // Deltas are truncated to whole pixels, and the same truncated amount is
                        // added to touchDownRaw*, so the sub-pixel remainder carries into the next
                        // move instead of being lost.
                        dx = (int) (rawX - touchDownRawX);
                        dy = (int) (rawY - touchDownRawY);
                        closeLayoutParams.x += dx;
                        closeLayoutParams.y += dy;
                        windowManager.updateViewLayout(view, closeLayoutParams);
                        touchDownRawX += dx;
                        touchDownRawY += dy;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release restarts the 5 s relight countdown that the press cancelled.
                        scheduleBoundaryAlpha();
                        int screenWidth = getScreenWidth();
                        boolean checkX = Math.abs(closeLayoutParams.x - startX) < AUTO_SCROLL_BOUNDARY;
                        boolean checkY = Math.abs(closeLayoutParams.y - startY) < AUTO_SCROLL_BOUNDARY;
                        boolean consume = true;
                        // If the button moved 5 px or more on either axis, it snaps to the nearer
                        // side using the last raw X seen on MOVE; on a 1080 px wide screen, a
                        // release at x=700 puts the button at 1080 minus its width.
                        if (!checkX || !checkY /*不在移动限定范围内*/) {
                            if (rawX <= screenWidth / 2) {
                                // 吸附到左边界
                                closeLayoutParams.x = 0;
                            } else if (rawX >= screenWidth / 2) {
                                // 吸附到右边界
                                closeLayoutParams.x = screenWidth - closeLayoutParams.width;
                            }
                        } else {
                            // Returning false for a near-stationary release leaves the event
                            // unconsumed, so the view's own click handling runs and opens the
                            // expanded layout.
                            consume = false;
                        }
                        windowManager.updateViewLayout(view, closeLayoutParams);
                        return consume;
                    default:
                        break;

                }
                return false;
            }
        });

    }

    /**
     * 创建关闭按钮，初始位置是最小位置.在屏幕右上角
     */

    private void createCloseView(int windowType) {
        // Not focusable and not touch modal, so key events and touches outside the small button go
        // to the app underneath.
        closeLayoutParams = new LayoutParams(closeViewSize, closeViewSize, windowType,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        closeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The starting x is set to the full screen width, which is the right side.
        closeLayoutParams.x = getScreenWidth();
        closeLayoutParams.y = (getScreenHeight() - closeViewSize) / 4;
        closeView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.plugin_screen_close, null, false);
    }

    /**
     * 创建提示框dialog
     */
    private void createCustomDialog(int windowType) {
        // Full-screen window without FLAG_NOT_FOCUSABLE, so this overlay can receive the back key
        // handled in setKeyListeners.
        dialogLayoutParams = new LayoutParams(getScreenWidth(), getScreenHeight(), windowType,
                LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        dialogView = new CustomLinearLayout(getApplicationContext());
        LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.plugin_custom_dialog, dialogView, true);
        dialogView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        dialogView.setBackgroundResource(R.color.plugin_black);
    }

    /**
     * 创建扩展按钮
     */

    private void createOpenView(int windowType) {
        // Same full-screen, focusable setup as the dialog; its size is refreshed from the display
        // each time the button is tapped.
        openLayoutParams = new LayoutParams(getScreenWidth(), getScreenHeight(), windowType,
                LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        scanOpenLayout = new CustomLinearLayout(getApplicationContext());
        LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.plugin_screen_open, scanOpenLayout, true);
        scanOpenLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
    }

    /**
     * 获得屏幕的宽
     */
    private int getScreenWidth() {
        // Read fresh on every call, so positions computed after a rotation use the new width.
        return windowManager.getDefaultDisplay().getWidth();
    }

    /**
     * 获得屏幕的高
     */
    private int getScreenHeight() {
        return windowManager.getDefaultDisplay().getHeight();
    }

    /**
     * 设置点击返回按钮时候的监听，按下返回键时恢复到最小状态。
     */
    private void setKeyListeners() {
        // Matches the back key on any key action and returns false, leaving the event unconsumed.
        scanOpenLayout.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    restoreToBoundary(scanOpenLayout);
                }
                return false;
            }
        });
        dialogView.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    restoreToBoundary(dialogView);
                }
                return false;
            }
        });
    }

    // 执行 setIconLight(false）
    private void cancelBoundaryAlpha() {
        // Drops any queued relight before darkening, so a pending 5 s callback cannot override the
        // dark icon during interaction.
        handler.removeCallbacksAndMessages(BOUNDARY_ALPHA);
        setIconLight(false);
    }

    // 5 秒后执行 setIconLight(true）
    private void scheduleBoundaryAlpha() {
        // Posted with an absolute uptime deadline and the BOUNDARY_ALPHA token so
        // cancelBoundaryAlpha can remove it; calling this twice queues two callbacks, both of
        // which set the same light icon.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                setIconLight(true);
            }
        }, BOUNDARY_ALPHA, SystemClock.uptimeMillis() + 5 * 1000);
    }

    /**
     * 设置关闭按钮和扩展按钮的点击监听
     */
    private void setClickListeners() {
        closeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the dim timer and registers for recording time ticks, then swaps the
                // button window for the expanded layout, resized to the current screen.
                cancelBoundaryAlpha();
                RecordingTimer.getInstance().addListener(ScreenService.this);
                windowManager.removeViewImmediate(closeView);
                openLayoutParams.height = getScreenHeight();
                openLayoutParams.width = getScreenWidth();
                windowManager.addView(scanOpenLayout, openLayoutParams);
                type = 1;
            }
        });

        scanOpenLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                restoreToBoundary(scanOpenLayout);
            }
        });

        // The dialog buttons and the stop button share the service's own onClick, which dispatches
        // by view id.
        dialogView.findViewById(R.id.dialog_right_bt).setOnClickListener(this);
        dialogView.findViewById(R.id.dialog_left_bt).setOnClickListener(this);
        scanOpenLayout.findViewById(R.id.wireless_stop).setOnClickListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wireless_stop:
                // Stop: sets type to 1 (expanded layout showing), stops casting, and dispatches a
                // fixed message code through HandlerRegistry.
                type = 1;
                CastManager.getInstance().stopHPOfficeCastService();
                HandlerRegistry.getInstance().dispatchWhat(15728641);
                break;

            case R.id.dialog_left_bt:
                restoreToBoundary(dialogView);
                break;

            case R.id.dialog_right_bt:
                // The right button acts as either acknowledge or stop, chosen by comparing its
                // current label with the plugin_know string: equal text only dismisses the dialog,
                // and any other text stops casting.
                String confirmStr = getString(R.string.plugin_know);
                if (confirmStr.equals(((TextView) v).getText().toString())) {
                    windowManager.removeViewImmediate(dialogView);
                } else {
                    CastManager.getInstance().stopHPOfficeCastService();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any failure while removing or re-adding windows is logged instead of crashing the
        // service.
        try {
            // Portrait removes whatever overlay type says is attached and puts the button back at
            // the right side using the new screen size; landscape removes it and leaves type at
            // -1, so nothing shows until portrait returns.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                RecordingTimer.getInstance().removeListener(this);
                scheduleBoundaryAlpha();
                if (type == 1) {
                    windowManager.removeViewImmediate(scanOpenLayout);
                } else if (type == 0) {
                    windowManager.removeViewImmediate(closeView);
                }
                type = -1;
                closeLayoutParams.x = getScreenWidth();
                closeLayoutParams.y = (getScreenHeight() - closeViewSize) / 4;
                windowManager.addView(closeView, closeLayoutParams);
                type = 0;
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (type == 1) {
                    windowManager.removeViewImmediate(scanOpenLayout);
                } else if (type == 0) {
                    windowManager.removeViewImmediate(closeView);
                }
                type = -1;
            }
        } catch (Throwable e) {
            LogUtil.e("ScreenService", "onConfigurationChanged Error", e);
        }
    }

    @Override
    public void onCreate() {
        CastManager.getInstance().addListener(this);
        LogUtil.d("ScreenService", "---onCreate---");
        closeViewSize = DisplayUtil.dpToPx(this, 41.0F);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getWidth();
        windowManager.getDefaultDisplay().getHeight();
        // The overlay window type is chosen by SDK level: TYPE_TOAST up to Nougat (API 24), and
        // TYPE_PHONE on later versions.
        int windowType = LayoutParams.TYPE_TOAST;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            windowType = LayoutParams.TYPE_PHONE;
        }
        // All three views and their params must exist before listeners are bound, since the
        // listeners refer to each of them; the button is attached last.
        createCloseView(windowType);
        createOpenView(windowType);
        createCustomDialog(windowType);
        type = 0;
        scheduleBoundaryAlpha();
        setClickListeners();
        bindDragListener(closeView);
        setKeyListeners();
        windowManager.addView(closeView, closeLayoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from CastManager so its callbacks stop reaching the destroyed service.
        CastManager.getInstance().removeListener(this);
    }

    @Override
    public void onTimeChanged(String time) {
    }

    @Override
    public void onDeviceUpdated(ConnectResult result) {
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnected() {
        // Teardown path: stops the recording timer, detaches the overlay that type names, then
        // stops the service; 2 is the dialog value listed on the field.
        RecordingTimer.getInstance().removeListener(this);
        RecordingTimer.getInstance().stopRecording();
        LogUtil.d("ScreenService", "---wirelessScreenStop---" + type);
        if (type == 2) {
            windowManager.removeViewImmediate(dialogView);
        } else if (type == 1) {
            windowManager.removeViewImmediate(scanOpenLayout);
        } else if (type == 0) {
            windowManager.removeViewImmediate(closeView);
        }
        stopSelf();
    }

    @Override
    public void onConnectFailed() {
        // Reuses the onConnected teardown, posted through CommonUtil.runOnUiThread.
        CommonUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        });
    }
}
