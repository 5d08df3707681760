/*
 * Checks the friend table that FriendsDBUtil keeps for a signed-in user. Each test signs in as the
 * same imid and stores friends through insertOrUpdateFriends, whose second argument is a level. It
 * then reads the friends back through getFriendById, queryFriendById and getFriendsByIds. The
 * helpers friend and singleChat build validated level-1 friends and effective type-1
 * conversations, so the full-sync test can run markAllFriendsStale, a second insert and
 * removeAllOldFriends in that order.
 */
package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FriendsDBUtilTest {

    @Before
    public void signIn() {
        // Runs before each test, so every test opens the databases of imid 3101 after SignedInUser
        // has dropped the helpers cached by earlier tests.
        SignedInUser.signIn(3101L);
    }

    /** A friend the contact sync stores (level 1) reads back from the user's database; a later sync updates the same row. */
    @Test
    public void aSyncedFriendReadsBackAndALaterSyncUpdatesIt() {
        Friend friend = new Friend();
        friend.imId = 4201L;
        friend.teamId = 7L;
        friend.validated = 1;
        friend.name = "alice";
        friend.nickname = "Alice";
        friend.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);

        Friend stored = FriendsDBUtil.getInstance().getFriendById(4201L);
        assertNotNull(stored);
        assertEquals("alice", stored.name);
        assertEquals("Alice", stored.nickname);
        assertEquals(7L, stored.teamId);

        friend.nickname = "Ally";
        // Stores the same imId 4201 again with a changed nickname; the size check below expects
        // one row, not two, so the write matches the existing friend by imId.
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);
        assertEquals("Ally", FriendsDBUtil.getInstance().queryFriendById(4201L).nickname);
        assertEquals(1, FriendsDBUtil.getInstance().getFriendsByIds(new long[]{4201L}).size());
    }

    /**
     * Builds a validated friend whose name and nickname are both the given string; the timestamp
     * lets a later sync carry a newer value (5, then 6 in the full-sync test).
     */
    private static Friend friend(long imId, String name, int timestamp) {
        Friend friend = new Friend();
        friend.imId = imId;
        friend.validated = 1;
        friend.name = name;
        friend.nickname = name;
        friend.timestamp = timestamp;
        friend.setIdentity(1);
        return friend;
    }

    /**
     * Saves an effective type-1 conversation with the given opposite uid, which
     * findLatestConversation(uid, 1) finds until removeAllOldFriends deletes it together with its
     * friend.
     */
    private static void singleChat(long uid) {
        Conversation conversation = new Conversation();
        conversation.setType(1);
        ConversationDBUtil.getInstance().saveBuilder(new ConversationDbUtil(conversation).putType().putMsgType()
                .withOppositeUid(uid).withMsgBody("hi").withEffective(true));
    }

    /**
     * A full contact sync marks every friend stale first; friends the sync doesn't bring back are
     * removed afterwards with their single chat, the others stay.
     */
    @Test
    public void aFullSyncRemovesTheFriendsItDoesntBringBack() {
        FriendsDBUtil friends = FriendsDBUtil.getInstance();
        friends.insertOrUpdateFriends(Arrays.asList(friend(4301L, "kept", 5), friend(4302L, "gone", 5)), 1);
        singleChat(4301L);
        singleChat(4302L);

        // The stale mark must come before the sync's insert: 4301 is written again afterwards
        // (timestamp 6) and survives, while 4302 is not written and is removed.
        friends.markAllFriendsStale();
        friends.insertOrUpdateFriends(Collections.singletonList(friend(4301L, "kept", 6)), 1);
        assertTrue(friends.removeAllOldFriends());

        assertNotNull(friends.getFriendById(4301L));
        assertNull(friends.queryFriendById(4302L));
        assertNotNull(ConversationDBUtil.getInstance().findLatestConversation(4301L, 1));
        assertNull(ConversationDBUtil.getInstance().findLatestConversation(4302L, 1));
    }

    /** A profile update (level 5) writes the nickname but leaves the name the contact sync stored. */
    @Test
    public void aProfileUpdateKeepsTheSyncedName() {
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend(4303L, "bob", 5)), 1);

        // name is null here; the asserts check that the level-5 write below leaves the stored
        // "bob" in place.
        Friend update = friend(4303L, null, 5);
        update.nickname = "Bobby";
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(update), 5);

        Friend stored = FriendsDBUtil.getInstance().getFriendById(4303L);
        assertEquals("bob", stored.name);
        assertEquals("Bobby", stored.nickname);
    }
}
