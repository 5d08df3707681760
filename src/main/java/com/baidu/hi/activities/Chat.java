package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.DraftPresenter;
import com.baidu.hi.common.chat.view.ChatSession;
import com.baidu.hi.common.chat.viewstub.BatchActionListener;
import com.baidu.hi.common.chat.viewstub.BatchRegionView;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat screen. It opens the chat the intent names (extras "chat_intent_type", default 1 single
 * chat, and "chatUserImid"; also "chat_unread_nums", "msg_location_info", "is_cloud_msg_search",
 * "from_chat_search", "msg_body" and "IS_MESSAGE_CHOOSER") in a {@link ChatFragment}, and holds the
 * region of the batch selection of messages (delete, save to notes, forward one by one or merged,
 * cancel) that the message list starts. It is the view of the chats' drafts ({@link DraftPresenter}):
 * their input, and the @ picker's result (request 10).
 */
public class Chat extends BaseActivity implements BatchActionListener, DraftPresenter.DraftView {
    private static final String TAG = "Chat";

    static final String EXTRA_CHAT_TYPE = "chat_intent_type";
    static final String EXTRA_CHAT_ID = "chatUserImid";
    static final String FRAGMENT_TAG = "chat_fragment";
    /** The dialog, and the sign-in it leads to, of a mail that needs signing in first. */
    static final int REQUEST_MAIL_AUTH = 12;
    /** The voice message's recognized text, edited (the record panel starts it). */
    static final int REQUEST_VOICE_TEXT_EDIT = 14;
    /** The members picked to @mention (ContactsSelectGroupAt, which the drafts open). */
    static final int REQUEST_GROUP_AT = 10;

    private ChatSession session;
    /** The batch region (a stub in chat.xml, inflated when the selection starts). */
    private final BatchRegionView batchRegion = new BatchRegionView(this);
    private boolean chooserMode;
    private final DraftPresenter draftPresenter = new DraftPresenter(this);

    @Override
    protected int getLayoutId() {
        return R.layout.chat;
    }

    /**
     * Messages deleted (here, or from another of the user's clients: UI event 65617, their
     * msgKeyOne ids) leave the open chat's list; a message recalled (589825) shows as the recall
     * notice of its new type; a receipt read (131107) shows its new unread count, or its read state.
     * Chats' histories cleared (589828, which names no chat; a public account's is never cleared):
     * the list empties once the chat has no stored message left.
     */
    @Override
    protected Handler initHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ChatFragment fragment = getChatFragment();
                Bundle data = msg.getData();
                if (msg.what == 589828 && fragment != null && fragment.getAdapter() != null
                        && fragment.getChatType() != ChatFragment.CHAT_TYPE_PUBLIC && MessageOperationLogic
                        .getInstance().getLastMessage(fragment.getChatType(), fragment.getChatImid()) == null) {
                    fragment.getAdapter().clearMessages();
                    fragment.notifyDataSetChanged();
                    return;
                }
                if (fragment == null || fragment.getAdapter() == null || data.getLong("chat_id") != fragment.getChatImid()
                        || data.getInt("chat_type") != fragment.getChatType()) {
                    return;
                }
                if (msg.what == 65617 && msg.obj instanceof List) {
                    fragment.getAdapter().removeByKeys((List<Long>) msg.obj);
                } else if (msg.what == 589825) {
                    for (ChatInformation info : fragment.getAdapter().getMessages()) {
                        if (info.getMsgKeyOne() == data.getLong("base_msg_id") && info.getDisplayMsgType() != 6) {
                            info.setDisplayMsgType(data.getInt("msg_type"));
                        }
                    }
                } else if (msg.what == 131107 && data.containsKey("receipt_unread_count")) {
                    fragment.getAdapter().updateReceiptUnreadCount(data);
                } else if (msg.what == 131107) {
                    fragment.getAdapter().updateReceiptStatus(data);
                } else {
                    return;
                }
                fragment.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void initView(Context context) {
    }

    @Override
    protected void initParam(Context context) {
        openChat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openChat(intent);
    }

    /**
     * Every touch of the screen reaches the chat's record panel too (it closes its list of send
     * modes on a touch outside it).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.onScreenTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back from signing in for a mail: the mail that waited opens. Back from editing a voice
     * message's text: the text is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GROUP_AT && session != null) {
            draftPresenter.handleActivityResult(session.getChatId(), session.getChatType(),
                    resultCode == RESULT_OK ? data : null);
        }
        if (requestCode == REQUEST_VOICE_TEXT_EDIT) {
            ChatFragment fragment = getChatFragment();
            if (fragment != null) {
                fragment.onVoiceTextEdited(resultCode, data);
            }
        }
        if (requestCode == REQUEST_MAIL_AUTH && resultCode == RESULT_OK) {
            EmailMsgNotify notify = EmailNotifyManager.getInstance().getPendingNotify();
            EmailNotifyManager.getInstance().setPendingNotify(null);
            if (notify != null) {
                EmailNotifyManager.getInstance().openNotifyDetail(this, notify);
            }
        }
    }

    /**
     * Shows the chat the intent names, in a new fragment.
     */
    void openChat(Intent intent) {
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        int chatType = extras.getInt(EXTRA_CHAT_TYPE, ChatFragment.CHAT_TYPE_SINGLE);
        long chatId = readId(extras, EXTRA_CHAT_ID);
        MsgLocationInfo location = extras.getParcelable("msg_location_info");
        session = new ChatSession(chatType, chatId,
                extras.getInt("chat_unread_nums", -1), -1, location,
                extras.getBoolean("is_cloud_msg_search", false),
                extras.getBoolean("from_chat_search", false),
                extras.getString("msg_body"),
                extras.getBoolean("IS_MESSAGE_CHOOSER", false));
        LogUtil.d(TAG, "openChat: " + chatType + "/" + chatId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_fragment_container, session.getFragment(), FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * The id comes as a long from most screens, as a string from some.
     */
    static long readId(Bundle extras, String key) {
        Object value = extras.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "bad chat id: " + value);
            }
        }
        return 0L;
    }

    public ChatSession getSession() {
        return session;
    }

    public DraftPresenter getDraftPresenter() {
        return draftPresenter;
    }

    // The drafts' view: the chat's input.

    @Override
    public void setDraftContent(CharSequence content, int selection) {
        EditText input = (EditText) findViewById(R.id.chat_input);
        if (input != null) {
            input.setText(content);
            input.setSelection(Math.min(selection, input.length()));
        }
    }

    /** The voice message's record button shows in place of the input. */
    @Override
    public boolean inputViaAudio() {
        View input = findViewById(R.id.chat_input);
        return input == null || input.getVisibility() != View.VISIBLE;
    }

    @Override
    public void toggleSoftKeyboard() {
        View input = findViewById(R.id.chat_input);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null && imm != null) {
            input.requestFocus();
            imm.showSoftInput(input, 0);
        }
    }

    @Override
    public void toggleSoftKeyboardWithKpsConflict() {
        toggleSoftKeyboard();
    }

    ChatFragment getChatFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof ChatFragment) {
            return (ChatFragment) fragment;
        }
        return session == null ? null : (ChatFragment) session.getFragment();
    }

    private ChatMessageAdapter getAdapter() {
        ChatFragment fragment = getChatFragment();
        return fragment == null ? null : fragment.getAdapter();
    }

    @Override
    protected void initListener(Context context) {
    }

    /**
     * The selected messages are deleted (on the server, then from the list).
     */
    @Override
    public void deleteMsgForSure() {
        if (MessageOperationLogic.getInstance().isBatchSelectEmpty()) {
            return;
        }
        if (MessageOperationLogic.getInstance().sendBatchDeleteMsg()) {
            exitBatchSelect();
        } else {
            Toast.makeText(Chat.this, R.string.roam_net_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The selected messages are saved to the notes.
     */
    @Override
    public void toSaveNotes() {
        if (MessageOperationLogic.getInstance().isBatchSelectEmpty()) {
            return;
        }
        NotesLogic.getInstance().collectChatMessages(this,
                new ArrayList<>(MessageOperationLogic.getInstance().getBatchSelectedMsgs()));
        exitBatchSelect();
    }

    /**
     * The selected messages are forwarded: the user picks one by one or merged into one record.
     */
    @Override
    public void forwardMsgForSure() {
        if (MessageOperationLogic.getInstance().isBatchSelectEmpty()) {
            return;
        }
        final List<ChatInformation> selected =
                new ArrayList<>(MessageOperationLogic.getInstance().getBatchSelectedMsgs());
        DialogLogic.getInstance().showListDialog(this, getString(R.string.long_click_items_forward),
                getResources().getStringArray(R.array.forward_msg_selection),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        exitBatchSelect();
                        // 0 one by one, 1 merged into one record
                        MessageLogic.getInstance().selectAndForward(Chat.this, selected, false, position == 1, false);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        if (batchRegion.isShow()) {
            exitBatchSelect();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Messages are being picked (for a web app, or to forward): the batch bar takes the place of
     * the input.
     */
    public void changeMessageChooserMode(boolean chooser) {
        chooserMode = chooser;
        if (chooser) {
            initBatchSelectBtn();
            setBatchSelectBtnDisable();
            hideViewForBatchSelect();
        } else {
            exitBatchSelect();
        }
    }

    public boolean isChooserMode() {
        return chooserMode;
    }

    /**
     * Shows the batch region; its cancel ends the selection.
     */
    public void initBatchSelectBtn() {
        batchRegion.show(this);
        View cancel = findViewById(R.id.chat_batch_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitBatchSelect();
                }
            });
        }
    }

    public void setBatchSelectBtnNormal() {
        batchRegion.enableDeleteNotes();
        batchRegion.enableForward();
    }

    public void setBatchSelectBtnDisable() {
        batchRegion.disableDeleteNotes();
        batchRegion.disableForward();
    }

    /**
     * Hides the input and the keyboard while messages are picked.
     */
    public void hideViewForBatchSelect() {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.hideKeyboard();
            fragment.setToolbarVisible(false);
        }
    }

    void exitBatchSelect() {
        chooserMode = false;
        batchRegion.hide();
        ChatMessageAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.exitBatchSelect();
            adapter.exitChooserMode();
        }
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.setToolbarVisible(true);
        }
    }

    /**
     * Deletes the message (the user has confirmed): on the server if it got there, and from the
     * list.
     */
    public void deleteMsgForSure(ChatInformation chatInformation) {
        if (chatInformation == null) {
            return;
        }
        if (MessageOperationLogic.getInstance().deleteSingleMsg(chatInformation)) {
            ChatMessageAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.removeByKeys(Collections.singletonList(chatInformation.msgKeyOne));
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.roam_net_error, Toast.LENGTH_SHORT).show();
        }
    }
}
