/*
 * Asks a signed-in account that has no username to choose one, submitting it with the session's
 * bduss through the SAPI account service. The confirm button is enabled only while the field has
 * text; pressing it hides the keyboard and sends the request. fillUsernameCallback shows a
 * progress dialog for the request's duration and reports failures and expired sessions as toasts
 * with the result code. On success, or when the account already has a username, it sets RESULT_OK
 * and finishes. The back key and the navigation bar's forward button both hide the keyboard and
 * finish without setting a result.
 */
package com.baidu.hi.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.FillUsernameCallback;
import com.baidu.sapi2.result.FillUsernameResult;
import com.baidu.sapi2.result.SapiResult;

import java.util.Locale;

public class LoginUN extends BaseActivity {

    private NaviBar naviBar;

    private TextView loginAccountTxt;

    private TextView loginAccount;

    EditText usrname;

    private ImageView warnImage;

    private TextView warnText;

    private Button mConfirmBtn;

    private AlertDialog alert;

    private static final String TAG = "LoginUN";

    /**
     * Receives the outcome of fillUsername. The onBdussExpired, onFailure and onSuccess callbacks
     * cast their SapiResult to FillUsernameResult, so a different result type would throw
     * ClassCastException.
     */
    private final FillUsernameCallback fillUsernameCallback = new FillUsernameCallback() {

        @Override
        public void onBdussExpired(final SapiResult result) {
            handleBdussExpired((FillUsernameResult) result);
        }

        @Override
        public void onFailure(final SapiResult result) {
            handleFailure((FillUsernameResult) result);
        }

        @Override
        public void onSuccess(final SapiResult result) {
            handleSuccess((FillUsernameResult) result);
        }

        @Override
        public void onStart() {
            // Any error from showing or closing the dialog is logged instead of being thrown back
            // into the SAPI callback.
            try {
                showLoadingAlert();
            } catch (Throwable e) {
                LogUtil.e(TAG, "onStart", e);
            }
        }

        @Override
        public void onFinish() {
            try {
                closeLoadingAlert();
            } catch (Throwable e) {
                LogUtil.e(TAG, "onFinish", e);
            }
        }

        @Override
        public void onUserHaveUsername(final FillUsernameResult result) {
            // The message and code are joined as "%s(%d)"; for example, message "error" with code
            // 4 shows "error(4)".
            showMessage(String.format(Locale.getDefault(), "%s(%d)", result.getResultMsg(), result.getResultCode()));
            setResult(RESULT_OK, null);
            finish();
        }

        public void handleBdussExpired(final FillUsernameResult result) {
            showMessage(String.format(Locale.getDefault(), "%s(%d)", result.getResultMsg(), result.getResultCode()));
            // Focus returns to the username field so the user can try again.
            usrname.requestFocus();
        }

        public void handleSuccess(final FillUsernameResult result) {
            Toast.makeText(LoginUN.this, result.getResultMsg(), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, null);
            finish();
        }

        public void handleFailure(final FillUsernameResult result) {
            showMessage(String.format(Locale.getDefault(), "%s(%d)", result.getResultMsg(), result.getResultCode()));
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // disableRestartHeartbeat is called before super.onCreate, and disableRefreshCaches before
        // super.onResume, so both flags are set before the base class runs its own lifecycle code.
        super.disableRestartHeartbeat();

        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
    }

    @Override
    protected void onResume() {
        super.disableRefreshCaches();
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_un;
    }

    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        loginAccountTxt = (TextView) findViewById(R.id.login_account_txt);
        loginAccount = (TextView) findViewById(R.id.login_account);
        usrname = (EditText) findViewById(R.id.un_usrname);
        warnImage = (ImageView) findViewById(R.id.warn_icon);
        warnText = (TextView) findViewById(R.id.warn_text);
        mConfirmBtn = (Button) findViewById(R.id.confirmbt);
    }

    @Override
    protected void initParam(final Context context) {
        loginAccountTxt.setText(R.string.text_login_no_username);
        // The display name is shown only while SAPI reports a login; otherwise the field keeps its
        // layout text.
        if (SapiAccountManager.getInstance().isLogin()) {
            String displayName = SapiAccountManager.getInstance().getSession("displayname");
            loginAccount.setText(displayName);
            LogUtil.d(TAG, "Settings hi account name for " + displayName);
        }
        // Sets the initial button and hint state, since the text watcher fires only on later
        // edits.
        enableLoginBt();
    }

    @Override
    protected void initListener(final Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {
            public void onClick(final View v) {
                backToLogin();
            }
        });

        usrname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                enableLoginBt();
            }

        });
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                closeInputMethod(usrname);
                fillUsername();
            }
        });
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    /**
     * Empty override: fling modes reported by the base class do nothing on this screen.
     */
    @Override
    protected void checkFling(final int mode) {

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        int repeatCount = event.getRepeatCount();

        // Only the first back press (repeat count 0) triggers backToLogin. super.onKeyDown still
        // runs afterwards, so default back handling also applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
            backToLogin();
        }

        return super.onKeyDown(keyCode, event);
    }

    void showLoadingAlert() {
        // Indeterminate dialog that back can cancel but an outside touch cannot. Cancelling only
        // closes the dialog; the empty listener does not stop the request.
        alert = ProgressDialog.show(this, null, getResources().getString(R.string.register_user), true);

        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
            }
        });
    }

    void closeLoadingAlert() {
        // hide then dismiss. The field is set to null so the next request builds a new dialog, and
        // a second close call does nothing.
        if (alert != null && alert.isShowing()) {
            alert.hide();
            alert.dismiss();
            alert = null;
        }
    }

    void enableLoginBt() {
        // An empty field disables confirm and shows the tip icon with the normal hint. With text
        // present, the warning views are left as they were.
        if (usrname.length() > 0) {
            mConfirmBtn.setEnabled(true);
        } else {
            mConfirmBtn.setEnabled(false);
            warnImage.setImageResource(R.drawable.tip);
            warnText.setText(R.string.un_normal_hint);
            warnText.setTextColor(getResources().getColor(R.color.s_12));
        }
    }

    void backToLogin() {
        closeInputMethod(usrname);
        this.finish();
    }

    void closeInputMethod(final EditText e) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped when either the input service or the view is missing.
        if (imm != null && e != null) {
            imm.hideSoftInputFromWindow(e.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    void fillUsername() {
        // Sends the session's bduss together with the typed username. The outcome comes back
        // through fillUsernameCallback.
        SapiAccountManager.getInstance().getAccountService()
                .fillUsername(fillUsernameCallback, SapiAccountManager.getInstance().getSession("bduss"),
                        usrname.getEditableText().toString());
    }

    void showMessage(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
