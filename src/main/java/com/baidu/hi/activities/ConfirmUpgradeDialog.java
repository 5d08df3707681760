/*
 * Activity that exists only to show an upgrade prompt built from its launching intent: message
 * text from StrMsg, download URL from StrUrl and a force flag from iUpgradeType. onCreate picks
 * dialog id 2 for a forced upgrade (confirm button only) or 1 otherwise (confirm and cancel), and
 * onCreateDialog builds the matching dialog. Confirm starts an UpdateTask through requestUpgrade
 * when the URL has text. Confirm, cancel, back, dismissal and onPause all end in finish, whose
 * override adds the exit animation.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.parser.ParamList;
import com.baidu.hi.update.AppUpdater;
import com.baidu.hi.update.UpdateTask;
import com.baidu.hi.utils.StringUtil;

/**
 * Upgrade confirmation dialog
 *
 */
public class ConfirmUpgradeDialog extends Activity {

    /** 对话框标题. */
    private String mTitle;
    /** 对话框信息内容. */
    private String mMessage;
    /** 确认文字信息. */
    private String confirmText;
    /** 取消文字信息. */
    private String cancelText;
    /** 对话框. */
    private Dialog dialog;

    /** 升级地址. */
    String mUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.app_update);
        // getStringExtra gives null when StrMsg is absent; onCreateDialog then keeps the layout's
        // own message text.
        mMessage = getIntent().getStringExtra("StrMsg");
        confirmText = getString(R.string.button_confirm);
        cancelText = getString(R.string.button_cancel);
        mUrl = getIntent().getStringExtra("StrUrl");
        // A missing extra counts as not forced, so the default is dialog 1 with a cancel button.
        boolean isForce = getIntent().getBooleanExtra("iUpgradeType", false);
        if(isForce){
            showDialog(2);
        }else{
            showDialog(1);
        }

    }
    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with a null parent because the view is set as the dialog's content below; the
        // same custom_dialog layout serves both ids, so the parts not used here are hidden.
        final View dialogView = layoutInflater.inflate(R.layout.custom_dialog, null);

        TextView message = (TextView) dialogView.findViewById(R.id.dialog_msg);
        Button confirmBtn = (Button) dialogView.findViewById(R.id.dialog_left_bt);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.dialog_right_bt);
        View titleBar = dialogView.findViewById(R.id.dialog_top);
        View msgBar = dialogView.findViewById(R.id.dialog_middle);
        ListView list  = (ListView) dialogView.findViewById(R.id.dialog_list);
        View textField = dialogView.findViewById(R.id.dialog_verifycode);
        View btnBar = dialogView.findViewById(R.id.dialog_bottom);

        titleBar.setVisibility(View.VISIBLE);
        msgBar.setVisibility(View.VISIBLE);

        TextView title  = (TextView) dialogView.findViewById(R.id.dialog_title);
        if (StringUtil.isNotBlank(mTitle)) {
            title.setText(mTitle);
        }
        if (StringUtil.isNotBlank(mMessage)) {
            message.setText(mMessage);
        }

        // The list and verify-code field are hidden so that only the title, message and buttons
        // remain.
        message.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        textField.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.create();
        // show() comes before setContentView because AlertDialog installs its own content when
        // first shown, which would replace a view set earlier.
        dialog.show();
        dialog.setContentView(dialogView);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            final WindowManager.LayoutParams params = window.getAttributes();
            // Width comes from the dialog_width dimension, converted from its resource unit to
            // pixels and truncated to int.
            params.width = (int) getResources().getDimension(R.dimen.dialog_width);
            window.setAttributes(params);
        }

        switch (id) {
            case 1:
                if (StringUtil.isNotBlank(confirmText)) {
                    confirmBtn.setText(confirmText);
                }
                if (StringUtil.isNotBlank(cancelText)) {
                    cancelBtn.setText(cancelText);
                }
                btnBar.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);

                confirmBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Without a URL the button only closes the screen; no update task is
                        // started.
                        if (StringUtil.hasNonBlankText(mUrl)) {
                            requestUpgrade(mUrl);
                        }
                        finish();
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();

                    }
                });
                break;
            // Forced mode: cancel is hidden and confirm, the only button, gets
            // white_bottom_selector as its background.
            case 2:
                if (StringUtil.isNotBlank(confirmText)) {
                    confirmBtn.setText(confirmText);
                }
                confirmBtn.setBackgroundResource(R.drawable.white_bottom_selector);
                btnBar.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                confirmBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (StringUtil.hasNonBlankText(mUrl)) {
                            requestUpgrade(mUrl);
                        }
                        finish();
                    }
                });
                break;
            default:
                break;
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                // Back finishes the activity in both modes, the forced one included, without
                // starting an update; returning false lets the dialog handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });

        // Any dismissal, including the one triggered from onPause, also finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen dismisses the dialog, and the dismiss listener then finishes the
        // activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * request upgrade
     *
     * @param url
     *            url
     */
    void requestUpgrade(String url) {
        // The two numeric params and the URL are passed to UpdateTask in this order.
        ParamList paramList = new ParamList();
        paramList.addParam(1000);
        paramList.addParam(1);
        paramList.addParam(url);

        // needNotify is true only when a top activity exists and is not finishing. For example, no
        // top activity gives false, and a finishing one also gives false.
        boolean needNotify = BaseActivity.getTopActivity() != null;
        if (BaseActivity.getTopActivity() != null && BaseActivity.getTopActivity().isFinishing()) {
            needNotify = false;
        }
        new UpdateTask(paramList, AppUpdater.getInstance(), needNotify).execute();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the exit animation applies to every path that closes this
        // screen.
        this.overridePendingTransition(R.anim.activity_exit_in, R.anim.activity_exit_out);
    }

}
