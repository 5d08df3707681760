/*
 * Runs the call screen for the current ConferenceCall held by the InCallPresenter singleton. It
 * registers itself with that presenter in onStart and reports whether it is in the foreground from
 * onResume and onPause. Four fragments (call card, answer, call buttons, conference members) are
 * created in initializeInCall and attached once by initFragment. updateUiLayout then picks which
 * of their containers are visible from the call state. The presenter pushes callee failures,
 * network status and free-data status back in, which appear as toasts or as two overlay text views
 * that StatusHandler hides later. finish and onBackPressed are overridden so that some live-call
 * states keep the screen open.
 */
package com.baidu.hi.voice.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.conference.StatusNotify;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Main Voice Activity (call screen).
 */
public class InCallActivity extends BaseActivity {
    private static final String TAG = "InCallActivity";
    /**
     * Message codes handled by StatusHandler; each one hides one of the two overlay text views.
     */
    private static final int HIDESTATUS = 0;
    private static final int HIDE_FREE_DATA_TIPS = 1;
    /**
     * Used by splitName as a limit on accumulated characters, not on the number of names.
     */
    private static final int MOST_NAME_NUM = 20;
    /**
     * Posts the delayed hide messages; it holds the activity weakly, so a queued message cannot
     * keep a destroyed screen alive.
     */
    final StatusHandler mHandler = new StatusHandler(this);

    /**
     * The four fragments are created in initializeInCall and added by initFragment under fixed
     * tags.
     */
    private VoiceCallCardFragment mCallCardCorpFragment;

    private CallButtonFragment mCallButtonFragment;
    private AnswerFragment mAnswerFragment;

    /**
     * Looked up in initFragment; a non-null callButtonContainer is what tells initFragment it has
     * already run for this instance.
     */
    private FrameLayout callCardContainer;
    private FrameLayout callButtonContainer;
    private FrameLayout answerContainer;
    private FrameLayout conferenceMemberContainer;

    /**
     * Backs the list_no_ring_callee ListView wired in initializeInCall, so it must exist before
     * that call.
     */
    private ArrayAdapter<String> calleeStateAdapter;
    TextView mStatusTv;
    TextView mFreeDataTips;
    RelativeLayout calleeStateLayout;

    private ConferenceFragment mConferenceFragment;
    /**
     * A non-null value counts as a pending error dialog, and finish checks for it.
     */
    private AlertDialog mDialog;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.setCustomizeNaviBar(R.id.main_root);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Lets the call screen appear over the lock screen and wake the device, and ignores
        // accidental cheek touches on the display.
        int flags = WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD    //被键盘锁定的屏幕
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        if (call != null && call.getState() == ConferenceCall.CallState.INCOMING) {
            // For a ringing incoming call, the screen is also kept on so the user can answer.
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;   //亮着屏幕
        } else if (call == null) {
            // With no current call there is nothing to show. super.onCreate must still run before
            // the activity finishes, and the user is sent to MainActivity instead. The overridden
            // finish lets this through because call is null.
            super.onCreate(icicle);
            StatusBarNotifier.clearInCallNotification(this);
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
            return;
        }

        // Handles the notification_hangup extra on a fresh launch; onNewIntent does the same when
        // the activity already exists.
        boolean isFromNotification = getIntent().getBooleanExtra("notification_hangup", false);
        if (isFromNotification) {
            InCallPresenter.getInstance().backToCallOrMain(this);
        }

        getWindow().addFlags(flags);
        // requestWindowFeature must run before the content view is installed, so it precedes
        // super.onCreate, after which the views below can be found.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(icicle);

        // Created before initializeInCall, which attaches it to the list.
        calleeStateAdapter = new ArrayAdapter<String>(this, R.layout.voice_callee_state_item_layout, R.id.voice_callee_state_item);
        initializeInCall();
        // Makes the hardware volume keys adjust the voice-call stream while this screen is
        // showing.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        mStatusTv = (TextView) findViewById(R.id.voic_incall_screen_status_tv);
        mFreeDataTips = (TextView) findViewById(R.id.free_data_tips_in_voip);
        // Raises the two overlay texts above the fragment containers so they stay visible.
        mStatusTv.bringToFront();
        mFreeDataTips.bringToFront();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here means the presenter can push updates from the moment the screen becomes
        // visible; updateUiLayout returns early if there is no call.
        InCallPresenter.getInstance().setInCallActivity(this);
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        updateUiLayout(call);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().onInCallUiShowing(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InCallPresenter.getInstance().onInCallUiShowing(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the presenter's reference unless both the top and second activities reported by
        // BaseActivity are InCallActivity instances, that is, unless another instance of this
        // screen remains on the stack.
        if (getSecondActivity() == null ||
                !(getSecondActivity() instanceof InCallActivity) ||
                !(getTopActivity() instanceof InCallActivity)) {
            InCallPresenter.getInstance().setInCallActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        LogUtil.voip(TAG, "finish");
        final ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        LogUtil.voip(TAG, "hasPendingErrorDialog: " + hasPendingErrorDialog());
        if (call == null) {
            LogUtil.voip(TAG, "call is null");
        } else {
            LogUtil.voip(TAG, "call state: " + call.getState());
        }
        // The finish request is ignored while a call exists that is not DISCONNECTED and any of
        // these is true: an error dialog is pending, the answer fragment is missing, or it is
        // showing. For example, an incoming call with the answer panel up stays on screen, and
        // once the call reaches DISCONNECTED finish goes through.
        if (((hasPendingErrorDialog() || mAnswerFragment == null || mAnswerFragment.isShowing())
                && call != null) && call.getState() != ConferenceCall.CallState.DISCONNECTED) {
            // do nothing
        } else {
            LogUtil.voip(TAG, "super finish");
            super.finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.voice_incall_screen;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        // BaseActivity's handler hook is unused here; delayed UI work goes through mHandler.
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent);
        boolean isFromNotification = intent.
                getBooleanExtra("notification_hangup", false);
        if (isFromNotification) {
            InCallPresenter.getInstance().backToCallOrMain(this);
        }
    }

    @Override
    public void onBackPressed() {
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        // Back is swallowed while a call is ringing, so the user must answer or decline.
        if (call != null && call.getState() == ConferenceCall.CallState.INCOMING) {
            LogUtil.voip(TAG, "Consume Back press for an inconing call");
        } else {
            // A call still probing the network is marked DISCONNECTED first, so the next check
            // releases it. This order matters, because releasing depends on the state set here.
            if (call != null && call.getState() == ConferenceCall.CallState.NETWORK_PROBING) {
                call.setState(ConferenceCall.CallState.DISCONNECTED);
            }
            if (call != null && call.getState() == ConferenceCall.CallState.DISCONNECTED) {
                InCallPresenter.getInstance().releaseCall();
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 拦截拨号键
        return keyCode == KeyEvent.KEYCODE_CALL || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public CallButtonFragment getCallButtonFragment() {
        return mCallButtonFragment;
    }

    /**
     * Safe to call repeatedly. It does nothing without a call or once the containers are set, and
     * each tag check stops a fragment already known to the FragmentManager from being added twice.
     * commit is asynchronous, so the fragments attach after this method returns.
     */
    private void initFragment(ConferenceCall call) {
        if (call == null) {
            return;
        }
        if (null != callButtonContainer) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        callCardContainer = (FrameLayout)findViewById(R.id.call_card_container);
        callButtonContainer = (FrameLayout)findViewById(R.id.call_button_container);
        answerContainer = (FrameLayout)findViewById(R.id.answer_container);
        conferenceMemberContainer = (FrameLayout)findViewById(R.id.conference_member_container);
        
        if (null == fragmentManager.findFragmentByTag("CallCardCorpFragment")) {
            transaction.add(R.id.call_card_container, mCallCardCorpFragment, "CallCardCorpFragment");
        }

        if (null == fragmentManager.findFragmentByTag("AnswerFragment")) {
            transaction.add(R.id.answer_container, mAnswerFragment, "AnswerFragment");
        }

        if (null == fragmentManager.findFragmentByTag("CallButtonFragment")) {
            transaction.add(R.id.call_button_container, mCallButtonFragment, "CallButtonFragment");
        }

        if (null == fragmentManager.findFragmentByTag("ConferenceFragment")) {
            transaction.add(R.id.conference_member_container,
                    mConferenceFragment, "ConferenceFragment");
        }
        transaction.commit();
    }

    /**
     * 更新主页面显示布局
     */
    public void updateUiLayout(ConferenceCall call) {
        LogUtil.voip(TAG, "updateUiLayout");
        if (call == null) {
            return;
        }
        // The call is non-null here, so initFragment has set the containers that the lines below
        // use.
        initFragment(call);
        // Everything is hidden first, then each branch shows only what its state needs, so no
        // container stays visible from an earlier state.
        callCardContainer.setVisibility(View.INVISIBLE);
        callButtonContainer.setVisibility(View.INVISIBLE);
        answerContainer.setVisibility(View.INVISIBLE);
        conferenceMemberContainer.setVisibility(View.INVISIBLE);
        
        ConferenceCall.CallState state = call.getState();
        // 呼入时
        if (state == ConferenceCall.CallState.INCOMING) {
            callCardContainer.setVisibility(View.VISIBLE);
            answerContainer.setVisibility(View.VISIBLE);
            callButtonContainer.setVisibility(View.INVISIBLE);

        } else if (state == ConferenceCall.CallState.CONNECTED && !call.isDoubleOrPassive()) {
            callCardContainer.setVisibility(View.VISIBLE);
            conferenceMemberContainer.setVisibility(View.VISIBLE);
            callButtonContainer.setVisibility(View.VISIBLE);
        } else if (state == ConferenceCall.CallState.ACTIVE) {
            callCardContainer.setVisibility(View.VISIBLE);
            if (!call.isDoubleOrPassive()) {
                conferenceMemberContainer.setVisibility(View.VISIBLE);
            }
            callButtonContainer.setVisibility(View.VISIBLE);
        } else {// 其他状态
            callCardContainer.setVisibility(View.VISIBLE);
            callButtonContainer.setVisibility(View.VISIBLE);
        }

        // HolyCardLogic.isFree is consumed once: it is reset to false, then the not-holy-card tip
        // is shown, because status false with isVIP true selects that text and schedules it to
        // hide after 10 seconds.
        if (HolyCardLogic.getInstance().isFree && mFreeDataTips != null) {
            HolyCardLogic.getInstance().isFree = false;
            onFreeDataStatusChanged(false, false, true);

        }
    }

    private void initializeInCall() {
        calleeStateLayout = (RelativeLayout) findViewById(R.id.callee_state_layout);
        Button button = (Button) findViewById(R.id.btn_close);
        ListView listView = (ListView) findViewById(R.id.list_no_ring_callee);
        listView.setAdapter(calleeStateAdapter);
        // The close button only hides the callee-state overlay; its list contents stay as they
        // are.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calleeStateLayout.setVisibility(View.GONE);
            }
        });

        // Fragments are created only when missing, so each field keeps one instance for the life
        // of the activity.
        if (mCallCardCorpFragment == null){
            mCallCardCorpFragment = new VoiceCallCardFragment();
        }

        if (mConferenceFragment == null) {
            mConferenceFragment = new ConferenceFragment();
        }

        if (mCallButtonFragment == null) {
            mCallButtonFragment = new CallButtonFragment();
        }

        if (mAnswerFragment == null) {
            mAnswerFragment = new AnswerFragment();
        }
        
        // onCreate reaches this only when a call exists, so the fragments are normally attached
        // here, before onStart's updateUiLayout.
        initFragment(InCallPresenter.getInstance().getCurrentCall());
    }

    /**
     * Adds or clears the dismiss-keyguard window flag.
     *
     * @param dismiss If true the flag is added, otherwise it is cleared.
     */
    public void dismissKeyguard(boolean dismiss) {
        if (dismiss) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**  Shows the conference panel. */
    public void displayConferencePanel(boolean isShown) {
        // Passing false leaves the panel as it is; this method never hides it.
        if (isShown) {
            mConferenceFragment.setVisible(true);
        }
    }

    private boolean hasPendingErrorDialog() {
        return mDialog != null;
    }

    /** Dismisses the pending error dialog and resets the answer panel. */
    public void dismissPendingDialogs() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // The answer panel is reset even when no dialog was pending. mAnswerFragment is set in
        // initializeInCall, which runs only when onCreate found a call.
        mAnswerFragment.reset();
    }

    /**
     * Sorts members by state code into three buckets (6, 5 and 8), each with a count and a list of
     * names joined by "、"; members with any other state are ignored. Each non-empty bucket
     * produces its own toast. A null list throws, and an empty list shows nothing.
     */
    public void showCalleeState(List<ConferenceMember> calleeStateList) {
        int offLineNum = 0;
        int notOnLineNum = 0;
        int lowVersionNum = 0;
        StringBuilder offlineNames = new StringBuilder();
        StringBuilder lowVersionNames = new StringBuilder();
        StringBuilder networkBanNames = new StringBuilder();

        if (calleeStateList.size() >= 1) {
            for (ConferenceMember member : calleeStateList) {
                if (member.getState() == 6) {
                    // 被叫低版本
                    lowVersionNum++;
                    String name = member.getName();
                    // For state 6, a member without a name is still counted but adds no text.
                    // States 5 and 8 fall back to phoneNumber instead.
                    if (!TextUtils.isEmpty(name)){
                        lowVersionNames.append(name).append("、");
                    }
                } else if (member.getState() == 5) {
                    offLineNum++;
                    String name = member.getName();
                    if (TextUtils.isEmpty(name)){
                        name = member.phoneNumber;
                    }
                    offlineNames.append(name).append("、");
                } else if (member.getState() == 8) {
                    notOnLineNum++;
                    String name = member.getName();
                    if (TextUtils.isEmpty(name)){
                        name = member.phoneNumber;
                    }
                    networkBanNames.append(name).append("、");
                }
            }

            // With a single name, the trailing "、" is dropped before the text is joined. With
            // several names, they go through splitName, which still leaves a trailing "、", and
            // then into the error_all_failed format with the count and suffix string.
            if (offLineNum == 1){
                CommonUtils.showCustomToastShort(offlineNames.deleteCharAt(offlineNames.length() - 1)
                        + getString(R.string.error_one_failed) + getString(R.string.error_internal_phone));
            } else if (offLineNum > 1) {
                offlineNames = splitName(offlineNames);
                CommonUtils.showCustomToastShort(
                        getString(R.string.error_all_failed, offlineNames, offLineNum,
                                getString(R.string.error_internal_phone)));
            }

            // 被叫版本过低
            if (lowVersionNum == 1 && lowVersionNames.length() > 0){
                CommonUtils.showCustomToastShort(lowVersionNames.
                        deleteCharAt(lowVersionNames.length() - 1)
                        + getString(R.string.error_one_failed)
                        + getString(R.string.voice_outgoing_low_version_callees_state_num));
            } else if (lowVersionNames.length() > 1) {
                lowVersionNames = splitName(lowVersionNames);
                CommonUtils.showCustomToastShort(getString(R.string.error_all_failed,
                        lowVersionNames, lowVersionNum,
                        getString(R.string.voice_outgoing_low_version_callees_state_num)));
            }

            // 黑名单
            if (notOnLineNum >= 1) {
                networkBanNames.deleteCharAt(networkBanNames.length() - 1);
                CommonUtils.showCustomToastShort(getString(R.string.multi_in_opposite_black_list, networkBanNames));
            }
        }
    }

    /**
     *
     * @param names 以、分隔的成员名字列表
     * @return 处理过得名字列表
     */
    private StringBuilder splitName(StringBuilder names) {
        // split discards the trailing empty piece left by the final "、". The length check comes
        // before each append, so the result can pass 20 characters. With 8-character names, for
        // example, lengths go 9, 18, 27, and the fourth name is dropped.
        String[] nameArray = names.toString().split("、");
        StringBuilder result = new StringBuilder();
        for (String name : nameArray) {
            if (result.length() > MOST_NAME_NUM) {
                break;
            }
            result.append(name).append("、");
        }
        return result;
    }

    /**
     * True only for a double conference whose primary member's corpId is the current corporation;
     * a null call gives false.
     */
    private boolean isSameCorpDoubleCall(ConferenceCall call) {
        if (call == null) {
            return false;
        }
        if (call.isDoubleConf()
                && CorpLogic.getInstance().isCurrentCorp(call.getPrimaryMember().corpId)) {
            return true;
        }
        return false;
    }

    /**
     * status handler.
     */
    private static class StatusHandler extends Handler {
        private final WeakReference<InCallActivity> activityRef;

        StatusHandler(InCallActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are dropped without touching any
            // view.
            final InCallActivity activity = activityRef.get();
            if (activity != null) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case HIDESTATUS:
                        activity.mStatusTv.setVisibility(View.GONE);
                        break;
                    case HIDE_FREE_DATA_TIPS:
                        activity.mFreeDataTips.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void onStatusNotify(final StatusNotify statusNotify) {
        LogUtil.d(TAG, "onStatusNotify->status: " + statusNotify);
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        // For a live call, the text is chosen by isNeedsRelay; whether it is shown depends on the
        // next check.
        if (call != null && call.getState() != ConferenceCall.CallState.DISCONNECTED) {
            if (statusNotify.isNeedsRelay()) {
                mStatusTv.setText(getString(R.string.self_net_status_bad));
            } else {
                mStatusTv.setText(getString(R.string.other_net_status_bad));
            }
        }
        // The status text shows only for a live call with a non-zero netStatus, and it hides the
        // free-data tip so only one overlay shows. Otherwise it is hidden and any queued
        // HIDESTATUS is cancelled.
        if (call != null && call.getState() != ConferenceCall.CallState.DISCONNECTED
                && statusNotify.getNetStatus() != 0) {
            mStatusTv.setVisibility(View.VISIBLE);
            mFreeDataTips.setVisibility(View.GONE);
        } else {
            mStatusTv.setVisibility(View.GONE);
            if (mHandler.hasMessages(HIDESTATUS)) {
                mHandler.removeMessages(HIDESTATUS);
            }
        }
    }

    public void onNetworkProbeResult(final boolean isSuccess) {
        LogUtil.d(TAG, "onNetworkProbeResult->isSuccess: " + isSuccess);
        // A failed probe replaces the status text with the probe error and hides the free-data
        // tip. Success hides the status and cancels any pending hide.
        if (!isSuccess) {
            mStatusTv.setText(getString(R.string.voip_sdk_network_probe_error));
            mStatusTv.setVisibility(View.VISIBLE);
            mFreeDataTips.setVisibility(View.GONE);
        } else {
            mStatusTv.setVisibility(View.GONE);
            if (mHandler.hasMessages(HIDESTATUS)) {
                mHandler.removeMessages(HIDESTATUS);
            }
        }
    }

    public void onFreeDataStatusChanged(final boolean status, final boolean isMainlandIp, final boolean isVIP) {
        LogUtil.d(TAG, "onFreeDataStatusChanged->status: " + status);
        // Posting to the view runs the update on the UI thread, so callers on other threads may
        // use this method.
        mFreeDataTips.post(new Runnable() {
            @Override
            public void run() {
                // When status is false, isVIP takes priority over isMainlandIp. Either one shows
                // its tip and queues a hide after 10 * 1000 ms, which is 10 seconds; with neither,
                // the tip is hidden. Each call queues its own hide message, and earlier ones are
                // not cancelled.
                if (!status) {
                    if (isVIP){
                        mFreeDataTips.setText(R.string.free_data_not_holy_card_tips);
                        mFreeDataTips.setVisibility(View.VISIBLE);
                        mHandler.sendEmptyMessageDelayed(HIDE_FREE_DATA_TIPS, 10 * 1000);
                    } else if (isMainlandIp) {
                        mFreeDataTips.setText(R.string.free_data_not_mainland_ip_tips);
                        mFreeDataTips.setVisibility(View.VISIBLE);
                        mHandler.sendEmptyMessageDelayed(HIDE_FREE_DATA_TIPS, 10 * 1000);
                    } else {
                        mFreeDataTips.setVisibility(View.GONE);
                    }
                } else {
                    // When status is true, the tip is hidden at once and its pending auto-hide is
                    // dropped.
                    mFreeDataTips.setVisibility(View.GONE);
                    if (mHandler.hasMessages(HIDE_FREE_DATA_TIPS)) {
                        mHandler.removeMessages(HIDE_FREE_DATA_TIPS);
                    }
                }
            }
        });
    }

}
