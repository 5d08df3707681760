/*
 * Robolectric tests drive the chat search screens: a 1:1 chat's empty state and its layout, a
 * group's four labelled entries, and search by member in a group and a topic. Each test starts the
 * core host and signs in before it builds a screen. The member test first stores a group, a topic
 * and their three members. Two more signed-in clients then post messages through the helper that
 * builds the app's own requests. The test taps through the member list, the member's results and
 * the chat that opens, and helpers read the rows each screen shows.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.bean.command.TmsgRequestCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.msgsearch.MembersRoamMsgActivity;
import com.baidu.hi.msgsearch.MsgSearchMembersActivity;
import com.baidu.hi.ui.ConversationListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search in a 1:1 chat's messages, as the contact's screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchActivityTest {

    /**
     * With nothing searched yet the screen lays out with its empty state: the entries for
     * pictures, files and links side by side in their panel, the members entry hidden.
     */
    @Test
    public void theEmptyStateLaysOutWithItsEntries() throws Exception {
        // The host is started and a user signed in before the activity is built, because setup()
        // runs create, start and resume in one call, so whatever the screen reads while it is
        // created must already be in place.
        CoreHost.start();
        SignedInUser.signInWithTokens(5501L);
        // Both extras are strings here, while the member test passes chat_intent_type as an int.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", "7001").putExtra("chat_intent_type", "1");
        ChatSearchActivity search = Robolectric.buildActivity(ChatSearchActivity.class, intent).setup().get();
        View root = search.getWindow().getDecorView();

        // An exact 720 by 1280 measure and layout gives the views real edges; without them every
        // left and right stays 0 and the side-by-side check below could not pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        View panel = search.findViewById(R.id.empty_msg_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.empty_msg_members).getVisibility());
        View files = search.findViewById(R.id.empty_msg_files);
        View links = search.findViewById(R.id.empty_msg_links);
        assertSame(panel, files.getParent());
        assertSame(panel, links.getParent());
        // The comparison is strict, so entries that touch or overlap fail.
        assertTrue(links.getLeft() > files.getRight());
    }

    /** In a group's search the empty state shows its four entries, each with its label. */
    @Test
    public void aGroupsEmptyStateShowsItsFourLabelledEntries() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(5501L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", "2100008553").putExtra("chat_intent_type", "2");
        ChatSearchActivity search = Robolectric.buildActivity(ChatSearchActivity.class, intent).setup().get();

        // These are parallel arrays, with entries[i] paired with labels[i]; the loop is bounded by
        // entries alone, so both arrays must keep the same order and length.
        int[] entries = {R.id.empty_msg_members, R.id.empty_msg_pics, R.id.empty_msg_files, R.id.empty_msg_links};
        int[] labels = {R.string.group_member_title_hint, R.string.pic, R.string.file, R.string.group_msg_search_links};
        for (int i = 0; i < entries.length; i++) {
            // Each entry must be a TextView, or the cast throws.
            TextView entry = (TextView) search.findViewById(entries[i]);
            assertEquals(View.VISIBLE, entry.getVisibility());
            assertEquals(search.getString(labels[i]), entry.getText().toString());
        }
    }

    /** A member's client posts the text to the group (type 2) or topic (type 6), as the app writes it. */
    private static void post(HiCoreSession client, String uid, int type, long chat, String text) throws Exception {
        ChatInformation message = new ChatInformation();
        message.setMsgType(type);
        message.setChatId(chat);
        // The text goes into the c attribute as is, so the texts passed in here hold plain words
        // only.
        message.setMsgBody("<msg><text c=\"" + text + "\" /></msg>");
        // Type 6 selects the topic command and any other type the group command; ulen is the UTF-8
        // byte count, which is not the character count once the text has multi-byte characters.
        byte[] bytes = (type == 6 ? new TmsgRequestCommand(uid, message) : new MsgRequestCommand2(uid, message))
                .buildRequest().getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(bytes);
        packet.setUlen(bytes.length);
        // A refused post fails the test here, rather than later as a missing result.
        assertTrue(client.postMessage(packet));
    }

    /** The texts of the search's result rows, as its list binds them. */
    private static List<String> results(ListView list) {
        List<String> texts = new ArrayList<>();
        // A list with no adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) { // not the list's header or footer
                // A null convertView builds a fresh row for each item, independent of which rows
                // the list has laid out; each row must hold a tv_message.
                View view = list.getAdapter().getView(i, null, list);
                texts.add(((TextView) view.findViewById(R.id.tv_message)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * In a group and in a topic where Amy and Bob wrote, the search by member lists the members;
     * tapping one lists that member's messages only (from the chat-core stand-in's history), and
     * tapping a result opens the chat at that message.
     */
    @Test
    public void aSearchByMemberListsThatMembersMessagesAndOpensTheChatAtOne() throws Exception {
        CoreHost.start();
        CoreHost.signIn("nina.s@example.com");
        // The wait lets the login sync finish, so that the imid read next belongs to the account
        // signed in here.
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        long me = AccountUtil.getInstance().getImid();
        // One-element arrays receive each client's uid as an out value; the uid is a string and is
        // parsed to a long wherever an id is needed.
        String[] amy = new String[1];
        String[] bob = new String[1];
        HiCoreSession amyClient = ConversationListTest.anotherClient("amy.s@example.com", new IEvtCallback(), amy);
        HiCoreSession bobClient = ConversationListTest.anotherClient("bob.s@example.com", new IEvtCallback(), bob);
        // "Amy S" is the name the member list row is matched by later.
        SignedInUser.addFriend(Long.parseLong(amy[0]), "Amy S");
        SignedInUser.addFriend(Long.parseLong(bob[0]), "Bob S");
        Group group = new Group();
        group.gid = 7461L;
        group.groupName = "Book club";
        GroupDBUtil.getInstance().insert(group);
        // The group and topic ids are the chat ids used for the posts and the intents below, and
        // each has the same three members.
        GroupMemberDBUtil.getInstance().addMembers(7461L, Arrays.asList(me, Long.parseLong(amy[0]), Long.parseLong(bob[0])));
        Topic topic = new Topic();
        topic.tid = 7462L;
        topic.name = "Trip";
        TopicDbUtil.getInstance().insertValue(topic);
        for (String uid : new String[]{String.valueOf(me), amy[0], bob[0]}) {
            TopicMember member = new TopicMember();
            member.topicId = 7462L;
            member.friendId = Long.parseLong(uid);
            TopicFriendDBUtil.getInstance().saveMember(member);
        }

        // The same flow runs twice, for type 2 on the group and type 6 on the topic. The type
        // suffix keeps the rounds apart, for example "amy first 2" against "amy first 6".
        for (int type : new int[]{2, 6}) {
            long chat = type == 2 ? 7461L : 7462L;
            // Bob's post sits between Amy's two, so Amy's results must skip it and hold exactly
            // her two.
            post(amyClient, amy[0], type, chat, "amy first " + type);
            post(bobClient, bob[0], type, chat, "bob first " + type);
            post(amyClient, amy[0], type, chat, "amy second " + type);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgSearchMembersActivity.class)
                    .putExtra("chat_intent_type", type).putExtra("group_id", chat);
            ActivityController<MsgSearchMembersActivity> members = Robolectric.buildActivity(MsgSearchMembersActivity.class, intent).setup();
            // Both controllers start as null so the finally block tears down only what was built.
            ActivityController<MembersRoamMsgActivity> search = null;
            ActivityController<Chat> atHit = null;
            try {
                RecyclerView list = (RecyclerView) members.get().findViewById(R.id.groupMember_listView);
                assertTrue(CoreHost.runUntil(() -> row(list, "Amy S") != null));
                row(list, "Amy S").performClick();
                // The click only records the started intent; the next screen is built by hand from
                // it.
                Intent tapped = shadowOf(members.get()).getNextStartedActivity();
                assertEquals(MembersRoamMsgActivity.class.getName(), tapped.getComponent().getClassName());
                search = Robolectric.buildActivity(MembersRoamMsgActivity.class, tapped).setup();
                ListView found = (ListView) search.get().findViewById(R.id.member_roam_msg_listview);
                // The wait stops at the first non-empty result, so a partial load fails the exact
                // count that follows.
                assertTrue(CoreHost.runUntil(() -> !results(found).isEmpty()));
                assertEquals(type + ": " + results(found), 2, results(found).size());
                assertTrue(results(found).toString(), results(found).containsAll(List.of("amy first " + type, "amy second " + type)));

                // The index in results counts only data rows; adding the header count turns it
                // into an adapter position. With one header, a result at index 1 sits at position
                // 2.
                int at = results(found).indexOf("amy second " + type) + found.getHeaderViewsCount();
                View hit = found.getAdapter().getView(at, null, found);
                found.performItemClick(hit, at, at);
                Intent opened = shadowOf(search.get()).getNextStartedActivity();
                assertEquals(Chat.class.getName(), opened.getComponent().getClassName());
                // A missing extra reads as 0 and fails the check against the group or topic id.
                assertEquals(chat, opened.getLongExtra("chatUserImid", 0));
                atHit = Robolectric.buildActivity(Chat.class, opened);
                ChatFragment fragment = atHit.setup().get().getChatFragment();
                assertTrue(CoreHost.await(() -> fragment.isIdle() && shown(fragment).contains("amy second " + type), 10));
            } finally {
                // Teardown runs in reverse order of creation, so a failed assertion leaves no
                // screen alive into the next round or test.
                if (atHit != null) {
                    atHit.pause().stop().destroy();
                }
                if (search != null) {
                    search.pause().stop().destroy();
                }
                members.pause().stop().destroy();
            }
        }
    }

    /** The texts the chat shows. */
    private static List<String> shown(ChatFragment fragment) {
        List<String> texts = new ArrayList<>();
        // Texts come back in the adapter's order.
        for (ChatInformation info : fragment.getAdapter().getMessages()) {
            texts.add(info.getDisplayMsg());
        }
        return texts;
    }

    /** The member list's row that shows the name, or null. */
    private static View row(RecyclerView list, String name) {
        // A RecyclerView creates its children only on layout, so each call lays it out again. Rows
        // beyond the laid-out 1280 height are never found.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.member_display_name);
            // Rows without a member_display_name view are skipped; contentEquals compares against
            // the shown CharSequence directly.
            if (shown != null && name.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        // A null answer makes the waiting caller retry.
        return null;
    }
}
