/*
 * Shows a confirmation dialog for removing one member (the "imId" extra) from one group (the "gid"
 * extra). The Delete button sends the request through GroupMemberLogic, shows a progress dialog
 * and schedules a failure event 3 seconds later. Result codes reach DeleteGroupMemberHandler, the
 * handler the base class receives from initHandler. Codes 12322 and 12323 show a toast, dismiss
 * the progress dialog and close the activity. Code 99 closes it only when the event's id matches
 * this group. The isClick flag and the delayed runnable share the pending-request state.
 */
package com.baidu.hi.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.baidu.hi.R;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *  群管理，删除按钮触发的删除群成员界面 DialogActivity
 *
 */
public class DeleteGroupMember extends DialogActivity {
    private static final String TAG = "DeleteGroupMember";

    private Button mDeleteBtn = null;
    private Button mCancelBtn = null;
    private View root = null;
    private AlertDialog alert;
    long gid;
    long imId;
    /**
     * Cleared when a delete request is sent and set back only by the delayed runnable, so repeated
     * taps during those 3 seconds send no second request.
     */
    boolean isClick = true;

    /**
     * Built once at construction, so initHandler returns the same instance that the Delete
     * listener later uses for postDelayed.
     */
    final DeleteGroupMemberHandler mDeleteGroupMemberHandler = new DeleteGroupMemberHandler(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.delete_group_member_dialog;
    }

    @Override
    protected void initView(final Context context) {
       final  Intent intent = this.getIntent();
       // A missing extra reads as 0, and a 0 in either id makes the activity finish.
       imId = intent.getLongExtra("imId", 0L);
       gid = intent.getLongExtra("gid", 0L);

       if (imId == 0L || gid == 0L) {
           // finish only schedules the close, so the view lookups below still run and the fields
           // are still assigned.
           finish();
       }

       mDeleteBtn = (Button)findViewById(R.id.dialog_delete_bt);
       mCancelBtn = (Button)findViewById(R.id.dialog_cancel_bt);
       root = findViewById(R.id.delete_group_member_root);
    }

    @Override
    protected void initParam(final Context context) {

    }

    @Override
    protected Handler initHandler() {
        return mDeleteGroupMemberHandler;
    }

    static private class DeleteGroupMemberHandler extends Handler {

        /**
         * Held weakly so that queued messages do not keep a closed activity alive; handleMessage
         * returns early once the referent has been collected.
         */
        private final WeakReference<DeleteGroupMember> activityRef;

        DeleteGroupMemberHandler(final DeleteGroupMember activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final DeleteGroupMember activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what){
                // Success and failure take the same path except for the toast text: the progress
                // dialog is dismissed first, then the activity closes.
                case 12322:
                    CommonUtils.showToast(R.string.group_member_delete_success);
                    activity.cancelUploadingAlert();
                    activity.finish();
                    break;
                case 12323:
                    CommonUtils.showToast(R.string.group_member_delete_failed);
                    activity.cancelUploadingAlert();
                    activity.finish();
                    break;
                case 99:
                    LogUtil.i(TAG, "msg.arg1::" + msg.arg1 + ":gid::" + activity.gid);
                    // Only an event whose id, as extracted by UIEvent, equals this activity's
                    // group id closes the dialog; events for other groups are logged and ignored.
                    if (UIEvent.getInstance().getFriendId(msg) == activity.gid) {
                        CommonUtils.showToast(R.string.chat_group_removed);
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
            // Every message, handled or not, is also passed to the base Handler.
            super.handleMessage(msg);
        }
    }

    @Override
    protected void initListener(final Context context) {

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The request goes out only when NetworkUtil reports a connection and no earlier
                // request is still waiting for its 3-second timeout.
                if(NetworkUtil.checkConnectedWithToast() && isClick){
                    isClick = false;
                    // deleteGroupMembers takes a list, so the single member id is wrapped in a
                    // one-element list.
                    final List<Long> imIds = new ArrayList<>();
                    imIds.add(imId);
                    GroupMemberLogic.getInstance().deleteGroupMembers(gid, imIds);
                    showUploadingAlert();
                    // Report failure if no result arrives within 3 seconds
                    mDeleteGroupMemberHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Re-enables the Delete button before emitting 12323, the code
                            // handleMessage treats as failure.
                            isClick = true;
                            UIEvent.getInstance().send(12323);
                        }
                    }, 3000L);
                }
            }
        });

        // A tap on the root view closes the dialog the same way Cancel does.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    protected void checkFling(final int keyCode) {

    }

    void showUploadingAlert() {
        // The progress dialog can be cancelled with Back but not by touching outside it, and
        // cancelling it finishes the whole activity.
        alert = ProgressDialog.show(DeleteGroupMember.this, null, getString(R.string.delete_friend_loading));
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                DeleteGroupMember.this.finish();
            }
        });
    }

    /**
     * alert is nulled only inside the showing check, so a dialog that is already hidden keeps its
     * reference.
     */
    void cancelUploadingAlert() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
            alert = null;
        }
    }
}
