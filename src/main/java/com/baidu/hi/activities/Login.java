package com.baidu.hi.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.PassportLogic;
import com.baidu.hi.ui.HiAccountLoginFragment;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sign-in screen. It offers the Passport sign-in and the Hi account form
 * ({@link HiAccountLoginFragment}), runs the server login with what the form gives, and opens
 * MainActivity once the login is ready.
 */
public class Login extends BaseActivity {
    private static final String TAG = "Login";

    /**
     * Fragment and logic names that {@link #gotoFragment} and {@link #fragmentToLogin} take.
     */
    static final String FRAGMENT_HI_ACCOUNT = "HiAccountLoginFragment";
    static final String PASSPORT_LOGIC = "PassportLogic";

    /**
     * UIEvent ids sent by LoginLogic: the login failed (arg1: code), the login is ready.
     */
    static final int MSG_LOGIN_FAILED = 4097;
    static final int MSG_LOGIN_READY = 4100;

    /**
     * Extra "requestCode": the screen that sent the user here to sign in, and that is opened again
     * (with the same intent) once signed in, in place of the main screen. The codes are those of
     * Share, OpenAppActivity and ElectronicCardShortCutActivity; the screens are named, not
     * referenced, so that the sign-in doesn't depend on them.
     */
    static final String EXTRA_REQUEST_CODE = "requestCode";
    static final int REQUEST_SHARE = 4568;
    static final int REQUEST_OPEN_APP = 0x11d9;
    static final int REQUEST_ELECTRONIC_CARD = 4570;

    /**
     * Saved-entry contents that tell a phone sign-in from a mail sign-in.
     */
    static final String ENTRY_PHONE = "HiAccountLoginFragment_phone";
    static final String ENTRY_EMAIL = "HiAccountLoginFragment_email";

    /**
     * Data a web page or note handed over (extra "loginInputData"); the Hi account form applies it
     * once and clears it.
     */
    public LoginLogic.LoginInputData loginInputData;

    /**
     * Accounts signed in before from this device, newest first: phone numbers, mail addresses,
     * and the other (Passport) accounts, which the Passport page is preset with.
     */
    public final List<String> cmUserPhoneList = new ArrayList<>();
    public final List<String> cmUserEmailList = new ArrayList<>();
    public final List<String> demesticUserList = new ArrayList<>();

    private View loginMain;
    private ProgressDialog loadingDialog;
    /**
     * The account of the login started here, remembered once the login is ready.
     */
    private UserAccount pendingAccount;

    private final Handler handler = new LoginHandler(this);

    static class LoginHandler extends Handler {
        private final WeakReference<Login> ref;

        LoginHandler(Login login) {
            ref = new WeakReference<>(login);
        }

        @Override
        public void handleMessage(Message msg) {
            Login login = ref.get();
            if (login != null) {
                login.handleMessage(msg);
            }
        }
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOGIN_READY:
                if (LoginLogic.getInstance().isLoginFinished()) {
                    onLoginReady();
                }
                break;
            case MSG_LOGIN_FAILED:
                LogUtil.w(TAG, "login failed: " + msg.arg1);
                pendingAccount = null;
                closeLoadingAlert();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected void onDestroy() {
        closeLoadingAlert();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login;
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initView(Context context) {
        loginMain = findViewById(R.id.login_main);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("loginInputData")) {
            loginInputData = (LoginLogic.LoginInputData) intent.getSerializableExtra("loginInputData");
        }
        loadSavedAccounts();
        // a kick-out while no screen was open is told here
        String kickoutNotice = LoginLogic.getInstance().takeKickoutNotice();
        if (kickoutNotice != null) {
            Toast.makeText(this, kickoutNotice, Toast.LENGTH_LONG).show();
        }
        // Handed-over data is for the Hi account form, so that form opens at once.
        if (loginInputData != null) {
            gotoFragment(FRAGMENT_HI_ACCOUNT, false, "tel".equals(loginInputData.getType()));
        }
    }

    @Override
    protected void initListener(Context context) {
        findViewById(R.id.login_passport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFragment(PASSPORT_LOGIC, true, false);
            }
        });
        findViewById(R.id.login_hi_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFragment(FRAGMENT_HI_ACCOUNT, true, true);
            }
        });
    }

    @Override
    protected void checkFling(int direction) {
        // The sign-in screen can't be swiped away.
    }

    @Override
    public void onBackPressed() {
        // Back from the Hi account form returns to the choice of sign-in.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_HI_ACCOUNT) != null) {
            fragmentToLogin(FRAGMENT_HI_ACCOUNT, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sorts the saved sign-ins into the three lists.
     */
    void loadSavedAccounts() {
        cmUserPhoneList.clear();
        cmUserEmailList.clear();
        demesticUserList.clear();
        for (AccountUtil.UserEntry entry : AccountUtil.getUserList()) {
            if (ENTRY_PHONE.equals(entry.content)) {
                cmUserPhoneList.add(entry.userKey);
            } else if (ENTRY_EMAIL.equals(entry.content)) {
                cmUserEmailList.add(entry.userKey);
            } else {
                demesticUserList.add(entry.userKey);
            }
        }
    }

    /**
     * Opens a way of signing in: "HiAccountLoginFragment" shows the Hi account form (phoneOrEmail:
     * phone form first), "PassportLogic" starts the Passport sign-in page.
     */
    public void gotoFragment(String name, boolean animate, boolean phoneOrEmail) {
        LogUtil.d(TAG, "gotoFragment: " + name);
        if (PASSPORT_LOGIC.equals(name)) {
            PassportLogic.startPassportLogin(this);
        } else if (FRAGMENT_HI_ACCOUNT.equals(name)) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag(name) != null) {
                if (loginMain != null) {
                    loginMain.setVisibility(View.GONE);
                }
                return;
            }
            Fragment fragment = new HiAccountLoginFragment();
            Bundle args = new Bundle();
            args.putBoolean("phoneOrEmail", phoneOrEmail);
            fragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            if (animate) {
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            }
            ft.add(R.id.login_fragment_container, fragment, name);
            ft.commitAllowingStateLoss();
            if (loginMain != null) {
                loginMain.setVisibility(View.GONE);
            }
        } else {
            LogUtil.w(TAG, "gotoFragment: unknown " + name);
        }
    }

    /**
     * Closes the named sign-in fragment and shows the choice of sign-in again.
     */
    public void fragmentToLogin(String name, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(name);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (animate) {
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            }
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
        if (loginMain != null) {
            loginMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Signs in with what the Hi account form holds.
     *
     * @param phoneMode          phone form (else mail form)
     * @param countryCode        country code without "+", phone form only
     * @param loginType          how the credentials were got, handed to the server login
     * @param passwordAutoFilled the password field still shows the remembered password, which is
     *                           then taken from the saved account
     */
    public void loginForDifferentChannel(boolean phoneMode, String username, String password, String verifyCode,
                                         boolean rememberPassword, String countryCode, int loginType,
                                         boolean passwordAutoFilled) {
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, R.string.login_error_empty_username, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_error_empty_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The form's result handling and the remembered entry both key on this value.
        PreferenceUtil.setI18nVersionParams(phoneMode ? ENTRY_PHONE : ENTRY_EMAIL);

        String realPassword = password;
        if (passwordAutoFilled) {
            UserAccount saved = findSavedAccount(username);
            if (saved != null && !TextUtils.isEmpty(saved.getPassword())) {
                realPassword = saved.getPassword();
            }
        }
        UserAccount account = new UserAccount(username, realPassword, true);
        account.account = username;
        account.isRememberPassword = rememberPassword;
        account.vCode = TextUtils.isEmpty(verifyCode) ? null : verifyCode;
        if (phoneMode && !TextUtils.isEmpty(countryCode)) {
            account.setCountryOrRegion(countryCode);
        }
        account.setUserType(loginType);

        LoginCVBuilder builder = new LoginCVBuilder(account).putAccount().putInputAccount().putPassword()
                .putRemember().putUserType();
        LoginLogic.getInstance().setLoginBuilder(builder);
        pendingAccount = account;
        showLoginLoading();
        if (!LoginLogic.getInstance().login(account, loginType, false)) {
            pendingAccount = null;
            closeLoadingAlert();
        }
    }

    private UserAccount findSavedAccount(String username) {
        AccountUtil.UserEntry entry = LoginLogic.getInstance().findCountry(username);
        if (entry != null && entry.isValid()) {
            return UsersDbUtil.getInstance().getUserByImid(entry.imid);
        }
        return null;
    }

    /**
     * The login is ready: the account is remembered for the next sign-in, the main screen opens and
     * a screen that asked for the sign-in for a result (QrCodeEntrance) gets RESULT_OK.
     */
    void onLoginReady() {
        closeLoadingAlert();
        UserAccount account = pendingAccount != null ? pendingAccount : AccountUtil.getInstance().getNowUser();
        pendingAccount = null;
        if (account != null) {
            AccountUtil.rememberUser(AccountUtil.getUserList(), account);
        }
        startActivity(nextScreen());
        setResult(RESULT_OK);
        cleanFinish();
    }

    /**
     * The screen that asked for the sign-in (see {@link #EXTRA_REQUEST_CODE}), else the main screen.
     */
    Intent nextScreen() {
        Intent intent = getIntent();
        int requestCode = intent == null ? 0 : intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        String screen;
        switch (requestCode) {
            case REQUEST_SHARE:
                screen = "com.baidu.hi.activities.Share";
                break;
            case REQUEST_OPEN_APP:
                screen = "com.baidu.hi.activities.OpenAppActivity";
                break;
            case REQUEST_ELECTRONIC_CARD:
                screen = "com.baidu.hi.activities.ElectronicCardShortCutActivity";
                break;
            default:
                return new Intent(this, MainActivity.class);
        }
        Intent again = new Intent(intent);
        again.removeExtra(EXTRA_REQUEST_CODE);
        again.setClassName(this, screen);
        return again;
    }

    public void showLoginLoading() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.login_login));
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void closeLoadingAlert() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "closeLoadingAlert", e);
            }
        }
    }

    /**
     * Deletes the web view caches in the background, so the next account starts without the
     * cookies and pages of the last one.
     */
    public void startCleanWebViewCahceThread() {
        final File cacheDir = getCacheDir();
        final File filesDir = getFilesDir();
        new Thread("CleanWebViewCache") {
            @Override
            public void run() {
                deleteRecursively(new File(cacheDir, "webviewCache"));
                deleteRecursively(new File(filesDir.getParentFile(), "app_webview"));
                deleteRecursively(new File(filesDir, "webcache"));
            }
        }.start();
    }

    static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            LogUtil.w(TAG, "could not delete " + file);
        }
    }

    /**
     * The saved accounts of the form's drop-down: a row per account, with a button that forgets
     * the account (and closes the drop-down once none is left).
     */
    public class LoginAccountAdapter extends BaseAdapter {
        private final Context context;
        private final PopupWindow popupWindow;
        private List<String> dataList = new ArrayList<>();

        public LoginAccountAdapter(Context context, PopupWindow popupWindow) {
            this.context = context;
            this.popupWindow = popupWindow;
        }

        public void setDataList(List<String> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public String getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.login_account_item, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.login_account_text);
            ImageView delete = (ImageView) convertView.findViewById(R.id.login_account_delete);
            final String account = getItem(position);
            text.setText(account);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forget(account);
                }
            });
            return convertView;
        }

        void forget(String account) {
            dataList.remove(account);
            List<AccountUtil.UserEntry> entries = AccountUtil.getUserList();
            Iterator<AccountUtil.UserEntry> it = entries.iterator();
            while (it.hasNext()) {
                if (it.next().userKey.equals(account)) {
                    it.remove();
                }
            }
            AccountUtil.saveUserList(entries);
            notifyDataSetChanged();
            if (getCount() == 0 && popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }
}
