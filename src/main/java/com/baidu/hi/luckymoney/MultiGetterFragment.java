/*
 * Builds the screen for sending a random packet split among several receivers. A count field and a
 * money field share one TextWatcher, which trims over-long input and reruns
 * refreshMultiGetterPreview. That method validates both values against preference limits, shows
 * warnings, colors the fields and enables the send button. Clicking send hands count, total and
 * message to MultiGetterPresenter, which drives loading, the 15-second pay-wait timer (delayed
 * message 2 routed back through handleMessage2) and closing the activity through the
 * MultiGetterView callbacks. The presenter must get init with the activity in onActivityCreated
 * before it turns any server reply into text.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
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

public class MultiGetterFragment
        extends BaseDetailFragment
        implements MultiGetterPresenter.MultiGetterView, MessageCallback {
    /**
     * Count and money fields share moneyTextWatcher, so the count is held to the same length rules
     * as the money.
     */
    InputFormatEditText getterNumEdit;
    InputFormatEditText moneyEdit;
    EditText wordEdit;
    private TextView totalMoneyText;
    private Button sendButton;
    private FrameLayout loadingContainer;
    private Loading loading;
    private TextView warningText;
    /**
     * chatId and chatType are read from the fragment arguments in onCreateView and stay 0 when
     * there are no arguments or the keys are missing; they go to submitRandomPacket unchanged.
     */
    long chatId;
    int chatType;
    ScrollView scrollView;

    /**
     * afterTextChanged first refreshes the preview from both current field texts, then checks the
     * edited text's length and rewrites that field if it breaks the limits.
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
                refreshMultiGetterPreview();
                String origin = s.toString();
                int pointPosition = origin.indexOf(".");
                // A trailing point does not count as a point here, so "12." is checked as a
                // whole-number length, not as decimals.
                boolean hasPoint = pointPosition > -1 && !origin.endsWith(".");
                boolean legal = true;
                if (hasPoint) {
                    // At most two digits after the point and at most five before it: "1.234" has
                    // three decimals and fails, and "123456.7" has the point at index 6 and fails.
                    legal = (origin.length() - pointPosition - 1 < 3) && (pointPosition < 6);
                } else {
                    if (!origin.endsWith(".")) {
                        // Without a point at most five digits, so "123456" fails; a trailing point
                        // allows one more character, so "12345." passes and "123456." fails.
                        legal = (origin.length() < 6);
                    } else {
                        legal = (origin.length() < 7);
                    }
                }
                if (!legal) {
                    String generated;
                    if (hasPoint) {
                        // The integer part is too long, so its first five digits are kept along
                        // with the decimals: "123456.7" becomes "12345.7".
                        if (pointPosition >= 6) {
                            String[] split = origin.split("\\.");
                            generated = split[0].substring(0, 5) + "." + split[1];
                        } else {
                            // Only the decimals are too long here, so the last character is
                            // dropped: "1.234" becomes "1.23".
                            generated = origin.substring(0, origin.length() - 1);
                        }
                    } else {
                        // "123456" becomes "12345"; with a trailing point the digit before it is
                        // removed instead, so "123456." becomes "12345.".
                        if (!origin.endsWith(".")) {
                            generated = origin.substring(0, origin.length() - 1);
                        } else {
                            generated = origin.substring(0, origin.length() - 2) + ".";
                        }
                    }
                    // The watcher is not told which field fired, so it compares the Editable with
                    // the count field's text; any other source is taken to be the money field.
                    InputFormatEditText target = s == getterNumEdit.getText() ? getterNumEdit : moneyEdit;
                    int selectionIndex = target.getSelectionStart();
                    // setText fires this watcher again, which reruns the preview on the trimmed
                    // text and checks its length once more.
                    target.setText(generated);
                    // Keeps the caret where it was, clamped to the new length because the text
                    // just got shorter.
                    target.setSelection(selectionIndex > generated.length() ? generated.length() : selectionIndex);
                }
            } catch (Exception e) {
                // Any exception from the preview or from trimming is only logged and not rethrown
                // into the text system.
                LogUtil.e("MultiGetterFragment", "afterTextChanged:: e->" + e.getMessage());
            }

        }
    };

    // ----- BaseView Below ------

    @Override
    public BaseView getView2() {
        return getMultiGetterView();
    }

    @Override
    public BasePresenter createPresenter() {
        // The base class gets its presenter from this factory, and every later cast of
        // getPresenter() to MultiGetterPresenter depends on it.
        return newMultiGetterPresenter();
    }

    public MultiGetterPresenter newMultiGetterPresenter() {
        return new MultiGetterPresenter();
    }

    public MultiGetterPresenter.MultiGetterView getMultiGetterView() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        // Mirrors the presenter's canSendPacket flag: true when no submission is pending, false
        // from submitRandomPacket until a final success, a failure or the pay-wait timeout.
        if (((MultiGetterPresenter) getPresenter()).isReadyToSend()) {
            return true;
        }
        return false;
    }

    // ---- Lifecycle Below ----

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lucky_money_send_multi_getter, container, false);

        //--- 从 arguments 中获取数据
        Bundle arguments = getArguments();
        if (arguments != null) {
            chatType = arguments.getInt("key_chat_type");
            chatId = arguments.getLong("key_chat_id");
        }

        //--- 初始化 View
        warningText = (TextView) v.findViewById(R.id.txt_warning);
        getterNumEdit = (InputFormatEditText) v.findViewById(R.id.edit_getter_num);
        moneyEdit = (InputFormatEditText) v.findViewById(R.id.edit_money);
        wordEdit = (EditText) v.findViewById(R.id.edit_word);
        totalMoneyText = (TextView) v.findViewById(R.id.txt_total_money);
        sendButton = (Button) v.findViewById(R.id.btn_send);
        loadingContainer = (FrameLayout) v.findViewById(R.id.container_loading);
        loading = (Loading) v.findViewById(R.id.loading);
        scrollView = (ScrollView) v.findViewById(R.id.container_scroll);

        //--- 给数量和金额配置对应的 TextWatcher, 避免输入多位小数点
        getterNumEdit.addTextChangedListener(moneyTextWatcher);
        // Because one watcher serves both fields, an edit to either one revalidates the count and
        // the total together.
        moneyEdit.addTextChangedListener(moneyTextWatcher);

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
                // Integer.parseInt throws on empty or non-numeric text; refreshMultiGetterPreview
                // enables this button only when its result has isSender set.
                int getterNum = Integer.parseInt(getterNumEdit.getText().toString());
                float totalMoney = LuckyMoneyUtils.parseMoney(moneyEdit.getText().toString());
                ((MultiGetterPresenter) getPresenter()).submitRandomPacket(chatType, chatId, getterNum, totalMoney, word);
                ((MultiGetterPresenter) getPresenter()).attachActivity(getActivity());
            }
        });

        // Touching the scroll area attaches the activity to the presenter; returning false lets
        // scrolling go on as normal.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MultiGetterPresenter) getPresenter()).attachActivity(getActivity());
                return false;
            }
        });

        getterNumEdit.requestFocus();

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
     * init runs before super.onActivityCreated, so the presenter holds a context for string
     * lookups by the time any callback reaches it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((MultiGetterPresenter) getPresenter()).init(getActivity());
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
    public void showToast(String msg) {
        CommonUtils.showToast(msg);
    }

    @Override
    public void finishMultiGetter() {
        // getActivity() is null once the fragment is detached, and finishing is then skipped.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void setLoadingDesc(String text) {
        loading.setDesc(text);
    }

    @Override
    public void showPayFailDialog(String text) {
        // leftLogic closes the host activity, while rightLogic only returns true.
        DialogLogic.getInstance().showMixedResDialog(getActivity(), R.string.title_dialog_title,
                text, R.string.button_confirm, new DialogLogic.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return true;
                    }
                });
    }

    @Override
    public void startPayWaitTimeout() {
        // Schedules message 2 to reach handleMessage2 after 15 * 1000 ms = 15 seconds;
        // cancelPayWaitTimeout removes the same message id.
        sendDelayedMessage(2, 15 * 1000, this);
    }

    @Override
    public void cancelPayWaitTimeout() {
        cancelMessage(2);
    }

    @Override
    public void handleMessage2(Message msg) {
        LogUtil.i("TEST_TMP", "callback: " + msg.what);
        // Only message 2, the pay-wait timer, has a handler, and it tells the presenter the wait
        // expired; other ids are ignored.
        switch (msg.what) {
            case 2:
                ((MultiGetterPresenter) getPresenter()).onPayWaitTimeout();
                break;
            default:
                break;
        }
    }

    // ----- Interaction Below -----

    private void showMultiWarning(String text) {
        warningText.setVisibility(View.VISIBLE);
        warningText.setText(text);
    }

    private void hideMultiWarning() {
        // INVISIBLE keeps the warning's space in the layout, so hiding it does not reflow the
        // views around it.
        warningText.setVisibility(View.INVISIBLE);
    }

    void refreshMultiGetterPreview() {
        String getterNum = getterNumEdit.getText().toString();
        String totalMoney = moneyEdit.getText().toString();
        int maxRandNum = PreferenceUtil.getLuckyMoneyRandomNumConfig();
        int maxTotalMoney = PreferenceUtil.getLuckyMoneyTotalMoneyConfig();
        // Validates the raw field texts against the preference limits for count and total, with
        // 0.01 as the floor; result.money is shown even when the result carries an error code.
        LuckyMoneyResult result = LuckyMoneyUtils.validateInput(getterNum, totalMoney, maxRandNum, 0.01F, maxTotalMoney);

        totalMoneyText.setText(LuckyMoneyUtils.formatMoney(String.valueOf(result.money)));

        // Codes 0, -1 and -2 are only logged and leave the warning as it is; each other listed
        // code replaces the warning text. Codes 4 and 5 show the same message with 0.01, and code
        // 6 uses a fixed 200 rather than a preference value.
        if (result.resultCode == 0) {
            LogUtil.d("MultiGetterFragment", "RIGHT");
        } else if (result.resultCode == -1) {
            LogUtil.e("MultiGetterFragment", "ILLEGAL_NUM");
        } else if (result.resultCode == -2) {
            LogUtil.e("MultiGetterFragment", "ILLEGAL_MONEY");
        } else if (result.resultCode == 8) {
            showMultiWarning(getString(R.string.lucky_money_send_money_warning_4));
        } else if (result.resultCode == 7) {
            showMultiWarning(String.format(getString(R.string.lucky_money_send_money_warning_3), maxRandNum));
        } else if (result.resultCode == 4) {
            showMultiWarning(String.format(getString(R.string.lucky_money_send_money_warning_1), 0.01F));
        } else if (result.resultCode == 3) {
            showMultiWarning(String.format(getString(R.string.lucky_money_send_money_warning_5), maxTotalMoney));
        } else if (result.resultCode == 5) {
            showMultiWarning(String.format(getString(R.string.lucky_money_send_money_warning_1), 0.01F));
        } else if (result.resultCode == 6) {
            showMultiWarning(String.format(getString(R.string.lucky_money_send_money_warning_2), 200));
        }
        // The count field turns red when result.isOpenable is false and the money field when
        // result.isLikeable is false; the warning hides only when both are true.
        if (result.isOpenable) {
            getterNumEdit.setTextColor(Color.parseColor("#000000"));
        } else {
            getterNumEdit.setTextColor(Color.parseColor("#FF0000"));
        }
        if (result.isLikeable) {
            moneyEdit.setTextColor(Color.parseColor("#000000"));
        } else {
            moneyEdit.setTextColor(Color.parseColor("#FF0000"));
        }
        if (result.isOpenable && result.isLikeable) {
            hideMultiWarning();
        }
        // When result.isSender is false only the button is disabled; the total's text color is not
        // changed here.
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
