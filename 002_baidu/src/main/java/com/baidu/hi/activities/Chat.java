package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.view.ChatSession;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.utils.LogUtil;

import java.util.Collections;

/**
 * The chat screen. It opens the chat the intent names (extras "chat_intent_type", default 1 single
 * chat, and "chatUserImid"; also "chat_unread_nums", "msg_location_info", "is_cloud_msg_search",
 * "from_chat_search", "msg_body" and "IS_MESSAGE_CHOOSER") in a {@link ChatFragment}, and holds the
 * bar of the batch selection of messages (delete, cancel) that the message list starts.
 */
public class Chat extends BaseActivity {
    private static final String TAG = "Chat";

    static final String EXTRA_CHAT_TYPE = "chat_intent_type";
    static final String EXTRA_CHAT_ID = "chatUserImid";
    static final String FRAGMENT_TAG = "chat_fragment";
    /** The dialog, and the sign-in it leads to, of a mail that needs signing in first. */
    static final int REQUEST_MAIL_AUTH = 12;
    /** The voice message's recognized text, edited (the record panel starts it). */
    static final int REQUEST_VOICE_TEXT_EDIT = 14;

    private ChatSession session;
    private View batchBar;
    private View batchDelete;
    private View batchCancel;
    private boolean chooserMode;

    @Override
    protected int getLayoutId() {
        return R.layout.chat;
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initView(Context context) {
        batchBar = findViewById(R.id.chat_batch_bar);
        batchDelete = findViewById(R.id.chat_batch_delete);
        batchCancel = findViewById(R.id.chat_batch_cancel);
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
        batchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageOperationLogic.getInstance().sendBatchDeleteMsg()) {
                    exitBatchSelect();
                } else {
                    Toast.makeText(Chat.this, R.string.roam_net_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        batchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitBatchSelect();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (batchBar.getVisibility() == View.VISIBLE) {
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
            hideViewForBatchSelect();
        } else {
            exitBatchSelect();
        }
    }

    public boolean isChooserMode() {
        return chooserMode;
    }

    /**
     * Shows the batch bar, its buttons off until a message is picked.
     */
    public void initBatchSelectBtn() {
        batchBar.setVisibility(View.VISIBLE);
        setBatchSelectBtnDisable();
    }

    public void setBatchSelectBtnNormal() {
        batchDelete.setEnabled(true);
    }

    public void setBatchSelectBtnDisable() {
        batchDelete.setEnabled(false);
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
        batchBar.setVisibility(View.GONE);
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
