package com.baidu.hi.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.task.views.TaskListActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StorageUtil;
import com.baidu.hi.utils.permission.PermissionDialog;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.widget.PrivacyPolicyDialog;
import com.baidu.hi.widget.ToDoDialogManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 主界面中显示的dialog的控制器
 */
public class MainDialogPresenter {

    /* dialog序列控制：现有的dialog放在SparseArray，保存的key为dialog序列号，
    上一个dialog如果没有显示，下一个dialog是不会被显示的，所以保证序列中达到显示状态条件的第一个dialog显示。 */
    final SparseArray<Dialog> dialogs = new SparseArray<>();

    Activity activity;

    public MainDialogPresenter(Activity activity) {
        HiApplication.getInstance().registerBus(this);
        this.activity = activity;
    }

    /**
     * 添加隐私协议dialog
     **/
    public void add() {
        if (PreferenceUtil.isUserPrivacyAgreementValid()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogs.get(0) == null) {
                    LogUtil.d("MainActivityDialogPresenter", "addUserPrivacyAgreementDialog");
                    PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(activity, MainDialogPresenter.this);
                    dialogs.put(0, privacyPolicyDialog);
                    showNextDialog();
                }
            }
        });
    }


    /***
     * 隐私协议dialog回调
     */
    public void dismissPrivacyDialog() {
        Dialog dialog = dialogs.get(0);
        if (dialog != null && dialog.isShowing()) {
            LogUtil.d("MainActivityDialogPresenter", "dismiss privacy dialog");
            dialogs.remove(0);
            dialog.dismiss();
            showNextDialog();
        }
    }

    /**
     * 显示内存空间不足dialog
     */
    public void showStorageDialog() {
        if (dialogs.get(1) == null && PermissionRequester.hasStoragePermission(activity)) {
            long checkSDCardSize = StorageUtil.getAvailableSdcardMb();
            LogUtil.d("MainActivityDialogPresenter", "checkSDCardSize=" + checkSDCardSize);
            if (checkSDCardSize < 300L) {
                if (checkSDCardSize >= 100L) {
                    Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    int lastDayNum = PreferenceUtil.getGlobalInt("key_storage_size_check", -1);
                    if (lastDayNum == day) {
                        return;
                    } else {
                        PreferenceUtil.putGlobalInt("key_storage_size_check", day);
                    }
                }
                LogUtil.d("MainActivityDialogPresenter", "addCleanSDCardDialog");
                PermissionDialog permissionDialog = new PermissionDialog(activity);
                permissionDialog.setButtonText(activity.getString(R.string.permission_clean_storage));
                permissionDialog.setTitle(activity.getString(R.string.permission_disk_reminder));
                String minStorageSize = String.valueOf(100);
                //若空间大于100MB，弹窗可取消
                if (checkSDCardSize >= 100L) {
                    permissionDialog.setDismissible(true);
                    minStorageSize = String.valueOf(300);
                }
                permissionDialog.setMsg(activity.getString(R.string.permission_disk_space_less,
                        minStorageSize));
                permissionDialog.setPermissionInfo(R.drawable.ic_storage_permission,
                        activity.getString(R.string.permission_check_storage));
                permissionDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        activity.startActivity(intent);
                        //若空间大于100MB，就把弹窗关掉
                        long availableSize = StorageUtil.getAvailableSdcardMb();
                        if (availableSize >= 100L) {
                            dismissStorageDialog();
                        }
                    }
                });
                dialogs.put(1, permissionDialog);
                showNextDialog();
            }
        }
    }

    /**
     * 内存空间不足dialog回调
     */
    public void dismissStorageDialog() {
        Dialog dialog = dialogs.get(1);
        if (dialog != null && dialog.isShowing()) {
            //若空间大于100MB，就把弹窗关掉
            long availableSize = StorageUtil.getAvailableSdcardMb();
            if (availableSize >= 100L) {
                LogUtil.d("MainActivityDialogPresenter", "dismissCleanSdcardDialog");
                dialog.dismiss();
                dialogs.remove(1);
                showNextDialog();
            }
        }
    }

    /**
     * 显示安全验证信息dialog
     */
    public void showSecurityDialog() {
        CorpLogic corpLogic = CorpLogic.getInstance();
        boolean authed = corpLogic.isCorpUserAuthed(true);
        if (authed && PreferenceUtil.needsAuthRefresh()
                && dialogs.get(2) == null) {
            LogUtil.d("MainActivityDialogPresenter", "addSecurityAuthDialog");
            Dialog dialog = DialogLogic.getInstance().showFourResDialogTop(R.string.do_auth_title,
                    R.string.alert_corp_message,
                    R.string.alert_corp_tomorrow_remind,
                    R.string.alert_corp_now,
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            PreferenceUtil.setAuthedTime(true);
                            dismissSecurityDialog();
                            return false;
                        }

                        @Override
                        public boolean rightLogic() {
                            corpLogic.gotoAuthPage(activity);
                            dismissSecurityDialog();
                            return false;
                        }
                    }, false);
            dialogs.put(2, dialog);
            showNextDialog();
        }
    }

    /**
     * 安全验证信息dialog回调
     */
    public void dismissSecurityDialog() {
        Dialog dialog = dialogs.get(2);
        if (dialog != null && dialog.isShowing()) {
            LogUtil.d("MainActivityDialogPresenter", "dismissSecurityAuthDialog");
            dialog.dismiss();
            dialogs.remove(2);
            showNextDialog();
        }
    }

    public void showToDoDialog(@NonNull final ArrayList<ToDoDialogEntry> entries) {
        Activity activity = BaseActivity.getTopActivity();
        if (activity instanceof TaskListActivity) {
            return;
        }
        LogUtil.i("MainActivityDialogPresenter", "ToDoDialogEntry showToDoDialog list:" + entries.size());
        ToDoDialogManager.show(entries, new ToDoDialogManager.ToDoDialogCallback() {

            @Override
            public void onUpdateTime() {
            }

            @Override
            public void onFinish() {
                ToDoDialogEntry entry = entries.get(0);
                LogUtil.d("ToDoDialogEntry", "onClickFinishId:" + entry.getTaskId());
                LogUtil.d("ToDoDialogEntry", "onClickFinish:" + entry.toString());
                OATaskLogic.getInstance().finishTask(entry.getTaskId(), null);
            }

            @Override
            public void onLookup() {
                Intent intent = new Intent(MainDialogPresenter.this.activity, TaskListActivity.class);
                MainDialogPresenter.this.activity.startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 查找下一个dialog，判断该dialog是否显示，如果没显示，显示该dialog
     */
    synchronized void showNextDialog() {
        for (int i = 0; i <= 3; i++) {
            Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            if (!dialog.isShowing()) {
                LogUtil.d("MainActivityDialogPresenter", "showNextDialog " + i);
                dialog.show();
            }
            break;
        }
    }

    public void onDestroy() {
        activity = null;
        for (int i = 0; i < dialogs.size(); i++) {
            Dialog dialog = dialogs.valueAt(i);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }
}
