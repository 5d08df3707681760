/*
 * Runs a hold-to-talk voice input panel: pressing the mic image starts recognition through the
 * shared VoicePresenter, and releasing it stops recognition. Partial and final results are shown
 * appended to the text kept from earlier rounds. voiceStatus moves through START, READY, CANCEL
 * and then EXIT or DISMISS as touch events and recognizer callbacks arrive, and the callbacks read
 * it to decide whether to release the recognizer or ignore late events. oldResult holds the
 * committed text that each new round appends to, and showType picks between a clear-and-send
 * layout and an edit-pen layout. init must run first, and the result and lifecycle callbacks
 * return early until the views exist.
 */
package com.baidu.hi.common.chat.viewstub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.kpswitch.helper.KeyboardViewHelper;
import com.baidu.hi.presenter.VoicePresenter;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.voiceinput.VoiceEventListener;
import com.baidu.hi.voiceinput.VoiceInputEditActivity;
import com.baidu.hi.voiceinput.VoiceInputCallback;
import com.baidu.hi.voiceinput.VoiceInputStatistics;
import com.baidu.hi.voiceinput.VoiceResultHandler;
import com.baidu.hi.voiceinput.VoiceStatus;
import com.baidu.hi.widget.SpeechView;

public class VoiceInputStubView implements View.OnClickListener,
        View.OnTouchListener, IVoiceInputStubCallBack, VoiceEventListener {
    /**
     * Starts at EXIT so that an ACTION_UP or ACTION_CANCEL arriving before any press does not stop
     * the recognizer.
     */
    VoiceStatus voiceStatus = VoiceStatus.EXIT;
    private View voiceInputStub;

    private View voiceCover;

    private TextView pressSayText;

    private View operation;

    private SpeechView speechCircleView;

    private ImageView voiceMicImage;

    /**
     * Committed text from finished rounds. It is shown before any new partial or final text,
     * rebuilt by onAsrExit and setResultText, and cleared to "" by resetViews.
     */
    private CharSequence oldResult = "";

    private RotateAnimation loadingAnimation;

    TextView voiceResultText;

    private View voiceBackground;

    private TextView voiceClearText;

    private TextView voiceSendButton;

    private View closeView;

    private Activity activity;

    VoiceInputCallback voiceListener;

    private boolean coverEnabled = true;

    /**
     * Stays false until reset() is called. Its negation is passed as the second argument to
     * VoicePresenter.start, so later rounds pass false.
     */
    private boolean voiceStarted;

    private String sendButtonText;

    //设置voiceInput 启动params参数 (JSON)
    private String voiceParams ;

    /**
     * Built around this instance and set as the presenter's listener each time startVoice runs.
     */
    private final VoiceResultHandler voiceCallBack = new VoiceResultHandler(this);

    /**
     * Changed only by showByType. TYPE_CLEAR_RESULT_SHOW enables the cover, the clear label and
     * tap-to-edit on the result text.
     */
    IVoiceInputStubCallBack.SHOW_TYPE showType = IVoiceInputStubCallBack.SHOW_TYPE.TYPE_CLEAR_RESULT_SHOW;

    /**
     * Bound to the main looper, so the delayed hint update in startVoice runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @SuppressLint("CutPasteId")
    private void setupViews(int height) {
        if (voiceInputStub == null) {
            voiceInputStub = activity.findViewById(R.id.voice_input_bg_stub);

            if (voiceInputStub instanceof ViewStub) {
                View view = ((ViewStub) voiceInputStub).inflate();

                voiceBackground = view.findViewById(R.id.voice_input_bg_stub);
                voiceCover = view.findViewById(R.id.cover);
                operation = view.findViewById(R.id.operation);
                speechCircleView = (SpeechView) view
                        .findViewById(R.id.voice_input_circle_view);
                voiceMicImage = (ImageView) view.findViewById(R.id.voice_input_image);
                voiceResultText = (TextView) view.findViewById(R.id.voice_input_result);
                voiceClearText = (TextView) view.findViewById(R.id.voice_input_clear_keyboard);
                voiceSendButton = (TextView) view.findViewById(R.id.voice_input_msg_send);
                pressSayText = (TextView) view.findViewById(R.id.press_say);
                closeView = view.findViewById(R.id.close);

            } else {
                voiceBackground = activity.findViewById(R.id.voice_input_bg_stub);
                voiceCover = activity.findViewById(R.id.cover);
                operation = activity.findViewById(R.id.operation);
                speechCircleView = (SpeechView) activity
                        .findViewById(R.id.voice_input_circle_view);
                voiceMicImage = (ImageView) activity
                        .findViewById(R.id.voice_input_image);
                voiceResultText = (TextView) activity
                        .findViewById(R.id.voice_input_result);
                voiceClearText = (TextView) activity
                    .findViewById(R.id.voice_input_clear_keyboard);
                voiceSendButton = (TextView) activity
                    .findViewById(R.id.voice_input_msg_send);
                pressSayText = (TextView) activity.findViewById(R.id.press_say);
                closeView = activity.findViewById(R.id.close);
                resetViews();
            }

        } else {
            resetViews();
        }

        int layoutHeight;

        // A height of 0 falls back to 140 dp converted to pixels, so init(activity, 0, l) gives
        // the operation area dpToPx(140f); any other value is used as pixels directly.
        if (height == 0) {
            layoutHeight = CommonUtils.dpToPx(140f);
        } else {
            layoutHeight = height;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutHeight);

        operation.setLayoutParams(layoutParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    void resetViews() {
        oldResult = "";
        voiceCover.setVisibility(View.GONE);
        voiceResultText.setText(null);
        voiceResultText.setHint(R.string.voice_result_tips);
        voiceClearText.setVisibility(View.GONE);
        voiceClearText.setText(null);
        voiceClearText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_pen_bg, 0, 0, 0);
        voiceBackground.setVisibility(View.VISIBLE);
        voiceSendButton.setVisibility(View.GONE);
        voiceResultText.setOnClickListener(null);
        pressSayText.setVisibility(View.VISIBLE);
        // Re-attaches the mic touch listener, because onTouch detaches it on release to block new
        // presses while recognition is stopping.
        voiceMicImage.setOnTouchListener(this);
        stopLoading();
        speechCircleView.stop();
        speechCircleView.destroyDrawingCache();
        VoiceInputStatistics.getInstance().resetSession();
    }

    @Override
    public void showByType(IVoiceInputStubCallBack.SHOW_TYPE type) {
        if (voiceBackground != null) {
            showType = type;

            if (showType != IVoiceInputStubCallBack.SHOW_TYPE.TYPE_CLEAR_RESULT_SHOW) {
                if (voiceListener != null) {
                    voiceSendButton.setVisibility(voiceListener.hasVoiceResult() ? View.VISIBLE : View.GONE);

                    if (!TextUtils.isEmpty(sendButtonText)) {
                        voiceSendButton.setText(sendButtonText);
                    }
                }

                voiceClearText.setVisibility(View.VISIBLE);
                voiceResultText.setVisibility(View.GONE);
                closeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showResultText(String text) {
        // Only stored here; the label is applied whenever the send button is next shown with a
        // non-empty value.
        sendButtonText = text;
    }

    @Override
    public void reset() {
        voiceStarted = true;
    }

    @Override
    public void setResultVisible(boolean resultVisible) {
        if (voiceBackground != null) {
            if (resultVisible) {
                voiceSendButton.setVisibility(View.VISIBLE);
            } else {
                voiceSendButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setVoiceInputParams(String params) {
        this.voiceParams = params;
    }

    @Override
    public void init(Activity activity, int voiceCircleHeight, final VoiceInputCallback voiceInputListener) {
        this.activity = activity;
        voiceListener = voiceInputListener;
        setupViews(voiceCircleHeight);
        KeyboardViewHelper.prepare(voiceResultText);
        initListener();
    }

    @Override
    public void setSpeaking(Boolean enable) {
        coverEnabled = enable;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        voiceMicImage.setOnTouchListener(this);

        voiceClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // In clear mode this button clears the result after logging; in the other modes it
                // closes the panel, the same as the close view.
                if (showType == IVoiceInputStubCallBack.SHOW_TYPE.TYPE_CLEAR_RESULT_SHOW) {
                    VoiceInputStatistics.getInstance().logAction(0,
                            2, 0);
                    resetViews();
                } else {
                    setListening(true);
                }
            }
        });

        voiceSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The listener can return false to skip the logging and reset. With no listener,
                // the default action always runs.
                boolean defaultAction = true;

                if (voiceListener != null) {
                    defaultAction = voiceListener.onMsgSender(voiceResultText.getText().toString());
                }

                if (defaultAction) {
                    VoiceInputStatistics.getInstance().logAction(0, 4,
                            voiceResultText.getText().length());
                    VoiceInputStatistics.getInstance().logSentText(voiceResultText.getText().toString());
                    resetViews();
                }
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setListening(true);
            }
        });
    }

    private void startLoading() {
        // Creates a new animation on each call that spins the loading icon around its own centre
        // at one turn per 800 ms without end. stopLoading cancels only the most recent one.
        voiceMicImage.setImageResource(R.drawable.voice_input_loading);
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setDuration(800);
        voiceMicImage.startAnimation(loadingAnimation);
    }

    private void stopLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.cancel();
        }

        voiceMicImage.setImageResource(R.drawable.voice_input_button);
    }

    private void startVoice(String params) {
        // Blank params leave an empty object, so app_id, pid, app_key and url are all passed to
        // start as null.
        JSONObject paramsJsonobject = new JSONObject();
        if (StringUtil.hasNonBlankText(params)) {
            paramsJsonobject = JSON.parseObject(params);
        }
        VoicePresenter.getInstance(HiApplication.context).setListener(voiceCallBack);
        VoicePresenter.getInstance(HiApplication.context).setContinuous(false);
        Activity activity = this.activity;
        VoicePresenter.getInstance(HiApplication.context).start(activity, !voiceStarted,
                paramsJsonobject.getString("app_id"),
                paramsJsonobject.getString("pid"),
                paramsJsonobject.getString("app_key"),
                paramsJsonobject.getString("url"));

        // The cover is shown only in clear mode and only while setSpeaking has not turned
        // coverEnabled off.
        if (showType == IVoiceInputStubCallBack.SHOW_TYPE.TYPE_CLEAR_RESULT_SHOW && coverEnabled) {
            voiceCover.setVisibility(View.VISIBLE);
        }

        pressSayText.setVisibility(View.GONE);
        voiceClearText.setVisibility(View.GONE);
        voiceSendButton.setVisibility(View.GONE);

        if (voiceListener != null) {
            voiceListener.onVoiceStart();
        }

        startLoading();

        // Tapping the result text is disabled while recording, so the edit screen cannot open in
        // the middle of recognition. restoreState or setResultText turns it back on.
        voiceResultText.setOnClickListener(null);

        // If onReady has not yet moved the status past START after 500 ms, the hint switches to
        // the preparing text; otherwise nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (voiceStatus == VoiceStatus.START) {
                    voiceResultText.setHint(R.string.voice_result_preparing);
                }
            }
        }, 500);

    }

    @Override
    public void setListening(final boolean autoShowKeyBoard) {
        if (voiceBackground != null && isShow()) {
            resetViews();
            voiceStatus = VoiceStatus.DISMISS;
            VoicePresenter.getInstance(HiApplication.context).release();
            voiceBackground.setVisibility(View.GONE);

            if (voiceListener != null) {
                voiceListener.dismissBoardListener(autoShowKeyBoard);
            }
        }
    }

    @Override
    public boolean isShow() {
        return voiceBackground != null && voiceBackground.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setResultText(CharSequence text) {
        if (voiceBackground != null) {

            resetViews();
            oldResult = (text == null ? "" : ReplyTextFormatter.getInstance().format(text));
            voiceResultText.setText(oldResult);
            ((ScrollView) voiceResultText.getParent()).fullScroll(View.FOCUS_DOWN);
            if (!TextUtils.isEmpty(text)) {
                voiceClearText.setVisibility(View.VISIBLE);
                voiceSendButton.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(sendButtonText)) {
                    voiceSendButton.setText(sendButtonText);
                }

                // In clear mode the clear button shows a text label with no icon, and tapping the
                // result opens the editor; other modes keep the pen icon.
                if (showType == IVoiceInputStubCallBack.SHOW_TYPE.TYPE_CLEAR_RESULT_SHOW) {
                    voiceResultText.setOnClickListener(this);
                    voiceClearText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    voiceClearText.setText(R.string.button_empty);
                } else {
                    voiceClearText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_pen_bg, 0, 0, 0);
                    voiceClearText.setText(null);
                }
            }

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void restoreState() {
        if (showType == IVoiceInputStubCallBack.SHOW_TYPE.TYPE_CLEAR_RESULT_SHOW) {

            if (TextUtils.isEmpty(oldResult)) {
                resetViews();
            } else {
                voiceResultText.setOnClickListener(this);
                voiceClearText.setVisibility(View.VISIBLE);
                voiceClearText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                voiceClearText.setText(R.string.button_empty);
                voiceSendButton.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(sendButtonText)) {
                    voiceSendButton.setText(sendButtonText);
                }
            }
        } else {
            voiceClearText.setVisibility(View.VISIBLE);
            voiceClearText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_pen_bg, 0, 0, 0);
            voiceClearText.setText(null);

            if (voiceListener != null) {
                voiceSendButton.setVisibility(voiceListener.hasVoiceResult() ? View.VISIBLE : View.GONE);
            }

            if (!TextUtils.isEmpty(sendButtonText)) {
                voiceSendButton.setText(sendButtonText);
            }
        }

        stopLoading();
        pressSayText.setVisibility(View.VISIBLE);
        speechCircleView.stop();
        speechCircleView.destroyDrawingCache();
        voiceMicImage.setOnTouchListener(this);
        voiceResultText.setText(oldResult);
    }

    @Override
    public void onPartialResult(CharSequence text) {
        if (voiceBackground != null) {

            if (voiceListener != null) {
                voiceListener.onTempVoice(text);
            }

            voiceResultText.setText(new SpannableStringBuilder(oldResult).append(text));
            ((ScrollView) voiceResultText.getParent()).fullScroll(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onFinalResult(CharSequence text, String recordId) {
        if (voiceBackground != null) {

            if (voiceListener != null) {
                voiceListener.onResultVoice(text);
            }

            voiceResultText.setText(new SpannableStringBuilder(oldResult).append(text));
            ((ScrollView) voiceResultText.getParent()).fullScroll(View.FOCUS_DOWN);

            VoiceInputStatistics.getInstance().logResult(text.toString(), recordId);
        }

    }

    @Override
    public void onAsrFinishSuccess() {
        if (voiceBackground != null) {
            LogUtil.D("VoiceInputStubCallBackImpl", "--asrFinishSuccess--" + voiceStatus);

            if (voiceStatus == VoiceStatus.CANCEL) {
                VoicePresenter.getInstance(HiApplication.context).release();
            }
        }
    }

    @Override
    public void onAsrFinishError(final int errtype, String errDesc) {
        if (voiceBackground != null) {
            voiceStatus = VoiceStatus.EXIT;
            restoreState();
            CommonUtils.showToast(errDesc);
        }
    }

    @Override
    public void onAsrExit() {
        if (voiceBackground != null && voiceStatus != VoiceStatus.DISMISS) {

            voiceStatus = VoiceStatus.EXIT;

            oldResult = ReplyTextFormatter.getInstance().format(voiceResultText.getText());
            restoreState();

            if (voiceListener != null) {
                voiceListener.onExist();
            }
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onReady() {
        if (voiceBackground != null && voiceStatus == VoiceStatus.START) {
            voiceStatus = VoiceStatus.READY;
            voiceResultText.setHint(R.string.voice_result_ready);
            speechCircleView.start();

            stopLoading();
        }
    }

    @Override
    public void onAudioData(byte[] data) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_input_result:
                VoiceInputStatistics.getInstance().logAction(0, 3, 0);

                Intent intent = new Intent(activity, VoiceInputEditActivity.class);
                intent.putExtra("voice_result", voiceResultText.getText().toString());
                activity.startActivityForResult(intent, 13);
                break;

            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下时，直接开启语音识别.

                VoiceInputStatistics.getInstance().logAction(0, 1, 0);
                voiceStatus = VoiceStatus.START;
                startVoice(voiceParams);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL://异常情况取消.
                // Release while a round is active (any status but EXIT) marks CANCEL and detaches
                // the listener until restoreState or resetViews re-attaches it. The spinner then
                // shows while the presenter stops and the final callbacks arrive.
                if (voiceStatus != VoiceStatus.EXIT) {
                    voiceStatus = VoiceStatus.CANCEL;
                    voiceCover.setVisibility(View.GONE);
                    voiceMicImage.setOnTouchListener(null);
                    startLoading();

                    speechCircleView.stop();
                    speechCircleView.destroyDrawingCache();

                    VoicePresenter.getInstance(HiApplication.context).stop();

                }

                break;
            default:
                break;
        }

        return true;
    }
}
