/*
 * Dialog-style screen that removes one friend, named by the imId intent extra, and may ask for an
 * image verify code. Opening it sends a delete request, and the handler given to the base class
 * reacts to result messages. It shows or hides the code input, loads the code image, and on a
 * final outcome closes with RESULT_OK or RESULT_CANCELED. The delete button submits the pending
 * VerifyResponse with the typed code, shows a progress dialog and arms a 3-second timeout. isClick
 * blocks a second submit until an outcome or the timeout resets it.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

public class DeleteFriend extends DialogActivity {
    private static final String TAG = "DeleteFriend";
    private AlertDialog alert;

    /**
     * Trimmed code typed by the user, copied into verifyResponse before a submit.
     */
    String code;
    /**
     * Friend id from the intent; 0 means the extra was missing.
     */
    long imId;
    /**
     * Set by the 776 and 777 messages and null until one arrives; a delete click made before then
     * shows a network-failure toast instead of submitting.
     */
    VerifyResponse verifyResponse;
    private Button mDeleteBtn = null;
    private Button mCancelBtn = null;

    View mVerifyCodeView = null;
    ImageView mVerifyCodeImage = null;
    EditText mVerifyCodeText = null;
    /**
     * True when a submit may start; cleared on submit, and set again by each result case and by
     * the timeout.
     */
    boolean isClick=true;

    /**
     * Posted 3000 ms after a submit and removed by the result cases; if none arrives in time, the
     * attempt takes the failure path.
     */
    final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            isClick = true;
            // a timed-out request is reported as a failed removal
            UIEvent.getInstance().send(12307);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.delete_friend_dialog;
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // friend removed
                case 12306:
                    // Removing the pending timeout stops it from later sending a failure after
                    // this success.
                    cancelUploadingAlert();
                    if (handler != null) {
                        handler.removeCallbacks(timeout);
                    }
                    CommonUtils.showToast(R.string.delete_friend_success);
                    isClick = true;
                    // Sends a follow-up event before returning RESULT_OK to the caller.
                    UIEvent.getInstance().send(12397);
                    setResult(RESULT_OK);
                    cleanFinish();
                    break;
                // removal failed
                case 12307:
                    cancelUploadingAlert();
                    if (handler != null) {
                        handler.removeCallbacks(timeout);
                    }
                    CommonUtils.showToast(R.string.delete_friend_failed);
                    isClick = true;
                    setResult(RESULT_CANCELED);
                    cleanFinish();
                    break;
                // wrong verify code: request a new one
                case 12308:
                    // Requests again, so a new 776 or 777 message can replace verifyResponse; the
                    // dialog stays open for another try.
                    SystemMessageLogic.getInstance().requestDeleteFriend(imId);
                    cancelUploadingAlert();
                    isClick = true;
                    if (handler != null) {
                        handler.removeCallbacks(timeout);
                    }
                    CommonUtils.showToast(R.string.dialog_verifycode_lasttime_error);
                    break;
                // verify code required
                case 776:
                    // A visible code input makes the delete click require a code; the response is
                    // kept for the submit.
                    mVerifyCodeView.setVisibility(View.VISIBLE);
                    verifyResponse = (VerifyResponse) msg.obj;
                    break;
                // verify code image downloaded
                case 18:
                    String filePath = (String) msg.obj;
                    // Only an image matching the pending verify URL is shown, so a download from
                    // an older request is ignored; the picture is then read from a fixed file
                    // path.
                    if (SystemMessageLogic.pendingVerifyResponse != null &&
                            SystemMessageLogic.pendingVerifyResponse.verifyUrl.equals(filePath)) {
                        Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
                        mVerifyCodeImage.setImageBitmap(bitmap);
                    }
                    break;
                // no verify code needed
                case 777:
                    verifyResponse = (VerifyResponse) msg.obj;
                    mVerifyCodeView.setVisibility(View.GONE);
                    break;

            }
        }
    };

    @Override
    protected void initView(Context context) {
        // A missing extra yields 0 and the screen finishes, though the view setup below still
        // runs; otherwise the first delete request starts here.
        imId = getIntent().getLongExtra("imId", 0);
        if (imId == 0) {
            finish();
        } else {
            SystemMessageLogic.getInstance().requestDeleteFriend(imId);
        }
        mVerifyCodeView = findViewById(R.id.dialog_verifycode);
        // Hidden until a 776 message says a code is needed.
        mVerifyCodeView.setVisibility(View.GONE);
        mVerifyCodeText = (EditText) findViewById(R.id.dialog_verifycode_edit);
        mVerifyCodeImage = (ImageView) findViewById(R.id.dialog_verifycode_img);
        mDeleteBtn = (Button) findViewById(R.id.dialog_delete_bt);
        mCancelBtn = (Button) findViewById(R.id.dialog_cancel_bt);
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        mVerifyCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image re-requests to get a fresh code image, after a connectivity
                // check.
                if (!NetworkUtil.isConnected()) {
                    CommonUtils.showToast(R.string.chat_net_fail);
                    return;
                }
                SystemMessageLogic.getInstance().requestDeleteFriend(imId);
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.checkConnectedWithToast()) {
                    return;
                }
                // The code is checked only while the input is visible: after trimming it must be
                // non-empty and at least 4 characters. For example, " ab " becomes "ab" and is
                // rejected as too short, while "ab12" is stored.
                if (mVerifyCodeView.getVisibility() != View.GONE) {
                    code = mVerifyCodeText.getText().toString().trim();
                    if (code.isEmpty()) {
                        CommonUtils.showToast(R.string.verify_code_not_null);
                        return;
                    } else if (code.length() < 4) {
                        CommonUtils.showToast(R.string.verify_code_length_short);
                        return;
                    } else {
                        verifyResponse.verifyCode = code;
                    }
                }
                // Validation runs before this guard, so a rejected code never leaves isClick
                // cleared.
                if (isClick) {
                    isClick=false;
                    if (verifyResponse != null) {
                        SystemMessageLogic.getInstance().sendFollowPerson(verifyResponse, imId);
                        // Hides the keyboard before the progress dialog covers the screen.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null){
                            imm.hideSoftInputFromWindow(mVerifyCodeText.getWindowToken(), 0);
                        }

                        showUploadingAlert();
                        handler.postDelayed(timeout,3000);
                    } else {
                        isClick = true;
                        CommonUtils.showToast(R.string.chat_net_fail);
                    }
                }
            }
        });
    }

    void showUploadingAlert() {
        // Back cancels it but an outside touch does not; canceling closes the screen and sends
        // UIEvent 33.
        alert = ProgressDialog.show(this, null, getString(R.string.delete_friend_loading));
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                UIEvent.getInstance().send(33);
            }
        });
    }

    void cancelUploadingAlert() {
        // alert is nulled after dismissing, so repeat calls from the handler and onDestroy do
        // nothing.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
            alert = null;
        }
    }

    @Override
    protected void checkFling(int dir) {
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog before the activity window goes away.
        cancelUploadingAlert();
        super.onDestroy();
    }


}
