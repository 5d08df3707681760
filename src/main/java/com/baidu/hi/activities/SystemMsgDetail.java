/*
 * Shows one system message passed in the launching Intent and lets the user act on it. showInfo
 * reads the SysMessage and fills in the name, avatar, message text, request note and action
 * buttons. Which branch it takes depends on the display type, the verification type, the stored
 * status and whether the other party is already a contact. Button clicks check connectivity and
 * then hand the request to SystemMessageLogic or VerifyBoxLogic; they change no views themselves.
 * Results come back as Messages to a weak-reference handler, which updates the buttons and status
 * text or drives a verification-code dialog. The fields sysMessage, oppositeUid, toUid,
 * verifyResponse, friendId2 and vCDialog carry state between rendering, click listeners and
 * handler messages.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.hi.widget.RoundImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 显示系统消息的页面
 */
public class SystemMsgDetail extends BaseActivity {
    private static final String TAG = "SystemMsgDetail";
    /**
     * Created during field initialisation through the no-argument Handler constructor, so it binds
     * to the looper of the constructing thread. The same instance is returned from initHandler.
     */
    private final Handler handler = new SystemMsgHandler(this);

    private RoundImageView ivAvatar;
    private TextView tvName;
    private RelativeLayout userInfo;
    private TextView tvMsgBody;
    private TextView tvRequestNote;
    private LinearLayout operationLayout;
    private Context context;
    private LinearLayout chat;
    private Button agree;
    private Button reject;
    private Button ignore;
    private TextView tvStatus;
    /**
     * This is a field, so a display type that matches no case in showInfo leaves the text from the
     * previous render in place, or null on the first render.
     */
    private String msgBody;
    /**
     * Verification-code dialog, reused across messages. showQuitDialog creates it, handleMessage
     * dismisses it, and case 97 reads its error view.
     */
    CustomDialogView vCDialog;
    /**
     * Set only by message 776. The dialog's left button writes the typed code into it before
     * sending, so a 776 message must arrive before that button is used.
     */
    VerifyResponse verifyResponse;
    /**
     * Friend id taken from the 776 message's data bundle. It is sent again by case 97 and by the
     * dialog's confirm callback to request a fresh verification.
     */
    long friendId2;
    /**
     * Sender uid, refreshed on every showInfo call. Click listeners read this field when clicked
     * rather than capturing a value, so a later re-render changes where they navigate.
     */
    long oppositeUid;
    /**
     * Recipient uid from the message. Display types 0, 1 and 3 use it for the name shown and for
     * the profile and chat targets.
     */
    long toUid;
    /**
     * Parcelable read from the "message" extra in initParam. Cases 772 and 769 and the sync case
     * 12566 read it or change it in place. The sync case then re-renders.
     */
    SysMessage sysMessage;

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity alive. Messages that arrive after the activity has been collected are dropped.
     */
    private static class SystemMsgHandler extends Handler {
        private final WeakReference<SystemMsgDetail> activityRef;

        SystemMsgHandler(final SystemMsgDetail activity) {
            activityRef = new WeakReference<SystemMsgDetail>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // Null once the activity has been garbage collected. In that case nothing is
            // forwarded.
            final SystemMsgDetail activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Central UI update point. Each case is keyed by a numeric message code and changes visibility
     * and text of the operation area and status label. Codes not listed are ignored.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            // Posted by initData after the message is read from the Intent. Rendering therefore
            // runs from the message queue instead of inside initParam.
            case 36882:
                // 显示详细内容
                showInfo();
                break;

            // Hides the buttons and shows a status label. The label reads "added" for display type
            // 5 and "agreed" for every other type.
            case 772:
                CommonUtils.showToast(R.string.sendok);
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                // Reads sysMessage without a null check. This case relies on the page having been
                // opened with a message.
                if (sysMessage.getDisplayType() == 5) {
                    tvStatus.setText(R.string.added);
                } else {
                    tvStatus.setText(R.string.agreed);
                }
                break;

            // Like 772, but it dismisses an open verification dialog and shows the toast only when
            // this activity is on top. Display type 2 is then redrawn as a chat-only row.
            case 769:
                // Compares the component name against the top activity. A result arriving while
                // another screen is in front changes views without a toast.
                if (CommonUtils.isTopActivity(getComponentName().toString(), SystemMsgDetail.this)) {
                    if(vCDialog != null && vCDialog.dialog != null && vCDialog.dialog.isShowing()) {
                        vCDialog.dialog.dismiss();
                    }
                    CommonUtils.showToast(R.string.sendok);
                }
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                if (sysMessage.getDisplayType() == 5) {
                    tvStatus.setText(R.string.added);
                } else if (sysMessage.getDisplayType() == 2) {
                    // 好友请求已处理，只显示聊天按钮
                    tvStatus.setVisibility(View.GONE);
                    // The operation area was just hidden above. It is shown again here with every
                    // button hidden except chat.
                    operationLayout.setVisibility(View.VISIBLE);
                    reject.setVisibility(View.GONE);
                    ignore.setVisibility(View.GONE);
                    agree.setVisibility(View.GONE);
                    chat.setVisibility(View.VISIBLE);
                    // The lambda reads the oppositeUid field when clicked, so it opens a chat with
                    // whichever sender the last showInfo stored.
                    chat.setOnClickListener(v -> chatWithContact(oppositeUid));
                } else {
                    tvStatus.setText(R.string.agreed);
                }
                break;

            // Both codes share the failure path. The dialog is dismissed only if this activity is
            // on top, but the failure toast and the hiding of the buttons and status label always
            // happen.
            case 770:
            case 771:
                if (CommonUtils.isTopActivity(getComponentName().toString(),
                        SystemMsgDetail.this)) {
                    if(vCDialog != null && vCDialog.dialog != null && vCDialog.dialog.isShowing()) {
                        vCDialog.dialog.dismiss();
                    }
                }
                CommonUtils.showToast(R.string.system_handle_failed);
                // Hides the status label as well as the buttons, so the page shows neither a
                // result nor any action after a failure.
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                break;

            // Only the buttons and the status label change here; sysMessage itself is not updated.
            // A later re-render from the stored status can therefore show something different.
            case 12565:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.rejected);
                break;

            // Same pattern as 12565 but with the "ignored" label. The stored message status is
            // again left untouched.
            case 12563:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.ignored);
                break;

            case 18:
                // 显示验证码图片
                final String verifyUrl = (String)msg.obj;
                // Acts only when the URL in msg.obj equals the verify URL of the most recent
                // response in SystemMessageLogic. An outdated image notice is ignored.
                if (null != SystemMessageLogic.lastVerifyResponse && SystemMessageLogic.lastVerifyResponse.verifyUrl != null && SystemMessageLogic.lastVerifyResponse.verifyUrl.equals(verifyUrl) ) {
                    final String FILE = "/data/data/com.baidu.hi.duenergy/v_code.jpg";
                    // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                    // decoded. showQuitDialog then returns without showing anything.
                    final Bitmap bitmap = BitmapFactory.decodeFile(FILE);
                    showQuitDialog(bitmap);
                }
                break;

            // Requires an open dialog that has an error view. Otherwise the message is ignored
            // completely.
            case 97:
                if(vCDialog != null && vCDialog.dialog != null && vCDialog.dialog.isShowing() && vCDialog.errorMsg != null) {
                    vCDialog.errorMsg.setVisibility(View.VISIBLE);
                    // Without network the toast is shown and the break leaves the switch, so no
                    // new verification request is sent.
                    if (!NetworkUtil.isConnected()) {
                        CommonUtils.showToast(R.string.chat_net_fail);
                        break;
                    }
                    // Uses friendId2 from the last 776 message. If none arrived, the field still
                    // holds its default of 0.
                    SystemMessageLogic.getInstance().sendAddFriendVerify(friendId2);
                }
                break;

            // Stores the response object and the friend id for the dialog callbacks. Nothing on
            // screen changes here.
            case 776:
                verifyResponse = (VerifyResponse) msg.obj;
                if (msg.getData() != null) {
                    // getData creates an empty Bundle when none was attached, so in practice this
                    // check always passes.
                    friendId2 = UIEvent.getInstance().getFriendId(msg);
                }
                break;

            // Shows the text carried in msg.obj directly as a toast, with no view changes.
            case 12564:
                final String errorMsg = (String)msg.obj;
                CommonUtils.showToast(errorMsg);
                break;
            case 12566:
                // 同步本条消息的处理状态
                Bundle messageData = msg.getData();
                if (null != messageData) {
                    // The list arrives under the "messageList" key. It is skipped if the bundle
                    // lacks that key.
                    final List<SysMessage> temSysMessages = messageData.getParcelableArrayList("messageList");
                    if (null != temSysMessages) {
                        for (SysMessage message : temSysMessages) {
                            // Matches on message id. Only the finisher uid and the status are
                            // copied into the held message, then the page is redrawn; break stops
                            // after the first match.
                            if (message.getId() == sysMessage.getId()) {
                                sysMessage.setFinisherUid(message.getFinisherUid());
                                sysMessage.setStatus(message.getStatus());
                                showInfo();
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Works out every displayed value from sysMessage and sets click listeners on the action
     * views. Branches set only the views they need. Anything they skip keeps the state left by
     * initView or an earlier call, so redrawing after a status change can leave earlier views
     * visible.
     */
    private void showInfo() {
        if (sysMessage == null) {
            return;
        }

        // Shown unchanged as the request note at the end of the method, for every display type.
        String requestMsgNote = sysMessage.getMessage();
        // 向我发出好友请求者姓名
        String oppositeName = sysMessage.getFromName();
        // 向我发出好友请求者百度号
        String oppositeBaiduId = sysMessage.getFromAccount();

        // 加好友请求者用户imid
        oppositeUid = sysMessage.getFromUid();
        // Stored in a field because the listeners created below, and the profile listener for
        // types 0, 1 and 3, read it when clicked.
        toUid = sysMessage.getToUid();
        String accountName = sysMessage.getToAccount();
        String toUserName = sysMessage.getToName();
        long operatorUid = sysMessage.getFinisherUid();
        String operatorBaiduId = sysMessage.getFinisher();
        String operatorName = sysMessage.getFinisherName();
        int sysMsgId = sysMessage.getStatus();
        final int sysMsgType = sysMessage.getDisplayType();
        String operatorHead = sysMessage.getPicture();
        long groupId = 0;
        String groupName = "";
        String groupHeadFile = null;
        Group group = null;
        int verType = sysMessage.getVerType();
        // Only verification type 2 fills in group data. For every other type groupId stays 0 and
        // groupName ends up as "--".
        if (verType == 2) {
            // Expects toAccount to hold a decimal group id when verType is 2. Long.parseLong
            // throws NumberFormatException on anything else.
            groupId = Long.parseLong(sysMessage.getToAccount());// 群id

            groupName = sysMessage.getToName();
            // The local group record is used both for a name fallback and, further down, for the
            // avatar file name.
            group = GroupLogic.getInstance().getGroupForced(groupId);
            if (StringUtil.isNull(groupName) && null != group) {
                groupName = group.groupName;
            }
        }
        // For example, verType 1 leaves groupName empty, so it becomes "--". This only shows on
        // screen in branches that use groupName.
        if (StringUtil.isNull(groupName)) {
            groupName = "--";
        }

        LogUtil.i(TAG, "oppositeUid:" + oppositeUid);
        LogUtil.i(TAG, "getOppositeHeader:" + sysMessage.getPicture());

        // 好友昵称 + 百度Id
        String oppositeDisplayName = "";
        // With both parts present the result is name<account>, for example "Ann" and "ann01" give
        // "Ann<ann01>". Otherwise the contact list is searched by uid.
        if (!TextUtils.isEmpty(oppositeName) && !TextUtils.isEmpty(oppositeBaiduId)) {
            oppositeDisplayName = oppositeName + "<" + oppositeBaiduId + ">";
        } else {
            // 根据imid找联系人
            Friend oppositeFriend = ContactManager.getInstance().findFriend(oppositeUid);
            // A found contact replaces both the name and the account with the contact's values,
            // even when one of them was already present in the message.
            if (oppositeFriend != null) {
                // 昵称
                oppositeName = oppositeFriend.getDisplayName();
                // 百度号
                oppositeBaiduId = oppositeFriend.baiduId;
            } else {
                if (TextUtils.isEmpty(oppositeName)) {
                    // 找不到联系人且没有名字时显示“--”
                    oppositeName = "--";
                }
            }
            // With no account the name is shown alone, for example "--" when neither the message
            // nor contacts supply anything.
            if (TextUtils.isEmpty(oppositeBaiduId)) {
                oppositeDisplayName = oppositeName;
            } else {
                oppositeDisplayName = oppositeName + "<" + oppositeBaiduId + ">";
            }
        }

        // 根据消息的类型
        if (verType == 1 || sysMsgType == 6) {
            // Verification type 1 and display type 6 show the person. Everything else shows the
            // group name, possibly "--". Types 0, 1 and 3 overwrite this further down.
            tvName.setText(oppositeDisplayName);
        } else {
            tvName.setText(groupName);
        }

        // Display types above 6 use a group avatar. Types 6 and below use the picture from the
        // message through the online head-icon loader.
        if (sysMsgType > 6) {
            // 群操作消息
            // 群头像View
            if (groupId != 0) {
                // The view tag is built as sequence + "GROUP" + id; group 123 with a known record
                // gives "0GROUP123".
                if (group != null) {
                    groupHeadFile = group.getHeadFileName();
                    ivAvatar.setTag(R.id.tag_imageview_header, groupHeadFile);
                    ivAvatar.setTag("0GROUP" + groupId);
                } else {
                    // Reuses a head file name cached on the view earlier. This only happens when
                    // the view's id tag equals this groupId.
                    Object headTag = ivAvatar.getTag(R.id.tag_imageview_header);
                    Long idTag = (Long) ivAvatar.getTag(R.id.tag_imageview_id);
                    long id = 0;
                    if (idTag != null) {
                        id = idTag;
                    }
                    // An id tag of 0 or a different group sends control to the sequence lookup.
                    // For example, sequence 7 for group 123 gives the tag "7GROUP123".
                    if (headTag != null && id != 0 && id == groupId) {
                        groupHeadFile = (String) headTag;
                        ivAvatar.setTag("0GROUP" + groupId);
                    } else {
                        // Used when neither the local group nor the view's cached tags supply a
                        // head file. groupHeadFile stays null and only the tag carries the
                        // sequence.
                        int groupSeq = GroupLogic.getInstance().findGroupSeq(groupId);
                        ivAvatar.setTag(groupSeq + "GROUP" + groupId);
                    }
                }
                // Receives groupHeadFile, which may be null, along with the name, placeholder and
                // id.
                ImageLoader2.getInstance().loadImageWithUrl(groupHeadFile, groupName, R.drawable.default_headicon_group, ivAvatar, groupId, false, "GROUP");
                LogUtil.I(TAG, "Try to get group info.");
            } else {
                // Reached when verType was not 2 but the display type is above 6. Only the default
                // group icon can be shown.
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.default_headicon_group, ivAvatar);
                LogUtil.I(TAG, "Can not get group info.");
            }
        } else {
            // 普通消息
            // 显示对方头像
            ImageLoaderManager.getInstance().displayHeadiconOnline(operatorHead, ivAvatar);
        }

        // 状态：0 未处理，1 已完成，2 已拒绝，3 已忽略，4 已超时
        String temp;
        // Chooses the message text and action buttons. Branches that do not set msgBody leave the
        // previous value of the field.
        switch (sysMsgType) {
            case 2:
                // Auto-validated requests are treated as status 1 and get the "added your request"
                // text. They then go to the chat-only layout instead of agree, reject and ignore.
                if (sysMessage.getAutoValidate() == 1) { //不用验证
                    sysMsgId = 1;
                    temp = getResources().getString(R.string.system_add_your_request);
                }
                else{
                    temp = getResources().getString(R.string.system_content);
                }

                msgBody = oppositeDisplayName + temp;

                // An existing contact forces value 1 whatever the stored status. A pending request
                // from someone already in contacts therefore shows only chat.
                int isContact = sysMsgId;
                if (ContactManager.getInstance().findContact(oppositeUid) != null) {
                    isContact = 1;
                }
                // Status 0 shows agree, reject and ignore; 2, 3 and 4 show a fixed label. Any
                // other value changes no views.
                switch (isContact) {
                    case 1:
                        operationLayout.setVisibility(View.VISIBLE);
                        tvStatus.setVisibility(View.GONE);
                        ignore.setVisibility(View.GONE);
                        agree.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        chat.setVisibility(View.VISIBLE);
                        chat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads oppositeUid when the click happens, not when the listener
                                // is created.
                                chatWithContact(oppositeUid);
                            }
                        });
                        break;
                    // tvStatus is not hidden in this case. A label left visible by an earlier
                    // render stays beside the buttons.
                    case 0:
                        operationLayout.setVisibility(View.VISIBLE);
                        ignore.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        agree.setVisibility(View.VISIBLE);

                        agree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendContactSysMsgAgree();
                            }
                        });

                        reject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendContactSysMsgReject(sysMessage);
                            }
                        });

                        ignore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendIgnoreMessage();
                            }
                        });
                        break;
                    case 4:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.overtime);
                        break;
                    case 3:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.ignored);
                        break;
                    case 2:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.rejected);
                        break;
                }
                break;

            // Same flow as type 2, but the positive button is relabelled "add" and starts a new
            // friend request. The reject button is hidden.
            case 5:
                msgBody = oppositeDisplayName + getResources().getString(R.string.system_add_your_request);

                int addState = sysMsgId;
                // Being a contact already overrides the stored status, so the page goes straight
                // to chat.
                if (ContactManager.getInstance().findContact(oppositeUid) != null) {
                    addState = 1;
                }
                switch (addState) {
                    case 0:
                        operationLayout.setVisibility(View.VISIBLE);
                        ignore.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.GONE);
                        agree.setVisibility(View.VISIBLE);
                        // Changes the button text for this page. A later branch that shows agree
                        // does not restore the label.
                        agree.setText(R.string.add);

                        agree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes the message to requestAddFriendForMessage. The outcome
                                // reaches the page only through a handler message.
                                sendContactSysMsgAdd(sysMessage);
                            }
                        });

                        ignore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendIgnoreMessage();
                            }
                        });
                        break;
                    case 1:
                        operationLayout.setVisibility(View.VISIBLE);
                        tvStatus.setVisibility(View.GONE);
                        ignore.setVisibility(View.GONE);
                        agree.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        chat.setVisibility(View.VISIBLE);
                        chat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chatWithContact(oppositeUid);
                            }
                        });
                        break;
                    case 2:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.rejected);
                        break;
                    case 3:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.ignored);
                        break;
                    case 4:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.overtime);
                        break;
                }
                break;

            // The recipient's name replaces the name set above, and the message text uses the
            // "deny your request" string. No buttons are touched.
            case 0:
                temp = getResources().getString(R.string.system_deny_your_request);
                // getDisName is called twice with the same arguments. Each call may look up the
                // contact list again.
                tvName.setText(getDisName(toUserName, accountName, toUid));
                msgBody = getDisName(toUserName, accountName, toUid) + temp;
                userInfo.setOnClickListener(null);
                // Replaces the profile listener set in initListener so the header opens the
                // recipient's (toUid) profile instead of the sender's.
                userInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SystemMsgDetail.this, FriendData.class);
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", toUid);
                        startActivity(intent);
                    }
                });
                break;
            case 1:
            case 3:
                // Types 1 and 3 share this branch: the recipient is shown, "passed your request"
                // text is used, and only the chat button remains.
                tvName.setText(getDisName(toUserName, accountName, toUid));
                userInfo.setOnClickListener(null);
                userInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SystemMsgDetail.this, FriendData.class);
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", toUid);
                        startActivity(intent);
                    }
                });
                temp = getResources().getString(R.string.system_passed_your_request);
                msgBody = getDisName(toUserName, accountName, toUid) + temp;
                operationLayout.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                ignore.setVisibility(View.GONE);
                agree.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
                chat.setVisibility(View.VISIBLE);
                // The chat opened here targets toUid, unlike types 2 and 5, which chat with
                // oppositeUid.
                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatWithContact(toUid);
                    }
                });
                break;
            case 7:
                // The operator name is formatted as name<account> with contact fallbacks before
                // being inserted into the success or failure string.
                operatorName = getDisName(operatorName, operatorBaiduId, operatorUid);
                if (sysMsgId == 1) {
                    msgBody = getResources().getString(R.string.system_group_add_success,
                            operatorName);
                } else {
                    msgBody = getResources().getString(R.string.system_group_add_failure,
                            operatorName);
                }
                // Only success adds a chat button, which opens the group. Failure leaves the
                // operation area as it was.
                if (sysMsgId == 1) {
                    operationLayout.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.GONE);
                    ignore.setVisibility(View.GONE);
                    agree.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    chat.setVisibility(View.VISIBLE);
                    // groupId is reassigned earlier in the method, so a final copy is captured for
                    // the anonymous listener.
                    final long groupIdFinal = groupId;
                    chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startGroupActivity(groupIdFinal);
                        }
                    });
                }
                break;
            // Plain notice formatted with the group name; no buttons are set.
            case 8:
                msgBody = getResources().getString(R.string.system_group_out, groupName);
                break;
            case 9:
                String groupText = context.getResources().getString(R.string.system_group_msg2,
                        groupName);
                String who = null;
                // Compares the operator with the logged-in account's imid. A match shows the "you"
                // string instead of a name.
                if (operatorUid == AccountUtil.getInstance().getImid()) {
                    who = context.getResources().getString(R.string.you);
                } else {
                    who = getDisName(operatorName, operatorBaiduId, operatorUid);
                }
                msgBody = context.getResources()
                        .getString(R.string.system_group_msg1, who, groupText);
                break;
            // Reuses the local variables declared in case 9, since the cases of one switch share a
            // scope.
            case 10:
                groupText = context.getResources().getString(R.string.system_group_msg4, groupName);
                who = null;
                if (operatorUid == AccountUtil.getInstance().getImid()) {
                    who = context.getResources().getString(R.string.you);
                } else {
                    who = getDisName(operatorName, operatorBaiduId, operatorUid);
                }
                msgBody = context.getResources()
                        .getString(R.string.system_group_msg3, who, groupText);
                break;
            // Always offers a group chat button, whatever the stored status.
            case 14:
                msgBody = getResources().getString(R.string.system_group_msg6, oppositeName,
                        groupName);
                operationLayout.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                ignore.setVisibility(View.GONE);
                agree.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
                chat.setVisibility(View.VISIBLE);
                // Declared inside case 14. startGroupActivity still checks that the group exists
                // locally before opening the chat.
                final long groupIdFinal = groupId;
                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGroupActivity(groupIdFinal);
                    }
                });
                break;
            // Builds the text by concatenating two resource strings around the group name instead
            // of formatting.
            case 15:
                msgBody = getResources().getString(R.string.group_sys_msg1) + groupName
                        + getResources().getString(R.string.group_sys_msg2);
                break;
            // Status 1 selects the accept string and any other status selects the refuse string,
            // both filled with operator and group.
            case 12:
                operatorName = getDisName(operatorName, operatorBaiduId, operatorUid);
                if (sysMsgId == 1) {
                    msgBody = getResources().getString(R.string.system_accept_transfer_request,
                            operatorName, groupName);
                } else {
                    msgBody = getResources().getString(R.string.system_refuse_transfer_request,
                            operatorName, groupName);
                }
                break;
            // Status 0 offers agree and reject only. The ignore button is neither shown nor given
            // a listener here.
            case 11:
                msgBody = getResources().getString(R.string.system_transfer_to_you, oppositeName,
                        groupName);
                // Values outside 0 to 4 change no views, so whatever the previous render left
                // stays visible.
                switch (sysMsgId) {
                    case 0:
                        operationLayout.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        agree.setVisibility(View.VISIBLE);

                        // Each button passes the whole message to SystemMessageLogic. The page
                        // waits for a handler message to change.
                        agree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SystemMessageLogic.getInstance().acceptGroupInvite(sysMessage);
                            }
                        });
                        reject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SystemMessageLogic.getInstance().rejectGroupInvite(sysMessage);
                            }
                        });
                        break;
                    case 1:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.agreed);
                        break;
                    case 4:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.overtime);
                        break;
                    case 3:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.ignored);
                        break;
                    case 2:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.rejected);
                        break;
                }
                break;
            // Plain notice with the group name; no buttons are set.
            case 13:
                msgBody = getResources().getString(R.string.system_disband_group, groupName);
                break;
            // Name and group fill the text; the name is the raw sender name, which may be "--".
            case 6:
                msgBody = getResources().getString(R.string.system_group_req_add, oppositeName,
                        groupName);
                // Auto-validated joins show the success text and leave the switch early, so no
                // action buttons are set for them.
                if (sysMessage.getAutoValidate() == 1) {
                    msgBody = getResources().getString(R.string.system_group_other_add_success, oppositeName,
                            groupName);
                    break;
                }
                // Status values follow the legend above. For 1, 2 and 3 the label also depends on
                // who handled the request.
                switch (sysMsgId) {
                    case 0:
                        operationLayout.setVisibility(View.VISIBLE);
                        ignore.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        agree.setVisibility(View.VISIBLE);
                        agree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendGroupSysMsgAgree(sysMessage);
                            }
                        });
                        reject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendGroupSysMsgReject(sysMessage);
                            }
                        });
                        ignore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendIgnoreMessage();
                            }
                        });
                        break;
                    case 1:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        // When another user finished the request, the label says another manager
                        // agreed rather than "agreed".
                        if (operatorUid == AccountUtil.getInstance().getImid()) {
                            tvStatus.setText(R.string.agreed);
                        } else {
                            tvStatus.setText(R.string.other_manager_agreed);
                        }
                        break;
                    case 4:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.overtime);
                        break;
                    case 3:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.ignored);
                        // Sets the same "ignored" label whether or not the current user or
                        // operator 0 handled the request.
                        if (operatorUid == AccountUtil.getInstance().getImid() ||
                                operatorUid == 0) {
                            tvStatus.setText(R.string.ignored);
                        }
                        break;
                    case 2:
                        operationLayout.setVisibility(View.GONE);
                        tvStatus.setVisibility(View.VISIBLE);
                        // Operator 0 is treated like the current user, so it gets "rejected"
                        // instead of the other-manager label.
                        if (operatorUid == AccountUtil.getInstance().getImid() ||
                            operatorUid == 0) {
                            tvStatus.setText(R.string.rejected);
                        }
                        else{
                            tvStatus.setText(R.string.other_manager_rejected);
                        }

                        break;
                }
                break;
            // Builds "subject + formatted quit text". The format argument is the group label
            // joined directly to the group name.
            case 16:
                String groupLabel = getResources().getString(R.string.group);
                String quitFormat = getResources().getString(R.string.system_quit_group);
                String you = getResources().getString(R.string.you);
                // Shows the "you" string when the sender is the logged-in account, otherwise the
                // name<account> display name.
                msgBody = (oppositeUid == AccountUtil.getInstance().getImid() ? you : oppositeDisplayName)
                        + String.format(quitFormat, groupLabel + groupName);
                break;
        }


        // Applied after the switch for every type, including unmatched ones, where msgBody keeps
        // its previous value.
        tvMsgBody.setText(msgBody);
        tvRequestNote.setText(requestMsgNote);


    }

    /**
     * Builds "name<account>" for a person, falling back to the contact list by uid and then to
     * "--". For example ("", "bob01", uid not in contacts) gives "--<bob01>".
     */
    private String getDisName(String displayName, final String name, final long uid) {
        String disName;
        // Both values present: ("Bob", "bob01", any uid) returns "Bob<bob01>" with no lookup.
        if (!TextUtils.isEmpty(displayName) &&
                !TextUtils.isEmpty(name)) {
            disName = displayName + "<" + name + ">";
        } else {
            // The passed account is the fallback used when the contact list has no entry for the
            // uid.
            disName = name;
            // A found contact supplies both the display name and the account, replacing the passed
            // account even when it was not empty.
            Friend u = ContactManager.getInstance().findFriend(uid);
            if (null != u) {
                displayName = u.getDisplayName();
                disName = u.baiduId;
            } else {
                if (TextUtils.isEmpty(displayName)) {
                    displayName = "--";
                }
            }
            // An empty account yields the display name alone, for example "Bob" when the contact
            // has no account.
            if (TextUtils.isEmpty(disName)) {
                disName = displayName;
            } else {
                disName = displayName + "<" + disName + ">";
            }
        }

        return disName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        // Layout that supplies every view id looked up in initView.
        return R.layout.system_msg_detail;
    }


    /**
     * Looks up all views and hides the status label, operation area and each button. showInfo then
     * reveals only what a given message needs. Null checks apply to every hidden view except
     * operationLayout.
     */
    @Override
    protected void initView(final Context context) {
        tvName = (TextView) findViewById(R.id.sys_msg_username);
        tvMsgBody = (TextView) findViewById(R.id.sys_msg_msgbody);
        tvRequestNote = (TextView) findViewById(R.id.request_note);
        userInfo = (RelativeLayout) findViewById(R.id.user_info);
        ivAvatar = (RoundImageView) findViewById(R.id.addcontact_usr_head);
        operationLayout = (LinearLayout) findViewById(R.id.sys_msg_operation);
        tvStatus = (TextView) findViewById(R.id.status);
        chat = (LinearLayout) findViewById(R.id.chat);
        agree = (Button) findViewById(R.id.agree);
        reject = (Button) findViewById(R.id.reject);
        ignore = (Button) findViewById(R.id.ignore);
        // These views might be absent from the layout. operationLayout has no such check and must
        // exist.
        if (tvStatus != null) {
            tvStatus.setVisibility(View.GONE);
        }
        operationLayout.setVisibility(View.GONE);
        if (chat != null) {
            chat.setVisibility(View.GONE);
        }
        if (agree != null) {
            agree.setVisibility(View.GONE);
        }
        if (reject != null) {
            reject.setVisibility(View.GONE);
        }
        if (ignore != null) {
            ignore.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the message from the Intent and queues the first render. A missing extra leaves
     * sysMessage null and nothing is drawn.
     */
    @Override
    protected void initParam(final Context context) {
        // The activity itself serves as the Context for resource lookups in showInfo and for
        // startGroupActivity.
        this.context = this;

        // 获取传递过来的sysMessage
        sysMessage = getIntent().getParcelableExtra("message");
        // Must come after sysMessage is assigned, since initData checks it before posting the
        // render message.
        initData();
    }

    /**
     * Hands the base class this activity's weak-reference handler.
     */
    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * Default header click. Types 0, 1 and 3 replace it in showInfo with a listener for the
     * recipient's profile.
     */
    @Override
    protected void initListener(final Context context) {
        userInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads sysMessage without a null check, so it expects the page to have been
                // opened with a message.
                if (sysMessage.getVerType() == 1
                        || sysMessage.getDisplayType() == 6) {
                    Intent intent = new Intent(SystemMsgDetail.this, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", oppositeUid);
                    startActivity(intent);
                } else {
                    // Assumes toAccount holds a numeric id for every message outside the person
                    // branch. A non-numeric value throws NumberFormatException on click.
                    long groupId = Long.parseLong(sysMessage.getToAccount());// 群id
                    // Ids above 5000000000 make the click do nothing.
                    if (groupId > 5000000000L) {
                        return;
                    } else {
                        // Opens group info only for groups present locally. Otherwise a toast is
                        // shown.
                        if (GroupLogic.getInstance().getGroup(groupId) != null) {
                            Intent intent = new Intent(SystemMsgDetail.this, GroupInfo.class);
                            intent.putExtra("chat_intent_chatId", groupId);
                            startActivity(intent);
                        } else {
                            CommonUtils.showToast(R.string.sys_msg_quit_group);
                        }
                    }
                }
            }
        });
    }

    /**
     * Every touch goes through dispatchTouchProcess from the base class instead of the default
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    /**
     * Only direction value 4 closes the page; every other value is ignored.
     */
    @Override
    protected void checkFling(int flingDir) {
        if (flingDir == 4) {
            finish();
        }
    }

    private void initData() {
        // The render runs later from the message queue instead of inside initParam.
        if (sysMessage != null) {
            // 显示详细内容界面
            handler.sendEmptyMessage(36882);
        }
    }

    /**
     * 弹出验证码对话框
     */
    private void showQuitDialog(final Bitmap bitmap) {
        // A null bitmap, such as a failed file decode, shows no dialog.
        if (null == bitmap) {
            return;
        }

        // Reuses an open dialog by swapping in the new image instead of stacking a second dialog.
        if (vCDialog != null && vCDialog.isShowing()) {
            if (vCDialog != null) {
                vCDialog.showWithImage(bitmap);
            }
        } else {
            // The left callback submits the typed code and the confirm callback requests a new
            // verification. Both read verifyResponse and friendId2 when they run.
            vCDialog = DialogLogic.getInstance()
                    .buildPhotoDialogAlt(this, this.getString(R.string.dialog_verifycode_title),
                            this.getString(R.string.dialog_verifycode_title), null, null,
                            new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    String str = vCDialog.verifyCodeEdit.getText().toString().trim();

                                    // Checks run in order: empty, shorter than 4, no network, no
                                    // NetManager connection. For example "ab" is rejected as too
                                    // short, and "ab12" passes on to the network checks.
                                    if (str.isEmpty()) {
                                        CommonUtils.showToast(R.string.verify_code_not_null);
                                    } else if (str.length() < 4) {
                                        CommonUtils.showToast(R.string.verify_code_length_short);
                                    } else if (!NetworkUtil.isConnected()) {
                                        CommonUtils.showToast(R.string.chat_net_fail);
                                        return false;
                                    } else if (!NetManager.getInstance().isConnected()) {
                                        CommonUtils.showToast(R.string.chat_net_fail);
                                        return false;

                                    } else {
                                        // add contact with verify code
                                        verifyResponse.verifyCode = str;
                                        // The typed code is written into the stored response
                                        // before sending. This is the only branch that returns
                                        // true.
                                        SystemMessageLogic.getInstance().sendAddFriendWithMessage(verifyResponse, friendId2, "");
                                        return true;
                                    }

                                    // The empty and too-short cases fall through to here after
                                    // their toast and return false.
                                    return false;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            }
                    , new DialogLogic.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Both the device network and the NetManager connection must be up
                            // before a new verification is requested.
                            if (!NetworkUtil.isConnected()) {
                                CommonUtils.showToast(R.string.chat_net_fail);
                                return;
                            } else if (!NetManager.getInstance().isConnected()) {
                                CommonUtils.showToast(R.string.chat_net_fail);
                                return;
                            }
                            // Uses friendId2 from the last 776 message, the same id that case 97
                            // sends.
                            SystemMessageLogic.getInstance().sendAddFriendVerify(friendId2);
                        }
                    }, bitmap);


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Opens the one-to-one chat, passing the uid as a long extra under "chatUserImid".
     */
    void chatWithContact(final long userId) {
        ActivityNavigator.startActivityWithLongExtra(SystemMsgDetail.this, Chat.class, "chatUserImid",
                userId);
    }

    /**
     * Opens a group chat only for groups present locally, so groups that are no longer local are
     * never opened.
     */
    void startGroupActivity(final long groupId) {

        // 跳入群聊天界面
        if (GroupLogic.getInstance().getGroup(groupId) != null) {
            // Reuses the "chatUserImid" key for the group id and adds chat_intent_type 2.
            ActivityNavigator.startActivityWithLongAndIntExtras(context, Chat.class, "chatUserImid", groupId, "chat_intent_type", 2);
        } else {
            // 如果群已经退出群不能跳转。
            CommonUtils.showToast(R.string.sys_msg_quit_group);
        }

    }

    /**
     * Checks connectivity first, then sends a friend request for this message's sender. No views
     * change until the handler receives a message.
     */
    void sendContactSysMsgAdd(final SysMessage message) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }

        SystemMessageLogic.getInstance().requestAddFriendForMessage(message);
    }

    /**
     * Acts on the sysMessage field and ignores any argument. The connectivity check is the only
     * guard.
     */
    void sendContactSysMsgAgree() {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }

        SystemMessageLogic.getInstance().handleIncomingFriendVerify(sysMessage);
    }

    /**
     * Needs a connection. The message passed in is handed to rejectFriendVerify, and the page
     * updates only through the handler.
     */
    void sendContactSysMsgReject(final SysMessage message) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }

        SystemMessageLogic.getInstance().rejectFriendVerify(message);
    }


    /**
     * Group join approval for display type 6. It stops at the connectivity check when offline.
     */
    void sendGroupSysMsgAgree(SysMessage message) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }
        SystemMessageLogic.getInstance().acceptGroupJoinRequest(message);
    }

    /**
     * Group join rejection for display type 6, with the same offline guard as approval.
     */
    void sendGroupSysMsgReject(SysMessage message) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }
        SystemMessageLogic.getInstance().rejectGroupJoinRequest(message);
    }


    /**
     * Ignore is shared by types 2, 5 and 6 and is guarded by the device connectivity check only.
     */
    void sendIgnoreMessage() {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }
        // Sends the verification type together with the message id, so VerifyBoxLogic receives
        // both the kind of request and which message it is.
        int type = sysMessage.getVerType();
        VerifyBoxLogic.getInstance().sendIgnoreMessage(type, sysMessage.getId());
    }
}
