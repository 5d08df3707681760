/*
 * Stores a failed text from the user to a friend, opens the one-to-one chat, and taps the resend
 * button on that message's row. Each test then answers the confirm dialog and checks that the
 * message is still the last in the list, its button still visible and its stored sent status still
 * 0. Cancelling is one case; confirming after the chat list's UI controller is set to null is the
 * other.
 */
package com.baidu.hi.common.chat.click2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ChatFragment;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The resend button of a failed text: only a confirmed resend, with the chat screen there to send
 * it, takes the message out of the list; otherwise it stays failed, with its button.
 */
@RunWith(RobolectricTestRunner.class)
public class TextResendClickListenerTest {

    private static final long ME = 5301L;
    private static final long FRIEND = 5401L;

    private ActivityController<Chat> controller;
    private ChatFragment fragment;
    /**
     * Row id of the failed message, kept to find it in the list and in the store.
     */
    private long failedId;

    @Before
    public void openChatWithAFailedMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signIn(ME);
        TextMessageSender failed = new TextMessageSender();
        failed.setMessage("lost?");
        failed.setSenderId(ME);
        failed.setReceiverId(FRIEND);
        failed.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        MessageChat entity = failed.createEntity();
        // Sent status 0 marks the message failed; assertStillFailed checks that the stored row
        // still has 0.
        entity.setSentStatus(0);
        failedId = MessageDBUtil.getInstance().insertValue(entity);

        Intent intent = new Intent(app, Chat.class);
        intent.putExtra("chat_intent_type", ChatFragment.CHAT_TYPE_SINGLE);
        intent.putExtra("chatUserImid", FRIEND);
        controller = Robolectric.buildActivity(Chat.class, intent);
        Chat chat = controller.create().start().postCreate(null).resume().get();
        // Runs the main looper's queue so the chat fragment is attached before it is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentByTag("chat_fragment");
        // the first page of the stored messages is read on a pool thread and lands on the main looper
        CoreHost.await(() -> fragment.isIdle(), 5);
    }

    @After
    public void closeChat() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds the view of the last row, the failed message sent by the user, and returns its
     * send-error button, the one that starts a resend.
     */
    private View resendButton() {
        ChatMessageAdapter adapter = fragment.getChatListView().getListAdapter();
        View row = adapter.getView(adapter.getCount() - 1, null, fragment.getChatListView());
        return row.findViewById(R.id.chat_item_right_send_error);
    }

    private void assertStillFailed(View button) {
        // Runs anything the click posted before the list, the button and the store are checked.
        shadowOf(Looper.getMainLooper()).idle();
        ChatMessageAdapter adapter = fragment.getChatListView().getListAdapter();
        assertEquals(failedId, adapter.getMessages().get(adapter.getCount() - 1).getMsgId());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(0, MessageDBUtil.getInstance().get(failedId).getSentStatus());
    }

    @Test
    public void cancellingTheResendLeavesTheMessageFailed() {
        View button = resendButton();
        button.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);

        // The left button cancels the resend.
        confirm.findViewById(R.id.dialog_left_bt).performClick();

        assertStillFailed(button);
    }

    @Test
    public void withoutTheChatScreenAsControllerAConfirmedResendChangesNothing() {
        ChatListView list = fragment.getChatListView();
        // With no UI controller, the confirmed resend has no chat screen to send through.
        list.setUiController(null);
        View button = resendButton();
        button.performClick();

        // The right button confirms the resend.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();

        assertStillFailed(button);
    }
}
