/*
 * Drives the voice-message panel of a chat screen: it turns touches on the send button into tap or
 * press-and-hold recordings, lays the panel out for the current send mode, and passes recording,
 * sending and playback to AudioMsgPresenter and the shared AudioPlayer. A touch goes through
 * buttonTouchListener into startPress, onSlide and onPressRelease. These start a recording through
 * toggleRecord or end it through handlePressUp and handlePressCancel, while the presenter's side
 * reaches back through onAudioStart, onAudioEnd, setRecognizedText and the slide hint methods.
 * talkState is the shared state: IDLE, then CLICK_RECORDING or PRESS_RECORDING, then EDIT or
 * SENDING, and back to IDLE through cancelRecording or onMsgSendFinish. Views come from ViewStubs
 * on first use, so setAudioLayoutVisible must run before the send button gets touches. The chosen
 * send mode sits in a static field shared by every instance and is also stored in preferences.
 */
package com.baidu.hi.presenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.CheckResult;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioMsgPresenter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.player.AudioPlayer;
import com.baidu.hi.player.PlayCallback;
import com.baidu.hi.utils.AmrCoder;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TipsUtils;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voiceinput.VoiceInputEditActivity;
import com.baidu.hi.widget.LineWaveVoiceView;
import com.baidu.mail.utils.LogUtils;
import com.baidu.speech.mediasdk.RTInterphone;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Acts as the click listener for the send-mode switch and as the change listener for the send-mode
 * radio group. Every other listener is an inner object wired up in initView or
 * setAudioLayoutVisible.
 */
public class AudioViewDelegate implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Send modes. After a recording ends, AUDIO sends or cancels it directly, TEXT goes to editing
     * of the recognized text, and MIX also shows the play toggle before editing. These values are
     * written to the KEY_SEND_SETTING_SELECT preference, so renumbering them changes the meaning
     * of stored settings.
     */
    private static final int VOICE_SEND_MODE_MIX = 1;
    private static final int VOICE_SEND_MODE_AUDIO = 2;
    private static final int VOICE_SEND_MODE_TEXT = 3;

    private static final int COLOR_CANCEL_RED = Color.parseColor("#F96E75");
    private static final int COLOR_HINT_GRAY = Color.parseColor("#FF9A9C9E");
    private static final int COLOR_BLUE = Color.parseColor("#2A88FC");
    private static final int COLOR_PRESSED_BG = Color.parseColor("#EAECEF");

    /**
     * Pixel heights for the text content area, converted from dip once when the class loads, so
     * HiApplication.context must already be set by then.
     */
    private static final int HEIGHT_AUDIO_ONLY = CommonUtils.dip2px(HiApplication.context, 68);
    private static final int HEIGHT_WITH_TEXT = CommonUtils.dip2px(HiApplication.context, 163);

    /**
     * Cached send mode shared by all instances; -1 means not yet read from preferences, and
     * getSendModeFor fills it on first use.
     */
    private static int sendMode = -1;

    /**
     * Marker annotation kept only in source, used to tag talkState; nothing checks its values.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface TalkState {}
    /**
     * Recording lifecycle states held in talkState; only IDLE allows a new recording to start.
     */
    private static final int TALK_STATE_IDLE = 0;
    private static final int TALK_STATE_CLICK_RECORDING = 1;
    private static final int TALK_STATE_PRESS_RECORDING = 2;
    private static final int TALK_STATE_EDIT = 3;
    private static final int TALK_STATE_SENDING = 4;

    final FragmentActivity activity;
    final AudioMsgPresenter audioMsgPresenter;

    View rootView;
    private View textContentArea;
    private View maskLayer;

    private ViewGroup audioOnlyLayout;
    private TextView audioOnlyTimeText;
    private LineWaveVoiceView audioOnlyWaveView;

    private View chatAudioLayout;
    Button sendButton;
    private ImageView arrowImage, statusImage;
    private RadioGroup modeRadioGroup;

    private View audioModeSwitch, switchDivider;

    TextView audioTimeText;
    private LineWaveVoiceView waveView;
    TextView audioInputText;
    CompoundButton playToggle;
    private View countdownTipLayout;
    private ImageView countdownTipImage;
    private TextView countdownTipText;

    /**
     * Current lifecycle state. Touch handling, onAudioEnd and show all branch on it, so it must
     * change before the view updates that read it.
     */
    @TalkState int talkState = TALK_STATE_IDLE;
    /**
     * Set by onAudioStart and cleared when the user ends the recording or the length limit is hit.
     * If it is still true in onAudioEnd, the recording stopped for another reason, and in
     * audio-only mode that recording is cancelled, not sent.
     */
    private boolean recordStarted;

    /**
     * Time of the latest ACTION_DOWN in milliseconds; onPressRelease subtracts it to tell a tap
     * from a hold.
     */
    private long pressTime = -1;
    /**
     * Rejects toggleRecord calls that come within 300 ms of the previous one.
     */
    private final ClickThrottle clickThrottle = new ClickThrottle(300);

    /**
     * Set once a release or tap has been dealt with, so a longPressRunnable still queued from that
     * press does nothing when it fires.
     */
    boolean pressHandled;
    /**
     * Turned off while code unchecks playToggle, so the toggle's listener does not treat the
     * change as a user pause.
     */
    private boolean playToggleListening = true;
    /**
     * Set when the finger lifts; the runnable posted by toggleRecord checks it so a release that
     * comes before recording actually starts ends the session instead of starting the recorder.
     */
    boolean pendingSend;
    /**
     * Playback state filled by decodeAndUpload and read by uploadAudio and its completion
     * callback.
     */
    String audioFormat;
    String audioPath;
    private String audioFileName;

    /**
     * Only stores its collaborators; no view is looked up until initView or setAudioLayoutVisible
     * runs.
     */
    public AudioViewDelegate(@NonNull FragmentActivity activity, AudioMsgPresenter presenter) {
        this.activity = activity;
        this.audioMsgPresenter = presenter;
    }

    /**
     * Swallows every touch on the panel and on the mask so that nothing under them reacts while
     * recording.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener maskTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 完全屏蔽这块区域的触摸事件
            return true;
        }
    };

    /**
     * Returning true for every action keeps the rest of the gesture coming to this listener. DOWN
     * starts the press timing, MOVE reports the finger's height, and UP or CANCEL decides between
     * tap and hold.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    LogUtils.d("AudioViewDelegate", "ACTION_DOWN");
                    setPressBackground(true);
                    startPress();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    onSlide(event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtils.d("AudioViewDelegate", "ACTION_UP | ACTION_CANCEL");
                    setPressBackground(false);
                    onPressRelease(event);
                    break;
            }
            // 完全消费按钮的触摸事件
            return true;
        }
    };

    /**
     * 按住超过点击超时时间后，开始按住录音
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires after the tap timeout; if the finger has not lifted yet, the press is a hold
            // and starts a press recording.
            if (!pressHandled) toggleRecord(true);
        }
    };

    /**
     * Press time is recorded in every state, but the hold check is scheduled only when idle, so
     * pressing during a click recording or in edit mode never starts another recording. The posted
     * runnable is not removed on release; pressHandled is what cancels its effect.
     */
    void startPress() {
        pressTime = System.currentTimeMillis();
        if (talkState == TALK_STATE_IDLE) {
            pressHandled = false;
            rootView.postDelayed(longPressRunnable, ViewConfiguration.getTapTimeout());
        }
    }

    /**
     * Only a hold recording that the presenter still reports as recording and unfinished passes
     * the finger's screen Y to setChatAudioTip.
     */
    void onSlide(float rawY) {
        if (talkState == TALK_STATE_PRESS_RECORDING) {
            if (!audioMsgPresenter.isFinish() && audioMsgPresenter.isRecording()) audioMsgPresenter.setChatAudioTip(rawY);
        }
    }

    /**
     * A hold that ends while IDLE or PRESS_RECORDING after more than the tap timeout is a press
     * release; anything shorter, or in another state, counts as a tap only if it lifts inside the
     * send button. Example with a 100 ms tap timeout: down in IDLE, up after 60 ms inside the
     * button leads to handlePressCancel and a click recording; up after 800 ms leads to
     * handlePressUp. A tap that lifts outside the button is ignored.
     */
    void onPressRelease(MotionEvent event) {
        long duration = System.currentTimeMillis() - pressTime;
        if ((talkState == TALK_STATE_IDLE || talkState == TALK_STATE_PRESS_RECORDING)
                && duration > ViewConfiguration.getTapTimeout()) { // 长按后松手
            handlePressUp();
        } else if (duration < 300000 && CommonUtils.isTouchInside(sendButton, event)) {
            handlePressCancel();
        }
    }

    /**
     * 松手发送
     */
    private void handlePressUp() {
        // pendingSend is set even when the recorder is not running yet, so the runnable posted by
        // toggleRecord ends the session instead of starting a recording nobody is holding.
        pressHandled = true;
        pendingSend = true;
        if (!audioMsgPresenter.isRecording()) {
            LogUtil.d("AudioViewDelegate", "press up (not recording)");
        } else {
            // After a slide up, the panel is hidden at once, before the recorder is told to
            // finish.
            if (slidUp) show(false);
            LogUtil.d("AudioViewDelegate", "press up (recording)");
            // Clearing recordStarted before finishing marks this as a user-ended recording, which
            // lets onAudioEnd send in audio-only mode instead of cancelling.
            recordStarted = false;
            audioMsgPresenter.finishRecording();
            audioMsgPresenter.setRecording(false);
        }
    }

    /**
     * 点按：开始录音、结束录音或发送
     */
    private void handlePressCancel() {
        // A tap means something different per state: from IDLE it starts a click recording, during
        // a click recording it stops it, and in EDIT it sends. Taps during a hold recording or
        // while SENDING are ignored.
        switch (talkState) {
            case TALK_STATE_IDLE:
                LogUtil.d("AudioViewDelegate", "press :: cancel press event");
                // Marks the press as handled so the pending hold check cannot also start a press
                // recording.
                pressHandled = true;
                toggleRecord(false);
                break;
            case TALK_STATE_CLICK_RECORDING:
                recordStarted = false;
                audioMsgPresenter.finishRecording();
                audioMsgPresenter.setRecording(false);
                break;
            case TALK_STATE_EDIT:
                sendRecording();
                break;
        }
    }

    /**
     * 开始录音
     * @param byPress 长按还是短按触发的
     */
    void toggleRecord(boolean byPress) {
        // Only one recording may start from IDLE, and throttled repeats are dropped. Any old temp
        // file and its .wav copy are deleted first, and if either deletion fails the start is
        // abandoned so a previous recording is never reused.
        if (talkState != TALK_STATE_IDLE) return;
        if (clickThrottle.isThrottled()) return; // 点击太快，做下节流
        File audioFile = new File(audioMsgPresenter.getTempPath());
        File audioWavFile = new File(audioMsgPresenter.getTempPath() + ".wav");
        if (audioFile.exists() && !audioFile.delete()) {
            return;
        }
        if (audioWavFile.exists() && !audioWavFile.delete()) {
            return;
        }
        if (audioMsgPresenter.checkAndStartRecord(activity)) {
            LogUtil.d("AudioViewDelegate", String.format("toggleRecord by %s", byPress ? "press" : "click"));
            // The state is set before show runs because show picks its button and hint labels from
            // talkState.
            talkState = byPress ? TALK_STATE_PRESS_RECORDING : TALK_STATE_CLICK_RECORDING;
            pendingSend = false;
            slidUp = false;
            show(true);
            // Starting the recorder is posted so the panel is shown first; if the finger lifted in
            // the meantime, pendingSend makes this end the session with no recording.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingSend) {
                        // 在弹出录音的这段时间内，用户松手。
                        onMsgSendFinish();
                    } else {
                        audioMsgPresenter.startRecording();
                    }
                }
            });
        }
    }

    /**
     * Hides the panel and stops any preview playback, then checks the recording on a posted
     * runnable. Too short or empty gives a toast and a return to IDLE; otherwise the send goes to
     * a worker thread. talkState becomes SENDING right away, before the posted check runs.
     */
    void sendRecording() {
        show(false);
        resetPlayState();
        rootView.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("AudioViewDelegate", "record :: send");
                if (audioMsgPresenter.isRecordShort() || audioMsgPresenter.isAudioFileEmpty()) {
                    CommonUtils.showCustomToastShortRes(R.string.audio_tip_text_short);
                    onMsgSendFinish();
                } else sendRecognizedText(null);
            }
        });
        talkState = TALK_STATE_SENDING;
    }

    @UiThread
    public void initView() {
        // Views are looked up only on the first call; later calls just hide the panel again. If
        // the stub is missing, rootView stays null and the method returns before hiding anything.
        if (rootView == null) {
            ViewStub viewStub = (ViewStub) activity.findViewById(R.id.view_stub_audio_layout);
            if (viewStub == null) {
                LogUtil.w("AudioViewDelegate", "not found view view_stub_audio_layout");
                return;
            }
            rootView = viewStub.inflate();
            rootView.setOnTouchListener(maskTouchListener);

            textContentArea = activity.findViewById(R.id.text_content_area);

            maskLayer = activity.findViewById(R.id.audio_mask_layer);
            maskLayer.setOnTouchListener(maskTouchListener);
            maskLayer.setBackgroundColor(Color.parseColor("#66000000"));

            // Tapping the recognized text opens the edit screen only when nothing is recording,
            // the mode is not audio-only and there is text. The result comes back to the activity
            // under request code 14, so the activity's result handling must use the same code.
            audioInputText = (TextView) rootView.findViewById(R.id.audio_input_text);
            audioInputText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!audioMsgPresenter.isRecording() && getSendMode() != VOICE_SEND_MODE_AUDIO
                            && !TextUtils.isEmpty(audioInputText.getText())) {
                        Intent editIntent = new Intent(activity, VoiceInputEditActivity.class);
                        editIntent.putExtra("voice_result", audioInputText.getText().toString());
                        editIntent.putExtra("KEY_FROM_AUDIO_MSG", true);
                        editIntent.putExtra("VOICE_EDIT_TITLE", audioTimeText.getText().toString());
                        activity.startActivityForResult(editIntent, 14);
                    }
                }
            });

            audioTimeText = (TextView) rootView.findViewById(R.id.audio_time);

            // While recording, the close button asks the presenter to cancel; otherwise it resets
            // the panel directly through cancelRecording.
            rootView.findViewById(R.id.audio_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (audioMsgPresenter.isRecording()) {
                        audioMsgPresenter.cancelRecord();
                    } else {
                        cancelRecording();
                    }
                }
            });

            playToggle = (CompoundButton) rootView.findViewById(R.id.audio_play);
            // Changes made by code are skipped through playToggleListening. Unchecking pauses
            // playback. Checking first tries to resume the temp entry, and only if that fails
            // decodes the file and starts over.
            playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (playToggleListening) {
                        if (!isChecked) stopPlayback();
                        else if (!AudioPlayer.getInstance().restartPlay("audio@temp_id")) decodeAndUpload();
                        else UIEvent.getInstance().send(655464);
                    }
                }
            });

            countdownTipLayout = rootView.findViewById(R.id.countdown_tip_layout);
            countdownTipImage = (ImageView) rootView.findViewById(R.id.countdown_tip_img);
            countdownTipText = (TextView) rootView.findViewById(R.id.countdown_tip);

            waveView = (LineWaveVoiceView) rootView.findViewById(R.id.audio_wave_view);

            audioOnlyLayout = (ViewGroup) rootView.findViewById(R.id.audio_only_layout);
            audioOnlyTimeText = (TextView) rootView.findViewById(R.id.audio_only_time);
            audioOnlyWaveView = (LineWaveVoiceView) rootView.findViewById(R.id.audio_only_wave_view);
        }
        LogUtil.w("AudioViewDelegate", "AudioLayout init finish");
        // Hiding here also runs on repeat calls, so initView doubles as a reset of panel
        // visibility.
        rootView.setVisibility(View.GONE);
    }

    @UiThread
    public void setRecordTime(@NonNull String time) {
        // Both time labels are updated because either the mixed layout or the audio-only layout
        // may be the one on screen.
        if (audioTimeText != null) audioTimeText.setText(time);
        if (audioOnlyTimeText != null) audioOnlyTimeText.setText(time);
    }

    @UiThread
    public void setAudioText(CharSequence text) {
        // Scrolls the enclosing ScrollView to the bottom so the newest text stays visible; the
        // cast requires the text view's direct parent to be a ScrollView.
        if (audioInputText != null) {
            audioInputText.setText(text);
            ((ScrollView) audioInputText.getParent()).fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    @UiThread
    public void setCountdownTip(int seconds) {
        if (countdownTipText != null) {
            countdownTipText.setVisibility(View.VISIBLE);
            countdownTipText.setTextColor(COLOR_CANCEL_RED);
            // Zero or a negative count clears the text but leaves the tip visible; a positive
            // count, such as 10, is formatted into the audio_countdown_tip string.
            countdownTipText.setText(seconds <= 0 ? ""
                    : HiApplication.context.getString(R.string.audio_countdown_tip, seconds));
        }
    }

    @UiThread
    public void setWaveAmplitude(float soundAmplitude) {
        // In voice chat the amplitude is mapped linearly before both waves get it: 40 becomes 7 ×
        // (40 − 36) = 28, 36 becomes 0, and 30 becomes −42.
        if (isAudioSendMode()) soundAmplitude = 7 * (soundAmplitude - 36);
        if (waveView != null) waveView.pushAmplitude(soundAmplitude);
        if (audioOnlyWaveView != null) audioOnlyWaveView.pushAmplitude(soundAmplitude);
    }

    @UiThread
    public void setModeSwitchEnabled(boolean enabled) {
        // Null-checked because the switch exists only after setAudioLayoutVisible has inflated the
        // chat audio layout.
        if (audioModeSwitch != null) audioModeSwitch.setEnabled(enabled);
    }

    @UiThread
    public void setSendEnabled(boolean enabled) {
        // Clickability and enabled state are set together so the button neither reacts nor looks
        // active when disabled.
        if (sendButton != null) {
            sendButton.setClickable(enabled);
            sendButton.setEnabled(enabled);
        }
    }

    @UiThread
    private void applySendModeLayout(int sendMode) {
        // Switches visibility of the wave, time and audio-only views and the status icon, and sets
        // the content area's height. MIX and TEXT differ only in the status icon; AUDIO uses the
        // shorter height.
        if (textContentArea != null) {
            ViewGroup.LayoutParams params = textContentArea.getLayoutParams();
            switch (sendMode) {
                case VOICE_SEND_MODE_MIX:
                    // 语音加文字
                    CommonUtils.setViewsVisible(true, audioTimeText, waveView);
                    CommonUtils.setViewsVisible(false, audioOnlyLayout, playToggle);
                    if (statusImage != null) statusImage.setBackgroundResource(R.drawable.audio_send_mode_hybrid);
                    if (params != null) params.height = HEIGHT_WITH_TEXT;
                    break;
                case VOICE_SEND_MODE_AUDIO:
                    // 纯语音
                    CommonUtils.setViewsVisible(true, audioOnlyLayout);
                    CommonUtils.setViewsVisible(false, audioTimeText, waveView, playToggle);
                    if (statusImage != null) statusImage.setBackgroundResource(R.drawable.audio_send_mode_audio);
                    if (params != null) params.height = HEIGHT_AUDIO_ONLY;
                    break;
                case VOICE_SEND_MODE_TEXT:
                    // 纯文字
                    CommonUtils.setViewsVisible(true, audioTimeText, waveView);
                    CommonUtils.setViewsVisible(false, audioOnlyLayout, playToggle);
                    if (statusImage != null) statusImage.setBackgroundResource(R.drawable.audio_send_mode_text);
                    if (params != null) params.height = HEIGHT_WITH_TEXT;
            }
        }
    }

    @UiThread
    public void show(boolean flag) {
        // Showing creates the views on demand. The presenter's other buttons are disabled while
        // the panel is up, and the mode arrow is hidden. The showing branch uses the countdown and
        // text views directly, so initView must have found its stub.
        if (rootView == null) {
            LogUtil.w("AudioViewDelegate", "AudioLayout show & init");
            initView();
        }
        audioMsgPresenter.setButtonAble(!flag);
        if (sendButton != null) sendButton.setTextColor(Color.BLACK);
        CommonUtils.setViewsVisible(!flag, arrowImage);
        if (!flag) {
            CommonUtils.setViewsVisible(false, rootView, maskLayer);
            if (sendButton != null) sendButton.setText(R.string.audio_send);
        } else {
            setRecordTime(activity.getString(R.string.audio_record_time));
            countdownTipText.setTextColor(Color.BLACK);
            countdownTipLayout.setBackgroundResource(0);
            // Each show clears earlier recognized text in both the view and the presenter in MIX
            // and TEXT. Hold recordings get release-style labels; click recordings get
            // finish-style labels.
            switch (getSendMode()) {
                case VOICE_SEND_MODE_MIX:
                case VOICE_SEND_MODE_TEXT:
                    audioInputText.setText(null);
                    audioMsgPresenter.setAudioText("");
                    CommonUtils.setViewsVisible(false, audioOnlyLayout, countdownTipImage, playToggle);
                    CommonUtils.setViewsVisible(true, audioTimeText, waveView);
                    if (talkState == TALK_STATE_PRESS_RECORDING) {
                        sendButton.setText(R.string.audio_up_edit);
                        countdownTipText.setText(R.string.audio_edit_or_cancel_tips);
                    } else {
                        sendButton.setText(R.string.audio_msg_speak_finish);
                        sendButton.setTextColor(COLOR_BLUE);
                        countdownTipText.setText(R.string.audio_recording);
                    }
                    break;
                case VOICE_SEND_MODE_AUDIO:
                    CommonUtils.setViewsVisible(true, audioOnlyLayout, audioOnlyWaveView);
                    CommonUtils.setViewsVisible(false, audioTimeText, waveView, countdownTipImage, playToggle);
                    if (talkState == TALK_STATE_PRESS_RECORDING) {
                        sendButton.setText(R.string.audio_up);
                        countdownTipText.setText(R.string.audio_send_or_cancel_tips);
                    } else {
                        sendButton.setText(R.string.audio_finish_send);
                        countdownTipText.setText(R.string.audio_recording);
                    }
                    break;
            }
            CommonUtils.setViewsVisible(true, rootView, maskLayer);
        }
    }

    @UiThread
    public void onAudioStart() {
        // Does nothing before the panel exists. It marks the recording as started, runs the wave
        // of whichever layout the mode shows, and keeps the screen on while recording.
        LogUtil.d("AudioViewDelegate", "audio start");
        if (rootView != null) {
            recordStarted = true;
            switch (getSendMode()) {
                case VOICE_SEND_MODE_MIX:
                case VOICE_SEND_MODE_TEXT:
                    waveView.startWave();
                    break;
                case VOICE_SEND_MODE_AUDIO:
                    audioOnlyWaveView.startWave();
                    break;
            }
            keepScreenOn(true);
        }
    }

    @UiThread
    public void onAudioEnd() {
        LogUtil.d("AudioViewDelegate", "audio end");
        // Runs only if a recording state is active, so a late callback after cancel or send is
        // ignored.
        if (!((talkState == TALK_STATE_PRESS_RECORDING) || (talkState == TALK_STATE_CLICK_RECORDING))) {
            LogUtil.w("AudioViewDelegate", "audio end :: nowTalkState is wrong!");
            return;
        }
        // A hold that ended with the finger slid up is a cancel, whatever the mode.
        if (talkState == TALK_STATE_PRESS_RECORDING && slidUp) {
            LogUtil.d("AudioViewDelegate", "audio end :: record end by slide up");
            cancelRecording();
            return;
        }
        // Hitting the length limit counts as a normal finish, so audio-only mode sends what was
        // recorded instead of dropping it.
        if (audioMsgPresenter.isRecordLimitReached()) {
            recordStarted = false;
        }
        // Still marked as started means the recording ended without the user, so the pressed look
        // of the send button is cleared.
        if (recordStarted) {
            LogUtil.d("AudioViewDelegate", "audio end :: record end by interrupt");
            setPressBackground(false);
        }

        // MIX falls through to TEXT on purpose. In audio-only mode a recording that ended without
        // the user is cancelled; one the user ended is sent.
        switch (getSendMode()) {
            case VOICE_SEND_MODE_MIX:
                // 混合模式额外显示播放按钮，再进入编辑
                CommonUtils.setViewsVisible(true, playToggle);
            case VOICE_SEND_MODE_TEXT:
                startEditing();
                break;
            case VOICE_SEND_MODE_AUDIO:
                if (recordStarted) {
                    cancelRecording();
                } else {
                    sendRecording();
                }
                break;
        }
        stopWaves();
        keepScreenOn(false);
    }

    @UiThread
    public void cancelRecording() {
        // Returns to IDLE and undoes all recording-time effects: waves, panel, screen-on flag and
        // preview playback.
        LogUtil.d("AudioViewDelegate", "audio cancel");
        talkState = TALK_STATE_IDLE;
        stopWaves();
        show(false);
        keepScreenOn(false);
        resetPlayState();
    }

    @UiThread
    public void onMsgSendFinish() {
        // Returns to IDLE and hides the panel; it leaves waves and playback untouched, so callers
        // reach it only after those are already stopped or never started.
        LogUtil.d("AudioViewDelegate", "msgSendFinish");
        talkState = TALK_STATE_IDLE;
        show(false);
    }

    @UiThread
    private void stopWaves() {
        // The wave views exist only after initView, and rootView stands in as the check for that.
        if (rootView != null) {
            waveView.stopWave();
            audioOnlyWaveView.stopWave();
        }
    }

    @UiThread
    public void setRecognizedText(@Nullable CharSequence text, boolean send) {
        // The formatted text is shown, scrolled into view and stored in the presenter, which is
        // what a later send uses; with send true the message goes out right away.
        text = ReplyTextFormatter.getInstance().format(text);
        audioInputText.setText(text);
        ((ScrollView) audioInputText.getParent()).fullScroll(ScrollView.FOCUS_DOWN);
        audioMsgPresenter.setAudioText(text);
        if (send) sendRecognizedText(null);
    }

    @AnyThread
    void sendRecognizedText(@Nullable final Runnable onSent) {
        // sendRecord runs on a pool thread with the current mode. Only on success does the main
        // thread hide the panel and run onSent; a failed send leaves the panel as it is.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("AudioViewDelegate", "识别出的文字：" + audioMsgPresenter.getAudioText().toString());
                if (audioMsgPresenter.sendRecord(getSendMode())) {
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            show(false);
                            if (onSent != null) onSent.run();
                        }
                    });
                }
            }
        });
    }

    @CheckResult
    private boolean isShow() {
        // Visible means the panel was created and its root is VISIBLE.
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    @UiThread
    public void hideIfIdle() { // 未在录音时隐藏录音面板
        // Leaves the panel alone while the presenter is still recording.
        if (isShow() && !audioMsgPresenter.isRecording()) show(false);
    }

    private void keepScreenOn(boolean on) { // 录音期间保持屏幕常亮
        // The window is null-checked before setting or clearing FLAG_KEEP_SCREEN_ON.
        if (this.activity.getWindow() != null) {
            if (on) this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @CheckResult
    boolean isAudioSendMode() {
        return audioMsgPresenter.isVoiceChat();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setAudioLayoutVisible(boolean visible, boolean isChat) {
        // The first visible call inflates the chat audio layout, wires the send button's touch
        // listener and applies the mode layout. isChat is read only then: in chat the mode is
        // forced to audio-only and the switch is hidden. Later calls only change visibility.
        if (visible) {
            if (chatAudioLayout == null) { // 首次显示时加载布局
                chatAudioLayout = ((ViewStub) activity.findViewById(R.id.chat_audio_layout)).inflate();
                sendButton = (Button) activity.findViewById(R.id.chat_audio_send);
                switchDivider = activity.findViewById(R.id.audio_switch_divider);
                audioModeSwitch = activity.findViewById(R.id.audio_mode_switch);
                audioModeSwitch.setOnClickListener(this);
                statusImage = (ImageView) activity.findViewById(R.id.press_to_talk_layout_status_img);
                arrowImage = (ImageView) activity.findViewById(R.id.press_to_talk_layout_arrow);
                sendButton.setOnTouchListener(buttonTouchListener);

                applySendModeLayout(getSendModeFor(isChat)); // 初始化模式
                if (isChat) hideAudioModeSwitch();
                else CommonUtils.setViewsVisible(true, audioModeSwitch, switchDivider);
            }
            chatAudioLayout.setVisibility(View.VISIBLE);
        } else {
            if (chatAudioLayout != null) chatAudioLayout.setVisibility(View.GONE);
        }
    }

    private void toggleModeList(boolean expand) {
        // The arrow turns another 180 degrees on every call, whether the list opens or closes.
        if (arrowImage != null) arrowImage.animate().rotation(arrowImage.getRotation() + 180).setDuration(200);
        if (expand) {
            // On first opening, the radio group is inflated and checked to match the current mode
            // before the listener is attached, so the initial check does not fire onCheckedChanged
            // and rewrite the preference.
            if (modeRadioGroup == null) {
                ViewStub viewStub = (ViewStub) activity.findViewById(R.id.audio_send_mode_list);
                View content = viewStub.inflate();
                modeRadioGroup = (RadioGroup) content.findViewById(R.id.audio_mode_radio_group);
                switch (getSendMode()) {
                    case -1:
                    case VOICE_SEND_MODE_AUDIO:
                        modeRadioGroup.check(R.id.audio_send_mode_audio);
                        break;
                    case VOICE_SEND_MODE_MIX:
                        modeRadioGroup.check(R.id.audio_send_mode_mix);
                        break;
                    case VOICE_SEND_MODE_TEXT:
                        modeRadioGroup.check(R.id.audio_send_mode_text);
                }
                applySendModeLayout(getSendMode());
                modeRadioGroup.setOnCheckedChangeListener(this);
            }
            modeRadioGroup.setVisibility(View.VISIBLE);
            modeRadioGroup.requestFocus();
        } else CommonUtils.setViewsVisible(false, modeRadioGroup);
    }

    public boolean isAudioLayoutVisible() {
        // Visible means the layout was created and is VISIBLE.
        return chatAudioLayout != null && chatAudioLayout.getVisibility() == View.VISIBLE;
    }

    int getSendMode() {
        // Voice chat always yields audio-only; otherwise the stored choice is used.
        return getSendModeFor(isAudioSendMode());
    }

    public static int getSendModeFor(boolean isChat) {
        // Read from preferences once, defaulting to audio-only, then served from the static cache.
        // Example: with nothing stored, a non-chat call returns VOICE_SEND_MODE_AUDIO and caches
        // it; a later radio change updates the cache directly.
        if (isChat) return VOICE_SEND_MODE_AUDIO;
        if (sendMode == -1) sendMode = PreferenceUtil.getNotificationIntOrDefault("KEY_SEND_SETTING_SELECT", VOICE_SEND_MODE_AUDIO);
        return sendMode;
    }

    public void dismissModeListOnTouch(MotionEvent event) {
        // Closes the open mode list when a touch lands outside both the switch and the list, in
        // screen coordinates. Touches on the switch are left to onClick, which toggles the list
        // itself.
        if (modeRadioGroup != null && modeRadioGroup.getVisibility() == View.VISIBLE) {
            Rect rect = new Rect();
            audioModeSwitch.getGlobalVisibleRect(rect);
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                modeRadioGroup.getGlobalVisibleRect(rect);
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) toggleModeList(false);
            }
        }
    }

    /**
     * Set by onSlideUpCancelHint, cleared by onSlideDownResetHint and whenever toggleRecord starts
     * a recording; handlePressUp and onAudioEnd read it to turn a release into a cancel.
     */
    private boolean slidUp = false;

    @MainThread
    public void onSlideUpCancelHint() {
        // Only hold recordings react. Audio-only mode changes the button to a release-to-cancel
        // label; MIX and TEXT keep the release-to-edit label, and every mode shows the red cancel
        // tip with its icon.
        if (talkState == TALK_STATE_PRESS_RECORDING) {
            slidUp = true;
            if (getSendMode() == VOICE_SEND_MODE_AUDIO) {
                sendButton.setText(R.string.audio_up_cancel);
                countdownTipText.setText(R.string.audio_tip_text_delete);
                countdownTipText.setTextColor(COLOR_CANCEL_RED);
                countdownTipLayout.setBackgroundResource(R.drawable.chat_audio_cancel_tips_shape);
                countdownTipImage.setVisibility(View.VISIBLE);
            } else if (getSendMode() == VOICE_SEND_MODE_MIX || getSendMode() == VOICE_SEND_MODE_TEXT) {
                sendButton.setText(R.string.audio_up_edit);
                countdownTipText.setText(R.string.audio_tip_text_mix_delete);
                countdownTipText.setTextColor(COLOR_CANCEL_RED);
                countdownTipLayout.setBackgroundResource(R.drawable.chat_audio_cancel_tips_shape);
                countdownTipImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @MainThread
    public void onSlideDownResetHint() {
        // Undoes onSlideUpCancelHint, putting back the normal hold labels, the black tip text and
        // the hidden icon for the current mode.
        if (talkState == TALK_STATE_PRESS_RECORDING) {
            slidUp = false;
            if (getSendMode() == VOICE_SEND_MODE_AUDIO) {
                sendButton.setText(R.string.audio_up);
                countdownTipText.setText(R.string.audio_send_or_cancel_tips);
                countdownTipText.setTextColor(Color.BLACK);
                countdownTipLayout.setBackgroundResource(0);
                countdownTipImage.setVisibility(View.GONE);
            } else if (getSendMode() == VOICE_SEND_MODE_MIX || getSendMode() == VOICE_SEND_MODE_TEXT) {
                sendButton.setText(R.string.audio_up_edit);
                countdownTipText.setText(R.string.audio_edit_or_cancel_tips);
                countdownTipText.setTextColor(Color.BLACK);
                countdownTipLayout.setBackgroundResource(0);
                countdownTipImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The list is closed first. Any id other than audio or text maps to MIX, and the stored
        // and applied value is read back through getSendMode.
        toggleModeList(false);
        switch (checkedId) {
            case R.id.audio_send_mode_audio:
                sendMode = VOICE_SEND_MODE_AUDIO;
                break;
            case R.id.audio_send_mode_text:
                sendMode = VOICE_SEND_MODE_TEXT;
                break;
            default:
                sendMode = VOICE_SEND_MODE_MIX;
                break;
        }
        PreferenceUtil.putNotificationInt("KEY_SEND_SETTING_SELECT", getSendMode());
        applySendModeLayout(getSendMode());
    }

    private void startEditing() {
        LogUtil.d("AudioViewDelegate", "startEdit");
        // Only a just-ended recording can enter editing. Too short or empty gives a toast and a
        // return to IDLE; otherwise EDIT is set, and the next tap on the send button sends the
        // message through handlePressCancel.
        if (talkState == TALK_STATE_CLICK_RECORDING || talkState == TALK_STATE_PRESS_RECORDING) {
            if (audioMsgPresenter.isRecordShort() || audioMsgPresenter.isAudioFileEmpty()) {
                CommonUtils.showCustomToastShortRes(R.string.audio_tip_text_short);
                onMsgSendFinish();
            } else {
                talkState = TALK_STATE_EDIT;
                sendButton.setText(R.string.audio_click_send);
                sendButton.setTextColor(COLOR_BLUE);
                countdownTipText.setText(R.string.audio_edit_text_hint);
                countdownTipText.setTextColor(COLOR_HINT_GRAY);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the mode switch is handled: it opens the list when the list is absent or hidden and
        // closes it otherwise.
        switch (v.getId()) {
            case R.id.audio_mode_switch: // 切换语音发送模式
                toggleModeList(modeRadioGroup == null || modeRadioGroup.getVisibility() != View.VISIBLE);
                break;
        }
    }

    void decodeAndUpload() {
        // Prepares a WAV file for preview and plays it through uploadAudio. AMR is decoded at once
        // into the cache directory under the file's MD5. An existing .wav beside the temp file is
        // reused. Otherwise a pool thread builds the WAV from a .pcm file if one exists, or else
        // from the native decoder, which signals success with 0. If the temp file is missing,
        // nothing happens.
        audioPath = audioMsgPresenter.getTempPath();
        if (new File(audioPath).exists()) {
            audioFileName = FileUtil.getFileMd5(audioPath);
            audioFormat = FileUtil.getFileExtension(audioPath);
            if ("amr".equals(audioFormat)) {
                String amrPath = audioPath;
                audioPath = Constant.AUDIO_CACHE_DIR + audioFileName + ".wav";
                AmrCoder.getInstance().decodeFile(amrPath, audioPath);
                uploadAudio();
            } else {
                final String wavPath = audioPath + ".wav";
                if (new File(wavPath).exists()) {
                    audioPath = wavPath;
                    uploadAudio();
                } else {
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = true;
                            File pcmFile = new File(audioPath + ".pcm");
                            if (pcmFile.exists()) {
                                success = FileUtilsHelper.pcmToWav(pcmFile, new File(wavPath));
                            } else {
                                try {
                                    success = RTInterphone.DecodeStream(audioPath, wavPath) == 0;
                                } catch (UnsatisfiedLinkError e) {
                                    LogUtils.e("AudioViewDelegate", "", e);
                                    success = false;
                                }
                            }
                            LogUtil.w("AudioViewDelegate", "decode wav result: " + success
                                    + ", pcm exist:" + pcmFile.exists());
                            // Playback is tried even after a failed decode; uploadAudio skips
                            // files that are missing or empty.
                            audioPath = wavPath;
                            uploadAudio();
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronized because it runs on the main thread for AMR or an existing WAV, and on a pool
     * thread after decoding. The first callback reports the start of playback. The second clears
     * the shared tag, unchecks the toggle without firing its listener, turns notifications back on
     * and deletes the WAV decoded from AMR.
     */
    synchronized void uploadAudio() {
        File audioFile = new File(audioPath);
        if (audioFile.exists() && audioFile.length() != 0) {
            ChatMessageAdapter.defaultTag = "audio@temp_id";
            AudioPlayer.getInstance().playEntry(ChatMessageAdapter.defaultTag, audioPath, new PlayCallback() {
                @Override
                public void callback(String result) {
                    UIEvent.getInstance().send(655461);
                }
            }, new PlayCallback() {
                @Override
                public void callback(String result) {
                    ChatMessageAdapter.defaultTag = "";
                    if (playToggle != null) {
                        playToggleListening = false;
                        playToggle.setChecked(false);
                        playToggleListening = true;
                    }
                    UIEvent.getInstance().send(655462);
                    NotificationLogic.notifyEnabled = true;
                    if ("amr".equals(audioFormat)) FileUtil.deleteRecursively(new File(audioPath), false);
                }
            }, null, audioPath.endsWith(".wav") ? 0 : 1, false);
        } else {
            // With no playable file, a cached .hd file named by the same MD5 is deleted.
            LogUtil.w("AudioViewDelegate", "audio file not found: " + audioPath);
            FileUtil.deleteFileIfExists(Constant.AUDIO_CACHE_DIR + audioFileName + ".hd");
        }
    }

    synchronized void stopPlayback() {
        // The UI event is sent only if the player reports that it paused the temp entry.
        if (AudioPlayer.getInstance().pausePlay("audio@temp_id")) UIEvent.getInstance().send(655463);
    }

    private synchronized void resetPlayState() {
        // Unchecks the toggle without its listener firing, then stops the player if it reports
        // that it is playing.
        if (playToggle != null) {
            playToggleListening = false;
            playToggle.setChecked(false);
            playToggleListening = true;
        }
        if (AudioPlayer.getInstance().isPlaying()) {
            UIEvent.getInstance().send(655462);
            AudioPlayer.getInstance().stopPlayback(false);
        }
    }

    void setPressBackground(boolean pressed) {
        // The divider is hidden while the button is pressed. This needs sendButton, so
        // setAudioLayoutVisible must have run first.
        CommonUtils.setViewsVisible(!pressed, switchDivider);
        sendButton.setBackgroundColor(pressed ? COLOR_PRESSED_BG : 0);
    }

    public void hideAudioModeSwitch() {
        // Both are null-tolerant through setViewsVisible, so this is safe to call before the
        // layout exists.
        CommonUtils.setViewsVisible(false, audioModeSwitch, switchDivider);
    }

    public void animateTalkStatus(View view) {
        // The status icon is the anchor for the tip, so it needs setAudioLayoutVisible to have
        // inflated the layout.
        TipsUtils.showVoiceInputSwitchTips(activity, statusImage, view);
    }
}
