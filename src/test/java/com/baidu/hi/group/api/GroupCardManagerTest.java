/*
 * Routes two `card_change_notify` packets for the same member through the network response router,
 * then reads the stored card back. `setUp` signs in and inserts the member row, so each notice has
 * a row to update. `cardChanged` builds the packet from text header lines, an empty line and a
 * card XML element. It passes no request object to `buildResponse`.
 */
package com.baidu.hi.group.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.net.NetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * A member changes the name card they show in a group: the server's notice reaches the member's
 * row, and a later change replaces it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCardManagerTest {

    private static final long GID = 7301L;
    private static final long MEMBER = 3301L;

    @Before
    public void setUp() {
        SignedInUser.signIn(730001L);
        GroupMember member = new GroupMember();
        member.groupId = GID;
        member.friendId = MEMBER;
        GroupMemberDBUtil.getInstance().insertIfAbsent(member);
    }

    private static void cardChanged(String name, String phone) {
        // The name and phone are put into XML attributes as-is, so they must not contain a double
        // quote or `&`.
        String packet = "group 1.0 N 0\r\nmethod:card_change_notify\r\ncode:200\r\ngid:" + GID + "\r\nimid:" + MEMBER
                + "\r\n\r\n<card name=\"" + name + "\" phone=\"" + phone + "\" email=\"m@example.com\" remark=\"r\"/>";
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void aChangedCardIsStoredForTheMemberAndTheLatestOneWins() {
        cardChanged("Ann (design)", "100");
        // The second notice arrives after the first, so the stored card must be the second one.
        cardChanged("Ann (product)", "200");

        // Looked up by group and member id; null would mean neither notice was stored.
        GroupCard card = GroupMemberDBUtil.getInstance().getMemberCard(GID, MEMBER);
        assertNotNull(card);
        assertEquals("Ann (product)", card.name);
        assertEquals("200", card.phone);
    }
}
