/*
 * Lets the user turn chat history sync on or off and clear local or cloud message data. Settings
 * are read through DataLoader, which calls back into loadData. On first display the switch is set
 * from the loaded settings, and on every pause the settings are read again into
 * HiApplication.currentUser. Toggling the switch reports the change and sets message sync and
 * conversation sync together. Both clear actions ask for confirmation first.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.Switch;

/**
 * 消息记录设置页面。
 */
public class HistoryMessageSettings extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DataLoadListener {

    /**
     * 在第一次展示页面的时候才需要去设置checked状态。
     */
    private static final int GET_SETTING_WITH_SETCHECKED = 200;

    /**
     * Reload request that only refreshes currentUser and leaves the switch untouched.
     */
    private static final int GET_SETTING = 201;

    private Switch syncSetting;

    /**
     * Shared by every instance and used from both the UI thread and the loader thread.
     */
    static final SettingLogic mLogic = SettingLogic.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the global current user only when nothing has set it yet.
        if (HiApplication.currentUser == null) {
            HiApplication.currentUser = mLogic.getCurrentEntity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 重新读取设置
        DataLoader.getInstance().loadWithCallback(this, GET_SETTING, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.history_msg_settings;
    }

    @Override
    protected void initView(Context context) {
        syncSetting = (Switch) findViewById(R.id.setting_sync);
    }

    @Override
    protected void initParam(Context context) {
        // 读取设置并设置开关状态
        DataLoader.getInstance().loadWithCallback(this, GET_SETTING_WITH_SETCHECKED, this);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        syncSetting.setOnClickListener(this);
        // Saving is driven by the checked-change listener; the click handler does nothing.
        syncSetting.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        if (direction == 4) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setSwitchData(buttonView, isChecked);
    }

    /**
     * 保存用户设置信息。
     *
     * @param view
     *         View
     * @param data
     *         是否打开
     */
    private void setSwitchData(View view, boolean data) {
        switch (view.getId()) {
            case R.id.setting_sync:
                if (data) {
                    // 记录日志：开启同步用户聊天记录
                    StatEventReportUtil.reportSyncMsgSetting("open");
                } else {
                    // 记录日志：关闭同步用户聊天记录
                    StatEventReportUtil.reportSyncMsgSetting("close");
                }
                // Both sync flags always follow the single switch.
                mLogic.setSyncMessageEnabled(data);
                mLogic.setSyncConversationEnabled(data);
                break;
            default:
                break;
        }
    }

    /**
     * 清空聊天记录。
     *
     * @param view
     *         View
     */
    public void clearAllMessage(View view) {
        DialogLogic.getInstance().showFourResDialog(R.string.dialog_delete_all_message_title,
                R.string.remove_all_msgs_and_zones_text,
                R.string.button_delete, R.string.button_cancel,
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        // The left button is the delete choice; it clears the local cache.
                        mLogic.clearLocalCache();
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                });
    }

    /**
     * 清空云端文件。
     *
     * @param view
     * View点击
     */
    public void clearAllCloudFile(View view) {
        DialogLogic.getInstance().showDeleteCloudFileDialog(
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        // The left button is the delete choice; it clears the cloud cache.
                        mLogic.clearCloudCache();
                        return true;
                    }
                });
    }

    @Override
    public void loadData(int itemId) {
        switch (itemId) {
            case GET_SETTING_WITH_SETCHECKED: {
                NotifySettings notifySettings = mLogic.getCurrentEntity();
                // Assigned even when the result is null; in that case the page then closes.
                HiApplication.currentUser = notifySettings;
                if (null == notifySettings) {
                    finish();
                    break;
                }
                // 设置状态. (a view: set on the UI thread, this runs on a pool thread)
                final boolean checked = notifySettings.hideAvatar && notifySettings.previewMessage;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncSetting.setChecked(checked);
                    }
                });
                break;
            }
            case GET_SETTING:
                // Runs on every pause, refreshing the global settings without touching the view.
                HiApplication.currentUser = mLogic.getCurrentEntity();
                break;
            default:
                break;
        }
    }

    @Override
    public void loadFinish(int itemId) {

    }
}
