/*
 * Shows a floating incoming-call card over other apps with the caller's department, name and
 * avatar. The singleton builds the window parameters and inflates the view once, in its
 * constructor. show fills the views and adds the card to the WindowManager, hide removes it, and
 * DragTouchListener moves the window while the finger is down. On release, the last vertical
 * offset is saved under "incoming_screen_y" and read back by the constructor to place the card
 * next time. Display success, failure and the user's accept or decline choice are reported through
 * BusinessReport.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.overlaypermission.OverlayPermissionManager;

/**
 * 来电通知业务类
 * 用于页面管理和业务逻辑
 */

public class InComingLogic {
    public @interface SystemAlertWindowOpt {
    }

    public @interface SystemAlertWindowStatus {
    }

    private static final String TAG = "InComingLogic";

    /**
     * Holds views built from the application context for the life of the process; created lazily
     * by getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static transient InComingLogic sInstance;

    private final View rootView;

    /**
     * Shared by show, the pre-draw listener and DragTouchListener; the drag code edits x, y and
     * gravity in place.
     */
    final WindowManager.LayoutParams layoutParams;

    /**
     * Taken from the application context, so the card can be added without an activity; the
     * layout-update calls check it for null.
     */
    final WindowManager windowManager = (WindowManager) HiApplication.getInstance().getSystemService(
            Context.WINDOW_SERVICE);
    private final TextView departmentView;
    private final TextView nameView;
    private final ImageView headView;

    @SuppressLint("InflateParams")
    private InComingLogic() {
        //region 初始化dialog
        int type = WindowManager.LayoutParams.TYPE_TOAST;
        // Window type by SDK level: APPLICATION_OVERLAY on 26 and up, TYPE_PHONE on 25, and
        // TYPE_TOAST below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The card is 330 by 134.33 dp. The flags pass touches outside the card to the windows
        // behind it, keep the screen on, and show the card over the lock screen.
        layoutParams = new WindowManager.LayoutParams(
                CommonUtils.dpToPx(330.0f), CommonUtils.dpToPx(134.33f),
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        // -1 means no saved position, so the card is centred; otherwise it is centred horizontally
        // at the saved y offset.
        int y = PreferenceUtil.getGlobalInt("incoming_screen_y", -1);
        if (y == -1) {
            layoutParams.gravity = Gravity.CENTER;
        } else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.y = y;
        }

        //endregion

        //region 绘制
        rootView = LayoutInflater.from(HiApplication.getInstance()).inflate(R.layout.incoming_call_layout, null, false);
        TextView tipsView = rootView.findViewById(R.id.tips);
        tipsView.setText(HiApplication.context.getString(R.string.incoming_call_tips, ApplicationInfoUtil.getAppName(HiApplication.context)));

        departmentView = rootView.findViewById(R.id.department);
        nameView = rootView.findViewById(R.id.name);
        headView = rootView.findViewById(R.id.head);
        View hideBtn = rootView.findViewById(R.id.hide);
        // The hide button starts hidden, so its click listener below only runs if something later
        // makes it visible.
        hideBtn.setVisibility(View.GONE);
        //endregion

        //region 移动
        rootView.setOnTouchListener(new DragTouchListener());
        //endregion

        //region 隐藏按钮
        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        //endregion

        //region 启动监听
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the layout is refreshed once, on the
                // view's first draw, and not on every frame.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (windowManager != null) {
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
                return true;
            }
        });
        //endregion
    }

    public static InComingLogic getInstance() {
        if (sInstance == null) {
            synchronized (InComingLogic.class) {
                if (sInstance == null) {
                    sInstance = new InComingLogic();
                }
            }
        }
        return sInstance;
    }

    public void show(long id, String department, String name, String head) {
        LogUtil.D(TAG, "show:" + id + "  department:" + department + "name:" + name);

        boolean hasOverlayPermission = OverlayPermissionManager.hasOverlayPermission();
        // The card shows only when overlay permission is missing or "incoming_setting" is 1, which
        // is its default.
        int setted = PreferenceUtil.getGlobalInt("incoming_setting", 1);
        try {
            if (!hasOverlayPermission || setted == 1) {
                departmentView.setText(department);
                nameView.setText(name);
                // A head that is a valid URL goes through ImageLoaderManager. Any other value goes
                // to ImageLoader2 with the user id and the "incoming_head" tag. Both fall back to
                // the default avatar.
                if (URLUtil.isValidUrl(head)) {
                    ImageLoaderManager.getInstance().displayEappWithResId(head, headView, R.drawable.default_headicon_online);
                } else {
                    ImageLoader2.getInstance().loadImage(head, R.drawable.default_headicon_online, headView,
                            id, true,
                            "incoming_head");
                }
                // Adding a view that is already attached throws; that lands in the catch below and
                // is reported as failure.
                windowManager.addView(rootView, layoutParams);
                // 1 reports a shown card; 0 in the catch reports that filling or adding it failed.
                BusinessReport.reportSysAlertWindowStatus(1);
            }
        } catch (Exception e) {
            BusinessReport.reportSysAlertWindowStatus(0);
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    public void hide() {
        LogUtil.D(TAG, "hide");
        try {
            // Removing a view that is not attached throws; here that is only logged.
            windowManager.removeViewImmediate(rootView);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 0 reports accept; 1 in reportDecline reports decline.
     */
    public void reportAccept() {
        BusinessReport.reportSysAlertWindowOpt(0);
    }

    public void reportDecline() {
        BusinessReport.reportSysAlertWindowOpt(1);
    }

    /**
     * Keeps the pointer position and layout start of the current gesture between calls, from
     * ACTION_DOWN to ACTION_UP.
     */
    class DragTouchListener implements View.OnTouchListener {

        private float downRawX;
        private float startLayoutX;
        private float downRawY;
        private float startLayoutY;
        private float moveRawX;
        private float moveRawY;
        private float deltaX;
        private float deltaY;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            boolean dragged = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();

                    // The starting layout position is kept so the release can tell a tap from a
                    // drag.
                    startLayoutX = layoutParams.x;
                    startLayoutY = layoutParams.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveRawX = event.getRawX();
                    moveRawY = event.getRawY();
                    // Deltas are truncated to whole pixels and measured from the point already
                    // applied, so each move adds only its own step. For example, 100 to 112.7 adds
                    // 12, and the next step starts from 112, keeping the remaining 0.7.
                    deltaX = (int) (moveRawX - downRawX);
                    deltaY = (int) (moveRawY - downRawY);

                    // Offsets move by the whole-pixel step, and the window is updated on every
                    // move event.
                    layoutParams.x += deltaX;
                    layoutParams.y += deltaY;
                    if (windowManager != null) {
                        windowManager.updateViewLayout(rootView, layoutParams);
                    }

                    downRawX += deltaX;
                    downRawY += deltaY;
                    break;
                case MotionEvent.ACTION_UP:
                    // Each flag is true when its axis moved less than 5 px from the start: x for
                    // isMoveRight, y for isMoveLeft.
                    boolean isMoveRight = Math.abs(layoutParams.x - startLayoutX) < 5f;
                    boolean isMoveLeft = Math.abs(layoutParams.y - startLayoutY) < 5f;

                    // A drag means either axis moved 5 px or more. For example, start (0, 200) and
                    // end (3, 202) is a tap; end (0, 260) is a drag.
                    dragged = !(isMoveRight && isMoveLeft);

                    // The horizontal offset is dropped and gravity switched, so the card snaps
                    // back to the horizontal centre; only y is kept for the next show.
                    layoutParams.x = 0;
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    PreferenceUtil.putGlobalInt("incoming_screen_y", layoutParams.y);

                    // Every release hides the card, tap or drag.
                    hide();
                    break;
                default:
                    break;
            }

            // True only on a release that dragged; down and move events return false.
            return dragged;
        }
    }
}
