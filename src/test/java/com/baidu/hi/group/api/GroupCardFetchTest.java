/*
 * Hands a hand-built `get_card2` response to the network response router, paired with a
 * `GroupCardPageRequest` for the group, and checks the member's stored row afterwards. The packet
 * is text header lines ending in an empty line, followed by a binary body. Each record in the body
 * is a 4-byte uid, a 4-byte length and that many bytes of card XML. The member row is inserted
 * first, so the card must update that row rather than add one.
 */
package com.baidu.hi.group.api;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.cards.GroupCardPageRequest;
import com.baidu.hi.net.NetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Opening a group fetches its members' name cards page by page: each fetched card lands on the
 * member's own row.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCardFetchTest {

    private static final long GID = 7501L;
    private static final long MEMBER = 3501L;

    @Test
    public void fetchedCardsShowOnTheMembers() throws Exception {
        SignedInUser.signIn(750001L);
        GroupMember member = new GroupMember();
        member.groupId = GID;
        member.friendId = MEMBER;
        // The row must exist beforehand for the card to have a member to land on.
        GroupMemberDBUtil.getInstance().insertIfAbsent(member);

        // the server's last page: one record of uid, length and the card's XML
        byte[] xml = "<card name=\"Ann (design)\" phone=\"100\" email=\"a@example.com\" remark=\"r\"/>"
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // `count:1` announces the single record that follows. The empty line after `timestamp`
        // ends the header.
        packet.write(("group 1.0 N 0\r\nmethod:get_card2\r\ncode:200\r\ngid:" + GID + "\r\ncount:1\r\ntimestamp:5\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // `DataOutputStream` writes the body straight after the header in the same buffer, with
        // ints in big-endian order.
        DataOutputStream body = new DataOutputStream(packet);
        // The uid is written as a 4-byte int; 3501 fits without loss.
        body.writeInt((int) MEMBER);
        // The length is the UTF-8 byte count of the XML, which is what the reader needs to find
        // the end of the record.
        body.writeInt(xml.length);
        body.write(xml);
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.toByteArray()), new GroupCardPageRequest(GID, 0, 300, 0));

        List<GroupMember> members = GroupMemberDBUtil.getInstance().getMembersDescending(GID);
        // Still one member: the card merged into the existing row.
        assertEquals(1, members.size());
        assertEquals(MEMBER, members.get(0).friendId);
        // The display name now comes from the card's `name` attribute.
        assertEquals("Ann (design)", members.get(0).getDisplayName());
        assertEquals("100", members.get(0).cardPhone);
    }
}
