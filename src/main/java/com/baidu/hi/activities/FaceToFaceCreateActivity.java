/*
 * Lets the user either fetch a fresh code or type one in, uses it to create or enter a
 * face-to-face temporary group, and then hands off to FaceToFaceWaitActivity. Button clicks and
 * completed code entry call FaceToFaceCreateLogic. Its results arrive as Messages on MainHandler
 * and are routed to handleMessage on the main thread. The isGetCode flag records which path made
 * the last request, so shared error codes appear under the matching section, either the get-code
 * area or the input area. The spinner, typed digits and error labels are reset each time the
 * screen resumes.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.FaceToFaceCreateLogic;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.EditTextView;
import com.baidu.hi.widget.FaceToFaceCreateLoading;

import java.lang.ref.WeakReference;

/**
 * 手机贴手机创建群
 *
 */
public class FaceToFaceCreateActivity extends BaseActivity {
    private static final String TAG = "FaceToFaceCreateActivity";
    private Button btGetCode;
    private EditTextView editTextView;
    ScrollView rootContainer;
    private TextView tvGetCodeTips;
    TextView tvGetCodeError;
    private TextView tvInputTips;
    TextView tvInputError;
    private FaceToFaceCreateLoading loading;

    /**
     * True while the last request came from the get-code path and false after a typed code is
     * sent; only message 262168 and sendCode change it.
     */
    private boolean isGetCode = true;
    /**
     * Returned from initHandler; it keeps only a weak reference to this activity.
     */
    private final Handler mHandler = new MainHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_to_face_create;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setCustomizeNaviBar(R.id.navibar_layout);
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void initView(Context context) {
        rootContainer = (ScrollView) findViewById(R.id.root_container);
        tvGetCodeTips = (TextView) findViewById(R.id.get_code_tips);
        btGetCode = (Button) findViewById(R.id.get_code_button);
        tvGetCodeError = (TextView) findViewById(R.id.get_error_msg);
        editTextView = (EditTextView) findViewById(R.id.code_root);
        tvInputTips = (TextView) findViewById(R.id.input_code_tips);
        tvInputError = (TextView) findViewById(R.id.input_error_msg);
        loading = (FaceToFaceCreateLoading) findViewById(R.id.loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the waiting screen clears the typed digits, stops the spinner and hides
        // both error labels, so the next attempt starts blank.
        editTextView.clearAll();
        stopLoading();
        hideError();
    }

    @Override
    protected void initParam(Context context) {
        // The active time from preferences is formatted into the get-code tip string.
        int time = PreferenceUtil.getF2fCreateActiveTime();
        tvGetCodeTips.setText(getString(R.string.face_to_face_get_code_tips, time));
        tvInputTips.setText(getString(R.string.face_to_face_input_code_tips));
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    /**
     * Dispatches results from FaceToFaceCreateLogic; codes not listed reach default and are
     * ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // These four message codes all close the screen without showing anything.
            case 4124:
            case 12354:
            case 12403:
            case 16401:
                finish();
                break;
            case 16417:
                showGetCodeError(R.string.face_to_face_create_failed);
                break;
            // A fetched code arrives in msg.obj and goes straight to createTempGroup, the same
            // call a typed code makes; isGetCode stays true, so its errors show under the get-code
            // button.
            case 262168:
                tvGetCodeError.setVisibility(View.INVISIBLE);
                isGetCode = true;
                String msgStr = (String) msg.obj;
                FaceToFaceCreateLogic.getInstance().createTempGroup(msgStr);
                break;
            // For codes shared by both paths, isGetCode picks whether the message shows under the
            // get-code button or under the input field.
            case 16391:
                if (isGetCode) {
                    showGetCodeError(R.string.face_to_face_create_out_limit);
                } else {
                    showInputError(R.string.face_to_face_create_out_limit);
                }
                break;
            case 16409:
                showGetCodeError(R.string.face_to_face_get_code_frequntly);
                break;
            case 16416:
                showGetCodeError(R.string.face_to_face_get_code_out_limit);
                break;
            case 16390:
                // Hides the keyboard before leaving, since the code input may still have focus.
                if (getCurrentFocus() != null) {
                    com.baidu.hi.kpswitch.util.KeyboardUtil.hideKeyboard(getCurrentFocus());
                }
                // The code and temporary group id from the bundle are forwarded as extras named
                // "code" and "tmpGroupId", which FaceToFaceWaitActivity reads back.
                if (msg.getData() != null) {
                    Bundle bundle = msg.getData();
                    String code = bundle.getString("code");
                    int tmpGroupId = bundle.getInt("tmpGroupId");
                    Intent intent = new Intent(FaceToFaceCreateActivity.this, FaceToFaceWaitActivity.class);
                    intent.putExtra("code", code);
                    intent.putExtra("tmpGroupId", tmpGroupId);
                    startActivity(intent);
                }
                break;
            case 16404:
                if (isGetCode) {
                    showGetCodeError(R.string.face_to_face_create_failed);
                } else {
                    showInputError(R.string.face_to_face_create_failed);
                }
                break;
            case 16418:
                if (isGetCode) {
                    showGetCodeError(R.string.face_to_face_create_code_wrong);
                } else {
                    showInputError(R.string.face_to_face_create_code_wrong);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears any running animation and the background before making the spinner visible and
     * starting its rotation.
     */
    void startLoading() {
        if (loading != null) {
            loading.clearAnimation();
            loading.setBackgroundDrawable(null);
            loading.setVisibility(View.VISIBLE);
            loading.startRotation();
        }
    }

    private void stopLoading() {
        if (loading != null) {
            loading.stopRotation();
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the typed digits so the whole code is entered again, then posts the scroll so it runs
     * after the error label has been laid out and the container knows its new height.
     */
    private void showInputError(@StringRes int msgId) {
        editTextView.clearAll();
        stopLoading();
        tvInputError.setText(msgId);
        tvInputError.setVisibility(View.VISIBLE);
        rootContainer.post(new Runnable() {
            @Override
            public void run() {
                rootContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Unlike showInputError, this keeps the typed digits and does not scroll.
     */
    private void showGetCodeError(@StringRes int msgId) {
        stopLoading();
        tvGetCodeError.setText(msgId);
        tvGetCodeError.setVisibility(View.VISIBLE);
    }

    void hideError() {
        // The get-code error is only made INVISIBLE and keeps its space, while the input error is
        // GONE and collapses.
        tvGetCodeError.setVisibility(View.INVISIBLE);
        tvInputError.setVisibility(View.GONE);
    }

    @Override
    protected void initListener(Context context) {
        btGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, only the error text is set; the spinner is not started and no
                // request is made.
                if (!NetworkUtil.isConnected()) {
                    tvGetCodeError.setText(R.string.face_to_face_create_failed);
                    tvGetCodeError.setVisibility(View.VISIBLE);
                } else {
                    hideError();
                    startLoading();
                    // ClickThrottle, keyed on this class, limits how often fetchCode is sent; the
                    // loading state above is set either way.
                    if (ClickThrottle.of(FaceToFaceCreateActivity.class).canClick()) {
                        FaceToFaceCreateLogic.getInstance().fetchCode();
                    }
                }
            }
        });
        editTextView.setOnEditchangeListener(new EditTextView.OnEditChangeListener() {
            @Override
            public void onBeforeChange() {
                // Any edit clears the input error.
                tvInputError.setText("");
                tvInputError.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String s) {
                // onResult delivers the entered code; blank results are ignored.
                if (StringUtil.isNotBlank(s)) {
                    sendCode(s);
                    LogUtil.d(TAG, "content: " + s);
                }
            }
        });
    }

    void sendCode(String code) {
        if (!NetworkUtil.isConnected()) {
            showInputError(R.string.face_to_face_create_failed);
        } else {
            LogUtil.d(TAG, "code: " + code);
            hideError();
            hideInputMethod();
            startLoading();
            // From here on, errors for shared codes show under the input field until a fetched
            // code sets isGetCode back to true.
            isGetCode = false;
            FaceToFaceCreateLogic.getInstance().createTempGroup(code);
        }
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Either value may be null (no service, or no focused view), and then nothing is hidden.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Holds the activity weakly so pending messages do not keep a finished activity alive;
     * messages arriving after it has been collected are dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<FaceToFaceCreateActivity> activityRef;

        MainHandler(FaceToFaceCreateActivity activity) {
            activityRef = new WeakReference<FaceToFaceCreateActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FaceToFaceCreateActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
