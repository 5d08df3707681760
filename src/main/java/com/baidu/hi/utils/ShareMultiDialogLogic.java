package com.baidu.hi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.activities.ShareMultiFriendData;
import com.baidu.hi.activities.ShareMultiGroupMembers;
import com.baidu.hi.activities.ShareMultiHeadersDetail;
import com.baidu.hi.activities.ShareMultiPublicAccountDetail;
import com.baidu.hi.activities.ShareMultiTopicDetail;
import com.baidu.hi.adapter.ShareMultiHeadAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.ShareTodoEntity;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.message.engine.LocationEngine;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.share.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from one preference-derived field, so a single shared instance can serve every
 * share flow; all per-share data travels through parameters and the anonymous callbacks created
 * inside each call.
 */
public class ShareMultiDialogLogic {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to threads that skip the synchronized block.
     */
    private static volatile ShareMultiDialogLogic instance = null;

    /**
     * Receives the dialog button presses. onRightClick gets the leave-message EditText from a
     * preview dialog, or null from the reminder dialog, which has no such field. Only shareContent
     * returns onRightClick's boolean to the dialog; the other flows ignore it and return true.
     */
    public interface ShareDialogCallback {
        boolean onLeftClick();
        boolean onRightClick(EditText leaveMsgEdit);
    }

    // 图片保留的的天数
    private final long picDueMillis = PreferenceUtil.getGlobalInt("pic_due_days", 90) * 24 * 3600 * 1000L;

    /**
     * Lazy double-checked singleton: the unsynchronized first check avoids locking once the
     * instance exists, and the second check inside the lock stops two racing threads from both
     * constructing one.
     */
    public static ShareMultiDialogLogic getInstance() {
        if (instance == null) {
            synchronized (ShareMultiDialogLogic.class) {
                if (instance == null) {
                    // Construction runs only here, under the class lock, so the preference read
                    // for picDueMillis happens once per process.
                    instance = new ShareMultiDialogLogic();
                }
            }
        }

        return instance;
    }

    /**
     * Concatenates every value list in ascending key order, because SparseArray.valueAt walks keys
     * sorted. For example {1:[5,6], 2:[9]} becomes [5,6,9]. Each value list must be non-null,
     * since addAll receives it directly. The result's size is the target count that chooses
     * between single and multi dialogs.
     */
    private List<Long> flattenIds(SparseArray<List<Long>> selectedIds) {
        List<Long> flattenIds = new ArrayList<>();

        for (int i = 0; i < selectedIds.size(); i++) {
            flattenIds.addAll(selectedIds.valueAt(i));
        }

        return flattenIds;
    }

    /**
     * Text-only forward: passing a null chat list makes buildContentView show the string as plain
     * text, and isHistory is false so no history label is used.
     */
    public void shareText(final SelectActivity activity, final String text,
                          final Activity[] activities, SparseArray<List<Long>> selectedIds,
                          final ShareDialogCallback callback) {

        shareMessages(activity, null, text, activities, selectedIds, false, callback);
    }

    /**
     * Passes an empty text because, with a non-null chat list, the preview is built from the
     * messages and the text argument is not shown.
     */
    public void shareMultiMessages(final SelectActivity activity, List<ChatInformation> chatInformations,
            final Activity[] activities, SparseArray<List<Long>> selectedIds, final ShareDialogCallback callback) {
        shareMessages(activity, chatInformations, "", activities, selectedIds, false, callback);
    }

    /**
     * 展示相应的分享对话框
     * @param activity 发起此界面的Activity
     * @param chatInformations 消息列表
     * @param text 附加为文本的单条消息
     * @param activities Activities
     * @param selectedId 选中的id
     * @param isHistory 是否为聊天记录
     * @param callback 对话框回调
     */
    public void shareMessages(final SelectActivity activity, List<ChatInformation> chatInformations,
                             String text, final Activity[] activities, SparseArray<List<Long>> selectedId,
                             boolean isHistory, final ShareDialogCallback callback) {
        // Nothing selected: no dialog is shown and every activity in the chain is finished
        // instead.
        if (selectedId != null && selectedId.size() > 0) {
            // Key 10 forces the reminder dialog even when other keys are also selected; those
            // other targets get no preview here.
            if (hasEnterpriseKey(selectedId)) {
                StringBuilder reminderText = new StringBuilder();

                // Builds a comma-separated name list from key 10's ids only; ids under other keys
                // fall to the default branch and are skipped. Null value lists are skipped, and
                // ids whose cached entity is missing add nothing, so the text can end up empty.
                for (int i = 0; i < selectedId.size(); i++) {
                    if (selectedId.valueAt(i) != null) {
                        for (Long id : selectedId.valueAt(i)) {
                            switch (selectedId.keyAt(i)) {
                                case 10: {
                                    long corpId = AccountUtil.getInstance().getCorpId();
                                    EappEntity eappEntity = EappLogic.getInstance().getEappCached(id, corpId);
                                    if (eappEntity != null) {
                                        // The separator resource goes before every name except the
                                        // first, e.g. three found names give name1, sep, name2,
                                        // sep, name3.
                                        if (reminderText.length() > 0) {
                                            reminderText.append(activity.getString(R.string.forward_name_comma));
                                        }
                                        // The third argument differs between flows: 3 here, 2 in
                                        // shareContent's copy of this loop.
                                        reminderText.append(EappLogic.getExtensionName(eappEntity, "contact_selector", 3));
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }

                final String dialogText = reminderText.toString();

                // Anchored on activities[0], so the array must hold at least one activity. The
                // left button closes without notifying the callback; the right button passes null
                // because this dialog has no leave-message field.
                DialogLogic.getInstance().showFourFieldDialog(activities[0], activity.getString(R.string.forward_dialog_title),
                        dialogText, activity.getString(R.string.forward_dialog_leftbtn),
                        activity.getString(R.string.forward_dialog_rightbtn), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                callback.onRightClick(null);
                                return true;
                            }
                        });
            } else {
                // Flattened across all types so the single-versus-multi choice counts targets, not
                // types: one friend plus one group makes two and takes the multi path.
                List<Long> flattenIds = flattenIds(selectedId);

                if (flattenIds.size() == 1) {
                    final long id = flattenIds.get(0);
                    // The type comes from the first key of the selection; the id is the only
                    // element of the flattened list.
                    final int type = selectedId.keyAt(0);
                    View contentView = buildSingleDialogView(activity, type, id, chatInformations, text, isHistory, null);

                    // The leave_msg field sits inside the inflated base layout. It is captured as
                    // final so the confirm callback can hand the live EditText, with whatever the
                    // user typed, to onRightClick.
                    final EditText leaveMsgEdit = (EditText) contentView.findViewById(R.id.leave_msg);
                    leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

                    final Dialog singleDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                            activity.getResources().getString(R.string.merged_msg_sent_to),
                            contentView, activity.getString(R.string.forward_dialog_leftbtn),
                            activity.getString(R.string.forward_dialog_rightbtn), new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    callback.onLeftClick();
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    callback.onRightClick(leaveMsgEdit);
                                    return true;
                                }
                            });

                    // Shown before the lookup below so the dialog's window holds the content view
                    // when dialog_multi_share_users is searched for.
                    singleDialog.show();

                    // Tapping the single header opens that one target's detail screen via
                    // openShareTarget, anchored on the first activity.
                    if (singleDialog.getWindow() != null) {
                        singleDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openShareTarget(type, id, activities[0]);
                                    }
                                }
                        );
                    }
                } else {
                    // The same text and isHistory arguments go to the multi builder, so the
                    // content preview matches the single-target case; only the header changes to a
                    // grid.
                    View multiView = buildMultiDialogView(activity, chatInformations, selectedId, text, isHistory, null);

                    final EditText leaveMsgEdit = (EditText) multiView.findViewById(R.id.leave_msg);
                    leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

                    // The confirm label gets the target count appended, e.g. three selected ids
                    // give the rightbtn string followed by "(3)".
                    final Dialog multiDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                            activity.getResources().getString(R.string.share_multi_to), multiView,
                            activity.getString(R.string.forward_dialog_leftbtn),
                            activity.getString(R.string.forward_dialog_rightbtn) + "(" + flattenIds.size() + ")",
                            new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    callback.onLeftClick();
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    callback.onRightClick(leaveMsgEdit);
                                    return true;
                                }
                            });

                    multiDialog.show();

                    // In the multi dialog the same view id belongs to the grid header, and tapping
                    // it opens the full list of selected targets instead of a single one.
                    if (multiDialog.getWindow() != null) {
                        multiDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openHeadersDetail(activities[0], selectedId);
                                    }
                                }
                        );
                    }
                }
            }
        } else {
            // Same empty-selection outcome as above: the whole activity chain is closed without
            // any dialog.
            finishAll(activities);
        }
    }

    /**
     * Reports only whether key 10 is present, ignoring its list; a key 10 holding an empty list
     * still counts. The scan stops at the first match.
     */
    private boolean hasEnterpriseKey(SparseArray<List<Long>> selectedId) {
        boolean hasEnterpriseKey = false;

        for (int i = 0; i < selectedId.size(); i++) {
            switch (selectedId.keyAt(i)) {
                case 10: // 应用
                    hasEnterpriseKey = true;
                    break;
                default:
                    break;
            }

            if (hasEnterpriseKey) {
                break;
            }
        }

        return hasEnterpriseKey;
    }

    /**
     * Same dialog flow as shareMessages, but the preview text comes from the ShareMessage through
     * buildContentTextView. The confirm button's result is whatever onRightClick returns, instead
     * of a fixed true.
     */
    public void shareContent(final SelectActivity activity, final ShareMessage shareMessage,
                              final Activity[] activities, SparseArray<List<Long>> selectedId,
                              final ShareDialogCallback callback) {
        if (selectedId != null && selectedId.size() > 0) {
            if (hasEnterpriseKey(selectedId)) {
                StringBuilder reminderText = new StringBuilder();

                for (int i = 0; i < selectedId.size(); i++) {
                    if (selectedId.valueAt(i) != null) {
                        for (Long id : selectedId.valueAt(i)) {
                            switch (selectedId.keyAt(i)) {
                                case 10: {
                                    long corpId = AccountUtil.getInstance().getCorpId();
                                    EappEntity eappEntity = EappLogic.getInstance().getEappCached(id, corpId);
                                    if (eappEntity != null) {
                                        if (reminderText.length() > 0) {
                                            reminderText.append(activity.getString(R.string.forward_name_comma));
                                        }
                                        // Uses 2 as the third argument where shareMessages uses 3;
                                        // the rest of this reminder loop is identical.
                                        reminderText.append(EappLogic.getExtensionName(eappEntity, "contact_selector", 2));
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                }

                final String dialogText = reminderText.toString();

                DialogLogic.getInstance().showFourFieldDialog(activities[0], activity.getString(R.string.forward_dialog_title),
                        dialogText, activity.getString(R.string.forward_dialog_leftbtn),
                        activity.getString(R.string.forward_dialog_rightbtn), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                // The callback's boolean goes straight back to the dialog, so the
                                // callback decides the value the dialog receives.
                                return callback.onRightClick(null);
                            }
                        });
            } else {
                List<Long> flattenIds = flattenIds(selectedId);

                if (flattenIds.size() == 1) {
                    final long id = flattenIds.get(0);
                    final int type = selectedId.keyAt(0);

                    // Chat list and text are null because a non-null shareMessage makes
                    // buildSingleDialogView pick buildContentTextView and ignore them.
                    View contentView = buildSingleDialogView(activity, type, id, null, null, false, shareMessage);

                    final EditText leaveMsgEdit = (EditText) contentView.findViewById(R.id.leave_msg);
                    leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

                    final Dialog singleDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                            activity.getResources().getString(R.string.merged_msg_sent_to),
                            contentView, activity.getString(R.string.forward_dialog_leftbtn),
                            activity.getString(R.string.forward_dialog_rightbtn), new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    callback.onLeftClick();
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    // Returns the callback's result rather than a fixed true,
                                    // unlike the other flows' confirm buttons.
                                    return callback.onRightClick(leaveMsgEdit);
                                }
                            });

                    singleDialog.show();

                    if (singleDialog.getWindow() != null) {
                        singleDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openShareTarget(type, id, activities[0]);
                                    }
                                }
                        );
                    }
                } else {
                    // The empty text and null chat list go unused here because shareMessage takes
                    // precedence in buildMultiDialogView.
                    View multiView = buildMultiDialogView(activity, null, selectedId, "", false, shareMessage);

                    final EditText leaveMsgEdit = (EditText) multiView.findViewById(R.id.leave_msg);
                    leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

                    final Dialog multiDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                            activity.getResources().getString(R.string.share_multi_to), multiView,
                            activity.getString(R.string.forward_dialog_leftbtn),
                            activity.getString(R.string.forward_dialog_rightbtn) + "(" + flattenIds.size() + ")",
                            new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    callback.onLeftClick();
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    // As in the single-target branch, the dialog receives whatever
                                    // onRightClick returns.
                                    return callback.onRightClick(leaveMsgEdit);
                                }
                            });
                    multiDialog.show();

                    if (multiDialog.getWindow() != null) {
                        multiDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openHeadersDetail(activities[0], selectedId);
                                    }
                                }
                        );
                    }
                }
            }
        } else {
            finishAll(activities);
        }
    }

    /**
     * Notes skip the key-10 reminder check entirely: any non-empty selection gets a preview whose
     * content is the note label plus noteDisplayTitle.
     */
    public void shareNote(final SelectActivity activity, final NoteDetailsEntity noteDetailsEntity,
                              final Activity[] activities, SparseArray<List<Long>> selectedId,
                              final ShareDialogCallback callback) {
        if (selectedId != null && selectedId.size() > 0) {
            // Counts targets across all types, exactly as the message and content flows do.
            List<Long> flattenIds = flattenIds(selectedId);

            if (flattenIds.size() == 1) {
                final long id = flattenIds.get(0);
                final int type = selectedId.keyAt(0);

                // The type is the selection's first key, paired with the only flattened id.
                View contentView = buildNoteDialogView(activity, type, id, noteDetailsEntity);

                final EditText leaveMsgEdit = (EditText) contentView.findViewById(R.id.leave_msg);
                leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

                final Dialog singleDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                        activity.getResources().getString(R.string.merged_msg_sent_to),
                        contentView, activity.getString(R.string.forward_dialog_leftbtn),
                        activity.getString(R.string.forward_dialog_rightbtn), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                callback.onLeftClick();
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                callback.onRightClick(leaveMsgEdit);
                                return true;
                            }
                        });

                // Shown first so the window can resolve the header view that receives the click
                // listener below.
                singleDialog.show();

                if (singleDialog.getWindow() != null) {
                    singleDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openShareTarget(type, id, activities[0]);
                                }
                            }
                    );
                }
            } else {
                // Several targets: grid header over the same note preview text the single case
                // uses.
                View multiView = buildMultiNoteDialogView(activity, selectedId, noteDetailsEntity);

                final EditText leaveMsgEdit = (EditText) multiView.findViewById(R.id.leave_msg);
                leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

                final Dialog multiDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                        activity.getResources().getString(R.string.share_multi_to), multiView,
                        activity.getString(R.string.forward_dialog_leftbtn),
                        activity.getString(R.string.forward_dialog_rightbtn) + "(" + flattenIds.size() + ")",
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                callback.onLeftClick();
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                callback.onRightClick(leaveMsgEdit);
                                return true;
                            }
                        });
                // The header click listener is attached only after show, once the window exists.
                multiDialog.show();

                if (multiDialog.getWindow() != null) {
                    multiDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openHeadersDetail(activities[0], selectedId);
                                }
                            }
                    );
                }
            }
        } else {
            // No target selected: the activities are closed and no dialog appears.
            finishAll(activities);
        }
    }
    public void shareTodo(final SelectActivity activity, final ShareTodoEntity shareTodoEntity,
                          final Activity[] activities, SparseArray<List<Long>> selectedId,
                          final ShareDialogCallback callback) {
        if (selectedId == null || selectedId.size() <= 0) {
            finishAll(activities);
            return;
        }

        List<Long> flattenIds = flattenIds(selectedId);

        // Exactly one target across all types takes the single-header dialog; two or more take the
        // grid header.
        if (flattenIds.size() == 1) {
            final long id = flattenIds.get(0);
            final int type = selectedId.keyAt(0);

            View contentView = buildTodoDialogView(activity, type, id, shareTodoEntity);

            final EditText leaveMsgEdit = (EditText) contentView.findViewById(R.id.leave_msg);
            leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

            final Dialog singleDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                    activity.getResources().getString(R.string.merged_msg_sent_to),
                    contentView, activity.getString(R.string.forward_dialog_leftbtn),
                    activity.getString(R.string.forward_dialog_rightbtn), new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            callback.onLeftClick();
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            callback.onRightClick(leaveMsgEdit);
                            return true;
                        }
                    });

            // Shown before the header lookup so the window already holds the inflated content.
            singleDialog.show();

            if (singleDialog.getWindow() != null) {
                singleDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openShareTarget(type, id, activities[0]);
                            }
                        }
                );
            }
        } else {
            View multiView = buildMultiTodoDialogView(activity, selectedId, shareTodoEntity);

            final EditText leaveMsgEdit = (EditText) multiView.findViewById(R.id.leave_msg);
            leaveMsgEdit.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));

            final Dialog multiDialog = DialogLogic.getInstance().showCenteredViewDialog(activities[0],
                    activity.getResources().getString(R.string.share_multi_to), multiView,
                    activity.getString(R.string.forward_dialog_leftbtn),
                    activity.getString(R.string.forward_dialog_rightbtn) + "(" + flattenIds.size() + ")",
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            callback.onLeftClick();
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            callback.onRightClick(leaveMsgEdit);
                            return true;
                        }
                    });
            // Shown first; then the grid header gets the listener that opens the full target list.
            multiDialog.show();

            if (multiDialog.getWindow() != null) {
                multiDialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openHeadersDetail(activities[0], selectedId);
                            }
                        }
                );
            }
        }
    }

    /**
     * 合并转发，如果显示单聊-筛选后的聊天记录。会话信息：头像、会话id、会话名称
     * @param activity 发出该提示的Activity
     * @param type 会话类型
     * @param id 会话id
     * @param chatInformations 聊天消息内容
     * @param text 附加消息
     * @param isHistory 是否为搜索聊天记录
     * @param shareMessage 分享内容，不为空时代替聊天消息显示
     * @return contentView
     */
    private View buildSingleDialogView(final SelectActivity activity, int type, final long id,
                                List<ChatInformation> chatInformations, String text, boolean isHistory, ShareMessage shareMessage) {
        // Every preview starts from the same base layout. The header goes in at index 0 and the
        // content at index 1, so both sit before any children the base layout already holds,
        // including the leave_msg field the callers look up.
        View contentView = View.inflate(activity, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);

        View singleHeader = buildSingleHeaderView(activity, type, id);
        multiDialogBase.addView(singleHeader, 0);

        View shareContent;
        // A non-null shareMessage wins; only without it are the chat list, text and isHistory
        // used.
        if (shareMessage != null) {
            shareContent = buildContentTextView(activity, shareMessage);
        } else {
            shareContent = buildContentView(activity, chatInformations, text, isHistory);
        }

        multiDialogBase.addView(shareContent, 1);

        return contentView;
    }

    /**
     * 显示合并消息的单聊头部.如果显示单聊-筛选后的聊天记录
     */
    public View buildHeaderDialogView(Context context, List<Long> singleId, String text) {
        // Public entry for callers outside the share flows; every id is treated as type 1.
        View contentView = View.inflate(context, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);

        View shareContent;

        // One id gives the single header. Any other count, including zero, is wrapped under key 1
        // so the grid header and its adapter can take the list.
        if (singleId.size() == 1) {
            View singleHeader = buildSingleHeaderView(context, 1, singleId.get(0));
            multiDialogBase.addView(singleHeader, 0);
        } else{
            SparseArray<List<Long>>mulHeaderId =new SparseArray<>();
            mulHeaderId.put(1, singleId);
            View multiHeader = buildMultiHeaderView(context, mulHeaderId);
            multiDialogBase.addView(multiHeader, 0);
        }
        // Content is always plain text here because the chat list passed is null.
        shareContent = buildContentView(context, null, text, false);
        multiDialogBase.addView(shareContent, 1);

        return contentView;
    }

    /**
     * The note label is read through the application context while noteDisplayTitle uses the
     * activity; both resolve from the same app resources. The result is the label with the title
     * appended.
     */
    private View buildNoteDialogView(final SelectActivity activity, int type, final long singleId,
                                       NoteDetailsEntity noteDetailsEntity) {
        View contentView = View.inflate(activity, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);

        View singleHeader = buildSingleHeaderView(activity, type, singleId);
        multiDialogBase.addView(singleHeader, 0);
        View shareContent;

        shareContent = buildContentView(activity, null, HiApplication.context.getResources().getString(R.string.note_display_msg) +
                noteDisplayTitle(activity, noteDetailsEntity), false);
        multiDialogBase.addView(shareContent, 1);

        return contentView;
    }

    private View buildTodoDialogView(final SelectActivity activity, int type, final long singleId,
                                     ShareTodoEntity todoEntity) {
        View contentView = View.inflate(activity, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);

        View singleHeader = buildSingleHeaderView(activity, type, singleId);
        multiDialogBase.addView(singleHeader, 0);

        View shareContent;

        shareContent = buildContentView(activity, null, HiApplication.context.getResources().getString(R.string.msg_reply_todo) +
                todoEntity.getTitle(), false);
        multiDialogBase.addView(shareContent, 1);

        return contentView;
    }

    /**
     * 合并转发，如果显示多个人/群/应用，消息头部，筛选后的聊天记录
     * @param activity 发出该提示的Activity
     * @param chatInformations 聊天消息内容
     * @param idMaps 选中id
     * @param text 附加消息
     * @param isHistory 是否为搜索聊天记录
     * @param shareMessage 分享内容，不为空时代替聊天消息显示
     * @return contentView
     */
    private View buildMultiDialogView(final SelectActivity activity, List<ChatInformation> chatInformations,
                                             SparseArray<List<Long>> idMaps, String text, boolean isHistory, ShareMessage shareMessage) {
        // Multi-target counterpart of buildSingleDialogView: the same index-0 header and index-1
        // content slots, with the grid header in place of a single avatar.
        View contentView = View.inflate(activity, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);

        View multiHeader = buildMultiHeaderView(activity, idMaps);
        multiDialogBase.addView(multiHeader, 0);

        View shareContent;
        // As in the single builder, shareMessage overrides the chat list and text.
        if (shareMessage != null) {
            shareContent = buildContentTextView(activity, shareMessage);
        } else {
            shareContent = buildContentView(activity, chatInformations, text, isHistory);
        }

        multiDialogBase.addView(shareContent, 1);

        return contentView;
    }

    /**
     * Grid header plus the note label and display title; mirrors buildNoteDialogView apart from
     * the header.
     */
    private View buildMultiNoteDialogView(final SelectActivity activity, SparseArray<List<Long>> idMaps,
                                       NoteDetailsEntity noteDetailsEntity) {
        View contentView = View.inflate(activity, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);
        View multiHeader = buildMultiHeaderView(activity, idMaps);
        multiDialogBase.addView(multiHeader, 0);

        View shareContent;
        shareContent = buildContentView(activity, null, HiApplication.context.getResources().getString(R.string.note_display_msg) +
                noteDisplayTitle(activity, noteDetailsEntity), false);
        multiDialogBase.addView(shareContent, 1);
        return contentView;
    }

    private View buildMultiTodoDialogView(final SelectActivity activity, SparseArray<List<Long>> idMaps,
                                          ShareTodoEntity todoEntity) {
        View contentView = View.inflate(activity, R.layout.share_multi_dialog_base, null);
        LinearLayout multiDialogBase = (LinearLayout) contentView.findViewById(R.id.share_multi_dialog_base);
        View multiHeader = buildMultiHeaderView(activity, idMaps);
        multiDialogBase.addView(multiHeader, 0);

        View shareContent;
        shareContent = buildContentView(activity, null, HiApplication.context.getResources().getString(R.string.msg_reply_todo) +
                todoEntity.getTitle(), false);
        multiDialogBase.addView(shareContent, 1);
        return contentView;
    }

    /**
     * Fills the single-target header: avatar through loadHeadIcon, and name text from
     * ConversationLogic, with null mapped to empty.
     */
    private View buildSingleHeaderView(Context context, int type, long id) {
        View headerView = View.inflate(context, R.layout.dialog_multi_share_single_header_selected, null);

        final TextView name = (TextView) headerView.findViewById(R.id.username);
        final ImageView headIcon = (ImageView) headerView.findViewById(R.id.usericon);
        // Bounds must be set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws nothing for a drawable without bounds.
        final Drawable publicIcon = context.getResources().getDrawable(R.drawable.icon_qiye);
        publicIcon.setBounds(0, 0, publicIcon.getIntrinsicWidth(), publicIcon.getIntrinsicHeight());

        loadHeadIcon(type, id, headIcon);
        String session_name = ConversationLogic.getInstance().getConversationName(type, id);
        String str = "";
        if (session_name != null) {
            str = session_name;
        }

        switch (type) {
            // Topic names longer than 9 characters are cut to 9 plus the ellipsis string, then the
            // member-count string formatted with topic.notifyFlag is appended. A 16-character name
            // becomes its first 9 characters, the ellipsis and the count text. If the topic is not
            // in the database, the plain name stays.
            case 6: // 话题
                Topic topic = TopicLogic.getInstance().getTopicFromDb(id);
                if (topic != null) {
                    StringBuilder topicTitle = new StringBuilder();
                    if (StringUtil.isNotBlank(session_name) && session_name.length() > 9) {
                        topicTitle.append(session_name, 0, 9);
                        topicTitle.append(context.getResources().getString(R.string.topic_sys_message_ellipsis));
                    } else {
                        topicTitle.append(str);
                    }
                    str = topicTitle.append(context
                            .getResources().getString(R.string.topic_member_num, topic.notifyFlag)).toString();
                    // A positive corpId puts the icon at the right end of the name; otherwise the
                    // drawables are cleared, so a reused view shows no stale icon.
                    if (topic.corpId > 0) {
                        name.setCompoundDrawables(null, null, publicIcon, null);
                    } else {
                        name.setCompoundDrawables(null, null, null, null);
                    }
                }

                break;

            // Groups only toggle the trailing icon by corpId and keep the plain conversation name.
            // A missing group leaves the drawables untouched. Execution then falls into default,
            // which only breaks.
            case 2: // 群
                Group g = GroupLogic.getInstance().getGroup(id);
                if (g != null) {
                    if (g.corpId > 0) {
                        name.setCompoundDrawables(null, null, publicIcon, null);
                    } else {
                        name.setCompoundDrawables(null, null, null, null);
                    }
                }
            default:
                break;
        }

        name.setText(str);

        return headerView;
    }

    /**
     * 多人/群/应用的头部信息，包括标题，人员信息
     * @param context 调用该Activity
     * @param idMaps selected的id的Map
     * @return headerView
     */
    private View buildMultiHeaderView(Context context, SparseArray<List<Long>> idMaps) {
        // Grid header for several targets: the RecyclerView lays out one cell per id across 5
        // columns, with ShareMultiHeadAdapter reading the same SparseArray.
        View headerView = View.inflate(context, R.layout.dialog_multi_share_multi_header_selected, null);

        RecyclerView headRecycler = (RecyclerView) headerView.findViewById(R.id.dialog_multi_share_header_recycle);
        headRecycler.setLayoutManager(new GridLayoutManager(context, 5));
        headRecycler.setAdapter(new ShareMultiHeadAdapter(idMaps));

        List<Long> flattenIds = flattenIds(idMaps);

        // More than 5 ids spill past one grid row, so the height of the dialog_multi_share_users
        // view, the tap target the share methods hook, is doubled to cover the second row. For
        // example 7 ids give 2 rows and twice the height.
        if (flattenIds.size() > 5) {
            ImageView myImageView = (ImageView) headerView.findViewById(R.id.dialog_multi_share_users);

            // The cast needs this view's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myImageView.getLayoutParams();
            params.height = 2 * params.height;
            myImageView.setLayoutParams(params);
        }

        return headerView;
    }

    /**
     * 返回显示消息内容
     * @param context 调用该Activity
     * @param chatInformations 聊天消息内容，为空时显示text
     * @param text 文本内容
     * @return contentView
     */
    private View buildContentView(Context context, List<ChatInformation> chatInformations,
                                         String text, boolean isHistory) {
        // A null chat list means plain text. A non-null list must not be empty, because the
        // single-message branch reads index 0.
        View contentView;
        if (chatInformations == null) {
            contentView = buildPlainText(context, text);
        } else {
            // Every path for a non-null list ends in buildMergedText, so the type groups in the
            // switch below do not change the result; buildMergedText does its own per-type
            // formatting.
            if (chatInformations.size() > 1) {
                return buildMergedText(context, chatInformations, isHistory);
            } else {
                int displayMsgType = chatInformations.get(0).getDisplayMsgType();
                switch (displayMsgType) {
                    case 0:
                    case 2:
                    case 4:
                    case 13:
                    case 14:
                    case 15:
                    case 27:
                    case 28:
                    case 29:
                    case 36:
                    case 37:
                    case 38:
                    case 54:
                    case 55:
                    case 56:
                    case 72:
                    case 73:
                        return buildMergedText(context, chatInformations, isHistory);

                    case 1:
                    case 3:
                    case 5:
                    case 18:
                    case 19:
                    case 20:
                    case 30:
                    case 31:
                    case 32:
                    case 44:
                    case 45:
                    case 46:
                        return buildMergedText(context, chatInformations, isHistory);

                    default:
                        break;
                }
                contentView = buildMergedText(context, chatInformations, isHistory);


            }

        }

        return contentView;
    }

    /**
     * 指转发消息为文本
     */
    private View buildContentTextView(SelectActivity activity,
                              final ShareMessage shareMessage) {
        // Picks the preview line by content type; types not listed keep the empty string.
        // getContentType must not return null, since equals is called on it.
        View shareContent = View.inflate(activity, R.layout.dialog_multi_share_content_text, null);
        TextView content = (TextView) shareContent.findViewById(R.id.dialog_multi_share_content_text);

        String textContent = "";
        // Images show the image label, followed by the digest only when more than one image URI is
        // present.
        if (shareMessage.getContentType().equals(ContentType.IMAGE) ||
                shareMessage.getContentType().equals(ContentType.SYS_IMAGE)) {
            textContent = HiApplication.context.getResources().getString(R.string.share_image_display);
            if (shareMessage.imageUris.size() > 1) {
                textContent = textContent + shareMessage.getDigest();
            }
        } else if (shareMessage.getContentType().equals(ContentType.SYS_TEXT)) {
            textContent = shareMessage.getDigest();
        } else if (shareMessage.getContentType().equals(ContentType.TEXT)) {
            // For TEXT the preview shows remoteId, not the digest used for SYS_TEXT.
            textContent = shareMessage.remoteId;
        } else if (shareMessage.getContentType().equals(ContentType.WEB)) {
            textContent = HiApplication.context.getResources().getString(R.string.link_display) + shareMessage.getTitle();
        } else if (shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
            textContent = HiApplication.context.getResources().getString(R.string.share_file_display);
            if (shareMessage.fileUris.size() > 1) {
                textContent = textContent + shareMessage.getDigest();
            }
            if(shareMessage.pathList.size() == 1){
                textContent = textContent + FileUtil.getFileNameWithExtension(shareMessage.pathList.get(0));
            }
        }

        content.setText(textContent);

        return shareContent;
    }

    private View buildMergedText(Context context, List<ChatInformation> chatInformations,
                                 boolean isHistory) {

        // Summarises one or more chat messages as a single line of text. isHistory is checked
        // first and overrides every other case with the bracketed history title.
        View mergedContentView = View.inflate(context, R.layout.dialog_multi_share_content_text, null);
        TextView content = (TextView) mergedContentView.findViewById(R.id.dialog_multi_share_content_text);

        String textContent = "";
        if (isHistory) {
            textContent = "[" + context.getResources().getString(R.string.title_history) + "]";
        } else if (chatInformations.size() > 1) {
            textContent = String.format(context.getResources()
                    .getString(R.string.forward_unmerged_msg_num),
                    chatInformations.size() - MessageLogic.getInstance().countUnforwardableMessages(chatInformations));
        } else if (chatInformations.size() == 1) {
            final ChatInformation chatInformation = chatInformations.get(0);
            int msgType = chatInformation.getDisplayMsgType();
            switch (msgType) {
                case 0:
                case 2:
                case 4:
                case 36:
                case 54:
                case 55:
                case 56:
                    // getTextDetail only returns null for a null message; that is mapped to empty
                    // so setText gets a string.
                    textContent = getTextDetail(chatInformation);
                    if (textContent == null) {
                        textContent = "";
                    }
                    break;
                case 1:
                case 3:
                case 5:
                    textContent = MessageChat.PICTURE_LABEL;
                    break;
                case 44:
                case 45:
                case 46:
                    textContent = MessageChat.FACE_LABEL;
                    break;

                case 7:
                case 8:
                case 9: {
                    // Audio messages show the audio label, or the unknown-type string when no
                    // AudioObject is attached.
                    AudioObject audioObject = chatInformation.getAudioObject();

                    if (audioObject == null) {
                        textContent = context.getResources().getString(R.string.forward_unknown_msg_type);
                    } else {
                        textContent = context.getResources().getString(R.string.audio_label);

                        // 语音转文字
                        if (audioObject.hasText()) {
                            // When a transcription exists it is appended directly after the audio
                            // label.
                            textContent += chatInformation.getAudioObject().text;
                        }
                    }

                    break;
                }
                case 18:
                case 19:
                case 20:
                case 30:
                case 31:
                case 32:
                    textContent = MessageChat.VIDEO_LABEL;
                    break;
                case 37:
                case 38:
                    FShareFile fShareFile = chatInformation.getFileShareFile();
                    // The file name is appended to the shared file label; this relies on
                    // getFileShareFile returning an object for these types.
                    textContent = HiApplication.context.getResources().getString(R.string.share_file_display) + fShareFile.fileName;
                    break;
                case 27:
                case 28:
                case 29:
                    String vCardName = "";
                    // Image type 0 uses the display text as is when it starts with "[", and
                    // otherwise wraps it in the vcard_share_out format. Other image types use the
                    // display text, or the picture label when it is null or empty.
                    if(chatInformation.getDisplayImageType() == 0){
                        if(chatInformation.getDisplayMsg().startsWith("[")){
                            vCardName = chatInformation.getDisplayMsg();
                        }else{
                            vCardName = String.format(HiApplication.context.getResources().getString(R.string.vcard_share_out), chatInformation.getDisplayMsg());
                        }
                    }else{
                        if (chatInformation.getDisplayMsg() == null || chatInformation.getDisplayMsg().isEmpty()) {
                            vCardName = MessageChat.PICTURE_LABEL;
                        }else{
                            vCardName = chatInformation.getDisplayMsg();
                        }
                    }
                    textContent = vCardName;
                    break;

                case 13:
                case 14:
                case 15: {
                    textContent = chatInformation.getDisplayMsg();
                    break;
                }

                case 72: // 地理位置
                case 73: {
                    // Location messages must carry a LocationEngine as their content for this
                    // cast; the preview is the display text followed by the title item's content.
                    LocationEngine engine = (LocationEngine) chatInformation.getMessageContent();
                    textContent = chatInformation.getDisplayMsg() + engine.getTitleItem().getContent();
                    break;
                }

                default:
                    // Any type not listed above falls back to the unknown-type string, so the
                    // preview is never left blank for a single message.
                    textContent = context.getResources().getString(R.string.forward_unknown_msg_type);
                    break;
            }
        }

        content.setText(textContent);

        return mergedContentView;
    }

    /**
     * Wraps an arbitrary string in the same content layout used by the other previews, so text,
     * merged and share-message bodies all look alike.
     */
    private View buildPlainText(Context context, String text) {
        View shareContent = View.inflate(context, R.layout.dialog_multi_share_content_text, null);
        TextView content = (TextView) shareContent.findViewById(R.id.dialog_multi_share_content_text);
        content.setText(text);

        return shareContent;
    }

    /**
     * Opens the detail screen for one target type, anchored on the given context; types other than
     * 1, 2, 6 and 7 do nothing. The click counters are incremented after the activity start, and
     * only for types 1, 2 and 6.
     */
    public static void openShareTarget(int type, long id, Context context) {
        if (type == 1) { // 好友
            Intent intent = new Intent();
            intent.setClass(context, ShareMultiFriendData.class);
            intent.putExtra("info_type", 1);
            intent.putExtra("im_id", id);
            context.startActivity(intent);
            ShareMultiActionReportUtil.clickUserHeadImgCount++;
        } else if (type == 2) { // 群
                // Group detail is launched through ActivityNavigator with the id as a long extra
                // under group_id, instead of a hand-built Intent.
                ActivityNavigator.startActivityWithLongExtra(context, ShareMultiGroupMembers.class,
                        "group_id", id);
            ShareMultiActionReportUtil.clickGroupHeadImgCount++;
        } else if (type == 6) { // 话题
            Intent intent = new Intent(context, ShareMultiTopicDetail.class);
            intent.putExtra("im_id", id);
            context.startActivity(intent);
            // Topic taps are counted in the group counter, not in a counter of their own.
            ShareMultiActionReportUtil.clickGroupHeadImgCount++;
        } else if (type == 7) { // 公众号
            // A cached public account is serialized whole into the Bundle for the detail screen.
            PublicAccount pa = PublicAccountLogic.getInstance().getCachedPublicAccount(id);
            if (pa != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("account", pa);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(context, ShareMultiPublicAccountDetail.class);
                context.startActivity(intent);
            } else {
                // On a cache miss a new account carrying only the id is sent, so the detail screen
                // still opens with something to identify the account.
                PublicAccount account = new PublicAccount();
                account.setId(id);
                Bundle bundle = new Bundle();
                bundle.putSerializable("account", account);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(context, ShareMultiPublicAccountDetail.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Opens the screen listing every selected target. SparseArray is not Serializable, so the
     * selection is copied into a CopyableSparseArray before going into the Bundle. An empty
     * selection sends no extra, but the screen is still started.
     */
    public static void openHeadersDetail(Context context, SparseArray<List<Long>> selectedIds){
        Intent intent = new Intent();
        intent.setClass(context, ShareMultiHeadersDetail.class);
        Bundle bundle = new Bundle();

        if (selectedIds.size() > 0) {
            CopyableSparseArray<List<Long>> copyArray = new CopyableSparseArray<>(selectedIds.size());
            copyArray.putAll(selectedIds);

            bundle.putSerializable("multi_select_id_key", copyArray);
        }

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Chooses the text for a single text-like message. The plain display text comes first; failing
     * that, blank messages use the display text, and others use the at-content unless it is empty
     * or the message is hidden. The result is formatted through ReplyTextFormatter.
     */
    private String getTextDetail(ChatInformation chatInformation) {
        if (chatInformation != null) {
            String reply = chatInformation.getPlainDisplayText();

            if (!StringUtil.isNull(reply)) {
                return reply;
            }

            boolean isBlankMsg = chatInformation.isBlankMsg();
            String content;

            if (isBlankMsg) {
                content = chatInformation.getDisplayMsg();
            } else {
                content = chatInformation.getAtContent();
                if (StringUtil.isNull(content) || chatInformation.isHidden()) {
                    content = chatInformation.getDisplayMsg();
                }
            }

            // The choice made above only decides which raw string reaches formatText; the returned
            // value is its formatted output converted to a String.
            return chatInformation.formatText(ReplyTextFormatter.getInstance(), content).toString();
        } else {
            // A null message is logged and yields null; buildMergedText turns that null into an
            // empty preview.
            LogUtil.e("ShareMultiDialogLogic", "getTextDetail chatInformation null.");
            return null;
        }
    }

    /**
     * Loads the avatar for one target into the given view. The default block is written first, but
     * a switch matches by value, so only types other than 2, 7 and 6 take the user-avatar path.
     */
    public static void loadHeadIcon(int type, long id, ImageView headerIcon) {
        switch (type) {
            default: {
                // The URL may be null for unknown users; the loader is given the online default
                // icon to show in that case.
                String icon = resolveAvatarUrl(id);
                ImageLoader2.getInstance().loadImage(icon, R.drawable.default_headicon_online,
                        headerIcon, id, true, "chat_head");
            }

            break;

            case 2: {
                Group group = GroupLogic.getInstance().getGroup(id);
                // A missing group loads nothing, so the view keeps whatever image it already
                // shows.
                if (group != null) {
                    ImageLoader2.getInstance().loadImageWithUrl(group.getHeadFileName(), group.groupName,
                            R.drawable.default_headicon_group, headerIcon, id, true, "Group");
                }
                break;
            }
            case 7: {
                PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(id);

                // The status text doubles as the icon source here; the literal string "null", as
                // well as a missing account, falls back to the default public icon.
                if (account != null && !"null".equals(account.getStatusText())) {
                    ImageLoaderManager.getInstance().displayHeadiconPublic(account.getStatusText(), headerIcon);
                } else {
                    headerIcon.setImageResource(R.drawable.default_headicon_public);
                }
                break;
            }
            case 6: {
                // Unlike the other branches, this one can fetch the topic when it is not already
                // stored, and it dereferences the result directly, so it relies on getTopicOrFetch
                // returning non-null.
                Topic topic = TopicLogic.getInstance().getTopicOrFetch(id);
                ImageLoader2.getInstance().loadImageWithFallback(topic.getHeadFileName(), R.drawable.default_headicon_group,
                        R.drawable.ic_default_headicon_topic, headerIcon, id, false, "Topic");
                break;
            }
        }
    }

    /**
     * 获取头像链接
     * @param imId 消息所对应用户的imId
     * @return 头像url
     */
    private static String resolveAvatarUrl(long imId) {
        // The current user's head comes from the logged-in account. For others, the friend's
        // headMd5 is used, then the original friend record's headMd5 when the first is null.
        // Unknown ids return null.
        String avatarUrl = null;

        if (imId == AccountUtil.getInstance().getImid()) {
            avatarUrl = AccountUtil.getInstance().getNowUser().head;
        } else {
            Friend friend = ContactManager.getInstance().getFriend(imId);

            if (friend != null) {
                avatarUrl = friend.headMd5;
                if (avatarUrl == null) {
                    Friend origFriend = ContactManager.getInstance().getOriginalFriend(imId);
                    if (origFriend != null) {
                        avatarUrl = origFriend.headMd5;
                    }
                }
            }
        }

        return avatarUrl;
    }


    /**
     * Picks a note's preview: title first, then remark, then a bracketed tag for the first
     * attached file's type. A note with no title, no remark and no files shows an empty string.
     */
    private String noteDisplayTitle(Context context, NoteDetailsEntity noteDetailsEntity) {
        String displayContent;

        if (!TextUtils.isEmpty(noteDetailsEntity.getTitle())) {
            displayContent = noteDetailsEntity.getTitle();
        } else if (!TextUtils.isEmpty(noteDetailsEntity.getRemark())) {
            displayContent = noteDetailsEntity.getRemark();
        } else {
            if (noteDetailsEntity.getFiles().isEmpty()) {
                displayContent = "";
            } else {
                NotesFilesEntity file = noteDetailsEntity.getFiles().get(0);
                int type = file.getFileType();
                int typeTip = 0;
                // Types 1 to 3 map to a bracketed photo, audio or video tag. Type 4 returns at
                // once with the file name appended, e.g. "[" + file string + "]report.pdf". Any
                // other type keeps typeTip at 0 and yields an empty string.
                switch (type) {
                    case 1:
                        typeTip = R.string.merged_msg_photo;
                        break;
                    case 2:
                        typeTip = R.string.merged_msg_audio;
                        break;
                    case 3:
                        typeTip = R.string.merged_msg_video;
                        break;
                    case 4:
                        return "[" + context.getString(R.string.merged_msg_file) + "]" + file.getFileName();
                }

                displayContent = typeTip == 0 ? "" : "[" + context.getString(typeTip) + "]";
            }
        }

        return displayContent;
    }


    /**
     * Finishes the activities from last to first, so the most recently stacked screen closes
     * before the ones beneath it.
     */
    private void finishAll(Activity[] activities) {
        for (int i = activities.length - 1; i >= 0; i--) {
            activities[i].finish();
        }
    }
}
