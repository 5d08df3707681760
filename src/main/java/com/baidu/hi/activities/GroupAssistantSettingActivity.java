/*
 * Shows a two-way choice between hiding and showing grouped assistant messages. The current
 * setting is loaded through DataLoader: loadData fetches it and loadFinish marks the matching
 * option. A tap disables both options and calls setCheck. setCheck sends a subscribe request only
 * when the choice differs from the loaded value; otherwise it re-enables the options at once.
 * Message 131094 re-enables the options and loads the setting again.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.NetworkUtil;

import java.lang.ref.WeakReference;

/**
 * 群助理设置页面
 */

public class GroupAssistantSettingActivity extends BaseActivity implements View.OnClickListener,DataLoadListener {

    private static final int GET_SETTING = 200;
    private final SettingLogic settingLogic = SettingLogic.getInstance();
    private View btnCheck;
    private View btnNotCheck;

    /**
     * Static, so these values are shared by every instance of this screen. loadData writes them
     * and setCheck reads set.
     */
    private static boolean isChecked;
    private static NotifySettings set;

    void handleMessage(Message msg) {
        switch (msg.what) {
            // Clicks stay disabled from the tap until this message arrives, and then the setting
            // is loaded again so the marks follow the stored value.
            case 131094:
                setClickEnable(true);
                initParam(this);
                break;

                default:
                    break;
        }
    }
    private static class GroupAssistantSettingHandler extends Handler {
        private final WeakReference<GroupAssistantSettingActivity> activityRef;

        GroupAssistantSettingHandler(GroupAssistantSettingActivity handlerActivity) {
            activityRef = new WeakReference<GroupAssistantSettingActivity>(
                    handlerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupAssistantSettingActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            activity.handleMessage(msg);
        }
    }

    /**
     * Handler returned from initHandler. It holds the activity weakly and drops messages once the
     * activity is gone.
     */
    private final Handler handler = new GroupAssistantSettingHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_assistant_setting;
    }

    @Override
    protected void initView(Context context) {
        btnCheck = findViewById(R.id.btn_check);
        btnNotCheck = findViewById(R.id.btn_not_check);
    }

    @Override
    protected void initParam(Context context) {
        DataLoader.getInstance().loadWithCallback(this, GET_SETTING, this);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        findViewById(R.id.assistant_hidden).setOnClickListener(this);
        findViewById(R.id.assistant_show).setOnClickListener(this);
    }


    /**
     * Changes only which check mark is visible. show true marks the show option, false marks the
     * hidden option.
     */
    private void setCheck(boolean show) {
        if (show) {
            btnCheck.setVisibility(View.VISIBLE);
            btnNotCheck.setVisibility(View.GONE);
        } else {
            btnCheck.setVisibility(View.GONE);
            btnNotCheck.setVisibility(View.VISIBLE);
        }
        // Worked example: with vibrateOnly true, tapping show sends nothing and re-enables clicks,
        // and tapping hidden sends a request for false. When loadFinish calls this with the loaded
        // value, the two are equal, so nothing is sent.
        if(show  != set.vibrateOnly) {
            //只有设置新的配置才向服务端发送请求
            SettingLogic.getInstance().sendPeerSubscribe(show);
        } else {
            setClickEnable(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (NetworkUtil.checkConnectedWithToast()) {
            // Clicks are disabled before any change so repeated taps cannot send overlapping
            // requests. With no connection the tap is ignored and clicks stay enabled.
            setClickEnable(false);
            switch (v.getId()) {
                case R.id.assistant_hidden:
                    setCheck(false);
                    break;

                case R.id.assistant_show:
                    setCheck(true);
                    break;
            }
        }
    }


    private void setClickEnable(boolean clickable) {
        btnCheck.setClickable(clickable);
        btnNotCheck.setClickable(clickable);
        findViewById(R.id.assistant_hidden).setClickable(clickable);
        findViewById(R.id.assistant_show).setClickable(clickable);
    }

    @Override
    public void loadData(int requestType) {
            switch (requestType) {
                case GET_SETTING:
                    // The loaded setting is also stored in HiApplication.currentUser. When it is
                    // null the screen finishes without reading vibrateOnly.
                    set = settingLogic.getCurrentEntity();
                    HiApplication.currentUser = set;
                    if (set == null) {
                        finish();
                        return;
                    }
                    isChecked = set.vibrateOnly;
                    break;

                default:
                    break;
            }
    }

    @Override
    public void loadFinish(int requestType) {
        switch (requestType) {
            case GET_SETTING:
                // Marks the stored choice. Because isChecked equals set.vibrateOnly, this only
                // re-enables the options.
                setCheck(isChecked);
                break;

            default:
                break;
        }
    }
}
