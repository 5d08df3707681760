package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens of area 2 (chat, group and topic screens, search, share), signed in and laid out as
 * a phone lays them out, show each control they listen to with a word or a shape, on screen or in
 * reach by scrolling (ScreenCheck), and a tap on one does what the code makes it do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAreaTwoTest {

    private static final long FRIEND = 6501L;
    private static final long GROUP = 6502L;
    private static final long TOPIC = 6503L;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().visible().get();
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The shown view under root whose text is the given text. */
    private static View textIn(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().replace('\u00a0', ' ').trim())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = textIn(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A text the user sent to the contact, stored with status 1 (sent) as the sender builds it. */
    private static void store(long me, String text) {
        TextMessageSender sender = new TextMessageSender();
        sender.setMessage(text);
        sender.setSenderId(me);
        sender.setReceiverId(FRIEND);
        sender.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        MessageChat entity = sender.createEntity();
        entity.setSentStatus(1);
        MessageDBUtil.getInstance().insertValue(entity);
    }

    @Test
    public void theScreensShowTheirControls() throws Exception {
        Application app = CoreHost.start();
        long me = SignedInUser.signInWithTokens(6500L).imid;
        SignedInUser.addFriend(FRIEND, "Rita");
        Group group = new Group();
        group.gid = GROUP;
        group.groupName = "Crew";
        group.ownerId = me;
        GroupDBUtil.getInstance().insert(group);
        GroupMemberDBUtil.getInstance().addMembers(GROUP, Arrays.asList(me, FRIEND));
        Topic topic = new Topic();
        topic.tid = TOPIC;
        topic.name = "Trip";
        TopicDbUtil.getInstance().insertValue(topic);
        for (long uid : new long[]{me, FRIEND}) {
            TopicMember member = new TopicMember();
            member.topicId = TOPIC;
            member.friendId = uid;
            TopicFriendDBUtil.getInstance().saveMember(member);
        }
        store(me, "mine");
        ChatScreenTest.notifyText(FRIEND, me, 1, 1, "yours");

        Chat single = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 1).putExtra("chatUserImid", FRIEND));
        Chat inGroup = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 2).putExtra("chatUserImid", GROUP));
        GroupInfo info = show(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", GROUP));
        TopicData topicData = show(TopicData.class, new Intent(app, TopicData.class).putExtra(TopicData.IMID_TAG, TOPIC));
        ChatSearchActivity search = show(ChatSearchActivity.class, new Intent(app, ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", String.valueOf(FRIEND)).putExtra("chat_intent_type", "1"));
        ShareMessage link = new ShareMessage();
        link.setTitle("Join us");
        link.setContentUrl("http://127.0.0.1/join");
        link.setContentType(ContentType.WEB);
        ShareLogic.getInstance().selectShareTargets(show(StaffInvitation.class, null), link, new Handler(Looper.getMainLooper()), null, false);
        Intent share = shadowOf(app).getNextStartedActivity();
        List<Activity> screens = Arrays.asList(single, inGroup, info, topicData, search,
                show(GroupMembers.class, new Intent(app, GroupMembers.class).putExtra("group_id", GROUP)),
                show(GlobalSearchActivity.class, new Intent(app, GlobalSearchActivity.class)), show(ShareTargetSelect.class, share));
        for (Activity screen : screens) {
            assertEquals(screen.getClass().getSimpleName(), List.of(), ScreenCheck.unseenControls(screen));
        }

        // the user's own bubble is drawn at the list's end, the contact's at its start
        View list = single.findViewById(R.id.chat_listview);
        assertTrue(CoreHost.runUntil(() -> textIn(list, "mine") != null && textIn(list, "yours") != null));
        Rect mine = bounds(textIn(list, "mine"));
        Rect yours = bounds(textIn(list, "yours"));
        Rect all = bounds(list);
        assertTrue(mine + " in " + all, mine.right > all.right - 60 && mine.left > all.centerX());
        assertTrue(yours + " in " + all, yours.left < all.left + 60 && yours.right < all.centerX());

        // taps: the chat's info and back, the group's members row, the topic's chat button, the search's cancel
        inGroup.findViewById(R.id.chat_info).performClick();
        assertEquals(GROUP, shadowOf(app).getNextStartedActivity().getLongExtra("chat_intent_chatId", 0));
        single.findViewById(R.id.chat_info).performClick();
        Intent friend = shadowOf(app).getNextStartedActivity();
        assertEquals(FriendDataNotStranger.class.getName(), friend.getComponent().getClassName());
        assertEquals(FRIEND, friend.getLongExtra(FriendDataNotStranger.IM_ID, 0));
        single.findViewById(R.id.chat_back).performClick();
        assertTrue(single.isFinishing());
        info.findViewById(R.id.group_member_layout).performClick();
        assertEquals(GroupMembers.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the topic's buttons take taps once its members are loaded
        assertTrue(CoreHost.runUntil(() -> topicData.listItemClickable));
        topicData.findViewById(R.id.chat_btn).performClick();
        assertEquals(TOPIC, shadowOf(app).getNextStartedActivity().getLongExtra("chatUserImid", 0));
        search.findViewById(R.id.cancel_bt).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // it closes after its menu slides out
        assertTrue(search.isFinishing());
    }
}
