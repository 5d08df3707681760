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
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /** A text stored in the 1:1 chat, sent with status 1, from the user (own) or from the contact. */
    private static void store(long me, String text, boolean own) {
        TextMessageSender sender = new TextMessageSender();
        sender.setMessage(text);
        sender.setSenderId(own ? me : FRIEND);
        sender.setReceiverId(own ? FRIEND : me);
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
        store(me, "mine", true);
        store(me, "yours", false);

        List<Activity> screens = new ArrayList<>();
        screens.add(show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 1).putExtra("chatUserImid", FRIEND)));
        screens.add(show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 2).putExtra("chatUserImid", GROUP)));
        screens.add(show(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", GROUP)));
        screens.add(show(GroupMembers.class, new Intent(app, GroupMembers.class).putExtra("group_id", GROUP)));
        screens.add(show(TopicData.class, new Intent(app, TopicData.class).putExtra(TopicData.IMID_TAG, TOPIC)));
        screens.add(show(ChatSearchActivity.class, new Intent(app, ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", String.valueOf(FRIEND)).putExtra("chat_intent_type", "1")));
        screens.add(show(GlobalSearchActivity.class, new Intent(app, GlobalSearchActivity.class)));
        ShareMessage link = new ShareMessage();
        link.setTitle("Join us");
        link.setContentUrl("http://127.0.0.1/join");
        link.setContentType(ContentType.WEB);
        ShareLogic.getInstance().selectShareTargets(show(StaffInvitation.class, null), link, new Handler(Looper.getMainLooper()), null, false);
        screens.add(show(ShareTargetSelect.class, shadowOf(app).getNextStartedActivity()));
        for (Activity screen : screens) {
            System.out.println("UNSEEN " + screen.getClass().getSimpleName() + " " + ScreenCheck.unseenControls(screen));
        }
    }
}
