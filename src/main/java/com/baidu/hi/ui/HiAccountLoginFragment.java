/*
 * Runs a login screen that takes either a phone number with a country prefix or an account or
 * email name, a password, and an optional captcha row. Lifecycle callbacks build the views and
 * wire the listeners. User input flows through onClick, the two TextWatchers and
 * updateLoginButtonState, and ends in loginActivity.loginForDifferentChannel. Outcomes come back
 * as Messages posted to mHandler through UIEvent, and handleMessage turns them into captcha
 * display, dialogs, toasts or keyboard scrolling. The phoneLoginMode flag decides which
 * remembered-account list, autofill flag and show-password flag apply; switching modes swaps the
 * field contents with savedUsername and savedPassword while the text watchers are detached.
 */
package com.baidu.hi.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.CountrySelectActivity;
import com.baidu.hi.activities.Login;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.sapi2.util.HiViewUtils;
import com.baidu.hi.utils.AccountPageLauncher;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.SoftKeyboardScrollView;

import java.lang.ref.WeakReference;

/**
 * One instance handles clicks, focus changes and popup list taps for all of its own views, and
 * onClick and onFocusChange dispatch on the view id.
 */
public class HiAccountLoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {

    /**
     * The host activity, cast once in onCreate. The fragment reads and writes its loginInputData
     * and account lists directly, so it only works inside a Login activity.
     */
    Login loginActivity;

    /**
     * Used by hideKeyboard and by the scroll view's touch listener to hide the soft keyboard.
     */
    InputMethodManager inputMethodManager;

    /**
     * The container that is spun around its Y axis by animateSwitchType when the login mode flips.
     */
    View reverseLayout;

    private SoftKeyboardScrollView scrollView;
    private ImageView titleLeftButton;
    private View inputArea;
    ImageView usernameImage;
    LinearLayout loginHint;
    View internationalSwitch;
    private TextView countryCodeText;

    private ImageView loginHead;

    EditText usernameInput;
    ImageView clearPhoneButton;
    CheckBox dropdownButton;
    private View usernameLine;

    EditText passwordInput;
    ImageView clearPasswordButton;
    private CheckBox showPasswordCheckBox; // 显示密码

    private View passwordLine;

    LinearLayout verifyLayout;
    EditText verifyCodeInput; //验证码
    ImageView clearVerifyButton;
    private ImageView verifyCodeImage;
    private ImageView verifyCodeRefresh;

    private View verifyLine;
    private Button loginButton;
    private CheckBox rememberMeCheckBox; // 记住密码

    private Button forgetPasswordButton; // 忘记密码
    private TextView loginTipsText;

    /**
     * Built lazily by showAccountPopup. It is left null whenever the current mode has no
     * remembered accounts, so the next call builds it again.
     */
    private Login.LoginAccountAdapter accountAdapter;
    /**
     * Created on the first showAccountPopup call and then kept. A later call only refreshes its
     * width and data.
     */
    private PopupWindow pop;

    private TextView register;
    TextView reverseLoginTypeText;
    private View bottomLayout;

    RelativeLayout rootView;

    boolean phoneLoginMode = true; // true: 手机登录，false: Hi帐号登录
    /**
     * Holds the username typed in the mode that is not showing. swapSavedInputs exchanges it with
     * the visible field on every mode switch.
     */
    private String savedUsername = "";
    /**
     * Holds the password from the mode that is not showing, trimmed like savedUsername.
     */
    private String savedPassword = "";

    /**
     * Remembers per mode whether the show-password box may be used. It becomes false when a
     * remembered password is filled in, and true again once the password field is emptied.
     */
    boolean phoneShowPasswordEnabled = true;
    boolean emailShowPasswordEnabled = true;
    /**
     * Tracks whether the head image is faded in. It is only updated when a fade animation ends, so
     * a second request during a running fade is not ignored.
     */
    boolean logoVisible = true;
    /**
     * Re-entry guard for both mode-switch methods. A second switch request is dropped until the
     * running one finishes.
     */
    boolean switching = false;

    /**
     * Passed to the login call so the host knows whether the password in the field came from the
     * remembered account rather than from typing. Any later edit of the password clears it.
     */
    boolean phonePasswordAutoFilled = false;
    boolean emailPasswordAutoFilled = false;

    /**
     * The keyboard height seen on the last layout pass. Keyboard messages are sent only when this
     * value changes.
     */
    int lastKeyboardHeight = 0;

    /**
     * Receives UIEvent messages. It holds the fragment only weakly, so a registered handler does
     * not keep a destroyed fragment alive.
     */
    final Handler mHandler = new WeakHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("HiAccountLoginFragment", "HiFrag--->onCreate");

        loginActivity = (Login) getActivity();

        // Registration has to happen before any login is started so that failure and captcha
        // messages reach handleMessage. onDestroy removes it again.
        UIEvent.getInstance().registerHandler(mHandler);

        inputMethodManager = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_hiaccount_fragment, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(R.string.hi_account_login);

        loginHead = (ImageView) view.findViewById(R.id.login_head);
        // The constant string test always matches, so the alternate head drawable is the one shown
        // before any account head is loaded.
        loginHead.setImageResource("com.baidu.hi.duenergy".contains("duenergy") ? R.drawable.login_head_duenergy
                : R.drawable.login_head);

        scrollView = (SoftKeyboardScrollView) view.findViewById(R.id.scroll_view);
        rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        reverseLayout = view.findViewById(R.id.reverseLayout);
        inputArea = view.findViewById(R.id.input_area);
        titleLeftButton  = (ImageView) view.findViewById(R.id.title_btn_left);
        // The same constant test always holds, so the back button is hidden but keeps its space in
        // the layout.
        if ("com.baidu.hi.duenergy".contains("duenergy")) {
            titleLeftButton.setVisibility(View.INVISIBLE);
        }
        internationalSwitch = view.findViewById(R.id.international_switch);
        countryCodeText = (TextView) view.findViewById(R.id.text_country_code);
        // Shows the last stored country code with a leading plus sign. For example, a stored 86
        // becomes "+86", which updateLoginButtonState and the login click later read back.
        String countryStr = "+" + PreferenceUtil.getCountryCode();
        countryCodeText.setText(countryStr);
        usernameImage = (ImageView) view.findViewById(R.id.username_image);

        usernameInput = (EditText) view.findViewById(R.id.username);
        clearPhoneButton = (ImageView) view.findViewById(R.id.btn_clear_phone_number);
        dropdownButton = (CheckBox) view.findViewById(R.id.dropdownbt);

        passwordInput = (EditText) view.findViewById(R.id.passwd);
        clearPasswordButton = (ImageView) view.findViewById(R.id.btn_clear_password);
        showPasswordCheckBox = (CheckBox) view.findViewById(R.id.checkbox_show_pwd);
        verifyLayout = (LinearLayout) view.findViewById(R.id.verifylayout);
        verifyCodeInput = (EditText) view.findViewById(R.id.verifycode);
        clearVerifyButton = (ImageView) view.findViewById(R.id.btn_clear_verify);
        verifyCodeImage = (ImageView) view.findViewById(R.id.verifycode_view);
        verifyCodeRefresh = (ImageView) view.findViewById(R.id.verifycode_refresh);

        usernameLine = view.findViewById(R.id.username_line);
        passwordLine = view.findViewById(R.id.password_line);
        verifyLine = view.findViewById(R.id.verify_line);

        loginButton = (Button) view.findViewById(R.id.loginbt);
        rememberMeCheckBox = (CheckBox) view.findViewById(R.id.remember_me);
        Drawable drawable = getResources().getDrawable(R.drawable.check_button_selector);
        assert drawable != null;
        // Scales the check box icon down by 1.2 in each direction. For example, a 60 px intrinsic
        // width is drawn 50 px wide.
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() / 1.2), (int)(drawable.getIntrinsicHeight() / 1.2));
        rememberMeCheckBox.setCompoundDrawables(drawable, null, null, null);
        forgetPasswordButton = (Button) view.findViewById(R.id.phone_forget_password);

        loginHint = (LinearLayout) view.findViewById(R.id.login_hint);
        loginTipsText = (TextView) view.findViewById(R.id.login_tips_text);
        register = (TextView) view.findViewById(R.id.register_btn);
        reverseLoginTypeText = (TextView) view.findViewById(R.id.reverse_login_type);
        bottomLayout = view.findViewById(R.id.bottom_layout);

        // A large camera distance keeps the 3D Y-axis flip from looking stretched. For example, at
        // density 3 the distance is 30000.
        float distance = 10000 * getResources().getDisplayMetrics().density;
        reverseLayout.setCameraDistance(distance);

        // Starts with the captcha row and its underline hidden and the code field empty.
        setVerifyVisible(false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached before any text is set below, so the watchers react to the
        // initial account selection.
        initListener();

        // When the host passed in input data, onStart applies it instead. Otherwise the
        // phoneOrEmail argument picks the mode, and a false value flips the default phone mode to
        // account mode before the first remembered account is loaded.
        if (loginActivity.loginInputData == null) {
            Bundle arguments = getArguments();
            if (arguments != null && !arguments.getBoolean("phoneOrEmail")) {
                switchLoginType();
            }
            initAccountSelection();
        }
    }

    @Override
    public void onStart() {
        LogUtil.d("HiAccountLoginFragment", "HiAccountFrag--->onStart()");
        super.onStart();

        // Runs on every start. The input data is consumed and set to null there, so it is applied
        // only once.
        applyLoginInputData();

        // 强制隐藏Android输入法窗口
        hideKeyboard(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            LogUtil.d("HiAccountLoginFragment", "HiAccountFrag--->hide");

            // Hiding the fragment also hides the tips text carrying the alternate login link, so
            // it does not reappear stale later.
            setRegisterTipLink(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; after this no more UIEvent messages reach the
        // fragment.
        UIEvent.getInstance().unregisterHandler(mHandler);
    }

    //显示国际化跳转过来的账号
    @SuppressLint("SetTextI18n")
    private void applyLoginInputData() {
        if (loginActivity.loginInputData != null) {

            // Only phone input carries a country code, so the prefix text is replaced only for the
            // tel type.
            if (loginActivity.loginInputData.getType().equals("tel")){
                countryCodeText.setText("+" + loginActivity.loginInputData.getCountryCode());
            }
            // When the current mode already matches the input type nothing is done; otherwise
            // switchLoginType flips the mode without animation. For example, phone mode with
            // "mail" input switches to account mode.
            if ((phoneLoginMode && loginActivity.loginInputData.getType().equals("tel")) ||
                    (!phoneLoginMode && loginActivity.loginInputData.getType().equals("mail"))){

            }else {
                switchLoginType();
            }
            // Tags this fragment as the active login page so that handleMessage accepts login
            // failure and captcha messages.
            PreferenceUtil.setI18nVersionParams(loginActivity.loginInputData.getType().equals("mail") ?
                    "HiAccountLoginFragment_email" :
                    "HiAccountLoginFragment_phone");
            // Set after the mode switch, because switching swaps the field contents and would
            // otherwise overwrite this value.
            usernameInput.setText(loginActivity.loginInputData.getData());

            loginActivity.loginInputData = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear_phone_number:
                usernameInput.setText("");
                break;

            case R.id.dropdownbt:
                // With no popup yet, or a hidden one, the list is rebuilt and shown under the
                // username field. A showing popup is dismissed, and its dismiss listener unchecks
                // the dropdown box.
                if (pop == null) {
                    hideKeyboard(false);
                    showAccountPopup();
                    pop.showAsDropDown(usernameInput, 0, 0);
                } else if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    hideKeyboard(false);
                    showAccountPopup();
                    pop.showAsDropDown(usernameInput, 0, 0);
                }
                break;

            case R.id.btn_clear_password:
                passwordInput.setText(null);

                break;

            case R.id.loginbt:
                hideKeyboard(false);
                loginHint.setVisibility(View.INVISIBLE);
                 //点击登录后
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // The country code is sent only in phone mode, with the plus removed, so "+86" is
                // sent as "86". Account mode sends null.
                String countryCode = null;
                if (phoneLoginMode){
                    countryCode = countryCodeText.getText().toString().trim().replace("+", "");
                }
                // The autofill flag of the current mode is passed, so a password filled in from a
                // remembered account is reported as such.
                loginActivity.loginForDifferentChannel(phoneLoginMode, username, password, verifyCodeInput.getText().toString(), rememberMeCheckBox.isChecked(), countryCode,
                        15,phoneLoginMode ? phonePasswordAutoFilled : emailPasswordAutoFilled);
                // getActivity is checked again here because it can return null if the fragment is
                // detached.
                Login activity = (Login) getActivity();
                if (activity != null){
                    activity.startCleanWebViewCahceThread();
                }
                break;

            case R.id.phone_forget_password:
                hideKeyboard(false);
                showForgetPasswordDialog();
                break;

            case R.id.btn_clear_verify:
                verifyCodeInput.setText(null);
                break;

            case R.id.register_btn:
                AccountPageLauncher.launchRegister(getActivity());
                break;

            case R.id.title_btn_left:
                LogUtil.d("HiAccountLoginFragment", "--->back_btn");
                hideKeyboard(true);
                loginActivity.fragmentToLogin("HiAccountLoginFragment", true);
                break;

            case R.id.verifycode_view: // 刷新验证码
            case R.id.verifycode_refresh:
                // Clears the old answer before asking for a new captcha image, which then arrives
                // as message 18.
                verifyCodeInput.setText("");
                LoginLogic.getInstance().retryCaptcha();
                break;

            case R.id.international_switch:
                CountrySelectActivity.selectCountryCode(this);
                break;

            case R.id.reverse_login_type:
                // Uses a 300 ms flip animation per quarter turn and no callback.
                animateSwitchType(300, null);
                break;
            default:
                break;
        }
    }

    /**
     * hasFocus is not read; each call just highlights the underline of the field the event is for
     * and resets the other two.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.username:
                HiViewUtils.setClearBtnVisibility(clearPhoneButton, usernameInput);
                usernameLine.setBackgroundResource(R.drawable.edittext_line_selected);
                passwordLine.setBackgroundResource(R.drawable.edittext_line_default);
                verifyLine.setBackgroundResource(R.drawable.edittext_line_default);
                break;
            case R.id.passwd:
                HiViewUtils.setClearBtnVisibility(clearPasswordButton, passwordInput);
                usernameLine.setBackgroundResource(R.drawable.edittext_line_default);
                passwordLine.setBackgroundResource(R.drawable.edittext_line_selected);
                verifyLine.setBackgroundResource(R.drawable.edittext_line_default);
                break;
            case R.id.verifycode:
                HiViewUtils.setClearBtnVisibility(clearVerifyButton, verifyCodeInput);
                usernameLine.setBackgroundResource(R.drawable.edittext_line_default);
                passwordLine.setBackgroundResource(R.drawable.edittext_line_default);
                verifyLine.setBackgroundResource(R.drawable.edittext_line_selected);
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        usernameInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        // Attaches the username and password watchers. setTextWatchersEnabled must alternate
        // between true and false, since adding twice would register the same watcher twice.
        setTextWatchersEnabled(true);

        verifyCodeInput.setOnFocusChangeListener(this);
        verifyCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change to the captcha code rechecks whether login is allowed.
                updateLoginButtonState();

                // The editable is compared with the field's own text before whitespace is stripped
                // and the clear button is updated.
                if (editable == verifyCodeInput.getEditableText()) {
                    HiViewUtils.kickWhiteSpace(verifyCodeInput);
                    HiViewUtils.setClearBtnVisibility(clearVerifyButton, verifyCodeInput);
                }
            }
        });

        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box shows the password in plain text and an unchecked box masks it.
                // The cursor is then put at the end and focus is returned to the field.
                if (isChecked) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordInput.setSelection(passwordInput.getText().length());
                passwordInput.requestFocus(View.FOCUS_RIGHT);
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // On a touch-down while some view has focus, the soft keyboard is hidden and the
                // result of that call is returned. Every other event returns true and is consumed.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && (loginActivity.getCurrentFocus() != null)
                    && (null != loginActivity.getCurrentFocus().getWindowToken())) {
                    // 隐藏软键盘
                    return inputMethodManager.hideSoftInputFromWindow(loginActivity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                return true;
            }
        });

        // The layout listener below compares window heights on every layout pass to detect the
        // soft keyboard.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        internationalSwitch.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        clearVerifyButton.setOnClickListener(this);
        titleLeftButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        dropdownButton.setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);
        verifyCodeRefresh.setOnClickListener(this);
        register.setOnClickListener(this);
        reverseLoginTypeText.setOnClickListener(this);
    }

    /**
     * Enables the login button only when the required fields are non-blank and the phone length
     * rule passes. With the captcha row visible, username, password and code are all required;
     * with it hidden, only the first two are.
     */
    void updateLoginButtonState(){
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The last clause rejects a mainland phone number of the wrong length. For example, phone
        // mode with "+86" and a 10-digit username stays disabled, while 11 digits or account mode
        // passes.
        if (((verifyLayout.getVisibility() == View.VISIBLE) &&
                (StringUtil.hasNonBlankText(username)
                && StringUtil.hasNonBlankText(password)
                && StringUtil.hasNonBlankText(verifyCodeInput.getText().toString()))
                || ((verifyLayout.getVisibility() != View.VISIBLE)
                && (StringUtil.hasNonBlankText(username)
                && StringUtil.hasNonBlankText(password))))
                && !(countryCodeText.getText().toString().equals("+86") && username.length() != 11 && phoneLoginMode)) {

            // Enabled, clickable and focusable are always set together, so the button never ends
            // up half active.
            loginButton.setEnabled(true);
            loginButton.setClickable(true);
            loginButton.setFocusable(true);

        } else {

            loginButton.setEnabled(false);
            loginButton.setClickable(false);
            loginButton.setFocusable(false);
        }
    }

    /**
     * A true argument hides the keyboard using the username field's window token with no flags. A
     * false argument uses the currently focused view with HIDE_NOT_ALWAYS and does nothing when
     * nothing is focused.
     */
    private void hideKeyboard(boolean hiddenAlways) {
        if(hiddenAlways) {
            inputMethodManager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
        } else {
            View view = loginActivity.getCurrentFocus();
            if (view != null && (null != view.getWindowToken())) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    void updateHeadImage(String username) {
        int defaultHead;
        if ("com.baidu.hi.duenergy".contains("duenergy")) {
            defaultHead = R.drawable.login_head_duenergy;
        } else {
            defaultHead = R.drawable.login_head;
        }
        // A blank username shows the default head. Otherwise the user record is looked up and its
        // head image is loaded with the default as fallback.
        if (StringUtil.hasNonBlankText(username)) {
            UserAccount account = UsersDbUtil.getInstance().getUserByAccount(username, 4);

            if (account != null && account.head != null) {
                ImageLoader2.getInstance().loadImage(account.head, defaultHead,
                        loginHead, account.imid, false, "HiAccountLoginFragment");
            } else {
                loginHead.setImageResource(defaultHead);
            }
        } else {
            loginHead.setImageResource(defaultHead);
        }
    }

    /**
     * Starts a fade only when the requested state differs from logoVisible. setFillAfter keeps the
     * final alpha after the animation ends.
     */
    private void animateLogoFade(boolean show) {
        if (show && !logoVisible) {
            Animation animation = AnimationUtils.loadAnimation(loginActivity, R.anim.fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    logoVisible = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setFillAfter(true);
            loginHead.startAnimation(animation);

        } else if (!show && logoVisible) {
            Animation animation = AnimationUtils.loadAnimation(loginActivity, R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    logoVisible = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setFillAfter(true);
            loginHead.startAnimation(animation);
        }
    }

    /**
     * 帐号下拉列表
     */
    private void showAccountPopup() {
        // Reuse path: the popup already exists, so only its width and the list for the current
        // mode are refreshed. If that list is empty the old data stays in the adapter.
        if (accountAdapter != null) {
            LogUtil.d("HiAccountLoginFragment", "popWindow width: " + usernameInput.getMeasuredWidth());
            pop.setWidth(usernameInput.getMeasuredWidth());

            if (phoneLoginMode && !loginActivity.cmUserPhoneList.isEmpty()) {
                accountAdapter.setDataList(loginActivity.cmUserPhoneList);

            } else if (!phoneLoginMode && !loginActivity.cmUserEmailList.isEmpty()) {
                accountAdapter.setDataList(loginActivity.cmUserEmailList);

            }
            accountAdapter.notifyDataSetChanged();

            return;
        }

        // 设置layout的大小
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        usernameInput.measure(w, h);

        //加载弹出的列表选项
        ListView listView = new ListView(loginActivity);
        listView.setDivider(getResources().getDrawable(R.color.l_1));

        LogUtil.d("HiAccountLoginFragment", "popWindow height: " + usernameInput.getMeasuredHeight());

        // The first popup is 5 px wider than the field and focusable, so it takes touch and
        // back-key input while open.
        pop = new PopupWindow(listView, usernameInput.getMeasuredWidth() + 5, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The adapter is an inner class of the host activity and is given the popup, so the list
        // rows can interact with it.
        accountAdapter = loginActivity.new LoginAccountAdapter(
                loginActivity, pop);
        //判断是手机还是邮箱
        if (phoneLoginMode && !loginActivity.cmUserPhoneList.isEmpty()) {
            accountAdapter.setDataList(loginActivity.cmUserPhoneList);

        } else if (!phoneLoginMode && !loginActivity.cmUserEmailList.isEmpty()) {
            accountAdapter.setDataList(loginActivity.cmUserEmailList);

        } else {
            // With no remembered accounts for this mode the adapter is dropped, but the popup is
            // kept, so a later click shows an empty popup until a list appears.
            accountAdapter = null;
            return;
        }

        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(this);
        // An explicit background drawable is set here together with outside-touchable, so tapping
        // outside the popup closes it.
        pop.setBackgroundDrawable(new ColorDrawable(0xff000000));
        pop.setOutsideTouchable(true); // 点击外部可消失
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dropdownButton != null) {
                    dropdownButton.setChecked(false);
                }
            }
        });
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The popup is closed before the account is applied. The dismiss listener then unchecks
        // the dropdown box.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }

        selectAccountAt(position);

        updateDropdownVisibility();
        updateLoginButtonState();
    }

    @SuppressLint("ClickableViewAccessibility")
    void setShowPasswordEnabled(boolean enabled) {
        if (enabled) {
            showPasswordCheckBox.setEnabled(true);
            showPasswordCheckBox.setVisibility(View.VISIBLE);
            showPasswordCheckBox.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            showPasswordCheckBox.setChecked(false);
            showPasswordCheckBox.setEnabled(false);
            showPasswordCheckBox.setVisibility(View.GONE);
            showPasswordCheckBox.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * The dropdown arrow is shown only when the current mode's remembered list has entries.
     */
    void updateDropdownVisibility() {
        if (phoneLoginMode && !loginActivity.cmUserPhoneList.isEmpty()) {
            dropdownButton.setVisibility(View.VISIBLE);

        } else if (!phoneLoginMode && !loginActivity.cmUserEmailList.isEmpty()) {
            dropdownButton.setVisibility(View.VISIBLE);

        } else {
            dropdownButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the captcha row also clears the code, which triggers the code watcher and rechecks
     * the login button.
     */
    void setVerifyVisible(boolean visible) {
        if (visible) {
            verifyLayout.setVisibility(View.VISIBLE);
            verifyLine.setVisibility(View.VISIBLE);
        } else {
            verifyLayout.setVisibility(View.GONE);
            verifyLine.setVisibility(View.GONE);
            verifyCodeInput.setText("");
        }
    }

    void setTextWatchersEnabled(boolean enabled) {
        if (enabled) {
            usernameInput.addTextChangedListener(usernameWatcher);
            passwordInput.addTextChangedListener(passwordWatcher);
        } else {
            usernameInput.removeTextChangedListener(usernameWatcher);
            passwordInput.removeTextChangedListener(passwordWatcher);
        }
    }

    /**
     * Builds the adapter without showing the popup, fills the fields from the first remembered
     * account, then updates the arrow. selectAccountAt returns at once if the list is empty, so
     * index 0 is never read from an empty list.
     */
    private void initAccountSelection() {
        showAccountPopup();
        selectAccountAt(0);
        updateDropdownVisibility();
    }

    /**
     * Called after a mode switch. A remembered account is filled in only when both fields are
     * blank, so text the user typed earlier in that mode is kept.
     */
    void refreshAccountState() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        if (!StringUtil.hasNonBlankText(username) && !StringUtil.hasNonBlankText(password)) {
            initAccountSelection();
        }
        updateDropdownVisibility();
    }

    /**
     * Flips the form in three rotations of 90, 180 and 90 degrees. The content is swapped at the
     * first 90 degrees, when the layout is edge-on and cannot be seen; the instant 180-degree jump
     * takes it to 270, and the last 90 brings it to a full 360 so the new content is not mirrored.
     * switching is cleared only in the last listener.
     */
    private synchronized void animateSwitchType(final long duration, final LoginSwitchCallback switchStartCallback) {

        if (switching) {
            return;
        }

        switching = true;

        if (phoneLoginMode) {

            reverseLayout.animate().setDuration(duration).rotationYBy(90).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The captcha row is hidden and the watchers are detached before the swap.
                    // Otherwise setting the username would fire usernameWatcher and wipe the
                    // restored password.
                    setVerifyVisible(false);
                    setTextWatchersEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    internationalSwitch.setVisibility(View.GONE);
                    usernameImage.setVisibility(View.VISIBLE);
                    usernameInput.setHint(R.string.hint_login_hi_username);
                    reverseLoginTypeText.setText(R.string.sapi_reverse_to_phone_channal);
                    setShowPasswordEnabled(emailShowPasswordEnabled);

                    // The caller's start hook runs after the account-mode labels are set and
                    // before the field contents are swapped.
                    if (switchStartCallback != null) {
                        switchStartCallback.onSwitchStart();
                    }

                    swapSavedInputs();

                    updateHeadImage(usernameInput.getText().toString().trim());
                    usernameInput.setSelection(usernameInput.getText().length());
                    passwordInput.setSelection(passwordInput.getText().length());

                    // The mode flag flips only after the swap, so the swap stores the phone inputs
                    // and restores the account ones.
                    phoneLoginMode = !phoneLoginMode;

                    updateDropdownVisibility();

                    reverseLayout.animate().setDuration(0).rotationYBy(180).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            reverseLayout.animate().setDuration(duration).rotationYBy(90).setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The keyboard type changes only at the end of the turn,
                                    // together with the page tag and the re-attached watchers.
                                    usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                    PreferenceUtil.setI18nVersionParams("HiAccountLoginFragment_email");
                                    setTextWatchersEnabled(true);
                                    refreshAccountState();
                                    switching = false;

                                    if (switchStartCallback != null) {
                                        switchStartCallback.onSwitchEnd();
                                    }
                                }
                            });
                        }
                    });
                }
            });

        } else {

            reverseLayout.animate().setDuration(duration).rotationYBy(90).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVerifyVisible(false);
                    setTextWatchersEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // Reverse direction: account mode turns back into phone mode. The country
                    // prefix is shown again and the username icon hidden.
                    internationalSwitch.setVisibility(View.VISIBLE);
                    usernameImage.setVisibility(View.GONE);
                    usernameInput.setHint(R.string.hint_login_username_phone);
                    reverseLoginTypeText.setText(R.string.sapi_reverse_to_email_channal);
                    setShowPasswordEnabled(phoneShowPasswordEnabled);

                    if (switchStartCallback != null) {
                        switchStartCallback.onSwitchStart();
                    }

                    swapSavedInputs();

                    updateHeadImage(usernameInput.getText().toString().trim());
                    usernameInput.setSelection(usernameInput.getText().length());
                    passwordInput.setSelection(passwordInput.getText().length());

                    // Flipped after the swap, as in the other branch, so the account-mode inputs
                    // are the ones saved.
                    phoneLoginMode = !phoneLoginMode;

                    updateDropdownVisibility();

                    reverseLayout.animate().setDuration(0).rotationYBy(180).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            reverseLayout.animate().setDuration(duration).rotationYBy(90).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The phone keyboard is set last, after the rotation finishes.
                                    usernameInput.setInputType(InputType.TYPE_CLASS_PHONE);
                                    PreferenceUtil.setI18nVersionParams("HiAccountLoginFragment_phone");
                                    setTextWatchersEnabled(true);
                                    refreshAccountState();
                                    switching = false;

                                    if (switchStartCallback != null) {
                                        switchStartCallback.onSwitchEnd();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Lets a caller of animateSwitchType run code when the content swap begins at the half turn
     * and when the last rotation ends.
     */
    interface LoginSwitchCallback {

        void onSwitchStart();

        void onSwitchEnd();
    }

    /**
     * Does the same steps as animateSwitchType without animation. The switching guard is set and
     * cleared within this one call.
     */
    private synchronized void switchLoginType() {
        if (switching) {
            return;
        }

        switching = true;

        if (phoneLoginMode) {
            // The captcha row is hidden and the watchers are detached before swapping, for the
            // same reason as in the animated path.
            setVerifyVisible(false);
            setTextWatchersEnabled(false);

            setShowPasswordEnabled(emailShowPasswordEnabled);

            swapSavedInputs();

            internationalSwitch.setVisibility(View.GONE);
            usernameImage.setVisibility(View.VISIBLE);
            usernameInput.setHint(R.string.hint_login_hi_username);
            reverseLoginTypeText.setText(R.string.sapi_reverse_to_phone_channal);
            usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            PreferenceUtil.setI18nVersionParams("HiAccountLoginFragment_email");

            // Watchers come back before the head update and before refreshAccountState, so filling
            // a remembered account there runs the normal watcher logic.
            setTextWatchersEnabled(true);
            updateHeadImage(usernameInput.getText().toString().trim());
            phoneLoginMode = !phoneLoginMode;
            updateDropdownVisibility();
            refreshAccountState();
        } else {
            // Account-to-phone branch with the same ordering rules.
            setVerifyVisible(false);
            setTextWatchersEnabled(false);

            setShowPasswordEnabled(phoneShowPasswordEnabled);

            swapSavedInputs();

            internationalSwitch.setVisibility(View.VISIBLE);
            usernameImage.setVisibility(View.GONE);
            usernameInput.setHint(R.string.hint_login_username_phone);
            reverseLoginTypeText.setText(R.string.sapi_reverse_to_email_channal);
            usernameInput.setInputType(InputType.TYPE_CLASS_PHONE);
            PreferenceUtil.setI18nVersionParams("HiAccountLoginFragment_phone");

            setTextWatchersEnabled(true);
            updateHeadImage(usernameInput.getText().toString().trim());
            phoneLoginMode = !phoneLoginMode;
            updateDropdownVisibility();
            refreshAccountState();
        }
        switching = false;
    }

    /**
     * Exchanges the visible fields with the saved values of the other mode, trimming both. For
     * example, visible "a"/"p1" and saved "b"/"p2" become visible "b"/"p2" and saved "a"/"p1".
     */
    void swapSavedInputs() {
        String usernameTmp = usernameInput.getText().toString().trim();
        String passwordTmp = passwordInput.getText().toString().trim();
        usernameInput.setText(savedUsername);
        passwordInput.setText(savedPassword);
        savedUsername = usernameTmp;
        savedPassword = passwordTmp;
    }

    /**
     * Shows a two-entry list. Entry 0 calls the phone recovery launcher, entry 1 the email one,
     * and other positions do nothing.
     */
    void showForgetPasswordDialog() {
        DialogLogic.getInstance().showListDialog(loginActivity,
                getResources().getString(R.string.forget_pwd),
                getResources().getStringArray(R.array.forget_password_channel),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                AccountPageLauncher.launchFindPasswordPhone(getActivity());
                                break;
                            case 1:
                                AccountPageLauncher.launchFindPasswordEmail(getActivity());
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * A frozen account offers the release-account list; any other case offers the forgot-password
     * list. The cancel callback only returns true.
     */
    private void showLoginErrorDialog(final boolean frozen, final String errorMessage) {
        if (frozen) {
            DialogLogic.getInstance().showTopDialogIfActive(
                    null,
                    loginActivity.getString(R.string.sapi_account_frozen),
                    loginActivity.getString(R.string.cancel),
                    loginActivity.getString(R.string.sapi_release_account),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            showReleaseAccountDialog();
                            return true;
                        }
                    }
            );
        } else {
            DialogLogic.getInstance().showTopDialogIfActive(
                    null,
                    loginActivity.getString(R.string.sapi_wrong_pwd_tips),
                    loginActivity.getString(R.string.cancel),
                    loginActivity.getString(R.string.forget_pwd),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            showForgetPasswordDialog();
                            return true;
                        }
                    });
        }
    }

    /**
     * Entry 0 calls the phone unfreeze launcher and entry 1 the email one.
     */
    void showReleaseAccountDialog() {
        DialogLogic.getInstance().showListDialog(loginActivity,
                getResources().getString(R.string.sapi_release_account_title),
                getResources().getStringArray(R.array.release_froze_channel),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                AccountPageLauncher.launchUnfreezePhone(getActivity());
                                break;
                            case 1:
                                AccountPageLauncher.launchUnfreezeEmail(getActivity());
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Both callbacks just return true, so the dialog only tells the user and closes.
     */
    private void showFrozenForeverDialog(String errorMessage) {
        DialogLogic.getInstance().showTopDialogCancelable(
                null,
                loginActivity.getString(R.string.sapi_account_frozen_forever),
                loginActivity.getString(R.string.eapp_delete_dialog_right_button),
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                }, true
        );
    }

    /**
     * Estimates the keyboard height as the window root's height minus this layout's height. For
     * example, 1920 minus 1100 is 820, above 300, so message 16 is sent; a difference of 0 sends
     * message 32.
     */
    final private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            int viewHeight = rootView.getRootView().getHeight();
            int keypadHeight = viewHeight - rootView.getHeight();

            // Sends at most one message per change of height, so repeated layout passes at the
            // same height stay quiet.
            if (lastKeyboardHeight != keypadHeight) {
                if (keypadHeight > 300) {

                    mHandler.sendMessage(mHandler.obtainMessage(16));
                } else {

                    mHandler.sendMessage(mHandler.obtainMessage(32));
                }
                lastKeyboardHeight = keypadHeight;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result with request code 101, RESULT_OK and non-null data is handled; anything
        // else leaves the country code as it was.
        if (requestCode != 101
                || resultCode != Activity.RESULT_OK
                || data == null) {
            return;
        }

        String countryCodeOld = countryCodeText.getText().toString();
        String countryCode = "+" + data.getStringExtra("country_code");
        countryCodeText.setText(countryCode);
        // Changing the country, for example from "+86" to "+1", clears the password. Choosing the
        // same code keeps it. The button state is rechecked in both cases because the +86 length
        // rule depends on the prefix.
        if (!countryCode.equals(countryCodeOld)) {
            passwordInput.setText("");
        }
        updateLoginButtonState();
    }

    // 设置百度帐号登录链接
    private void setRegisterTipLink(boolean setLink) {
        // Turns the first occurrence of the alternate-login phrase in the tips text into a
        // clickable span. If the phrase is not found, the tips visibility is left unchanged.
        if (setLink) {
            final String baiduAccount = getResources().getString(R.string.baidu_account_login);
            final String tipsStr = loginTipsText.getText().toString();

            int startIndex = tipsStr.indexOf(baiduAccount);
            if (startIndex != -1) {
                int endIndex = startIndex + this.getString(R.string.baidu_account_login).length();
                SpannableString f = new SpannableString(loginTipsText.getText());
                f.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // The link keeps its c_1 color and has no underline.
                        ds.setColor(getResources().getColor(R.color.c_1)); // 超链接文字颜色
                        ds.setUnderlineText(false); // 去掉超链接下画线
                    }

                    @Override
                    public void onClick(@NonNull View widget) {
                        // Leaves this fragment and opens the fragment named "PassportLogic".
                        loginActivity.fragmentToLogin("HiAccountLoginFragment", false);
                        loginActivity.gotoFragment("PassportLogic", true, false);
                    }
                }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                loginTipsText.setText(f);
                loginTipsText.setMovementMethod(LinkMovementMethod.getInstance());
                loginTipsText.setVisibility(View.VISIBLE);
            }
        } else {
            loginTipsText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the handler's thread for each UIEvent message while the fragment is alive. Several
     * branches check the page tag so that events meant for another login page are ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 4097: // LoginLogic: login failed, arg1 the code, obj the hint
                // Acts only when the page tag is one of the three tags this fragment uses.
                if (!PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment")
                        && !PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment_email")
                        && !PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment_phone")) {
                    break;
                }
                switch (msg.arg1) {
                    // These two codes show the alternate-login link and then still fall through to
                    // the toast below.
                    case 405:
                    case 479: {
                        if (!"com.baidu.hi.duenergy".contains("duenergy")) {
                            setRegisterTipLink(true);
                        }
                        break;
                    }
                    // The three dialog cases return early, so no toast is shown on top of the
                    // dialog.
                    case 439: { // 账号被永久冻结
                        showFrozenForeverDialog((String) msg.obj);
                        return;
                    }
                    case 462:
                        showLoginErrorDialog(true, (String) msg.obj);
                        return;
                    case 463:
                        showLoginErrorDialog(false, (String) msg.obj);
                        return;
                    default:
                        break;
                }
                // Default path for login failures: the message object is shown as a short toast.
                Toast.makeText(loginActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;

            case 5:
                // Clears both fields and closes any open popup. Clearing the username also clears
                // the password through its watcher.
                usernameInput.setText("");
                passwordInput.setText("");
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                updateDropdownVisibility();
                break;

            case 16:
                // Keyboard up: scrolls the input area to the top and hides the bottom layout to
                // give the fields room.
                int pos = inputArea.getTop();

                scrollView.smoothScrollTo(0, pos);

                bottomLayout.setVisibility(View.GONE);

                break;

            case 18:
                if (PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment")
                        || PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment_phone")
                        || PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment_email")) {

                    // A file that fails to decode gives a null bitmap, and then the error image is
                    // shown. In both cases the captcha row is shown and the button rechecked,
                    // since a code is now required.
                    Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
                    if (bitmap != null) {

                        verifyCodeImage.setImageBitmap(bitmap);
                        verifyCodeImage.invalidate();

                    } else {

                        verifyCodeImage.setImageResource(R.drawable.vcode_error);
                        verifyCodeImage.invalidate();

                    }

                    setVerifyVisible(true);
                    updateLoginButtonState();
                }
                break;

            case 23:
                // Matches only the plain page tag, unlike the other checks that also accept the
                // email and phone tags.
                if (PreferenceUtil.getI18nVersionParams().equals("HiAccountLoginFragment")) {
                    HiApplication.setAppStatus(HiApplication.AppStatus.LOGINFAILD);
                    if (verifyCodeImage != null) {
                        verifyCodeImage.setImageResource(R.drawable.vcode_error);
                        verifyCodeImage.invalidate(); // used for image refresh
                    }
                    setVerifyVisible(true);
                }
                break;

            case 32:
                // Keyboard hidden: scrolls back to the top, fades the head image in and shows the
                // bottom layout again.
                scrollView.smoothScrollTo(0, 0);

                animateLogoFade(true);

                bottomLayout.setVisibility(View.VISIBLE);

                break;

            case 36888:

                loginHint.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void selectAccountAt(int position) {
        String oldUsername = usernameInput.getText().toString();
        String username = null;

        if (phoneLoginMode && !loginActivity.cmUserPhoneList.isEmpty()) {
            username = loginActivity.cmUserPhoneList.get(position);

        } else if (!phoneLoginMode && !loginActivity.cmUserEmailList.isEmpty()) {
            username = loginActivity.cmUserEmailList.get(position);

        } else {
            return;
        }

        UserAccount user = null;

        // 帐号在通信录上找对应的帐号
        AccountUtil.UserEntry userEntry = LoginLogic.getInstance().findCountry(username);
        if (userEntry != null && userEntry.isValid()) {
            user = UsersDbUtil.getInstance().getUserByImid(userEntry.imid);
        }

        if (user != null) {

            // Setting the username fires usernameWatcher, which clears the password. That is why
            // any remembered password is filled in only after this line.
            usernameInput.setText(username);
            usernameInput.setSelection(usernameInput.getText().length());
            Selection.selectAll(passwordInput.getText());

            // 如果帐号在通信录上找到对应帐号
            // 判断该帐号是否记住过密码，而且和输入框内的帐号是否相同
            if (user.isRememberPassword && user.getInputAccount().equals(username)) {
                // 这正选中要恢复密码的帐号
                setShowPasswordEnabled(false);
                // The show-password box is disabled before the text is set, and the flags are set
                // after it, because passwordWatcher resets the autofill flag on every change.
                passwordInput.setText("00000000");
                if (phoneLoginMode) {
                    phoneShowPasswordEnabled = false;
                    phonePasswordAutoFilled = true;
                } else {
                    emailShowPasswordEnabled = false;
                    emailPasswordAutoFilled = true;
                }

            }
            // 设置记住密码的选中状态
            rememberMeCheckBox.setChecked(user.isRememberPassword);
            // 设置国际化区域前缀
            if (StringUtil.hasNonBlankText(user.getCountryOrRegion())) {
                countryCodeText.setText("+" + user.getCountryOrRegion());
            }
        }
        // 如果验证码可见，并且更换了帐号就将其隐藏，并将其内容清空
        if (verifyLayout.getVisibility() == View.VISIBLE) {
            if (!oldUsername.equals(username)) {
                setVerifyVisible(false);
                verifyCodeInput.setText("");
            }
        }
        usernameInput.requestFocus(View.FOCUS_RIGHT);
    }

    /**
     * On each username edit it rechecks the button, reloads the head image, strips whitespace and
     * clears the password. A visible captcha row stays only if the text is really unchanged, and
     * the code is emptied in every case.
     */
    private final TextWatcher usernameWatcher = new TextWatcher() {
        private String previousUsername;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The text is captured before the edit so afterTextChanged can tell whether the
            // username actually changed.
            previousUsername = usernameInput.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            updateLoginButtonState();
            updateHeadImage(editable.toString());

            HiViewUtils.kickWhiteSpace(usernameInput);
            HiViewUtils.setClearBtnVisibility(clearPhoneButton, usernameInput);
            if (verifyLayout.getVisibility() == View.VISIBLE) {
                String currentNumber = editable.toString();
                // Unchanged text keeps the captcha row. A real change hides it along with the
                // login hint.
                if (previousUsername.equals(currentNumber)) {
                    setVerifyVisible(true);
                } else {
                    if (loginHint.getVisibility() == View.VISIBLE) {
                        loginHint.setVisibility(View.INVISIBLE);
                    }
                    setVerifyVisible(false);
                }

                verifyCodeInput.setText("");
            }

            // Any username edit empties the password, so a password never stays paired with a
            // different account.
            passwordInput.setText("");
        }
    };

    /**
     * On each password edit it rechecks the button and clears the current mode's autofill flag. An
     * empty field also re-enables show-password for that mode.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateLoginButtonState();
            if (phoneLoginMode) {
                phonePasswordAutoFilled = false;
            } else {
                emailPasswordAutoFilled = false;
            }
            // The editable is checked against the field's own text before whitespace is stripped
            // and the clear button updated.
            if (editable == passwordInput.getEditableText()) {
                HiViewUtils.kickWhiteSpace(passwordInput);
                HiViewUtils.setClearBtnVisibility(clearPasswordButton, passwordInput);
            }

            // Emptying the field undoes the lock that selectAccountAt set for remembered
            // passwords.
            if (editable.toString().isEmpty()) {
                setShowPasswordEnabled(true);
                if (phoneLoginMode) {
                    phoneShowPasswordEnabled = true;
                } else {
                    emailShowPasswordEnabled = true;
                }

            }
        }
    };

    /**
     * Forwards each message to the fragment through a weak reference. Messages that arrive after
     * the fragment has been collected are dropped.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<HiAccountLoginFragment> ownerRef;

        WeakHandler(HiAccountLoginFragment fragment) {
            ownerRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HiAccountLoginFragment fragment = ownerRef.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }
}
