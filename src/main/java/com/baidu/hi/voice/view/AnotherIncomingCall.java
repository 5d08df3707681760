/*
 * Shows a dialog-style screen for a voice call that arrives while the presenter holds it as
 * pending, offering reject or answer/join. updateViews reads the pending call from InCallPresenter
 * and fills the views for dialogType. initListener builds the matching DialogCallback and binds
 * both buttons to it, so both must run after dialogType changes. When another call is current,
 * choosing answer swaps in a confirm hint whose confirm button ends that call. The lifecycle
 * methods report this screen and its visibility to the presenter, and leaving without a choice
 * rejects the call.
 */
package com.baidu.hi.voice.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.request.RejectRequest;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.widget.RoundImageView;

/**
 * 有新的语音来电
 */
public class AnotherIncomingCall extends Activity {

    private TextView dialogTitle;
    private Button leftButton;
    private Button rightButton;

    private TextView dialogMsg;
    private RoundImageView headerIcon;
    TextView displayName;

    /**
     * Read only by updateViews and initListener. showAcceptHint sets it to 2 just for the length
     * of those two calls.
     */
    private int dialogType = 1;//  1=another incoming call  2=accept hint

    /**
     * Set from the presenter's pending call in updateViews and used later by reject; getType is
     * called on it directly, so a pending call must exist when this screen is created.
     */
    private ConferenceNotifyBase callSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // window flags for showing the dialog over the lock screen
        getWindow().addFlags(6848512);
        setContentView(R.layout.voice_incoming_another_call);

        // The views must be found before updateViews fills them, and initListener runs last so
        // that its callback matches the dialogType that the views were built for.
        initView();
        updateViews();
        initListener();
    }

    private void initView() {
        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        leftButton = (Button) findViewById(R.id.dialog_left_bt);
        rightButton = (Button) findViewById(R.id.dialog_right_bt);


        dialogMsg = (TextView) findViewById(R.id.dialog_msg);
        headerIcon = (RoundImageView)findViewById(R.id.header_icon);
        displayName = (TextView)findViewById(R.id.display_name);
    }

    private void updateViews() {
        callSession = InCallPresenter.getInstance().getPendingCallInfo();
        dialogTitle.setText(getString(R.string.voice_call_title, ApplicationInfoUtil.getAppName(this)));

        if (dialogType == 1) {
            dialogMsg.setVisibility(View.GONE);
            headerIcon.setVisibility(View.VISIBLE);
            displayName.setVisibility(View.VISIBLE);

            leftButton.setText(getString(R.string.reject));

            // A two-party call gets the answer label and any other call type gets the join label;
            // the name then loads asynchronously, by host for a two-party call and by id, cid and
            // host for a conference.
            if (callSession.getType() == ConferenceCall.CallType.DOUBLE) {
                rightButton.setText(getString(R.string.voice_call_answer));
            } else {
                rightButton.setText(getString(R.string.voice_call_join));
            }

            ContactInfoCache contactCache = InCallPresenter.getInstance().getContactInfoCache();

            if (callSession.getType() == ConferenceCall.CallType.DOUBLE) {
                ContactsAsyncHelper.ContactPhotoCallback entryCallback = new ContactsAsyncHelper.ContactPhotoCallback() {
                    @Override
                    public void onResult(ContactInfoCache.ContactCacheEntry entry, boolean completed) {
                        displayName.setText(entry.displayName);
                    }
                };
                contactCache.findDoubleConfInfo(callSession.getHost(), headerIcon, false, entryCallback);
            } else {
                ContactsAsyncHelper.MultiConfInfoCallback detailCallback = new ContactsAsyncHelper.MultiConfInfoCallback() {
                    @Override
                    public void onResult(ContactInfoCache.MultiConfCacheEntry detail, boolean completed) {
                        displayName.setText(detail.title);
                    }
                };

                contactCache.findMultiConfInfoById(3, callSession.getId(), callSession.getCid(), callSession.getHost(), headerIcon, detailCallback);
            }
        } else if (dialogType == 2) {
            dialogMsg.setVisibility(View.VISIBLE);
            headerIcon.setVisibility(View.GONE);
            displayName.setVisibility(View.GONE);

            leftButton.setText(getString(R.string.voice_call_cancel));
            rightButton.setText(getString(R.string.voice_call_confirm));

            dialogMsg.setText(getString(R.string.voice_accept_another_incoming_call_hint));
        }

    }

    private void initListener() {
        if (dialogType == 1) {
            dialogListener = new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    reject();
                    handled = true;
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    // With no current call, finishInCallActivity is posted on the main looper
                    // after 200 ms when no pending call remains, or after 1500 ms otherwise. With
                    // a current call, the confirm hint is shown instead. Returning false keeps
                    // this screen open in both cases.
                    if (InCallPresenter.getInstance().getCurrentCall() == null) {
                        long delay = !InCallPresenter.getInstance().hasPendingCall() ? 200L : 1500L;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InCallPresenter.getInstance().finishInCallActivity();
                            }
                        }, delay);
                    } else {
                        showAcceptHint();
                    }

                    handled = true;
                    return false;
                }
            };
        } else if (dialogType == 2) {
            dialogListener = new DialogLogic.DialogCallback() {

                @Override
                public boolean leftLogic() {
                    reject();
                    handled = true;
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    // Confirming ends the current call, posts finishInCallActivity 1500 ms later,
                    // and returns true so the screen closes.
                    InCallPresenter.getInstance().endCall(5, true, false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InCallPresenter.getInstance().finishInCallActivity();
                        }
                    }, 1500L);
                    handled = true;
                    return true;
                }
            };
        }

        // A button closes the screen only when its callback returns true, which lets the type 1
        // right button keep the screen up for the hint.
        if (dialogListener != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogListener.leftLogic()) {
                        AnotherIncomingCall.this.finish();
                    }
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogListener.rightLogic()) {
                        AnotherIncomingCall.this.finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter holds this instance from onStart until onDestroy clears it, so it can
        // reach the dialog while the dialog exists.
        InCallPresenter.getInstance().setAnotherIncomingActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().setAnotherIncomingVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InCallPresenter.getInstance().setAnotherIncomingVisible(false);
    }

    @Override
    protected void onDestroy() {
        InCallPresenter.getInstance().setAnotherIncomingActivity((AnotherIncomingCall) null);
        super.onDestroy();
    }

    DialogLogic.DialogCallback dialogListener;

    /**
     * Set by every button callback, so onUserLeaveHint rejects only when the user leaves without
     * pressing either button.
     */
    boolean handled = false;

    @Override
    protected void onUserLeaveHint() {
        if (!handled) {
            reject();
            finish();
        }
        super.onUserLeaveHint();
    }

    /**
     * Back is swallowed, so the screen closes only through a button choice or by the user leaving
     * it.
     */
    @Override
    public void onBackPressed() {
    }

    void reject() {
        CallHandler interactor = InCallPresenter.getInstance().getCallInteractor();
        // The reject target is the host's imid for a two-party call and the session id for any
        // other call type.
        long targetUserIdOrSessionId = -1;
        if (callSession.getType() == ConferenceCall.CallType.DOUBLE) {
            targetUserIdOrSessionId = callSession.getHost().imid;
        } else {
            targetUserIdOrSessionId = callSession.getId();
        }
        RejectRequest callRequest = new RejectRequest(callSession.getType(), targetUserIdOrSessionId, callSession.getCid(), -1, 3, true);
        interactor.rejectCall(callRequest);
    }

    /**
     * Rebuilds the views and binds the type 2 callbacks, then puts dialogType back to 1 so a later
     * rebuild starts as the incoming-call dialog; the views and listeners already shown stay in
     * type 2 form.
     */
    void showAcceptHint() {
        dialogType = 2;
        updateViews();
        initListener();
        dialogType = 1;
    }
}
