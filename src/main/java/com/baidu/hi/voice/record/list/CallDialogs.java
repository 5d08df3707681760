/*
 * Builds the option dialogs that slide up from the bottom of the screen for a contact or a
 * call-record entry, and turns each tapped option into a call, a meeting transfer or a launch of
 * the member editor. Each public entry point checks the context and then hands a private builder
 * an action listener. The builder inflates a layout through createDialog, hides the rows that do
 * not apply, and wires every row to a wrapper that runs that listener and then dismisses the
 * dialog. The listener switches on the tapped view id, so the ids wired in each builder and the
 * cases in its listener must stay in step.
 */
package com.baidu.hi.voice.record.list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.report.RecordReportEntity;
import com.baidu.hi.voice.record.widget.VoipMemberGridView;
import com.baidu.hi.voice.view.VoipTopicMemberChooseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 多人通话记录 - 底部弹框
 */

public class CallDialogs {

    /**
     * Shared by both builders. It applies the app dialog style, stretches the window to full width
     * with content height, and pins it to the bottom edge. If the window is null, the dialog is
     * returned with its default placement.
     */
    private static Dialog createDialog(Context context, @LayoutRes int resId) {
        Dialog dialog = new Dialog(context, R.style.hi_dialog_style);
        dialog.setContentView(resId);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;

            window.setAttributes(lp);
        }

        return dialog;
    }

    private static void showFriendOptions(Context context, final Friend friend,
                                          final View.OnClickListener listener) {
        final Dialog dialog = createDialog(context, R.layout.dialog_call_friend);

        // Because the caller's listener is wrapped, every row, including the close item, first
        // reaches the action switch and then dismisses the dialog. A tap on close falls into the
        // switch's default branch and does nothing else.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);

                dialog.dismiss();
            }
        };

        TextView systemAction = (TextView) dialog.findViewById(R.id.text_system);
        TextView voipAction = (TextView) dialog.findViewById(R.id.text_voip);

        // With a null friend no row is hidden, so both actions stay visible with the layout's own
        // text, and the action listener then ignores the tap.
        if (friend != null) {
            final String phone = friend.getPhone();
            // A blank phone hides the system-call row and its divider together, which leaves only
            // the VoIP and close rows.
            if (StringUtil.hasNonBlankText(phone)) {
                systemAction.setText(phone);
            } else {
                systemAction.setVisibility(View.GONE);
                dialog.findViewById(R.id.text_system_divider).setVisibility(View.GONE);
            }
        }

        systemAction.setOnClickListener(clickListener);
        voipAction.setOnClickListener(clickListener);

        dialog.findViewById(R.id.item_close).setOnClickListener(clickListener);

        dialog.show();
    }

    public static void showFriendDialog(final Friend friend, final Context context) {
        // A null context returns without showing anything, because the dialog cannot be built
        // without one.
        if (context == null) {
            return;
        }

        showFriendOptions(context, friend, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (friend == null) {
                    return;
                }
                // The system row passes the friend's id and phone to startRecordCall. The VoIP row
                // starts a two-party call by id. Both pass 0 as the second argument.
                switch (v.getId()) {
                    case R.id.text_system:
                        InCallPresenter.getInstance().startRecordCall(friend.getImid(), 0, friend.getPhone());
                        break;
                    case R.id.text_voip:
                        InCallPresenter.getInstance().createDoubleCallById(friend.imId, 0);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private static void showCallSessionOptions(Context context,
                                               final RecordItem item,
                                               final View.OnClickListener listener) {
        // item is dereferenced without a check, so callers must pass a non-null record.
        final Dialog dialog = createDialog(context, R.layout.dialog_recall);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);

                dialog.dismiss();
            }
        };

        TextView pstnAction = (TextView) dialog.findViewById(R.id.text_pstn);
        View pstnDivider = dialog.findViewById(R.id.divider_pstn);

        VoipMemberGridView groupLayout = (VoipMemberGridView) dialog.findViewById(R.id.layout_avatar);
        // Group records show the member grid, titled with the member count formatted into the
        // string resource. They drop the phone row, since there is no single number to dial.
        if (item.isGroupCall()) {
            groupLayout.setVisibility(View.VISIBLE);
            groupLayout.setList(item.getMembers());
            groupLayout.setTitle(String.format(
                    context.getString(R.string.void_record_dialog_title),
                    item.getMembers().size()
            ));

            pstnAction.setVisibility(View.GONE);
            pstnDivider.setVisibility(View.GONE);
        } else {
            groupLayout.setVisibility(View.GONE);

            // For one-to-one records the phone row shows the first other member's info. If that
            // info is blank, the row and its divider are hidden. If there is no such member, the
            // row stays as inflated.
            Member member = item.getFirstOtherMember();
            if (member != null) {
                final String phone = member.getOtherInfo();
                if (StringUtil.hasNonBlankText(phone)) {
                    pstnAction.setText(phone);
                } else {
                    pstnAction.setVisibility(View.GONE);
                    pstnDivider.setVisibility(View.GONE);
                }
            }
        }

        TextView voipAction = (TextView) dialog.findViewById(R.id.text_item_voip);
        TextView meetAction = (TextView) dialog.findViewById(R.id.item_meet);
        View meetDivider = dialog.findViewById(R.id.divider_meet);

        // The edit-members row is made visible and given a listener only for group records. For
        // other records it keeps the layout's visibility and has no listener.
        if (item.isGroupCall()) {
            dialog.findViewById(R.id.divider_modify).setVisibility(View.VISIBLE);

            TextView modifyTextView = (TextView) dialog.findViewById(R.id.item_modify);
            modifyTextView.setVisibility(View.VISIBLE);
            modifyTextView.setOnClickListener(clickListener);
        }

        // The join-meeting row needs both an authenticated current corp and the
        // "contact_selector_bottom" device linkage extension. If either is missing, the row and
        // its divider are hidden.
        if (!CorpLogic.getInstance().isCurrentCorpAuthed() ||
                !EappLogic.getInstance().hasDeviceLinkageExtension("contact_selector_bottom")) {
            meetAction.setVisibility(View.GONE);
            meetDivider.setVisibility(View.GONE);
        }

        pstnAction.setOnClickListener(clickListener);
        voipAction.setOnClickListener(clickListener);
        meetAction.setOnClickListener(clickListener);

        dialog.findViewById(R.id.item_close).setOnClickListener(clickListener);
        dialog.show();
    }

    public static void showCallSessionDialog(final RecordItem item, final Context context) {
        if (context == null) {
            return;
        }

        showCallSessionOptions(context, item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cases mirror the rows wired in showCallSessionOptions. item_close and any
                // unknown id reach default and only dismiss.
                switch (v.getId()) {
                    // The phone row reports opt 3 and then calls the first other member's number.
                    // With no other member, nothing is reported or dialled.
                    case R.id.text_pstn: {
                        // 传统通话
                        final Member member = item.getFirstOtherMember();
                        if (member != null) {
                            RecordReportEntity recordReportEntity = new RecordReportEntity();
                            recordReportEntity.setOpt(3);
                            BusinessReport.reportVoipRecords(recordReportEntity);
                            InCallPresenter.getInstance().startRecordCall(member.getImid(), 0, member.getOtherInfo());
                        }

                        break;
                    }
                    case R.id.text_item_voip:
                        // VOIP通话
                        boolean isMeetingCall = item.hasMeetingDevice();
                        // A meeting device only triggers a warning toast. The branch still goes on
                        // to place the call below.
                        if (isMeetingCall) {
                            CommonUtils.showToast(R.string.no_support_meeting_call);
                        }

                        if (item.isGroupCall()) {
                            List<Long> mIDs = item.getImids();
                            List<String> phones = item.getOtherInfos();
                            // A multi call needs more than one id or at least one phone entry.
                            // Example: ids [a] with phones [] shows the only-one toast, while ids
                            // [a] with phones [p] starts the call. That toast is skipped when the
                            // meeting toast already appeared, so the user never gets two at once.
                            if (mIDs.size() > 1 || !phones.isEmpty()) {
                                RecordReportEntity recordReportEntity = new RecordReportEntity();
                                recordReportEntity.setOpt(2);
                                recordReportEntity.setOptParam(2);
                                BusinessReport.reportVoipRecords(recordReportEntity);
                                InCallPresenter.getInstance().createMultiCall(mIDs, phones, 0);
                            } else {
                                if (!isMeetingCall) {
                                    CommonUtils.showToast(R.string.call_multi_only_one);
                                }
                            }
                        } else {
                            final Member member = item.getFirstOtherMember();
                            if (member != null) {
                                // Phone contacts, phone numbers and strangers are dialled by their
                                // info string. A MEETING member matches no branch, so nothing is
                                // started.
                                if (member.getType() == Member.MemberType.PHONE_CONTACT
                                        || member.getType() == Member.MemberType.PHONE_NUMBER
                                        || member.getType() == Member.MemberType.STRANGER) {
                                    InCallPresenter.getInstance().createDoubleStrangeCall(member.getOtherInfo(), 0);
                                } else if (member.getType() == Member.MemberType.MEMBER) {
                                    com.baidu.hi.entity.Friend friend = ContactManager.getInstance().getFriend(member.getImid());
                                    // Only a friend found in the local contacts may be called, and
                                    // only if its friendStatus is 1 or it belongs to the current
                                    // corp. Otherwise a toast explains that the call is refused.
                                    boolean isValidFriend = friend != null &&
                                            (friend.friendStatus == 1 || CorpLogic.getInstance().isCurrentCorp(friend.getCorpId()));
                                    if (isValidFriend) {
                                        RecordReportEntity recordReportEntity = new RecordReportEntity();
                                        recordReportEntity.setOpt(2);
                                        // Param 1 marks a one-to-one VoIP call in the report,
                                        // while the group branch above sends param 2 with the same
                                        // opt.
                                        recordReportEntity.setOptParam(1);
                                        BusinessReport.reportVoipRecords(recordReportEntity);
                                        InCallPresenter.getInstance().createDoubleCallById(member.getImid(), 0);
                                    } else {
                                        HiApplication hiApplication = HiApplication.getInstance();
                                        String msgContent;
                                        msgContent = hiApplication.getResources().getString(R.string.no_friend_cant_call);
                                        CommonUtils.showToast(msgContent);
                                    }
                                }
                            }
                        }

                        break;
                    case R.id.item_meet:
                        // 加入会议
                        boolean isMeet = item.hasMeetingDevice();
                        if (isMeet) {
                            CommonUtils.showToast(R.string.no_support_meeting_call);
                        }

                        if (item.isGroupCall()) {
                            List<Long> mIDs = item.getImids();
                            List<String> otherInfos = item.getOtherInfos();
                            if (mIDs.size() > 1 || !otherInfos.isEmpty()) {
                                InCallPresenter.getInstance().transferToHibox(context, mIDs, otherInfos);
                            } else {
                                if (!isMeet) {
                                    CommonUtils.showToast(R.string.call_multi_only_one);
                                }
                            }
                        } else {
                            final Member member = item.getFirstOtherMember();
                            if (member != null) {
                                // Only one of the two lists is built, depending on member type,
                                // and the other is passed as null. A MEETING member builds
                                // neither, so the transfer is skipped.
                                List<Long> ids = null;
                                List<String> otherInfos = null;
                                if (member.getType() == Member.MemberType.MEMBER) {
                                    ids = new ArrayList<>();
                                    ids.add(member.getImid());
                                } else if (member.getType() == Member.MemberType.STRANGER
                                        || member.getType() == Member.MemberType.PHONE_CONTACT
                                        || member.getType() == Member.MemberType.PHONE_NUMBER) {
                                    otherInfos = new ArrayList<>();
                                    otherInfos.add(member.getOtherInfo());
                                }
                                if (ids != null || otherInfos != null) {
                                    InCallPresenter.getInstance().transferToHibox(context, ids, otherInfos);
                                }
                            }
                        }
                        break;
                    case R.id.item_modify:
                        // The meeting toast does not stop the editor from opening.
                        if (item.hasMeetingDevice()) {
                            CommonUtils.showToast(R.string.no_support_meeting_call);
                        }

                        // 编辑
                        final Intent intent = new Intent(BaseActivity.getTopActivity(),
                                VoipTopicMemberChooseActivity.class);

                        // These extras set up the member chooser for a recall: -1 as the imid, the
                        // recall chat type, and the last call's entry, or 0 when lastCallInfo is
                        // null.
                        intent.putExtra("key_imid", -1L);
                        intent.putExtra("key_chat_type", VoipTopicMemberChooseActivity.CHAT_TYPE_RECALL);

                        intent.putExtra("call_entry",
                                CallInteractor.lastCallInfo == null ? 0 : CallInteractor.lastCallInfo.getEntry());

                        List<Member> members = item.getMembers();
                        List<Long> imids = new ArrayList<>();
                        ArrayList<String> phones = new ArrayList<>();

                        // Members are split by type into ids and phone strings for preselection.
                        // MEETING members are left out of both.
                        for (Member m : members) {
                            if (m.getType() == Member.MemberType.MEMBER) {
                                imids.add(m.getImid());
                            } else if (m.getType() == Member.MemberType.PHONE_CONTACT
                                    || m.getType() == Member.MemberType.PHONE_NUMBER
                                    || m.getType() == Member.MemberType.STRANGER) {
                                phones.add(m.getOtherInfo());
                            }
                        }

                        // Intent has no putExtra overload for List<Long>, so the ids are unboxed
                        // into a long[] of the same order.
                        long[] defaultLongs = new long[imids.size()];
                        for (int i = 0; i < imids.size(); i++) {
                            defaultLongs[i] = imids.get(i);
                        }
                        intent.putExtra("key_default_select_friends",
                                defaultLongs);
                        intent.putStringArrayListExtra("key_default_select_phone",
                                phones);
                        intent.putExtra("start_from_key",
                                "start_from_value_chat_voice_multi");
                        // The intent is built from the top activity but started from the dialog's
                        // context.
                        context.startActivity(intent);

                        break;
                    default:
                        break;
                }
            }
        });
    }
}
