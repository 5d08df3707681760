/*
 * Shows a detail page in one of two modes chosen by the detail_mode extra: mode 0 displays
 * speech-to-text output for a voice message, and mode 1 renders a chat message's text with its
 * reply and quote blocks. The page registers on the application bus in onCreate and leaves it in
 * onDestroy; while registered, onVoiceAsrEvent receives conversion results and moves the view
 * through converting, partial, success, failed and expired states using the resetViewTo methods.
 * initParam either shows text passed in the intent or, in mode 0, asks AsrTextLogic to convert,
 * and onRetry repeats that request. The isRefreshable flag is shared by these paths: once a
 * failure or expiry clears it, later results stop changing the view until onRetry sets it again.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.asr.VoiceAsrEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.action.ForwardSelectAction;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.action.SaveToNotesClickListener;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.logic.AsrTextLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.squareup.otto.Subscribe;

import java.util.regex.Matcher;

/**
 * 显示录音转文字的详情页，点击识别文字后弹出此页；也用于显示消息内容详情
 */
@SuppressLint("RtlHardcoded")
public class TextDetailActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = TextDetailActivity.class.getSimpleName();

    /**
     * Multiplier on the voice duration when the conversion timeout is computed as 10000 + duration
     * * TIMES, capped at 60000.
     */
    private static final long TIMES = 2;

    // 0 : 语音转文字   1 : 显示消息内容
    private int displayMode;

    private Button mCancelButton;
    private Button mRetryButton;
    private TextView mTextView;
    private TextView mContentView;

    private LinearLayout mTextViewContainer;

    private RelativeLayout background;

    private ProgressBar mStatusConverting;
    private ImageView mStatusFailed;
    private TextView mStatusTextView;

    private ScrollView scrollview;
    private RelativeLayout statusLayout;

    /**
     * Also the text the long-press copy dialog offers; when it is empty, the long press is not
     * consumed.
     */
    String asrText; // 转换成功的语音文字内容

    /**
     * When null, mode-0 final, failure and expiry events are accepted whatever md5 they carry;
     * partial results, however, need a non-null matching md5.
     */
    private String asrMd5; // 用于服务器端识别语音的md5

    /**
     * File id and duration come from the fid and d extras in mode 0; the id goes into every
     * conversion request and the duration sizes its timeout.
     */
    private long asrFid = 0;
    private long asrDuration =  0;
    /**
     * Gates resetViewToSuccess, resetViewToExfired and the follow-up request after a partial
     * result. It is cleared after a failure or expiry event so late results cannot overwrite that
     * state, and onRetry sets it again.
     */
    private boolean isRefreshable = true;

    /**
     * Message shown in mode 1, read from the serializable chat_infomation extra; it stays null in
     * mode 0.
     */
    private ChatInformation chatInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Swipe-back is turned off here, and checkFling below ignores flings as well.
        setSwipeBackEnable(false);
        //注册到总线
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerBus in onCreate so the page stops receiving conversion events once it
        // is destroyed.
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the exit animation with a fade; it runs on every close path, including Cancel,
        // the touch listener and the container tap.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.voice_asr;
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context contx) {
        // Long-press on the recognized text offers to copy asrText. This reads displayMode, so
        // initParam must have set it first; in mode 1 the share, save-to-notes and to-do tabs are
        // shown and routed to onClick.
        mTextView.setOnLongClickListener(new CopyOnLongClickListener());
        if (displayMode == 1){
            findViewById(R.id.navigation_background).setVisibility(View.VISIBLE);
            findViewById(R.id.navigation_tabs_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_share_icon).setOnClickListener(this);
            findViewById(R.id.tab_collect_icon).setOnClickListener(this);
            findViewById(R.id.tab_todo_icon).setOnClickListener(this);
        }
    }



    @Override
    protected void checkFling(int id) {
        //该方法是右滑返回 这里不需要
    }

    @Override
    protected void initView(Context contx) {
        // Binds every view the state methods change; these must be bound before initParam runs,
        // since it may call resetViewToConverting or resetViewToSuccess at once.
        mTextView = (TextView) findViewById(R.id.asr_text);
        mContentView = (TextView) findViewById(R.id.content_text);
        mTextViewContainer = (LinearLayout)findViewById(R.id.content_container);
        statusLayout = (RelativeLayout) findViewById(R.id.asr_status_layout);
        mStatusConverting = (ProgressBar) findViewById(R.id.asr_status_converting);
        mStatusFailed = (ImageView) findViewById(R.id.asr_status_failed);
        mStatusTextView = (TextView) findViewById(R.id.asr_status_text);
        mRetryButton = (Button) findViewById(R.id.asr_retry_button);
        mCancelButton = (Button) findViewById(R.id.asr_cancel_button);
        background = (RelativeLayout) findViewById(R.id.asr_background_layout);
        scrollview = (ScrollView) findViewById(R.id.text_scroll);
    }

    @Override
    protected void initParam(Context contx) {
        // 参数设定
        displayMode = ActivityNavigator.getIntExtra(this, "detail_mode", 0);

        // In both modes this extra decides whether anything is requested: non-blank text is shown
        // directly as a final result.
        asrText = ActivityNavigator.getStringExtra(this, "text");

        if (displayMode == 0) {
            asrMd5 = ActivityNavigator.getStringExtra(this, "md5");
            asrFid = ActivityNavigator.getLongExtra(this, "fid");
            asrDuration = ActivityNavigator.getLongExtra(this, "d");
        } else {
            chatInformation = (ChatInformation) getIntent().getSerializableExtra("chat_infomation");
        }

        if(StringUtil.isNotBlank(asrText)){ // 如果已经在本地识别了 则展示该内容即可

            LogUtil.d(TAG, "SplitMsg::use local text to show: " + asrText);
            resetViewToSuccess(asrText, false);
        }else{   // 否则通知服务器等待识别结果
            if (displayMode == 0) {
                resetViewToConverting();

                // Example: d = 5000 gives 10000 + 10000 = 20000; d = 30000 gives 70000, which is
                // cut to the 60000 ceiling.
                long timeout = 10000 + asrDuration * TIMES;

                if (timeout > 60000) {
                    timeout = 60000;
                }

                // The arguments after fid are a delay of 0, the timeout, and partial=false; the
                // partial-result path repeats this call with 1500 and true.
                AsrTextLogic.getInstance().requestConvert(asrMd5, asrFid, 0, timeout, false);
            }

        }

        // Runs after the text has been shown, so it overrides the visibility set by
        // resetViewToSuccess: mode 1 shows the reply container instead of the recognized-text view
        // and hides every status and button view.
        if (displayMode == 1){
            mTextViewContainer.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the spinner and cancel state while a request is pending. Background clicks and the
     * scroll view's close-on-touch listener are turned off, so a tap does not close the page
     * mid-conversion; only the cancel button stays available.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void resetViewToConverting() {
        mTextView.setText("");
        mTextView.setVisibility(View.INVISIBLE);
        scrollview.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        mStatusConverting.setVisibility(View.VISIBLE);
        mStatusFailed.setVisibility(View.INVISIBLE);
        mStatusTextView.setText(R.string.translate2text_ing);
        mStatusTextView.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.INVISIBLE);
        mCancelButton.setVisibility(View.VISIBLE);
        background.setClickable(false);

        scrollview.setOnTouchListener(null);
    }

    /**
     * Failure state with the retry button shown and cancel hidden. Unlike the expired state, it
     * does not check isRefreshable, so it is drawn even though the failure branch has just cleared
     * that flag; in mode 0 a touch on the scroll view closes the page.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void resetViewToFailed() {
        mTextView.setText("");
        mTextView.setVisibility(View.INVISIBLE);
        scrollview.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        mStatusConverting.setVisibility(View.INVISIBLE);
        mStatusFailed.setVisibility(View.VISIBLE);
        mStatusTextView.setText(R.string.translate2text_failed);
        mStatusTextView.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.INVISIBLE);
        background.setClickable(true);
        scrollview.setClickable(true);
        if (displayMode == 0) {
            scrollview.setOnTouchListener(touchListener);
        }
    }

    /**
     * Expired state: failure icon and expired message with neither retry nor cancel, so the page
     * can only be closed by touch. It draws only while isRefreshable is still true, which is why
     * the 404 branch calls it before clearing the flag.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void resetViewToExfired() {

        if (isRefreshable) {

            mTextView.setText("");
            mTextView.setVisibility(View.INVISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            mStatusConverting.setVisibility(View.INVISIBLE);
            mStatusFailed.setVisibility(View.VISIBLE);
            mStatusTextView.setText(R.string.translate2text_exfired);
            mStatusTextView.setVisibility(View.VISIBLE);
            mRetryButton.setVisibility(View.INVISIBLE);
            mCancelButton.setVisibility(View.INVISIBLE);
            background.setClickable(true);
            if (displayMode == 0) {
                scrollview.setOnTouchListener(touchListener);
            }
        }
    }

    /**
     * Shows recognized or message text. partial=true is an intermediate result that keeps the
     * spinner and blocks touches, while partial=false is final; nothing changes once isRefreshable
     * is false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void resetViewToSuccess(String text, boolean partial) {
        if (isRefreshable) {

            // Mode 0 keeps at most 999 characters of longer text: a 1500-character result becomes
            // its first 999 characters, while exactly 1000 characters pass unchanged.
            if (displayMode == 0 && text.length() > 1000) {
                text = text.substring(0, 999);
            }
            // Stored before display so the long-press copy uses the possibly shortened text.
            asrText = text;

            // Mode 1 does not set the text view; it rebuilds the reply container from
            // chatInformation, and the text only decides whether that happens.
            if (displayMode == 1){
                if (asrText != null){
                    if (chatInformation != null ){
                        setReplyContent(chatInformation);
                    }
                }else {
                    mContentView.setText(null);
                }
            }else{
                mTextView.setText(text);
            }

            mTextView.setVisibility(View.VISIBLE);
            scrollview.setVisibility(View.VISIBLE);
            if (displayMode == 0) {
                // Scrolling to the bottom keeps the end of a growing partial result in view.
                scrollview.fullScroll(View.FOCUS_DOWN);
                statusLayout.setVisibility(View.VISIBLE);
                mStatusConverting.setVisibility(View.VISIBLE);
                mStatusFailed.setVisibility(View.INVISIBLE);
                mRetryButton.setVisibility(View.INVISIBLE);
            } else {
                scrollview.setMinimumHeight(0);
            }

            // On a final result in mode 0, the status row and cancel button are hidden and the
            // touch-to-close listener is installed. A partial result instead makes the background
            // and text unclickable and removes that listener, so the page stays open while more
            // text arrives.
            if (!partial) {
                mTextView.setClickable(true);
                background.setClickable(true);
                if (displayMode == 0) {
                    statusLayout.setVisibility(View.INVISIBLE);
                    mCancelButton.setVisibility(View.INVISIBLE);
                    scrollview.setOnTouchListener(touchListener);
                }
            } else {
                background.setClickable(false);
                mTextView.setClickable(false);
                mTextView.setOnClickListener(null);
                scrollview.setOnTouchListener(null);
            }
        }
    }

    /**
     * Closes the page on the first ACTION_DOWN; returning false leaves the event unconsumed, so
     * the scroll view still handles it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                LogUtil.d(TAG, "setOnTouchListener --------  1 ACTION_DOWN");
                finish();
            }
            return false;
        }
    };

    /**
     * Closes the page when the reply container built by setReplyContent is tapped.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            TextDetailActivity.this.finish();
        }

    };

    /**
     * Each of these three View handlers only logs its name and closes the page.
     */
    public void onClick1(View view) {
        LogUtil.d(TAG, "onClick1");
        finish();
    }

    public void onClick2(View view) {
        LogUtil.d(TAG, "onClick2");
        finish();
    }

    public void onClick3(View view) {
        LogUtil.d(TAG, "onClick3");
        finish();
    }

    /**
     * Retries only when the device has a network connection and the application reports itself
     * online; either failure shows the same toast and leaves the view as it is. Otherwise it
     * mirrors the initial request in initParam and sets isRefreshable back to true so new results
     * are drawn again.
     */
    public void onRetry(View view) {
        if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
            Toast.makeText(HiApplication.context, R.string.alert_network_error_and_retry, Toast.LENGTH_SHORT).show();
        } else {
            if (!HiApplication.isOnline()) {
                Toast.makeText(HiApplication.context, R.string.alert_network_error_and_retry, Toast.LENGTH_SHORT).show();
            }else {
                resetViewToConverting();

                isRefreshable = true;

                // Same timeout rule as in initParam.
                long timeout = 10000 + asrDuration * TIMES;

                if (timeout > 60000) {
                    timeout = 60000;
                }

                AsrTextLogic.getInstance().requestConvert(asrMd5, asrFid, 0, timeout, false);
            }
        }
    }

    public void onCancel(View view) {
        // finish and cancel
        this.finish();
    }

    /**
     * Receives conversion results from the bus and dispatches on event.result: 200 is final text,
     * 210 partial text, 404 expired, and any other code a failure. A null event is ignored.
     */
    @Subscribe
    public void onVoiceAsrEvent(VoiceAsrEvent event) {
        if(event != null){
            LogUtil.d("otto_event", "asr event.result=" + event.result);
            switch (event.result) {
            case 200: //  成功
                // In mode 0 a final result is taken when this page has no md5 or the md5 matches,
                // ignoring case. Mode 1 requests nothing, so it takes none.
                if (displayMode == 0 && (asrMd5 == null || asrMd5.equalsIgnoreCase(event.md5))) {

                    resetViewToSuccess(event.text, false);
                } else {
                    LogUtil.d("otto_event", "mismatch md5, discard result");
                }

                break;
            case 210: // 部分成功
                // Each partial result schedules the next request with a 1500 delay and
                // partial=true unless a failure or expiry has cleared isRefreshable. The request
                // is sent even when the text below is discarded.
                if (isRefreshable) {

                    long timeout = 10000 + asrDuration * TIMES;

                    if (timeout > 60000) {
                        timeout = 60000;
                    }

                    AsrTextLogic.getInstance().requestConvert(asrMd5, asrFid, 1500, timeout, true);
                }
                if (!StringUtil.isNull(event.text)) {
                    // Partial text needs a non-null md5 that matches ignoring case, unlike the
                    // final branch, which also accepts a null md5; in mode 1 asrMd5 stays null, so
                    // partial text is always dropped there.
                    if (asrMd5 != null && asrMd5.equalsIgnoreCase(event.md5)) {

                        resetViewToSuccess(event.text, true);
                    } else {
                        LogUtil.d("otto_event", "mismatch md5, discard result");
                    }
                }
                break;
            default: // 失败
                // Any code other than 200, 210 and 404 lands here even though default is written
                // before case 404. Clearing isRefreshable first still lets resetViewToFailed draw,
                // since it does not check the flag, and it stops later partial requests and
                // results.
                if (displayMode == 0 && (asrMd5 == null || asrMd5.equalsIgnoreCase(event.md5))) {
                    isRefreshable = false;
                    resetViewToFailed();
                }
                break;
            case 404: // 已过期
                if (displayMode == 0 && (asrMd5 == null || asrMd5.equalsIgnoreCase(event.md5))) {
                    // The expired view is drawn before isRefreshable is cleared; swapping these
                    // two lines would make resetViewToExfired do nothing.
                    resetViewToExfired();
                    isRefreshable = false;
                }
                break;
            }
        }
    }

    /**
     * Returns false when StringUtil.isNull reports asrText empty, so the long press is not
     * consumed; otherwise it opens the copy dialog and consumes the press.
     */
    class CopyOnLongClickListener implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View v) {
            String src;
            src = asrText;
            if (StringUtil.isNull(src)) {
                return false;
            }

            LogUtil.d(TAG, "onLongClick");
            showCopyDialog(TextDetailActivity.this, TextDetailActivity.this.getResources().getString(R.string.translate2text_menutitle_word), src);
            return true;
        }
    }

    /**
     * Lists the copy_strs entries; only position 0 copies str to the clipboard and shows a toast,
     * and every other position does nothing, as does an empty str.
     */
    void showCopyDialog(final Context context, String title, final String str) {
        DialogLogic.getInstance().showListDialog(context, title, getResources().getStringArray(R.array.copy_strs), new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(!TextUtils.isEmpty(str)){
                    switch (i) {
                    case 0:
                        StringUtil.copyToClipboard(context, str);
                        Toast.makeText(context, R.string.qr_diaplay_copy_success, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * 处理回复信息的显示格式
     */
    @SuppressLint("InflateParams")
    private void setReplyContent(ChatInformation chatInformation) {
        // Rebuilds the mode-1 container: one inflated block per reply match, then one per quote
        // match, and finally the leftover text in mContentView. Each match is cut out of a working
        // copy of the text, so only what no pattern matched is formatted as plain content.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CharSequence sysMsg = "";
        String msg = chatInformation.getDisplayMsg();
        // 0 means the current user's own message (right-side background), and 1 means another
        // sender's (left-side background).
        int reverseType = 0;
        // 第一种颜色是自己的回复，另一种颜色是对方的回复
        if (chatInformation.getSenderImid() != AccountUtil.getInstance().getNowUser().imid) {
            reverseType = 1;
        }

        // 用于装载各种item
        mTextViewContainer.removeAllViews();

        // Counts the reply and quote blocks added; any non-zero count left-aligns the remaining
        // text.
        int isFirst = 0 ;
        String groupName = "";
        String groupContent = "";


        // 对于回复的显示
        // 如果需要处理回复信息显示
        if (!TextUtils.isEmpty(msg)) { // 待转化的消息内容不为空
            // 记得转义回去
            if (chatInformation.getMsgType() == 36 || chatInformation.isNewReply()) {
                // Type 36 and new-style replies are unescaped, newlines included, before the
                // patterns run on the text.
                msg = StringUtil.unescapeXmlWithNewlines(msg);
            }
        }

        // 对于回复类的显示进行分类
        Matcher m = MessageUtil.replyPattern.matcher(msg);
        // replyRest shrinks as matches are removed, but the matcher keeps scanning the unchanged
        // msg, so m.start and m.end below index into msg.
        String replyRest = msg;
        while (m.find()) {
            String groupContentList = m.group(1);
            // 找出组的名称以及组的消息内容
            int index = groupContentList.indexOf(";");

            // Split at the first semicolon: abc;hi;there gives name abc and content hi;there.
            // Without a semicolon the name is -- and the whole group is the content.
            if (index != -1) {
                groupName = groupContentList.substring(0, index);
                groupContentList = groupContentList.substring(index + 1);
                groupContent = groupContentList;

            } else {
                groupName = "--";
                groupContent = groupContentList;
            }


            if (!TextUtils.isEmpty(groupContent)) {
                // Group content gets its own unescapeXml pass for the same message types.
                if (chatInformation.getMsgType() == 36 || chatInformation.isNewReply()) {
                    // 新版回复在解析时需要反解析转义
                    groupContent = StringUtil.unescapeXml(groupContent);
                }
            }

            // 设置布局参数
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.chat_reply_item, null);
            LinearLayout replyLayout = (LinearLayout) item.findViewById(R.id.reply_layout);
            if (reverseType != 0) {
                replyLayout.setBackgroundResource(R.drawable.reply_left_bg);
            } else {
                replyLayout.setBackgroundResource(R.drawable.reply_right_bg);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // 设置回复名称及大小
            TextView nameView = (TextView) item.findViewById(R.id.reply_name);
            nameView.setText(getResources().getString(R.string.msg_reply_name, groupName));
            nameView.setVisibility(View.VISIBLE);
            // 设置回复内容及大小
            TextView textView = (TextView) item.findViewById(R.id.reply_content);
            textView.setText(groupContent);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);

            item.setEnabled(false);
            mTextViewContainer.addView(item, layoutParams);
            // replace removes every occurrence of the matched text, not only this one; one leading
            // CRLF or LF left behind is then stripped so the rest does not start with an empty
            // line.
            replyRest = replyRest.replace(msg.substring(m.start(), m.end()), "");
            if (replyRest.startsWith("\r\n")) {
                replyRest = replyRest.substring(2);
            } else if (replyRest.startsWith("\n")) {
                replyRest = replyRest.substring(1);
            }

            // 用于将父容器挤出显示区
            if (reverseType != 0) {
                // 将回复内容的父容器整体内移动到自己显示的位置
                mContentView.setPadding(0, 0, 0, 0);
            }
            isFirst ++;
        }

        // Quotes are searched only in the text left after the reply pass, so text inside a reply
        // block never becomes a quote block.
        m = MessageUtil.quotePattern.matcher(replyRest);
        String quoteRest = replyRest;
        while (m.find()) {
            groupContent = m.group(1);

            // 设置布局参数
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.chat_reply_item, null);
            LinearLayout replyLayout = (LinearLayout) item.findViewById(R.id.reply_layout);
            if (reverseType != 0) {
                replyLayout.setBackgroundResource(R.drawable.reply_left_bg);
            } else {
                replyLayout.setBackgroundResource(R.drawable.reply_right_bg);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // 设置引用名称及大小
            TextView nameView = (TextView) item.findViewById(R.id.reply_name);
            nameView.setText(getString(R.string.quote));
            nameView.setVisibility(View.VISIBLE);
            // 设置引用内容及大小
            TextView textView = (TextView) item.findViewById(R.id.reply_content);
            textView.setText(groupContent);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);

            item.setEnabled(false);
            mTextViewContainer.addView(item, layoutParams);
            // Offsets come from replyRest, the string this matcher scans, while quoteRest is the
            // copy being shortened.
            quoteRest = quoteRest.replace(replyRest.substring(m.start(), m.end()), "");
            if (quoteRest.startsWith("\r\n")) {
                quoteRest = quoteRest.substring(2);
            } else if (quoteRest.startsWith("\n")) {
                quoteRest = quoteRest.substring(1);
            }

            // 用于将父容器挤出显示区
            if (reverseType != 0) {
                // 将回复内容的父容器整体内移动到自己显示的位置
                mContentView.setPadding(0, 0, 0, 0);
            }
            isFirst++;
        }

        if (quoteRest != null) {
            // The leftover text goes through the message's formatText with the reply formatter,
            // and that result is what mContentView shows.
            sysMsg = chatInformation.formatText(ReplyTextFormatter.getInstance(), quoteRest);

        }

        // 设置消息内容
        if (isFirst != 0) {
            mContentView.setGravity(Gravity.LEFT);
        }
        // mContentView is then added to the container after the blocks, so the remaining text
        // appears below them.
        mContentView.setText(sysMsg);
        mContentView.setVisibility(View.VISIBLE);

        // 用于在同一层级进行加入
        mTextViewContainer.addView(mContentView);
        // A tap anywhere in the rebuilt container closes the page.
        mTextViewContainer.setOnClickListener(dismissListener);
    }

    /**
     * Handles the three mode-1 tabs, each building a fresh action around chatInformation; the
     * to-do tab uses the displayed content text, not the raw message.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.tab_collect_icon: {
                SaveToNotesClickListener listener = new SaveToNotesClickListener(this, chatInformation);
                listener.onClick();
            }
            break;
            case R.id.tab_share_icon: {
                ForwardSelectAction forwardSelectAction = new ForwardSelectAction(this, chatInformation);
                forwardSelectAction.onClick();
            }
            break;
            case R.id.tab_todo_icon: {
                // 待办
                ClickDispatcher clickDispatcher = new ClickDispatcher();
                clickDispatcher.createStringAction(37, this, null, mContentView.getText().toString()).onClick();
            }
            break;
            default:
                break;
        }
    }



}
