package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.SetUserInfoCommand;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.ui.ConversationListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FriendDataTest {

    /** A friend's profile, opened the way a chat's contact card opens it, shows the friend and starts a chat with them. */
    @Test
    public void theProfileShowsTheFriendAndStartsAChatWithThem() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(6201L).setBduss("bduss-6201");
        Friend friend = new Friend();
        friend.imId = 6202L;
        friend.validated = 1;
        friend.name = "carol";
        friend.nickname = "Carol";
        friend.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);

        Intent intent = new Intent(app, FriendData.class);
        intent.putExtra("info_type", 1);
        intent.putExtra(FriendData.IMID_TAG, 6202L);
        FriendData profile = Robolectric.buildActivity(FriendData.class, intent).setup().get();
        final TextView nickname = (TextView) profile.findViewById(R.id.friend_data_nickname);
        CoreHost.runUntil(() -> "Carol".contentEquals(nickname.getText()));
        assertEquals("Carol", nickname.getText().toString());

        profile.findViewById(R.id.chat_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        assertEquals(6202L, next.getLongExtra("chatUserImid", 0));
    }

    /**
     * Carl changes his nickname on his own client; the user then opens his profile, which the app
     * refreshes from the chat core: it shows the nickname he set, and his name and account stay.
     */
    @Test
    public void aRefreshedContactShowsTheNicknameHeSetAndKeepsHisName() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("dana");
        String[] carl = new String[1];
        List<String> answers = new CopyOnWriteArrayList<>();
        HiCoreSession other = ConversationListTest.anotherClient("carl@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                answers.add(new String(packet, 0, length, StandardCharsets.UTF_8));
            }
        }, carl);
        UserAccount edit = new UserAccount();
        edit.nickname = "Carl Li";
        byte[] set = new SetUserInfoCommand(Long.parseLong(carl[0]), edit, 3).buildRequest().getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(set);
        packet.setUlen(set.length);
        assertTrue(other.postMessage(packet));
        assertTrue(CoreHost.runUntil(() -> answers.stream().anyMatch(a -> a.contains("method:set") && a.contains("code:200"))));

        Intent intent = new Intent(app, FriendData.class);
        intent.putExtra("info_type", 1);
        intent.putExtra(FriendData.IMID_TAG, Long.parseLong(carl[0]));
        FriendData profile = Robolectric.buildActivity(FriendData.class, intent).setup().get();
        final TextView nickname = (TextView) profile.findViewById(R.id.friend_data_nickname);
        CoreHost.runUntil(() -> "Carl Li".contentEquals(nickname.getText()));
        assertEquals("Carl Li", nickname.getText().toString());
        assertEquals("carl@example.com", ((TextView) profile.findViewById(R.id.friend_data_name_text)).getText().toString());
        assertEquals("carl@example.com", ContactManager.getInstance().getFriend(Long.parseLong(carl[0])).name);
    }
}
