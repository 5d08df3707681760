/*
 * Shows the VoIP call-record screen. It has a container whose content fragment the presenter picks
 * through switchFragment, a button that starts a multi-party call, a dial button gated by corp
 * checks, and a bar for the active voice call. The activity is registered on the application event
 * bus from onCreate to onDestroy, and each VoipEventRecordChange reruns mPresenter.start. From
 * onResume to onStop it listens to InCallPresenter for call-state and member-leave events, and
 * each event refreshes the active-call bar. While a call is shown as running, that bar drives a
 * PeriodicHandler that calls updateCallTime every second.
 */
package com.baidu.hi.voice.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.VoipEventRecordChange;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.CallListeners;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.list.VoipRecordListFragment;
import com.baidu.hi.voice.utils.PeriodicHandler;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.view.CallAPhoneNumActivity;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

/**
 * 纯VOIP的通话记录页面
 */
public class VoipRecordActivity extends BaseActivity
    implements CallListeners.CallStateListener, CallListeners.MemberLeavedListener {

  private static final String TAG = "VoipRecordActivity";

  private TextView voiceCallActiveBarTimer;

  private TextView voiceCallActiveBarDesc;

  private View voiceCallActiveBar;

  private FrameLayout container;

  private VoipRecordPresenter mPresenter;

  private PeriodicHandler mCallTimer;

  private static final long CALL_TIME_UPDATE_INTERVAL = 1000; // 1 second

  public static final int REQUEST_CODE = 10000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // mPresenter is created before super.onCreate so it already exists if the base class's setup
    // reaches initView, which calls mPresenter.start.
    mPresenter = new VoipRecordPresenter(this);
    HiApplication.getInstance().registerBus(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initParam(Context context) {

  }

  @Override
  protected void initView(Context context) {
    container = findViewById(R.id.container);
    voiceCallActiveBar = findViewById(R.id.voice_call_active_bar);
    voiceCallActiveBarDesc = findViewById(R.id.voice_call_active_bar_desc);
    voiceCallActiveBarTimer = findViewById(R.id.voice_call_active_bar_timer);
    NaviBar naviBar = findViewById(R.id.navibar_layout);
    naviBar.setTitle(getString(R.string.call));
    naviBar.setForwardVisibility(View.GONE);
    naviBar.setBackListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    mPresenter.start();
    findViewById(R.id.voice_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InCallPresenter.getInstance().startNewMultiCall(VoipRecordActivity.this);
      }
    });

    View dialBtn = findViewById(R.id.dial_btn);

    // The dial button is hidden outside the official corp, and for top managers when
    // voipTopmgrShowDialPanel is 0; the click handler repeats the manager check and shows a toast.
    if (!CorpLogic.getInstance().isOfficialCorp() || (CorpLogic.getInstance().isTopManager()
        && VoipConfig.voipTopmgrShowDialPanel == 0)) {
      dialBtn.setVisibility(View.GONE);
    }

    dialBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks run in order: corp authorization, the top-manager setting, then a non-empty first
        // value of the employee attribute named by the literal. Only that last case opens
        // CallAPhoneNumActivity; every other path shows a toast.
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
          CommonUtils.showToast(R.string.no_auth_dial_number);
        } else if (CorpLogic.getInstance().isTopManager()
            && VoipConfig.voipTopmgrShowDialPanel == 0) {
          CommonUtils.showToast(R.string.no_tel_dial_number);
        } else {
          EmployeeEntity employeeEntity = AccountUtil.getInstance().getNowUser().getEmployeeEntity();
          if (employeeEntity != null) {
            // Returns at the first matching attribute, so the toast below runs only when none
            // matched.
            for (EmployeeAttrEntity entity : employeeEntity.parseAndGetEntities()) {
              if (TextUtils.equals(entity.getName(), "座机") && (entity.getValues() != null)
                  && !TextUtils.isEmpty(
                  entity.getValues()[0])) {
                Intent intent = new Intent(VoipRecordActivity.this, CallAPhoneNumActivity.class);
                startActivity(intent);
                return;
              }
            }

            CommonUtils.showToast(R.string.no_tel_dial_number);
          } else {
            CommonUtils.showToast(R.string.no_tel_dial_number);
          }
        }
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_voip_record;
  }

  @Override
  protected Handler initHandler() {
    return null;
  }

  @Override
  protected void initListener(Context context) {
    // Tapping the bar reopens an in-progress call: a two-party call through createDoubleCallById
    // with the call id, any other through checkInCallUi. With no call, or one not in progress, the
    // tap does nothing.
    voiceCallActiveBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        if (call != null && ConferenceCall.CallState.isInProgress(call.getState())) {
          if (call.isDoubleConf()) {
            InCallPresenter.getInstance().createDoubleCallById(call.getId(), 1);
          } else {
            InCallPresenter.getInstance().checkInCallUi();
          }
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The casts pick the addListener overload for each listener interface, since the activity
    // implements both.
    InCallPresenter.getInstance().addListener((CallListeners.CallStateListener) this);
    InCallPresenter.getInstance().addListener((CallListeners.MemberLeavedListener) this);
    updateVoiceCallActiveBar(true);
  }

  @Override
  protected void onStop() {
    super.onStop();
    InCallPresenter.getInstance().removeListener((CallListeners.CallStateListener) this);
    InCallPresenter.getInstance().removeListener((CallListeners.MemberLeavedListener) this);
    // Leaving the screen hides the bar and cancels its timer.
    updateVoiceCallActiveBar(false);
  }

  @Override
  public void onStateChange(final ConferenceCall call) {
    LogUtil.D(TAG, "onStateChange() " + call.getState());

    final ConferenceCall.CallState state = call.getState();

    // Live states show or refresh the bar and DISCONNECTED hides it; any other state leaves it as
    // it is.
    if (ConferenceCall.CallState.isLive(state)) {
      updateVoiceCallActiveBar(true);
    } else if (state == ConferenceCall.CallState.DISCONNECTED) {
      updateVoiceCallActiveBar(false);
    }
  }

  @Override
  public void onMemberLeaved(ConferenceCall call, ConferenceMember member) {
    LogUtil.D(TAG, "onMemberLeaved() ");
    updateVoiceCallActiveBar(true);
  }

  /**
   * Replaces the container content on the UI thread, so the presenter may call this from any
   * thread; an unknown index falls back to the record list. commitAllowingStateLoss lets the swap
   * run even after state was saved, though the change is then not restored.
   */
  public void switchFragment(final int tabIndex) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final Fragment fragment;
        switch (tabIndex) {
          case VoipRecordPresenter.PAGE_EMPTY:
            fragment = new VoipRecordEmptyFragment();
            break;
          case VoipRecordPresenter.PAGE_FIRST_USE:
            fragment = new VoipRecordFirstUseFragment();
            break;
          case VoipRecordPresenter.PAGE_LOADING:
            fragment = new LoadingFragment();
            break;
          default:
            fragment = new VoipRecordListFragment();
            break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
            .commitAllowingStateLoss();
      }
    });
  }

  @Subscribe
  public void onRecordChanged(VoipEventRecordChange change) {
    mPresenter.start();
  }

  @Override
  protected void onDestroy() {
    HiApplication.getInstance().unregisterBus(this);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A RESULT_OK result for REQUEST_CODE closes this screen as well.
    if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
      finish();
    }
  }

  /**
   * Pushes the container down 42dp when show is true or the call bar is visible, and uses 0
   * otherwise; the bottom margin is always -6dp.
   */
  public void showVoipBar(boolean show) {
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
    int topMargin = 0;
    if (show || voiceCallActiveBar.getVisibility() == View.VISIBLE) {
      topMargin = CommonUtils.dpToPx(42.0F);
    }
    params.setMargins(0, topMargin, 0, CommonUtils.dpToPx(-6.0F));
    container.setLayoutParams(params);
  }

  // Active voice call indicator.
  void updateVoiceCallActiveBar(boolean update) {
    LogUtil.D(TAG, "updateVoiceCallActiveBar");

    // Any running timer is cancelled first, so repeated calls never leave two timers ticking.
    if (mCallTimer != null) {
      mCallTimer.cancel();
      mCallTimer = null;
    }

    // update false hides the bar; true rebuilds its text for the current call.
    if (!update) {
      voiceCallActiveBar.setVisibility(View.GONE);
    } else {
      voiceCallActiveBarTimer.setText("");
      voiceCallActiveBarTimer.setBackgroundResource(R.drawable.go_next);

      final ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();

      // When there is no live call, the bar's visibility is left unchanged.
      if (call != null && ConferenceCall.CallState.isLive(call.getState())) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.voice_call)).append(" ");

        if (ConferenceCall.CallState.isConnectingOrRedirected(call.getState())) {
          if (call.isDoubleConf()) {
            sb.append(getString(R.string.notification_outgoing_call));
          } else {
            sb.append(getString(R.string.voice_outgoing_call_waiting_join_multi));
          }
        } else if (call.getState() == ConferenceCall.CallState.ACTIVE) {
          // A multi-party call with no ringing members shows the waiting text and arrow. Otherwise
          // the arrow is cleared and the timer starts, ticking every CALL_TIME_UPDATE_INTERVAL
          // (1000 ms).
          if (!call.isDoubleConf() && call.countRingingMembers() < 1) {
            sb.append(getString(R.string.voice_outgoing_call_waiting_join_multi));
            voiceCallActiveBarTimer.setBackgroundResource(R.drawable.go_next);
          } else {
            voiceCallActiveBarTimer.setBackgroundResource(0);

            if (mCallTimer == null) {
              mCallTimer = new PeriodicHandler(new Runnable() {
                @Override
                public void run() {
                  updateCallTime();
                }
              });
            }

            mCallTimer.start(CALL_TIME_UPDATE_INTERVAL);
          }
        } else if (call.getState() == ConferenceCall.CallState.DISCONNECTED) {
          voiceCallActiveBar.setVisibility(View.GONE);
        }

        voiceCallActiveBarDesc.setText(sb.toString());
        voiceCallActiveBar.setVisibility(View.VISIBLE);
      }
    }

    // The container margin is recomputed after every change, with the message bar's visibility as
    // the show flag.
    showVoipBar(findViewById(R.id.layout_message_bar).getVisibility() == View.VISIBLE);
  }

  /**
   * Timer tick: it cancels the timer when no current call remains. It shows the time only for an
   * ACTIVE call that is two-party or has ringing members, the same condition that started the
   * timer.
   */
  void updateCallTime() {
    LogUtil.D(TAG, "updateCallTime");

    final ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();

    if (call == null) {
      mCallTimer.cancel();
    } else if (call.getState() == ConferenceCall.CallState.ACTIVE && (call.isDoubleConf()
        || call.countRingingMembers() > 0)) {

      final long start = call.getLastUpdateTime();

      // Whole seconds elapsed since getLastUpdateTime on the elapsedRealtime clock; for example,
      // 75000 ms gives 75 s, formatted as 01:15.
      final String callTime =
          DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - start) / 1000);

      voiceCallActiveBarTimer.setText(callTime);
      // The formatted time is also stored on the call through setCallerId.
      call.setCallerId(callTime);
    }
  }
}
