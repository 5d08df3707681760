/*
 * Builds the screen for sending a packet to a single receiver. Its one money field has a
 * TextWatcher that trims over-long input, then validates the result through
 * refreshOneGetterPreview against the single-amount preference limit, updating the total, warning,
 * colors and send button. Clicking send hands the amount and message to OneGetterPresenter, which
 * reports back through the LuckyMoneySendView callbacks. showPayPending and hideSendDialog start
 * and stop a 15-second delayed message 2 that handleMessage2 turns into onPayNoNotify. The
 * presenter must get init with the activity in onActivityCreated.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

public class OneGetterFragment
        extends BaseDetailFragment
        implements OneGetterPresenter.LuckyMoneySendView, MessageCallback {
    /**
     * The only field wired to the length watcher, which also resets its caret after trimming.
     */
    InputFormatEditText oneGetterMoneyEdit;
    EditText wordEdit;
    private TextView totalMoneyText;
    private Button sendButton;
    private FrameLayout loadingContainer;
    private Loading loading;
    private TextView warningText;
    long chatId;
    int chatType;
    ScrollView scrollView;

    /**
     * Unlike MultiGetterFragment, the preview is refreshed after trimming and from the trimmed
     * string rather than from the raw field text.
     */
    private final TextWatcher moneyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int after, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String origin = s.toString();
                int pointPosition = origin.indexOf(".");
                // A trailing point does not count as a point, so "12." is checked as a whole
                // number.
                boolean hasPoint = pointPosition > -1 && !origin.endsWith(".");
                boolean legal = true;
                if (hasPoint) {
                    // Up to two decimals and five integer digits: "0.123" fails on its decimals,
                    // and "123456.5" fails with the point at index 6.
                    legal = (origin.length() - pointPosition - 1 < 3) && (pointPosition < 6);
                } else {
                    if (!origin.endsWith(".")) {
                        // Without a point at most five characters; a trailing point adds one, so
                        // "12345." passes and "123456." fails.
                        legal = (origin.length() < 6);
                    } else {
                        legal = (origin.length() < 7);
                    }
                }
                // Starts as the raw text so a legal value reaches the preview unchanged.
                String generated = origin;
                if (!legal) {
                    if (hasPoint) {
                        if (pointPosition >= 6) {
                            String[] split = origin.split("\\.");
                            // "123456.5" becomes "12345.5": the first five integer digits plus the
                            // decimals.
                            generated = split[0].substring(0, 5) + "." + split[1];
                        } else {
                            // "0.123" becomes "0.12" by dropping the last character.
                            generated = origin.substring(0, origin.length() - 1);
                        }
                    } else {
                        // Without a point "123456" becomes "12345"; with a trailing point the
                        // digit before it is removed, so "123456." becomes "12345.".
                        if (!origin.endsWith(".")) {
                            generated = origin.substring(0, origin.length() - 1);
                        } else {
                            generated = origin.substring(0, origin.length() - 2) + ".";
                        }
                    }
                    int selectionIndex = oneGetterMoneyEdit.getSelectionStart();
                    // setText fires this watcher again on the trimmed text, before the refresh
                    // below runs with it.
                    oneGetterMoneyEdit.setText(generated);
                    // Keeps the caret in place, clamped to the shorter text.
                    oneGetterMoneyEdit.setSelection(selectionIndex > generated.length() ? generated.length() : selectionIndex);
                }
                // Runs on every edit, whether the text was legal or just trimmed.
                refreshOneGetterPreview(generated);
            } catch (Exception e) {
                // Any exception from trimming or the preview is only logged.
                LogUtil.e("OneGetterFragment", "afterTextChanged:: e->" + e.getMessage());
            }
        }
    };

    // ------------ View Part Below --------------------------------------------

    @Override
    public BaseView getView2() {
        return getOneGetterView();
    }

    @Override
    public BasePresenter createPresenter() {
        return newOneGetterPresenter();
    }

    public OneGetterPresenter newOneGetterPresenter() {
        return new OneGetterPresenter();
    }

    public OneGetterPresenter.LuckyMoneySendView getOneGetterView() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        // Returns the presenter's getCanSend() result unchanged.
        if (((OneGetterPresenter) getPresenter()).getCanSend()) {
            return true;
        }
        return false;
    }

    // ---------- Lifecycle Below ------------------------------------------------

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lucky_money_send_one_getter, container, false);

        //--- 从 arguments 中获取数据
        Bundle arguments = getArguments();
        if (arguments != null) {
            chatType = arguments.getInt("key_chat_type");
            chatId = arguments.getLong("key_chat_id");
        }

        //--- 初始化 View
        warningText = (TextView) v.findViewById(R.id.txt_warning);
        oneGetterMoneyEdit = (InputFormatEditText) v.findViewById(R.id.edit_money);
        wordEdit = (EditText) v.findViewById(R.id.edit_word);
        totalMoneyText = (TextView) v.findViewById(R.id.txt_total_money);
        sendButton = (Button) v.findViewById(R.id.btn_send);
        loadingContainer = (FrameLayout) v.findViewById(R.id.container_loading);
        loading = (Loading) v.findViewById(R.id.loading);
        scrollView = (ScrollView) v.findViewById(R.id.container_scroll);

        //--- 给金额配置对应的 TextWatcher, 避免输入多位小数点
        oneGetterMoneyEdit.addTextChangedListener(moneyTextWatcher);

        //--- 显示默认总金额
        totalMoneyText.setText(LuckyMoneyUtils.formatMoney("0"));

        //--- 给发送按钮设置回调
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String word = wordEdit.getText().toString();
                if (StringUtil.isNull(word)) {
                    // An empty message is replaced by the field's hint text.
                    word = wordEdit.getHint().toString();
                }
                // Parsing is left to LuckyMoneyUtils.parseMoney; this button is enabled only by a
                // refresh whose result has isSender set.
                float oneGetterMoney = LuckyMoneyUtils.parseMoney(oneGetterMoneyEdit.getText().toString());
                ((OneGetterPresenter) getPresenter()).sendLuckyMoney(chatType, chatId, oneGetterMoney, word);
                ((OneGetterPresenter) getPresenter()).attachActivity(getActivity());
            }
        });

        // Touches on the scroll area attach the activity to the presenter; returning false lets
        // scrolling go on.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((OneGetterPresenter) getPresenter()).attachActivity(getActivity());
                return false;
            }
        });

        oneGetterMoneyEdit.requestFocus();

        wordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Scrolls to the bottom whenever the message field gains focus.
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * init runs before super.onActivityCreated, so the presenter holds its context before any
     * callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((OneGetterPresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToast(String text) {
        CommonUtils.showToast(text);
    }

    @Override
    public void showSendSuccess() {
        // Success closes the host activity, skipped when the fragment is already detached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void showLoadingText(String text) {
        loading.setDesc(text);
    }

    @Override
    public void showMessage(String text) {
        // leftLogic closes the host activity, while rightLogic only returns true.
        DialogLogic.getInstance().showMixedResDialog(getActivity(), R.string.title_dialog_title,
                text, R.string.button_confirm, new DialogLogic.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                        return true;
                    }
                });
    }

    @Override
    public void showPayPending() {
        // Message 2 reaches handleMessage2 after 15 * 1000 ms = 15 seconds unless hideSendDialog
        // cancels it first.
        sendDelayedMessage(2, 15 * 1000, this);
    }

    @Override
    public void hideSendDialog() {
        cancelMessage(2);
    }

    @Override
    public void handleMessage2(Message msg) {
        LogUtil.i("TEST_TMP", "callback: " + msg.what);
        switch (msg.what) {
            // Only message 2 is handled, and it calls onPayNoNotify on the presenter; other ids
            // are ignored.
            case 2:
                ((OneGetterPresenter) getPresenter()).onPayNoNotify();
                break;
            default:
                break;
        }
    }

    // ---------- Interaction Below -----------------------------------------------------

    private void showOneWarning(String text) {
        warningText.setVisibility(View.VISIBLE);
        warningText.setText(text);
    }

    private void hideOneWarning() {
        // INVISIBLE keeps the warning's space, so hiding it does not reflow the layout.
        warningText.setVisibility(View.INVISIBLE);
    }

    void refreshOneGetterPreview(String totalMoney) {
        // Checks the trimmed amount against the single-money preference limit; result.money is
        // shown even when the result carries an error code.
        LuckyMoneyResult result = LuckyMoneyUtils.checkAmount(totalMoney, PreferenceUtil.getLuckyMoneySingleMoneyConfig());
        totalMoneyText.setText(LuckyMoneyUtils.formatMoney(String.valueOf(result.money)));
        // Codes -2 and 2 show the minimum message with "0.01", and code 1 shows the maximum
        // message with the preference limit; other codes leave the warning as it is.
        if (result.resultCode == -2) {
            showOneWarning(String.format(getString(R.string.lucky_money_send_money_warning_1), String.valueOf(0.01F)));
        } else if (result.resultCode == 2) {
            showOneWarning(String.format(getString(R.string.lucky_money_send_money_warning_1), String.valueOf(0.01F)));
        } else if (result.resultCode == 1) {
            showOneWarning(String.format(getString(R.string.lucky_money_send_money_warning_2), PreferenceUtil.getLuckyMoneySingleMoneyConfig()));
        }
        // Only result.isLikeable hides the warning and turns the field black; otherwise the field
        // turns red and any shown warning stays.
        if (result.isLikeable) {
            oneGetterMoneyEdit.setTextColor(Color.parseColor("#000000"));
            hideOneWarning();
        } else {
            oneGetterMoneyEdit.setTextColor(Color.parseColor("#FF0000"));
        }
        // When result.isSender is false only the button is disabled; the total keeps its current
        // color.
        if (result.isSender) {
            totalMoneyText.setTextColor(Color.parseColor("#000000"));
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    @Override
    protected void checkFling(int flingCode) {
        // Only fling code 4 closes the activity; other codes are ignored.
        if (flingCode == 4) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
