/*
 * Drives group and topic flows through the path that server packets take. route() builds a text
 * packet from head lines, a blank line and a body, parses it with BaseResponse.parse and hands it
 * to the response router. Group creation first starts the request through GroupLogic and then
 * routes a create answer that carries the gid, after which the stored group must hold the name,
 * the description and the signed-in user as owner. Member removal takes its sequence from
 * GroupMemberLogic's pending commands and polls the database, because the deletion lands off the
 * test thread. The topic test routes an answer together with its own command object.
 */
package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.bean.command.CreateTopicCommand;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.net.NetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A group's life as the user sees it: created with a name, renamed, members joining and removed;
 * and a topic (a quick group chat) created with the people the user picked.
 * The server's answers come in the way the app routes every packet from the chat core.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLifecycleTest {

    /**
     * The signed-in user: expected back as the owner of the created group and as a member of the
     * created topic.
     */
    private static final long ME = 710001L;
    /**
     * The gid that the create answer assigns; every later packet in these tests refers to it.
     */
    private static final long GID = 7001L;

    @Before
    public void setUp() {
        SignedInUser.signIn(ME);
    }

    /**
     * Passes null for the command, so these packets are routed with no request object attached.
     */
    private static BaseResponse route(String head, String body) {
        String packet = head + "\r\n\r\n" + body;
        return NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** The removal is written on the app's worker threads. */
    private static boolean await(Check check) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, which is about 5 seconds. It reports false on
        // timeout instead of throwing, and the caller asserts on that result.
        for (int i = 0; i < 200; i++) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private interface Check {
        boolean holds();
    }

    @Test
    public void aCreatedGroupIsStoredWithItsNameAndOwnerAndARenameReachesIt() {
        // The request must be started before the answer is routed. The answer carries only the
        // gid, so the stored name and description can only come from this call.
        GroupLogic.getInstance().startCreateGroup("Launch team", "for the launch", false, Arrays.asList(3001L, 3002L));

        route("group 1.0 A 11\r\nmethod:create\r\ncode:200\r\ngid:" + GID, "");

        Group created = (Group) GroupDBUtil.getInstance().get(GID);
        assertNotNull(created);
        assertEquals("Launch team", created.groupName);
        assertEquals("for the launch", created.desc);
        assertEquals(ME, created.ownerId);

        // A set_info_notify for the same gid must overwrite the stored name of the existing group.
        route("group 1.0 N 0\r\nmethod:set_info_notify\r\ncode:200", "<group gid=\"" + GID + "\" name=\"Release team\"/>");

        assertEquals("Release team", ((Group) GroupDBUtil.getInstance().get(GID)).groupName);
    }

    @Test
    public void membersWhoJoinAreListedAndRemovedOnesLeave() throws Exception {
        // No request comes before this notify; the two member ids are listed in its body.
        route("group 1.0 N 0\r\nmethod:add_member_notify\r\ncode:200\r\ns_basemsgid:5242880\r\nquiet:1",
                "<add_member_notify gid=\"" + GID + "\" manager=\"" + ME + "\">"
                        + "<member imid=\"3001\"/><member imid=\"3002\"/></add_member_notify>");

        assertNotNull(GroupMemberDBUtil.getInstance().getMember(GID, 3001L));
        assertNotNull(GroupMemberDBUtil.getInstance().getMember(GID, 3002L));

        // The delete request must be recorded before its answer arrives. The answer's sequence is
        // the last key of pendingCommands, which is the highest one because SparseArray keeps its
        // keys sorted.
        assertTrue(GroupMemberLogic.getInstance().deleteGroupMembers(GID, Arrays.asList(3002L)));
        int seq = GroupMemberLogic.getInstance().pendingCommands.keyAt(
                GroupMemberLogic.getInstance().pendingCommands.size() - 1);
        route("group 1.0 A " + seq + "\r\nmethod:delete_member\r\ncode:200", "");

        // The removed member disappears asynchronously, hence the polling. 3001 is checked
        // afterwards to show that only 3002 left.
        assertTrue(await(new Check() {
            @Override
            public boolean holds() {
                return GroupMemberDBUtil.getInstance().getMember(GID, 3002L) == null;
            }
        }));
        assertNotNull(GroupMemberDBUtil.getInstance().getMember(GID, 3001L));
    }

    @Test
    public void aCreatedTopicKeepsTheCreatorAndThePickedMembers() {
        List<TopicMember> picked = new ArrayList<>();
        for (long id : new long[]{3001L, 3002L}) {
            TopicMember member = new TopicMember();
            member.imid = id;
            picked.add(member);
        }
        // The command's own seq goes into the answer head, and the command is passed to
        // buildResponse, so the answer is routed together with the picked members.
        CreateTopicCommand create = new CreateTopicCommand(null, "Lunch", 0L, "", "", "", "", picked);

        NetManager.getInstance().getResponseRouter().buildResponse(BaseResponse.parse(
                ("topic 3.1 A " + create.seq + "\r\nmethod:create\r\ncode:200\r\ntopic_id:8001\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8)), create);

        List<Long> members = TopicFriendDBUtil.getInstance().listFriendIds(8001L);
        // Three ids: the two picked members plus the creator. The creator was not in the picked
        // list, so it was added somewhere along the way.
        assertEquals(3, members.size());
        assertTrue(members.containsAll(Arrays.asList(ME, 3001L, 3002L)));
    }
}
