/*
 * Shows the in-call controls (mute, hands-free, hang up and end for everyone) and passes each tap
 * to a CallButtonPresenter, which drives the display back through the CallButtonView methods in
 * this class. onCreateView inflates the layout and caches its widgets, and onActivityCreated then
 * hands the presenter the current call taken from InCallPresenter. The view setters touch the
 * cached widgets directly, so they depend on onCreateView having run first. Ending the call for
 * everyone goes through a two-button confirmation dialog.
 */
package com.baidu.hi.voice.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.CallButtonPresenter;
import com.baidu.hi.voice.presenter.CallButtonPresenter.CallButtonView;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.VoiceUtils;

/**
 * In-call buttons fragment: mute, hands-free, end and end-for-all buttons.
 */
public class CallButtonFragment extends PresenterFragment<CallButtonPresenter, CallButtonView>
        implements CompoundButton.OnCheckedChangeListener, CallButtonView {

    /**
     * These widget references stay null until onCreateView fills them, and every view method below
     * uses them without a null check.
     */
    private Button muteButton;
    private Button handfreeButton;
    private LinearLayout endAllButtonContainer;
    private TextView endButtonText;
    private LinearLayout buttonContainer;
    private LinearLayout endButtonContainer;
    private TextView muteText;
    private TextView handfreeText;

    @Override
    public CallButtonView getContractView() {
        return provideView();
    }

    @Override
    public CallButtonPresenter createPresenter() {
        return newCallPresenter();
    }

    public CallButtonPresenter newCallPresenter() {
        return new CallButtonPresenter();
    }

    public CallButtonView provideView() {
        // The fragment itself implements CallButtonView, so it is the view the presenter talks to.
        return CallButtonFragment.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.voice_call_button_fragment, container, false);

        buttonContainer = (LinearLayout) parent.findViewById(R.id.btn_container);

        //set up each of the callbacks.
        muteButton = (Button) parent.findViewById(R.id.btnMute);
        // A tap does not change the button's selected look here; only updateMuteState sets it.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().toggleMute();
            }
        });
        handfreeButton = (Button) parent.findViewById(R.id.btnHandfree);
        // The selected look is set only by setSpeakerEnabled or setSpeakerOn, not by this click.
        handfreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().toggleSpeaker();
            }
        });

        muteText = (TextView) parent.findViewById(R.id.btnMuteText);
        handfreeText = (TextView) parent.findViewById(R.id.btnHandfreeText);

        endButtonContainer = (LinearLayout) parent.findViewById(R.id.endButtonContainer);
        Button endButton = (Button) parent.findViewById(R.id.endButton);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().hangUp();
            }
        });
        endButtonText = (TextView) parent.findViewById(R.id.txtEndButton);

        endAllButtonContainer = (LinearLayout) parent.findViewById(R.id.endAllButtonContainer);
        // The listener is on the container rather than on a button, so setHangupVisible can switch
        // it off by making the container unclickable.
        endAllButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = getString(R.string.warning_multi_all_member_quit);
                String subContent = getString(R.string.voice_call_cancel);
                String title = getString(R.string.voice_call_confirm_hang_up_all);

                // Only the right button ends the conference; the left one does nothing but return,
                // and both return true.
                DialogCallback restCallback = new DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        getPresenter().endConference();
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }
                };
                DialogLogic.getInstance().showTopTwoButtonDialog(null,
                        content, subContent, title, restCallback, false);
            }
        });
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        // super.onActivityCreated has already attached this fragment as the presenter's view, so
        // the view is in place before the call info arrives.
        getPresenter().setCallInfo(getActivity(), call);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void setCallButtonsVisible(boolean visible) {
        View parent = getView();
        // Any call first forces the fragment's root visible, even when hiding the buttons; hiding
        // uses INVISIBLE rather than GONE, so the row keeps its space in the layout.
        if (parent != null && parent.getVisibility() != View.VISIBLE) {
            parent.setVisibility(View.VISIBLE);
        }

        if (visible) {
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            buttonContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        View parent = getView();
        if (parent != null && parent.getVisibility() != View.VISIBLE) {
            parent.setVisibility(View.VISIBLE);
        }
        muteButton.setEnabled(enabled);
        muteText.setEnabled(enabled);
        handfreeButton.setEnabled(enabled);
        handfreeText.setEnabled(enabled);
    }

    @Override
    public void setSpeakerEnabled(boolean checked) {
        handfreeButton.setSelected(checked);
    }

    @Override
    public void setExtraButtonsVisible(boolean visible) {
        // INVISIBLE keeps the label's space, so the end button does not shift when the text is
        // hidden.
        if (visible) {
            endButtonText.setVisibility(View.VISIBLE);
        } else {
            endButtonText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setEndButtonText(String text) {
        endButtonText.setText(text);
    }

    @Override
    public void updateMuteState(boolean isShow, @ConferenceMember.MuteType int muted) {
        LogUtil.voip("CallButtonFragment", "isShow:" + isShow + "  muted:" + muted);
        // The selected state follows ConferenceMember.isMuted for every value, whether or not any
        // hint is shown.
        muteButton.setSelected(ConferenceMember.isMuted(muted));
        if (isShow) {
            // With isShow true, 0 shows the microphone-on toast and 2 the microphone-off toast;
            // any other value is spoken, and only while the current call is ACTIVE: 1 speaks
            // manage_mute and every other value manage_unmute. With isShow false, only the
            // selection changes.
            if (muted == 2 || muted == 0) {
                if (muted == 0) {
                    CommonUtils.showCustomToastShortRes(R.string.voice_microphone_on_hint);
                } else {
                    CommonUtils.showCustomToastShortRes(R.string.voice_microphone_off_hint);
                }
            } else {
                ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
                if(call != null && call.getState() == ConferenceCall.CallState.ACTIVE){
                    VoiceUtils.speakResource(muted == 1 ?
                            R.string.manage_mute : R.string.manage_unmute);
                }
            }
        }
    }

    /**
     * Has the same effect as setSpeakerEnabled.
     */
    @Override
    public void setSpeakerOn(boolean checked) {
        handfreeButton.setSelected(checked);
    }

    @Override
    public void hideEndCallButton() {
        // Keeps the own end button visible and removes only the end-for-all container, using GONE
        // so that it gives up its space.
        endButtonContainer.setVisibility(View.VISIBLE);
        endAllButtonContainer.setVisibility(View.GONE);
    }

    @Override
    public void showEndCallButton() {
        // Also resets the label to the end-self text, replacing whatever setEndButtonText set
        // earlier.
        endButtonContainer.setVisibility(View.VISIBLE);
        endAllButtonContainer.setVisibility(View.VISIBLE);
        endButtonText.setVisibility(View.VISIBLE);
        endButtonText.setText(getString(R.string.voice_btn_end_self));
    }

    @Override
    public void setMuteEnabled(boolean enabled) {
        muteButton.setEnabled(enabled);
        muteText.setEnabled(enabled);
    }

    @Override
    public void setHangupVisible(boolean clickable) {
        // Only clickability changes, which turns the confirmation dialog's trigger on or off; the
        // container's visibility is left as it is.
        endAllButtonContainer.setClickable(clickable);
    }
}
