/*
 * Runs the voice-command screen. It gives its views to the shared VoiceCommandPresenter and gets
 * UI updates back through public methods and Handler messages. A weakly held VoiceHandler passes
 * each message to handleMessage. Codes 10000 and 10002 append a VoiceChatItem to the list the
 * ChatListAdapter draws, 10001 stops the presenter, and 36886 asks VoiceDialogManager to call the
 * selected contact. The presenter is set up and started in onCreate, reset on every pause, and
 * torn down in both finish and onDestroy.
 */
package com.baidu.hi.voicecontrol.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.voicecontrol.adapter.ChatListAdapter;
import com.baidu.hi.voicecontrol.parse.VoiceDialogManager;
import com.baidu.hi.voicecontrol.presenter.VoiceCommandPresenter;
import com.baidu.hi.voicecontrol.widget.VoiceChatItem;
import com.baidu.hi.voicecontrol.widget.VoiceChatListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VoiceActivity extends BaseActivity {

    private static final String TAG = "VoiceActivity";

    /**
     * Only one bottom panel is visible at a time: hideVoiceButton shows bottomPanel2 and
     * hideSoundWave shows bottomPanel1.
     */
    private RelativeLayout bottomPanel1;
    private RelativeLayout bottomPanel2;
    private TextView notSupportEnHint;

    private VoiceCommandPresenter presenter;
    private VoiceChatListView chatListView;
    private BaseAdapter adapter;
    /**
     * The adapter holds this same list by reference, so every change to it must be followed by
     * adapter.notifyDataSetChanged().
     */
    private List<VoiceChatItem<?>> chatInformations;
    private View voiceIcon;
    /**
     * Kept so that stopLoading can cancel the animation made by the latest startLoading call; it
     * is null until that first call.
     */
    private RotateAnimation refreshRatoateAnimation;
    private View voiceLoadIcon;
    private View soundWave;
    private TextView voiceTips;
    private TextView voiceTitle;
    private View closeBtnParent;
    /**
     * gotoAuth sets this before the screen is left for authorisation. onPause cancels the
     * presenter only while it is true, and onResume clears it.
     */
    private boolean isAuth = false;
    /**
     * initHandler returns this one instance, so messages posted to it reach handleMessage below.
     */
    private final Handler handler = new VoiceHandler(this);

    @Override
    protected void onCreate(Bundle saveInstanceData) {
        super.onCreate(saveInstanceData);
        setSwipeBackEnable(false);
        // init ties the shared presenter to this activity and the application context, and it must
        // run before start.
        VoiceCommandPresenter.getInstance().init(this, getApplicationContext());
        presenter = VoiceCommandPresenter.getInstance();
        presenter.start();

        // hideVoiceButton uses bottomPanel1, which only initView assigns, so the views must
        // already be bound here; the screen opens showing bottomPanel2.
        hideVoiceButton();
        setUnlocked();
    }

    @Override
    protected void onResume() {
        // Back from authorisation, the flag is cleared so that a later ordinary pause does not
        // cancel the presenter.
        if (isAuth) {
            isAuth = false;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The presenter is cancelled only when the screen is left for authorisation, but its state
        // is reset on every pause.
        if (isAuth) {
            presenter.cancel();
        }
        presenter.resetState();
        super.onPause();
    }

    public void gotoAuth() {
        isAuth = true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are passed on, as extras, to the presenter; cancelled or failed
        // results are ignored.
        if (resultCode == RESULT_OK) {
            VoiceCommandPresenter.getInstance().onResults(data.getExtras());
        }
    }

    public void hideVoiceButton() {
        bottomPanel1.setVisibility(View.GONE);
        bottomPanel2.setVisibility(View.VISIBLE);
    }

    public void hideSoundWave() {
        bottomPanel1.setVisibility(View.VISIBLE);
        bottomPanel2.setVisibility(View.GONE);
    }

    @Override
    protected void initView(final Context ctx) {
        closeBtnParent = findViewById(R.id.parent);
        voiceIcon = findViewById(R.id.voiceIcon);
        voiceTips = (TextView) findViewById(R.id.voiceTips);
        voiceTitle = (TextView) findViewById(R.id.voiceTitle);

        bottomPanel1 = (RelativeLayout) findViewById(R.id.bottomPanel1);
        bottomPanel2 = (RelativeLayout) findViewById(R.id.bottomPanel2);
        soundWave = findViewById(R.id.soundWave);
        voiceLoadIcon = findViewById(R.id.voiceLoadIcon);
        chatListView = (VoiceChatListView) findViewById(R.id.msgList);
        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        notSupportEnHint = (TextView) findViewById(R.id.not_support_en_hint);
        // For any language tag other than "zh", the hint is shown only the first time: the switch
        // defaults to true and is then stored as false, so later opens keep it hidden.
        if (!"zh".equals(PreferenceUtil.getLanguageTag())) {
            boolean needShowHint = PreferenceUtil.getUserSwitch("not_support_english", true);
            if (needShowHint) {
                notSupportEnHint.setVisibility(View.VISIBLE);
            }
            PreferenceUtil.setUserSwitch("not_support_english", false);
        }

        // For an official corp, the order_meeting_room string is appended directly to the tip text
        // already shown, with no separator.
        if (CorpLogic.getInstance().isOfficialCorp()) {
            String roomTip = ctx.getString(R.string.order_meeting_room);
            roomTip = voiceTips.getText() + roomTip;
            voiceTips.setText(roomTip);
        }
    }

    @Override
    protected void initParam(final Context ctx) {
        // The adapter and the list view share this list, and chatListView must already have been
        // assigned by initView.
        chatInformations = new ArrayList<VoiceChatItem<?>>();
        adapter = new ChatListAdapter(this, chatInformations);
        chatListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice;
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            case 10000:
                // The first chat entry hides the intro title, the tips and the language hint.
                voiceTitle.setVisibility(View.GONE);
                voiceTips.setVisibility(View.GONE);
                notSupportEnHint.setVisibility(View.GONE);

                VoiceChatItem voiceChatInfo = (VoiceChatItem) msg.obj;
                ((ChatListAdapter) adapter).removeLastMessageIfMessage(voiceChatInfo);

                chatInformations.add(voiceChatInfo);
                adapter.notifyDataSetChanged();
                // The count is taken after the add. For content type 13 the list scrolls to the
                // second-to-last row, so 5 rows give position 3.
                int lastRow = adapter.getCount();
                if (voiceChatInfo.getContentType() == 13) {
                    chatListView.smoothScrollToPosition(lastRow - 2);
                }
                break;
            case 10001:
                presenter.stop();
                break;
            case 10002: {
                voiceTitle.setVisibility(View.GONE);
                voiceTips.setVisibility(View.GONE);
                notSupportEnHint.setVisibility(View.GONE);

                ((ChatListAdapter) adapter).removeLastMessage();
                VoiceChatItem voiceChatInfoIntent = (VoiceChatItem) msg.obj;
                chatInformations.add(voiceChatInfoIntent);
                adapter.notifyDataSetChanged();
                int lastRowIntent = adapter.getCount();
                // Selecting position getCount(), one past the last index, jumps to the end without
                // animation.
                chatListView.setSelection(lastRowIntent);
                break;
            }
            case 36886:
                VoiceDialogManager.getInstance().callSelectedContact();
                break;
        }
    }

    public void selectStaff(int position) {
        VoiceCommandPresenter.getInstance().selectStaff(position);
    }

    @Override
    protected void checkFling(int delX) {
        // 不可滑动
    }

    @Override
    protected Handler initHandler() {
        // The field instance is returned rather than a new handler, so messages always go through
        // VoiceHandler to handleMessage.
        return handler;
    }

    @Override
    protected void initListener(final Context ctx) {
        // The three interactive views go to the presenter's bindButtons, and initView must have
        // run first so that none of them is null.
        VoiceCommandPresenter.getInstance().bindButtons(voiceIcon);
        VoiceCommandPresenter.getInstance().bindButtons(soundWave);
        VoiceCommandPresenter.getInstance().bindButtons(closeBtnParent);
    }

    public void showListView() {
        if (chatListView != null) {
            chatListView.setVisibility(View.VISIBLE);
        }
    }

    public void hideListView() {
        chatListView.setVisibility(View.GONE);
    }

    public void clearListView() {
        // The shared list is emptied in place, so the adapter sees the change without being
        // recreated.
        chatInformations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown goes idle, then resets state, then destroys the presenter; finish runs the same
        // order.
        presenter.onIdle();
        presenter.resetState();
        presenter.destory();
        // The closing transition slides the screen out to the right.
        overridePendingTransition(R.anim.act_finish_out_to_right, 0);
        setLocked();
    }

    public void startLoading() {
        // The icon turns once around its own centre (0.5 of its width and height) every 1000 ms
        // and repeats forever; the linear interpolator keeps the speed constant.
        refreshRatoateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        refreshRatoateAnimation.setDuration(1000);
        refreshRatoateAnimation.setRepeatMode(RotateAnimation.RESTART);
        refreshRatoateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        LinearInterpolator lir = new LinearInterpolator();
        refreshRatoateAnimation.setInterpolator(lir);
        // The spinning icon takes the place of the voice icon until stopLoading swaps them back.
        voiceLoadIcon.startAnimation(refreshRatoateAnimation);
        voiceLoadIcon.setVisibility(View.VISIBLE);
        voiceIcon.setVisibility(View.GONE);
    }

    public void stopLoading() {
        // The animation is null when startLoading was never called, and clearAnimation below
        // detaches any animation from the view either way.
        if (refreshRatoateAnimation != null) {
            refreshRatoateAnimation.cancel();
        }
        voiceLoadIcon.clearAnimation();
        voiceLoadIcon.setVisibility(View.GONE);
        voiceIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.orignalFinish();
        presenter.onIdle();
        presenter.resetState();
        presenter.destory();
        overridePendingTransition(R.anim.act_finish_out_to_right, 0);
    }

    /**
     * 保持屏幕常亮
     */
    private void setUnlocked() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // FLAG_KEEP_SCREEN_ON is added; the flags the window already has stay.
        winParams.flags |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setAttributes(winParams);
    }

    /**
     * 清除锁屏相关的窗口标志
     */
    private void setLocked() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Each flag is cleared with AND NOT, which leaves all other window flags unchanged until
        // setAttributes applies the result.
        winParams.flags &= (~WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        winParams.flags &= (~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        winParams.flags &= (~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        winParams.flags &= (~WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        win.setAttributes(winParams);
    }

    public void showTips() {
        voiceTitle.setVisibility(View.VISIBLE);
        voiceTips.setVisibility(View.VISIBLE);
    }

    public void scrollWebView() {
        // Selects the last row, so with 4 rows it picks position 3.
        int lastRow = chatListView.getCount();
        chatListView.setSelection(lastRow - 1);
    }


    /**
     * The activity is held weakly so that queued messages do not keep it in memory; once it has
     * been collected, handleMessage drops the messages.
     */
    private static class VoiceHandler extends Handler {
        private final WeakReference<VoiceActivity> currentActivity;

        VoiceHandler(VoiceActivity activity) {
            currentActivity = new WeakReference<VoiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoiceActivity voiceActivity = currentActivity.get();
            if (voiceActivity != null) {
                voiceActivity.handleMessage(msg);
            }
        }
    }


    /**
     * Whether the app is the one in the foreground.
     */
    public boolean isAppOnForeground() {
        return CommonUtils.isAppOnForeground(this);
    }
}
