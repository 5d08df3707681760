/*
 * Builds the send form for a lucky money split among several recipients. Each edit of the count or
 * total field is checked against limits read from preferences, and the result drives the send
 * button, the field colours and the warning line. On send, the typed values go to
 * LikeMultiGetterPresenter, which reports progress back through the MultiGetterView methods here.
 * After the pay step, waitForPayResult arms a 15-second delayed message: a pay notification
 * cancels it, otherwise handleMessage2 tells the presenter the wait timed out. The presenter gets
 * its context from onActivityCreated before its string lookups run.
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
import android.text.InputFilter;
import android.text.Spanned;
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

/**
 * Send screen for a lucky money with several recipients. It validates the count and total on every
 * keystroke and hands the send to LikeMultiGetterPresenter.
 */
public class LikeMultiGetterFragment extends BaseDetailFragment implements MessageCallback, LikeMultiGetterPresenter.MultiGetterView {

    /**
     * The chat identity is read from the fragment arguments in onCreateView. It stays 0 when no
     * arguments are passed and is forwarded unchanged to the presenter on send.
     */
    long chatId;
    int chatType;
    ScrollView scrollView;
    InputFormatEditText numberInput; // 发红包数量
    InputFormatEditText moneyInput; // 总金额
    EditText wordInput; // 口令
    private TextView totalMoneyText; // 红包总金额
    private Button sendButton; // 发红包按钮
    private FrameLayout loadingContainer;
    private Loading loading;
    private TextView warningText;
    /**
     * The count field and the total field share this watcher. It re-validates the whole form, then
     * trims the edited text to at most five digits before the point and two after it.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // DoNothing
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // DoNothing
        }

        @Override
        public void afterTextChanged(final Editable s) {
            try {
                // Validation runs before trimming. When the text is trimmed below, setText fires
                // this watcher again, so the shortened value is validated on that second pass and,
                // being within limits, is left alone.
                updateInputState();
                //屏蔽用户输入超过位数, 保留小数点后2位, 小数点前5位
                final String inputSource = s.toString();
                boolean isSingleInput = false;
                final int pointInd = inputSource.indexOf(".");

                // A point counts only when something follows it. "12." is treated like a plain
                // integer with a trailing point, while "12.3" takes the decimal branch.
                if (pointInd > -1 && !inputSource.endsWith(".")) {
                    isSingleInput = true;
                } else {
                    isSingleInput = false;
                }

                boolean allowInput = false;

                if (isSingleInput) {
                    //有小数点
                    allowInput = inputSource.length() - pointInd - 1 < 3 && pointInd < 6;
                } else {
                    //没有
                    if (!inputSource.endsWith(".")) {
                        //小数点前5位
                        allowInput = inputSource.length() < 6;
                    } else {
                        //末尾有小数点, 最多6个字符
                        allowInput = inputSource.length() < 7;
                    }
                }

                // Each fix removes one character. "123456" becomes "12345", "123456." becomes
                // "12345.", "1.234" becomes "1.23", and "123456.5" (point at index 6) keeps its
                // first five integer digits and becomes "12345.5".
                if (!allowInput) {
                    String fixedData = "";
                    if (isSingleInput) {
                        //有小数点
                        if (pointInd >= 6) {
                            final String[] result = inputSource.split("\\.");
                            fixedData = result[0].substring(0, 5) + "." + result[1];
                        } else {
                            fixedData = inputSource.substring(0, inputSource.length() - 1);
                        }
                    } else {
                        //没有
                        if (!inputSource.endsWith(".")) {
                            //小数点前5位
                            fixedData = inputSource.substring(0, inputSource.length() - 1);
                        } else {
                            //末尾有小数点, 最多6个字符
                            fixedData = inputSource.substring(0, inputSource.length() - 2) + ".";
                        }
                    }
                    // The Editable is compared by identity with the count field's text to find
                    // which field was edited. Any other Editable is treated as the total field.
                    final EditText target = s == numberInput.getText() ? numberInput : moneyInput;
                    // The caret is read before setText, which moves it, and is then clamped to the
                    // shorter text. For example, a caret at 6 in "123456" lands at 5 in "12345".
                    final int selectionCursor = target.getSelectionStart();
                    target.setText(fixedData);
                    target.setSelection(selectionCursor > fixedData.length() ? fixedData.length() : selectionCursor);
                }
            } catch (final Exception e) {
                // Any exception thrown during validation or trimming, such as a parse failure, is
                // only logged, and the edit is kept as typed.
                LogUtil.e("MultiGetterFragment", "afterTextChanged:: e->" + e.getMessage());
            }
        }
    };

    /**
     * Caps text length at maxLength chars. It shows a limit toast when nothing more fits and keeps
     * a surrogate pair from being split at the cut.
     */
    class MaxLengthInputFilter implements InputFilter {

        private final int maxLength;

        MaxLengthInputFilter(final int max) {
            maxLength = max;
        }

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            // Room left is the cap minus the characters that stay outside the replaced range. With
            // a cap of 25, 24 chars in dest and an empty selection, keep is 1, so only the first
            // inserted char is accepted.
            final int keep = maxLength - (dest.length() - (dend - dstart));
            // Returning an empty string rejects the whole insertion, while returning null below
            // accepts the source unchanged.
            if (keep <= 0) {
                CommonUtils.showToast(R.string.number_reached_limit);
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // cutOff is an index into source, so the room left is offset by start.
                int cutOff = keep + start;

                //如果截取位置为半个字符, 少截取一个
                if (Character.isHighSurrogate(source.charAt(cutOff - 1))) {
                    --cutOff;

                    if (cutOff == start) {
                        return "";
                    }

                }
                return source.subSequence(start, cutOff);
            }
        }
    }

    /**
     * Both hooks route through the public build methods, so a subclass can swap in its own view or
     * presenter by overriding buildView or buildPresenter.
     */
    @Override
    public BaseView getView2() {
        return buildView();
    }

    @Override
    public BasePresenter createPresenter() {
        return buildPresenter();
    }

    public LikeMultiGetterPresenter buildPresenter() {
        return new LikeMultiGetterPresenter();
    }

    public LikeMultiGetterPresenter.MultiGetterView buildView() {
        return this;
    }

    /**
     * Reports the presenter's idle flag. The flag is false from sendLuckyMoney until the presenter
     * handles a full success, a failure or the pay timeout.
     */
    @Override
    public boolean onBackPressed() {
        return ((LikeMultiGetterPresenter) getPresenter()).isIdle();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.lucky_money_like_send_multi_getter, container, false);

        final Bundle args = getArguments();
        if (args != null) {
            chatType = args.getInt("key_chat_type");
            chatId = args.getLong("key_chat_id");
        }
        warningText = (TextView) root.findViewById(R.id.txt_warning);
        numberInput = (InputFormatEditText) root.findViewById(R.id.edit_getter_num);
        moneyInput = (InputFormatEditText) root.findViewById(R.id.edit_money);
        wordInput = (EditText) root.findViewById(R.id.edit_word);
        totalMoneyText = (TextView) root.findViewById(R.id.txt_total_money);
        sendButton = (Button) root.findViewById(R.id.btn_send);
        loadingContainer = (FrameLayout) root.findViewById(R.id.container_loading);
        loading = (Loading) root.findViewById(R.id.loading);
        scrollView = (ScrollView) root.findViewById(R.id.container_scroll);

        numberInput.addTextChangedListener(amountWatcher);
        moneyInput.addTextChangedListener(amountWatcher);
        // MaxLengthInputFilter caps the command word at 25 characters. The amount fields are
        // limited by the watcher instead.
        wordInput.setFilters(new InputFilter[]{new MaxLengthInputFilter(25)});
        // The total display starts at zero, formatted the same way updateInputState later formats
        // the typed amount.
        totalMoneyText.setText(LuckyMoneyUtils.formatMoney("0"));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty command word falls back to the field's hint text, so the hint is sent
                // as the default word.
                String word = wordInput.getText().toString(); // 口令

                if (StringUtil.isNull(word)) {
                    word = wordInput.getHint().toString();
                }
                // parseMoney truncates the total to two decimals, so "1.239" is sent as 1.23.
                final int getterNum = Integer.parseInt(numberInput.getText().toString()); // 发红包数量
                final float totalMoney = LuckyMoneyUtils.parseMoney(moneyInput.getText().toString()); // 总金额

                ((LikeMultiGetterPresenter) getPresenter()).sendLuckyMoney(chatType, chatId, getterNum, totalMoney, word);
                ((LikeMultiGetterPresenter) getPresenter()).attachActivity(getActivity());
            }
        });

        // Each touch on the scroll area hands the current activity to the presenter. Returning
        // false leaves the touch to the ScrollView, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                ((LikeMultiGetterPresenter) getPresenter()).attachActivity(getActivity());
                return false;
            }
        });
        // 初始化输入框焦点
        numberInput.requestFocus();

        // When the command word field gains focus, the form scrolls to its bottom.
        wordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {

                if (hasFocus) {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        ((LikeMultiGetterPresenter) getPresenter()).init(getActivity());
        // The presenter receives the activity as its context before super runs. Its string lookups
        // in onPayNotifyTimeout and the event handler depend on that context being set.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows or hides the overlay container. The spinner's text is set separately through
     * setLoadingDesc.
     */
    @Override
    public void setLoading(final boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToast(final String toast) {
        CommonUtils.showToast(toast);
    }

    @Override
    public void finishPage() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void setLoadingDesc(final String desc) {
        loading.setDesc(desc);
    }

    @Override
    public void showConfirmDialog(final String message) {
        // Of the two callbacks, only leftLogic closes the activity, and only when it is still
        // attached. Both return true.
        DialogLogic.getInstance().showMixedResDialog(getActivity(), R.string.title_dialog_title, message, R.string.button_confirm, new DialogLogic.DialogCallback() {
            @Override
            public boolean rightLogic() {
                return true;
            }

            @Override
            public boolean leftLogic() {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return true;
            }
        });
    }

    @Override
    public void waitForPayResult() {
        // 消息 2：等待 pay_notify 超时，15 秒
        sendDelayedMessage(2, 15000L, this);
    }

    /**
     * Cancels message 2 armed by waitForPayResult, so the timeout path does not run once the pay
     * notification has arrived.
     */
    @Override
    public void onPayNotifyReceived() {
        cancelMessage(2);
    }

    /**
     * Only message 2 is acted on. Messages with other codes are just logged.
     */
    @Override
    public void handleMessage2(final Message msg) {
        LogUtil.i("TEST_TMP", "callback: " + msg.what);
        if (msg.what == 2) {//检查是否已收到pay_notify
            ((LikeMultiGetterPresenter) getPresenter()).onPayNotifyTimeout();
        }
    }

    private void showWarning(final String content) {
        warningText.setVisibility(View.VISIBLE);
        warningText.setText(content);
    }

    private void hideWarning() {
        // INVISIBLE rather than GONE keeps the warning's space in the layout, so the form does not
        // shift when the warning toggles.
        warningText.setVisibility(View.INVISIBLE);
    }

    /**
     * Validates both fields against limits read from preferences on each call. It then updates the
     * total display, the warning, the field colours and the send button from the result.
     */
    void updateInputState() {

        final String number = numberInput.getText().toString();
        final String money = moneyInput.getText().toString();

        final int limitLikeNum = PreferenceUtil.getLuckyMoneyLikeNumConfig();
        final float limitAverageMoney = PreferenceUtil.getLuckyMoneyLikeSingleMinConfig();
        final int limitTotalMoney = PreferenceUtil.getLuckyMoneyTotalMoneyConfig();
        // Codes come from validateInput. 8 means a count of zero or less and 7 a count above
        // limitLikeNum. 4 and 3 mean a total below limitAverageMoney or above limitTotalMoney. 5
        // and 6 mean an average per recipient below limitAverageMoney or above 200. Codes 0, -1
        // and -2 are only logged.
        final LuckyMoneyResult result = LuckyMoneyUtils.validateInput(number, money, limitLikeNum, limitAverageMoney, limitTotalMoney);

        // The display follows the parsed amount even when it is invalid. An empty field or a lone
        // "." shows zero.
        totalMoneyText.setText(LuckyMoneyUtils.formatMoney(String.valueOf(result.money)));
        //温馨提示文字
        if (result.resultCode == 0) {
            LogUtil.e("MultiGetterFragment", "RIGHT");
        } else if (result.resultCode == -1) {
            LogUtil.e("MultiGetterFragment", "ILLEGAL_NUM");
        } else if (result.resultCode == -2) {
            LogUtil.e("MultiGetterFragment", "ILLEGAL_MONEY");
        } else if (result.resultCode == 8) {
            showWarning(getString(R.string.lucky_money_send_money_warning_4));
        } else if (result.resultCode == 7) {
            showWarning(String.format(getString(R.string.lucky_money_send_money_warning_3), limitLikeNum));
        } else if (result.resultCode == 4) {
            showWarning(String.format(getString(R.string.lucky_money_send_money_warning_1), limitAverageMoney));
        } else if (result.resultCode == 3) {
            showWarning(String.format(getString(R.string.lucky_money_send_money_warning_5),limitTotalMoney));
        } else if (result.resultCode == 5) {// 规则1： 总金额 / 发起人数  >= limitAverageMoney
            showWarning(String.format(getString(R.string.lucky_money_send_money_warning_1), limitAverageMoney));
        } else if (result.resultCode == 6) {// 规则2： 总金额 / 发起人数  <= 200 元
            showWarning(String.format(getString(R.string.lucky_money_send_money_warning_2), 200));
        }

        if (result.isOpenable) { // 发起人数的合法性判断
            numberInput.setTextColor(Color.parseColor("#000000"));
        } else {
            numberInput.setTextColor(Color.parseColor("#FF0000"));
        }

        if (result.isLikeable) {
            moneyInput.setTextColor(Color.parseColor("#000000"));
        } else {
            moneyInput.setTextColor(Color.parseColor("#FF0000"));
        }
        // The warning is cleared only when both fields are valid, so a warning from one field
        // stays while the other is still invalid.
        if (result.isOpenable && result.isLikeable) {
            hideWarning();
        }

        // The button follows isSender, which validateInput sets only when both fields are filled
        // and pass every rule.
        if (result.isSender) {
            totalMoneyText.setTextColor(Color.parseColor("#000000"));
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    @Override
    protected void checkFling(final int angle) {
        // A fling reported with angle 4 closes the activity; other angles are ignored.
        if (angle == 4) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

}
