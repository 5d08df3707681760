package com.baidu.hi.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTodoEntityTest {

    /** A to-do card whose link carries no taskId is read again for a resend, not thrown on. */
    @Test
    public void aToDoWithoutATaskIdIsReadForItsResend() {
        ShareTodoEntity todo = new ShareTodoEntity();
        todo.setTitle("Buy milk");
        ChatInformation message = new ChatInformation();
        message.setMsgBody(todo.buildMessageXml().replace("?taskId=0", ""));

        assertEquals("Buy milk", ShareTodoEntity.fromMessage(message.getMessageContent()).getTitle());
    }
}
