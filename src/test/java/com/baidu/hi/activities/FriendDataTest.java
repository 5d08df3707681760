package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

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
}
