/*
 * Renders the card for a voice call and acts as the view half of a presenter pair. The fragment
 * creates a CallCardCorpPresenter and sets it up in onCreate with the current call from the
 * InCallPresenter singleton. The presenter then drives the card through the CallCardView setters:
 * titles, hints, avatar, incoming member heads and button visibility. onViewCreated binds the
 * widgets those setters dereference and wires clicks back to the presenter, to device-linkage
 * transfer, or to DTMF sending. At view creation, calls that are not double-or-passive get a
 * compact layout whose replaced margins are stored, so setPhotoVisible can restore them.
 * Phone-number peers are looked up as contacts on a worker thread, and the results are posted back
 * to the UI thread.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.voice.presenter.BasePresenter;
import com.baidu.hi.voice.presenter.CallCardCorpPresenter;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as both the presenter host and the CallCardView contract the presenter talks to; all
 * widget fields below stay null until onViewCreated runs.
 */
public class VoiceCallCardFragment extends PresenterFragment implements CallCardCorpPresenter.CallCardView {

    private Button backButton;
    private Button transferButton;      // 转接
    private TextView titleText;
    private TextView smallTitleText;
    TextView freeDataTipsText;
    private LinearLayout descLayout;
    private TextView desc1Text;
    private TextView desc2Text;

    // 呼叫卡片
    LinearLayout cardLayout;
    private ImageView headerIcon;
    ImageView doublePhoneHeadIcon;//双号手机号头像
    TextView doublePhoneHeadText;//双号手机号尾号
    TextView displayNameText;//被叫/主叫名称
    private Button addMemberButton;
    // 拨号盘卡片
    LinearLayout dialLayout;
    Button dialKeyboardButton;
    EditText numberInput;
    // 拨号盘
    private DialKeyboardLayout dialKeyboard;
    // 呼叫卡片中的具体信息
    private TextView descText;
    private View incomingMembersList;
    private LinearLayout incomingMembersAbove;
    private LinearLayout incomingMembersBelow;

    private LinearLayout forwardPstnLayout;

    /**
     * True while the dial pad replaces the call card. Only the dial keyboard button toggles it,
     * and updateCallType reads it to decide whether to forward the stream type.
     */
    boolean dialKeyboardShown = false;

    // 调整前的顶部边距，用于恢复布局
    private int savedCardTopMargin = 0;
    /**
     * Holds the incoming-members top margin; it is only recorded when a navigation bar height is
     * found, and otherwise stays 0.
     */
    private int savedMembersTopMargin = 0;

    @Override
    public BaseView getContractView() {
        // Resolves through getCallCardView, so a subclass overriding that hook changes the
        // contract view the presenter receives.
        return getCallCardView();
    }

    @Override
    public BasePresenter createPresenter() {
        // Resolves through createCallPresenter; onCreate and the click handlers cast the result
        // back to CallCardCorpPresenter.
        return createCallPresenter();
    }

    public CallCardCorpPresenter.CallCardView getCallCardView() {
        return this;
    }

    public CallCardCorpPresenter createCallPresenter() {
        return new CallCardCorpPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists; the current call may be null and is passed to setup as it
        // is.
        ConferenceCall conferenceCall = InCallPresenter.getInstance().getCurrentCall();
        ((CallCardCorpPresenter)getPresenter()).setup(getActivity(), conferenceCall);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates without attaching to the container, leaving the fragment machinery to add the
        // returned view.
        return inflater.inflate(R.layout.voice_call_card_staff, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = (Button) view.findViewById(R.id.call_card_back);
        transferButton = (Button) view.findViewById(R.id.call_card_transfer);
        titleText = (TextView) view.findViewById(R.id.call_card_title);
        smallTitleText = (TextView) view.findViewById(R.id.small_call_card_title);
        freeDataTipsText = (TextView) view.findViewById(R.id.free_data_title_tips_in_corp_call_card);
        // The free-data tip starts visible only in free status; updateActiveState and
        // layoutFreeDataTips later change its visibility and position.
        freeDataTipsText.setVisibility(HolyCardLogic.getInstance().isFreeStatus() ? View.VISIBLE : View.GONE);
        addMemberButton = (Button) view.findViewById(R.id.btnAddConfMember);
        descLayout = (LinearLayout) view.findViewById(R.id.layout_call_desc);
        desc1Text = (TextView) view.findViewById(R.id.call_desc_1);
        desc2Text = (TextView) view.findViewById(R.id.call_desc_2);

        cardLayout = (LinearLayout) view.findViewById(R.id.layout_call_card);
        headerIcon = (ImageView) view.findViewById(R.id.call_card_header_icon);
        doublePhoneHeadIcon = (ImageView) view.findViewById(R.id.double_phone_num_head);
        doublePhoneHeadText = (TextView) view.findViewById(R.id.double_phone_num_head_text);
        displayNameText = (TextView) view.findViewById(R.id.call_card_display_name);
        descText = (TextView) view.findViewById(R.id.call_card_desc);

        incomingMembersList = view.findViewById(R.id.multi_conf_members_list_when_incoming);
        incomingMembersAbove = (LinearLayout)view.findViewById(R.id.call_card_incoming_members_layout_above);
        incomingMembersBelow = (LinearLayout)view.findViewById(R.id.call_card_incoming_members_layout_below);

        // Only the container is kept as a field, because setRedirectPstnVisible and setHintVisible
        // toggle the whole layout rather than the button.
        Button forwardPstnButton = (Button) view.findViewById(R.id.forward_pstn);
        forwardPstnLayout = (LinearLayout) view.findViewById(R.id.ll_forward_pstn);

        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallCardCorpPresenter)getPresenter()).addMember();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallCardCorpPresenter)getPresenter()).goBack();
            }
        });

        forwardPstnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallCardCorpPresenter)getPresenter()).redirectToPstn(4);
            }
        });

        // 双人通话拨号盘
        dialLayout = (LinearLayout) view.findViewById(R.id.layout_dial_card);
        dialKeyboardButton = (Button) view.findViewById(R.id.btn_dial_keyboard);
        numberInput = (EditText) view.findViewById(R.id.tv_input_num);
        // TYPE_NULL keeps the soft keyboard from editing the field, so digits reach it only
        // through the keypad listener below.
        numberInput.setInputType(InputType.TYPE_NULL);
        dialKeyboard = (DialKeyboardLayout) view.findViewById(R.id.dial_keyboard);

        dialKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConferenceCall conferenceCall = InCallPresenter.getInstance().getCurrentCall();
                // The toggle does nothing unless a current call exists and it reports
                // isDoubleConf, so other call types never swap the card for the keypad.
                if(conferenceCall != null && conferenceCall.isDoubleConf()) {
                    if (!dialKeyboardShown) {
                        dialLayout.setVisibility(View.VISIBLE);
                        cardLayout.setVisibility(View.GONE);
                        dialKeyboardButton.setBackgroundResource(R.drawable.voice_double_call_dial_btn_selected);
                        dialKeyboardShown = true;
                        // Pushes the current audio mode as soon as the keypad opens, because
                        // updateCallType ignores calls while dialKeyboardShown is false.
                        updateCallType(CallAudioState.getInstance().getMode());
                    } else {
                        dialLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        dialKeyboardButton.setBackgroundResource(R.drawable.voice_double_call_dial_btn);
                        dialKeyboardShown = false;
                    }
                }
            }
        });

        dialKeyboard.setKeyPressedListener(new DialKeyboardLayout.KeyPressedListener() {
            @Override
            public void onKeyPressed(char number) {
                // Appends the pressed character to the shown digits and moves the cursor to the
                // end, then sends the same character as DTMF; for example "12" plus '3' becomes
                // "123" with the selection at 3.
                StringBuilder stringBuilder = new StringBuilder(numberInput.getText().toString())
                        .append(number);
                numberInput.setText(stringBuilder);
                numberInput.setSelection(numberInput.getText().length());
                InCallPresenter.getInstance().sendDTMF(number);
            }
        });

        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConferenceCall conferenceCall = InCallPresenter.getInstance().getCurrentCall();
                // Gives no feedback when there is no call; the call owner gets a toast instead of
                // the transfer chooser.
                if (conferenceCall == null) {
                    return;
                }
                if(conferenceCall != null && conferenceCall.isOwner()) {
                    CommonUtils.showToast(getString(R.string.transfer_to_hibox_has_low_version));
                    return;
                }

                // The chooser receives a one-element list with the current call id, and the static
                // transferMode is set before the chooser can open.
                final List<Long> transferIds = new ArrayList<>();
                DeviceLinkageLogic.transferMode = 6;
                transferIds.add(conferenceCall.getId());
                // A stored guide value of 0 means the guide dialog has not been acknowledged. In
                // that case only the dialog's left button opens the chooser, and it stores 1 so
                // later clicks skip the dialog. The right button just closes the dialog.
                if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
                    DialogLogic.getInstance().showTopDialog(getString(R.string.transfer_to_hibox_guid_title),
                            getString(R.string.transfer_to_hibox_guid_msg), getString(R.string.button_know2), new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    PreferenceUtil.setDeviceLinkageGuid(1);
                                    DeviceLinkageLogic.getInstance().showTransferChooser(getContext(), transferIds);
                                    BusinessReport.reportHiboxEntry(2);
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            });
                } else {
                    DeviceLinkageLogic.getInstance().showTransferChooser(getContext(), transferIds);
                    BusinessReport.reportHiboxEntry(2);
                }
            }
        });

        // 调整卡片布局
        if(InCallPresenter.getInstance().getCurrentCall() != null && !InCallPresenter.getInstance().getCurrentCall().isDoubleOrPassive()) {
            // Decided once, at view creation, and only when a call exists and isDoubleOrPassive is
            // false; setPhotoVisible can undo it later.
            applyCompactLayout();
        }

    }

    /**
     * Stores the card's top margin, then replaces it with the small dimension. When the navigation
     * bar height is positive, the card is lifted further by that height and the members list gets
     * a 30dp top margin, with its old value stored first. For example, a 60px small margin with a
     * 48px bar gives a card margin of 12px.
     */
    private void applyCompactLayout() {
        RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
        savedCardTopMargin = cardLayoutParams.topMargin;
        cardLayoutParams.topMargin = (int)getResources().getDimension(R.dimen.call_card_top_margin_small);

        // 获取系统导航栏高度
        Resources resources = getResources();
        // Reads the platform dimension named navigation_bar_height in pixels; a positive value is
        // treated as a bar being present.
        int navigationBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        // 存在导航栏时上移卡片
        if (navigationBarHeight > 0) {
            cardLayoutParams.topMargin = (int)getResources().getDimension(R.dimen.call_card_top_margin_small) - navigationBarHeight;
            RelativeLayout.LayoutParams membersLayoutParams = (RelativeLayout.LayoutParams) incomingMembersList.getLayoutParams();
            savedMembersTopMargin = membersLayoutParams.topMargin;
            membersLayoutParams.topMargin = dip2px(getContext(), 30);
        }
    }

    /**
     * Writes back the margins stored by applyCompactLayout. A stored 0, the value when the compact
     * layout never ran, leaves the current margin as it is. The members margin is only checked
     * under the same navigation-bar condition that stored it.
     */
    private void restoreLayout() {
        RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
        if(savedCardTopMargin != 0) {
            cardLayoutParams.topMargin = savedCardTopMargin;
        }

        Resources resources = getResources();
        int navigationBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        if(navigationBarHeight > 0) {
            RelativeLayout.LayoutParams membersLayoutParams = (RelativeLayout.LayoutParams) incomingMembersList.getLayoutParams();
            if(savedMembersTopMargin != 0) {
                membersLayoutParams.topMargin = savedMembersTopMargin;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Releases the keypad before the base class tears down the view, while the field still
        // points at a live view.
        dialKeyboard.release();
        super.onDestroyView();
    }

    @Override
    public void setStatusText(boolean showBack, final String title) {
        // Hiding the back button also hides the add-member button, but showing it does not bring
        // that button back; setAddMemberVisible owns that.
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            addMemberButton.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the sub-title's space in the layout; setSubStatusText
        // shows it again.
        smallTitleText.setVisibility(View.INVISIBLE);
        titleText.setText(title);
        // A null or empty title centres the free-data tip; any other title puts the tip beside it.
        layoutFreeDataTips((title == null || title.isEmpty()));
    }

    @Override
    public void setSubStatusText(boolean show, final String title) {
        if (show) {
            // Text is only replaced when shown; hiding keeps the old text and its layout space.
            smallTitleText.setText(title);
            smallTitleText.setVisibility(View.VISIBLE);
        } else {
            smallTitleText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setDisplayName(boolean show, final String displayName) {
        if (show) {
            displayNameText.setVisibility(View.VISIBLE);
            displayNameText.setText(displayName);
        } else {
            displayNameText.setVisibility(View.GONE);
        }
    }


    @Override
    public void setTipText(boolean show, final String desc) {
        if (show) {
            descText.setVisibility(View.VISIBLE);
            descText.setText(desc);
        } else {
            descText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHint(String main, String minor) {
        // Only changes the text; setHintVisible controls whether the hint block is seen.
        desc1Text.setText(main);
        desc2Text.setText(minor);
    }

    @Override
    public void setAddMemberVisible(boolean visible) {
        // Besides toggling add-member, this repositions the transfer button, either left of
        // add-member or flush right; that only happens while transfer is visible.
        if (visible) {
            addMemberButton.setVisibility(View.VISIBLE);
            setTransferButtonRule(true);
        } else {
            addMemberButton.setVisibility(View.GONE);
            setTransferButtonRule(false);
        }
    }

    /**
     * 设置转移按钮位置
     * @param canAddMember  能否增加成员
     */
    private void setTransferButtonRule(boolean canAddMember) {
        // Rules are only changed while the transfer button is visible. setExtraActionVisible
        // reapplies the right-aligned rule when it shows the button without add-member.
        if(transferButton.getVisibility() == View.VISIBLE) {
            if (canAddMember) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) transferButton.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.btnAddConfMember);
                // Passing 0 as the anchor clears the ALIGN_PARENT_RIGHT rule, so the button
                // follows only LEFT_OF.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                transferButton.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) transferButton.getLayoutParams();
                // Passing 0 clears LEFT_OF, and the next rule pins the button to the parent's
                // right edge.
                params.addRule(RelativeLayout.LEFT_OF, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                transferButton.setLayoutParams(params);
            }
        }
    }

    @Override
    public void setHintVisible(boolean visible) {
        // Every call hides the PSTN-forward layout, whatever the argument, so
        // setRedirectPstnVisible has to run afterwards to show it.
        forwardPstnLayout.setVisibility(View.GONE);
        if(visible) {
            descLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the hint block's space, so the views below it do not move.
            descLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setCallTime(String title) {
        titleText.setText(title);
        // Once the timer text fills the title, the free-data tip is placed beside the title
        // instead of centred.
        layoutFreeDataTips(false);
    }


    @Override
    public ImageView getPhotoView() {
        // Handed to the presenter so it can load the peer photo into this view itself.
        return headerIcon;
    }

    @Override
    public void setPhotoVisible(boolean headerVisible) {
        if (headerVisible) {
            ConferenceCall conferenceCall = InCallPresenter.getInstance().getCurrentCall();
            if(conferenceCall != null && conferenceCall.isDoubleOrPassive()) {
                // Call state can change after onViewCreated, so the compact margins are written
                // back for calls that are now double-or-passive but not isDoubleConf.
                if(!conferenceCall.isDoubleConf()) {
                    restoreLayout();
                }
                ConferenceMember conferenceMember = conferenceCall.getPeerMember();
                // 双号手机
                if(conferenceMember != null && conferenceMember.isPhoneMember()) {
                    headerIcon.setVisibility(View.INVISIBLE);
                    doublePhoneHeadIcon.setVisibility(View.VISIBLE);
                    doublePhoneHeadText.setVisibility(View.VISIBLE);
                    final String phoneNumber = conferenceMember.phoneNumber;
                    // Shows the last four characters in the avatar and the full number as the
                    // name; for example "5550001234" gives "1234". A null number, or one shorter
                    // than four characters, is shown whole in both places.
                    if (phoneNumber != null && phoneNumber.length() >= 4) {
                        String tailStr = phoneNumber.substring(phoneNumber.length() - 4);
                        doublePhoneHeadText.setText(tailStr);
                        displayNameText.setText(phoneNumber);
                    } else {
                        doublePhoneHeadText.setText(phoneNumber);
                        displayNameText.setText(phoneNumber);
                    }

                    // The contact lookup runs on a pool thread. The number text set above stays
                    // unless a contact is found, the official corp is authed, and the fragment
                    // still has an activity.
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            final Contact contact = PhoneContactLogic.getInstance().findContactWithFallback(phoneNumber);
                            if (contact != null && CorpLogic.getInstance().isOfficialCorpAuthed() && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Type 2 contacts get one colour and all others another.
                                        // The name falls back to the number when blank, and the
                                        // avatar text is DisplayNameSuffix.tailOf of that same
                                        // value.
                                        if (contact.getType() == 2) {
                                            // 设置颜色
                                            doublePhoneHeadIcon.setImageResource(R.color.record_call_2);
                                        } else {
                                            doublePhoneHeadIcon.setImageResource(R.color.record_call_9);
                                        }
                                        displayNameText.setText(
                                                StringUtil.isNotBlank(contact.getName()) ? contact.getName() : phoneNumber);
                                        // 设置头像文字
                                        doublePhoneHeadText.setText(DisplayNameSuffix.tailOf(StringUtil.isNotBlank(contact.getName()) ? contact.getName() : phoneNumber));
                                    }
                                });
                            }
                        }
                    });
                    return;
                }
            }
            headerIcon.setVisibility(View.VISIBLE);
        } else {
            headerIcon.setVisibility(View.GONE);
            doublePhoneHeadIcon.setVisibility(View.GONE);
            doublePhoneHeadText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setInCallControlsVisible(boolean visible) {
        // Hiding the card also hides the incoming-members list, but showing it does not bring the
        // list back; only setMemberList makes it visible.
        if (visible) {
            cardLayout.setVisibility(View.VISIBLE);
        } else {
            cardLayout.setVisibility(View.GONE);
            //隐藏卡片时同时隐藏来电成员头像
            incomingMembersList.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateActiveState(final boolean visible, ConferenceCall.Direction direction) {
        // Posting through backButton runs the change on the UI thread whichever thread calls this;
        // direction does not affect the result.
        backButton.post(new Runnable() {
            @Override
            public void run() {
                if(visible) {
                    freeDataTipsText.setVisibility(View.VISIBLE);
                } else {
                    freeDataTipsText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    public synchronized void setMemberList(boolean show, List<ConferenceMember> members) {
        if(incomingMembersList.getVisibility() == View.VISIBLE) return;
        if (show && !members.isEmpty() && !(members.size() == 1 && members.get(0).imid == AccountUtil.getInstance().getImid())) {//多人通话
            // Removes the local account's entries from the caller's list in place, so the caller
            // sees the shortened list afterwards.
            Iterator<ConferenceMember> memberIterator = members.iterator();     //移除自己
            while (memberIterator.hasNext()) {
                if (memberIterator.next().imid == AccountUtil.getInstance().getImid()) {
                    memberIterator.remove();
                }
            }
            for (int i = 0; i < members.size(); ++i) {
                ConferenceMember member = members.get(i);
                if (member.imid == AccountUtil.getInstance().getImid()) continue;     //跳过自己
                View memberHead;
                if (!member.isPhoneMember()) {
                    // Inflated with no parent. The root view itself is the ImageView handed to the
                    // photo cache.
                    memberHead = LayoutInflater.from(getContext()).inflate(R.layout.voip_call_card_incoming_normal_head, null);
                    InCallPresenter.getInstance().getContactInfoCache().findContactPhoto(member.imid, (ImageView)memberHead);
                } else {//双号陌生人头像
                    memberHead = LayoutInflater.from(getContext()).inflate(R.layout.voip_call_card_incoming_strange_head, null);
                    final CircleImageView circleHead = (CircleImageView)memberHead.findViewById(R.id.circle_head);
                    final TextView strangerPhone = (TextView)memberHead.findViewById(R.id.stranger_head_phone);
                    final String phoneNumber = member.phoneNumber;
                    // Each task captures its own head views and number, so results land on the
                    // right head even though the loop continues before lookups finish.
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            final Contact contact = PhoneContactLogic.getInstance().findContactWithFallback(phoneNumber);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Without a contact, or without official-corp auth, the
                                        // head shows the last four characters of the number, or
                                        // the whole number when it is shorter or null.
                                        if (contact != null && CorpLogic.getInstance().isOfficialCorpAuthed()) {
                                            if(contact.getType() == 2) {
                                                circleHead.setImageResource(R.color.record_call_2);
                                            } else {
                                                circleHead.setImageResource(R.color.record_call_9);
                                            }
                                            strangerPhone.setText(DisplayNameSuffix.tailOf(
                                                    StringUtil.isNotBlank(contact.getName()) ? contact.getName() : phoneNumber));
                                        } else {
                                            if (phoneNumber != null && phoneNumber.length() >= 4) {
                                                String tailStr = phoneNumber.substring(phoneNumber.length() - 4);
                                                strangerPhone.setText(tailStr);
                                            } else {
                                                strangerPhone.setText(phoneNumber);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    memberHead.setVisibility(View.VISIBLE);
                }
                // Fewer than five heads all go in the upper row. Otherwise indices below size/2 go
                // above and the rest below; for 7 members, 7/2 is 3, so heads 0 to 2 are above and
                // 3 to 6 below.
                if (members.size() < 5) {
                    incomingMembersAbove.addView(memberHead);
                } else if(i < members.size() / 2) {
                    incomingMembersAbove.addView(memberHead);
                } else {
                    incomingMembersBelow.addView(memberHead);
                }
                // The cast works only after addView, because a view added without params receives
                // LinearLayout's default params; each head becomes 38dp square with 5dp on both
                // sides.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) memberHead.getLayoutParams();
                layoutParams.width = layoutParams.height = dip2px(getContext(), 38);
                layoutParams.leftMargin = layoutParams.rightMargin= dip2px(getContext(), 5);
            }
            incomingMembersList.setVisibility(View.VISIBLE);
        } else {//单人通话
            // This branch also runs when show is true but the list is empty or holds only the
            // local account.
            incomingMembersList.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRedirectPstnVisible(boolean visible) {
        // Must run after setHintVisible, which unconditionally hides this same layout.
        forwardPstnLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setExtraActionVisible(boolean visible) {
        // Transfer appears only when requested, the current corp is authed, the calling_panel
        // extension exists, and the keyguard is not locked; if any check fails it is hidden.
        if (visible && CorpLogic.getInstance().isCurrentCorpAuthed() &&
                EappLogic.getInstance().hasDeviceLinkageExtension("calling_panel")
                && !CommonUtils.isKeyguardLocked(getContext())) {
            transferButton.setVisibility(View.VISIBLE);
            // With add-member hidden, the transfer button is pinned to the right edge so it does
            // not stay anchored to a gone view.
            if(addMemberButton.getVisibility() != View.VISIBLE) {
                setTransferButtonRule(false);
            }
        } else {
            transferButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDoubleCallActionVisible(boolean visible) {
        // Uses the same four gates as setExtraActionVisible. Top managers get the dial button only
        // when voipTopmgrShowDialPanel equals 1.
        if (visible && CorpLogic.getInstance().isCurrentCorpAuthed() &&
                EappLogic.getInstance().hasDeviceLinkageExtension("calling_panel")
                && !CommonUtils.isKeyguardLocked(getContext())) {

            if(CorpLogic.getInstance().isTopManager() && VoipConfig.voipTopmgrShowDialPanel != 1) {
                dialKeyboardButton.setVisibility(View.GONE);
            } else {
                dialKeyboardButton.setVisibility(View.VISIBLE);
            }
        } else {
            dialKeyboardButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateCallType(int streamType) {
        if(dialKeyboardShown && dialKeyboard != null) {
            dialKeyboard.setStreamType(streamType == 4 ? 2 : 0);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void layoutFreeDataTips(boolean titleEmpty) {
        if(HolyCardLogic.getInstance().isFreeStatus()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) freeDataTipsText.getLayoutParams();
            if (titleEmpty) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.END_OF);
                    params.setMarginStart(dip2px(getContext(), 0));
                } else {
                    params.addRule(RelativeLayout.RIGHT_OF, 0);
                    params.leftMargin = dip2px(getContext(), 0);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.setMarginStart(dip2px(getContext(), 4));
                    params.addRule(RelativeLayout.END_OF, R.id.call_card_title);
                } else {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    params.leftMargin = dip2px(getContext(), 4);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.call_card_title);
                }
            }
        }
    }

    /**
     * Scales by screen density and adds 0.5 before truncating, so the result rounds to the nearest
     * pixel; for example 30dp at density 2.625 gives 78.75 + 0.5 = 79.25, then 79. A null context
     * returns -1.
     */
    private static int dip2px(Context context, float dp) {
        if(context == null) {
            return -1;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
