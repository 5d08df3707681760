/*
 * Seeds three validated friends for a signed-in user, then hands the app's response router one
 * hand-built friend_change notify packet whose set marks all three with change="2", and checks
 * that each friend is gone from the friends table afterwards. The bytes go through
 * BaseResponse.parse just as a packet from the core would, and they are routed with null for the
 * command because no request is paired with this notify.
 */
package com.baidu.hi.logic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.net.NetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's friend_change notify applies each of its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendChangeNotifyTest {

    private static final long[] FRIENDS = {6101L, 6102L, 6103L};

    @Before
    public void signIn() {
        SignedInUser.signIn(6001L);
        List<Friend> friends = new ArrayList<>();
        for (long imId : FRIENDS) {
            Friend friend = new Friend();
            friend.imId = imId;
            friend.validated = 1;
            friend.name = "friend" + imId;
            friend.setIdentity(1);
            friends.add(friend);
        }
        FriendsDBUtil.getInstance().insertOrUpdateFriends(friends, 1);
    }

    @Test
    public void aFriendChangeRemovingThreeFriendsRemovesAllThree() {
        // Precondition: all three must exist first, or the null checks at the end would pass
        // without the notify doing anything.
        for (long imId : FRIENDS) {
            assertNotNull(FriendsDBUtil.getInstance().getFriendById(imId));
        }
        StringBuilder body = new StringBuilder("<friend_change_set>");
        for (long imId : FRIENDS) {
            body.append("<friend imid=\"").append(imId).append("\" change=\"2\"/>");
        }
        body.append("</friend_change_set>");
        // content-length is body.length(), a count of chars. It equals the UTF-8 byte count only
        // because the body is pure ASCII.
        byte[] packet = ("friend 1.0 N 0\r\nmethod:friend_change\r\ncontent-length:" + body.length()
                + "\r\ncontent-type:text\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);

        // as the core hands a packet to the app
        NetManager.getInstance().getResponseRouter().buildResponse(BaseResponse.parse(packet), null);

        // Every entry in the set must take effect, not just the first one.
        for (long imId : FRIENDS) {
            assertNull(FriendsDBUtil.getInstance().getFriendById(imId));
        }
    }
}
