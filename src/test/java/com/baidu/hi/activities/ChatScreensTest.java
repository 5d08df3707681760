package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.adapter.ShareMultiTargetConversationAdapter;
import com.baidu.hi.adapter.ShareTargetAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.common.message2.LocationMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.LocationEntity;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.location.activity.LocationDetailActivity;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.msgsearch.MembersRoamMsgActivity;
import com.baidu.hi.msgsearch.MsgSearchMembersActivity;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.view.VoipTopicMemberChooseActivity;
import com.baidu.hi.widget.HiEditText;
import com.baidu.hi.widget.PageContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat, group and topic screens, search and share, signed in and laid out as
 * a phone lays them out, show each control they listen to with a word or a shape, on screen or in
 * reach by scrolling (ScreenCheck), and a tap on one does what the code makes it do.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private static final long FRIEND = 6501L;
    private static final long GROUP = 6502L;
    private static final long TOPIC = 6503L;
    /** A phone's screen: 720x1280 px, xhdpi. */
    private static final String PHONE = "w360dp-h640dp-xhdpi";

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

    static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The shown view under root whose text is the given text. */
    static View textIn(View root, String text) {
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

    /**
     * The texts of the screen beneath the open search overlay that show through it: shown texts
     * outside the overlay that meet its area (down to its result list's end: below it the pickers
     * leave their confirm bar in sight) where the overlay's opaque views, drawn over them, leave a gap.
     */
    static List<String> showingThrough(Activity screen, ViewGroup overlay) {
        List<TextView> beneath = new ArrayList<>();
        textsOutside(screen.getWindow().getDecorView(), overlay, beneath);
        List<Rect> opaque = new ArrayList<>();
        opaqueIn(overlay, opaque);
        Rect area = new Rect();
        overlay.getGlobalVisibleRect(area);
        area.bottom = bounds(overlay.findViewById(R.id.search_list)).bottom;
        List<String> through = new ArrayList<>();
        for (TextView text : beneath) {
            Rect meet = new Rect();
            int y = text.getGlobalVisibleRect(meet) && meet.intersect(area) ? meet.top : meet.bottom;
            for (int next = y; y < meet.bottom; y = next) {
                for (Rect r : opaque) {
                    next = r.left <= meet.left && r.right >= meet.right && r.top <= y && r.bottom > next ? r.bottom : next;
                }
                if (next == y) {
                    through.add(String.valueOf(TextUtils.isEmpty(text.getText()) ? text.getHint() : text.getText()));
                    break;
                }
            }
        }
        return through;
    }

    /** The words of the screen beneath that an opaque view of the open search overlay lies over, in part or whole. */
    private static List<String> covered(Activity screen, ViewGroup overlay) {
        List<TextView> beneath = new ArrayList<>();
        textsOutside(screen.getWindow().getDecorView(), overlay, beneath);
        List<Rect> opaque = new ArrayList<>();
        opaqueIn(overlay, opaque);
        List<String> covered = new ArrayList<>();
        for (TextView text : beneath) {
            Rect shown = new Rect();
            if (text.getGlobalVisibleRect(shown) && opaque.stream().anyMatch(r -> Rect.intersects(r, shown))) {
                covered.add(String.valueOf(text.getText()));
            }
        }
        return covered;
    }

    private static void textsOutside(View view, View overlay, List<TextView> texts) {
        if (view == overlay || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ScreenCheck.hasWord((TextView) view)) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textsOutside(((ViewGroup) view).getChildAt(i), overlay, texts);
        }
    }

    private static void opaqueIn(View view, List<Rect> opaque) {
        Rect shown = new Rect();
        if (view.getVisibility() == View.VISIBLE && view.getBackground() != null && view.getBackground().getOpacity() == PixelFormat.OPAQUE
                && view.getGlobalVisibleRect(shown)) {
            opaque.add(shown);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            opaqueIn(((ViewGroup) view).getChildAt(i), opaque);
        }
    }

    /** A text the user sent to the contact, stored with status 1 (sent) as the sender builds it. */
    private static void store(long me, String text) {
        TextMessageSender sender = new TextMessageSender();
        sender.setMessage(text);
        store(me, FRIEND, ChatFragment.CHAT_TYPE_SINGLE, sender);
    }

    /** A message the user sent to the chat (to, of type), stored with status 1 (sent) as its sender builds it. */
    private static void store(long me, long to, int type, BaseMessage sender) {
        sender.setSenderId(me);
        sender.setReceiverId(to);
        sender.setChatType(type);
        MessageChat entity = sender.createEntity();
        entity.setSentStatus(1);
        (type == ChatFragment.CHAT_TYPE_SINGLE ? MessageDBUtil.getInstance() : GroupMessageDBUtil.getInstance()).insertValue(entity);
    }

    /** Signs in with a friend (Rita), a group (Crew) and a topic (Trip), each with the user and Rita; the user's id. */
    private static long signInWithFriendGroupAndTopic() {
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
        return me;
    }

    @Test
    public void theScreensShowTheirControls() throws Exception {
        Application app = CoreHost.start();
        long me = signInWithFriendGroupAndTopic();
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

    /**
     * The app keeps the status bar's height once read: a new process reads it from its own
     * display, where an earlier test's (another density) left its own.
     */
    static void newProcessStatusBar() {
        ReflectionHelpers.setStaticField(StatusBarUtil.class, "statusBarHeight", 0);
    }

    /** The shown window's controls all show (ScreenCheck). */
    private static void assertAllShow(Activity screen) {
        assertEquals(screen.getClass().getSimpleName(), List.of(), ScreenCheck.unseenControls(screen));
    }

    /**
     * In a chat, Voice puts the record button in the input's place while
     * the messages stay shown; a picture tapped in the group's chat opens the viewer, whose way to
     * the chat's picture wall shows and opens it.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theVoiceBarKeepsTheMessagesAndTheViewerShowsThePictureWall() throws Exception {
        Application app = CoreHost.start();
        long me = signInWithFriendGroupAndTopic();
        store(me, "mine");
        Chat chat = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 1).putExtra("chatUserImid", FRIEND));
        chat.findViewById(R.id.chat_voice_switch).performClick();
        View list = chat.findViewById(R.id.chat_listview);
        View record = chat.findViewById(R.id.chat_audio_send);
        assertTrue(CoreHost.runUntil(() -> textIn(list, "mine") != null && textIn(list, "mine").isShown()));
        assertAllShow(chat);
        assertTrue(list.getHeight() + " over " + record.getHeight(), list.getHeight() > record.getHeight() * 4 && record.getHeight() > 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ImageMessageSender picture = new ImageMessageSender();
        picture.setNewMd5("0a1b2c3d4e5f60718293a4b5c6d7e8f9.jpg");
        picture.setImageWidth(400);
        picture.setImageHeight(300);
        store(me, GROUP, ChatFragment.CHAT_TYPE_GROUP, picture);
        Chat inGroup = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 2).putExtra("chatUserImid", GROUP));
        View pictures = inGroup.findViewById(R.id.chat_listview);
        assertTrue(CoreHost.runUntil(() -> pictures.findViewById(R.id.chat_item_right_img_bg_overlay) != null));
        long now = SystemClock.uptimeMillis();
        pictures.findViewById(R.id.chat_item_right_img_bg_overlay).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        PreviewImageDetails viewer = show(PreviewImageDetails.class, shadowOf(app).getNextStartedActivity());
        View wall = viewer.findViewById(R.id.pictureWallEntry);
        assertTrue(CoreHost.runUntil(() -> wall.isShown() && wall.getHeight() > 0));
        assertAllShow(viewer);
        wall.performClick();
        assertEquals(PictureWallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The @ picker (an @ typed in the group chat) shows its
     * search, the receipt switch's label and a Cancel that closes it; the member picker for a
     * call (the topic's call button) shows its search.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theAtAndCallMemberPickersShowTheirSearchAndTheAtPickerCloses() throws Exception {
        Application app = CoreHost.start();
        signInWithFriendGroupAndTopic();
        Chat inGroup = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 2).putExtra("chatUserImid", GROUP));
        ((EditText) inGroup.findViewById(R.id.chat_input)).setText("@");
        ContactsSelectGroupAt picker = show(ContactsSelectGroupAt.class, shadowOf(inGroup).getNextStartedActivityForResult().intent);
        ListView members = picker.findViewById(R.id.list_contacts);
        assertTrue(CoreHost.runUntil(() -> textIn(members, "Rita") != null));
        assertAllShow(picker);
        assertTrue(picker.findViewById(R.id.receipt_msg_text).getWidth() > 0);
        TextView cancel = picker.findViewById(R.id.forward_btn);
        assertTrue(cancel.isShown());
        assertEquals(picker.getString(R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        assertTrue(picker.isFinishing());

        shadowOf(app).grantPermissions(PermissionGroups.microphonePermissions);
        TopicData topicData = show(TopicData.class, new Intent(app, TopicData.class).putExtra(TopicData.IMID_TAG, TOPIC));
        assertTrue(CoreHost.runUntil(() -> topicData.listItemClickable));
        topicData.findViewById(R.id.voice_btn).performClick();
        Intent choose = StartScreens.nextStartedActivity(app);
        assertEquals(VoipTopicMemberChooseActivity.class.getName(), choose.getComponent().getClassName());
        VoipTopicMemberChooseActivity chooser = show(VoipTopicMemberChooseActivity.class, choose);
        assertAllShow(chooser);
        assertTrue(chooser.findViewById(R.id.search_box2).isShown());
    }

    /**
     * In a group's and a topic's @ picker nobody stands under "Frequently
     * mentioned" before anyone was picked, and a letter of the bar scrolls to its members; picked
     * with @ (Ben twice, Cal once), they stand there when it opens again, most picked first.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theAtPickersFrequentlyMentionedHoldsOnlyMembersPickedBefore() throws Exception {
        Application app = CoreHost.start();
        signInWithFriendGroupAndTopic();
        String[] names = {"Cal", "Ben", "Dee", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon", "Kim", "Lou"};
        for (int i = 0; i < names.length; i++) {
            SignedInUser.addFriend(6520L + i, names[i]);
            GroupMemberDBUtil.getInstance().addMembers(GROUP, Arrays.asList(6520L + i));
            TopicMember member = new TopicMember();
            member.topicId = TOPIC;
            member.friendId = 6520L + i;
            TopicFriendDBUtil.getInstance().saveMember(member);
        }
        String usually = app.getString(R.string.group_at_usually);
        for (long chat : new long[]{GROUP, TOPIC}) {
            Chat inChat = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", chat == GROUP ? 2 : 6).putExtra("chatUserImid", chat));
            ((EditText) inChat.findViewById(R.id.chat_input)).setText("@");
            Intent picking = shadowOf(inChat).getNextStartedActivityForResult().intent;
            String[][] picks = {{"Ben", "Cal"}, {"Ben"}, {}};
            for (int round = 0; round < picks.length; round++) {
                ContactsSelectGroupAt at = show(ContactsSelectGroupAt.class, picking);
                ListView members = at.findViewById(R.id.list_contacts);
                assertTrue(CoreHost.runUntil(() -> textIn(members, "Ben") != null));
                List<String> rows = drawnRows(members);
                if (round != 1) { // at first Ben and Cal stand under their letters; at last under Frequently mentioned, Ben first
                    int from = Math.max(0, rows.indexOf(round == 2 ? usually : "Ben") - (round == 2 ? 0 : 1));
                    assertEquals(rows.toString(), round == 2 ? Arrays.asList(usually, "Ben", "Cal", "D") : Arrays.asList("B", "Ben", "C", "Cal"),
                            rows.subList(from, Math.min(rows.size(), from + 4)));
                }
                TextView done = at.findViewById(R.id.btn_contacts_select);
                for (int i = 0; i < picks[round].length; i++) {
                    tap(at, textIn(members, picks[round][i]));
                    String count = app.getString(R.string.contacts_select_complete, i + 1);
                    assertTrue(CoreHost.runUntil(() -> count.contentEquals(done.getText())));
                }
                if (round == 0) { // the bar's R scrolls to Rita, out of sight before
                    assertTrue(rows.toString(), textIn(members, "Rita") == null);
                    Rect bar = bounds(at.findViewById(R.id.letter_search_bar));
                    float y = bar.top + bar.height() * 19.5f / 29; // R, the 20th of the bar's 29 marks
                    tap(at, bar.exactCenterX(), y);
                    assertTrue(CoreHost.runUntil(() -> textIn(members, "Rita") != null && textIn(members, "Rita").isShown()));
                }
                done.performClick();
                int picked = round == 0 ? 2 : 3;
                // the picks are counted off the main thread; the reopened picker shows what was stored
                CoreHost.runUntil(() -> atCount(chat, 6521L) + atCount(chat, 6520L) == picked);
            }
        }
    }

    /** How often the member was picked with @ in the chat, as stored. */
    private static int atCount(long chat, long member) {
        return chat == GROUP ? GroupMemberDBUtil.getInstance().getMember(GROUP, member).groupAtFreq
                : TopicFriendDBUtil.getInstance().findMember(TOPIC, member).groupAtFreq;
    }

    /** The section headers and names the @ picker's list draws, top to bottom. */
    private static List<String> drawnRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.first_letter_catalog, R.id.txt_displayname}) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (text != null && text.isShown()) {
                    rows.add(text.getText().toString());
                }
            }
        }
        return rows;
    }

    /**
     * Creating a group (its bar, agreement line and fields with their
     * words) leads with Next to the member picker, which shows its confirm word and a Cancel that
     * closes it; the forward picker shows its confirm word.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void groupCreationAndTheMemberPickersShowTheirWords() throws Exception {
        Application app = CoreHost.start();
        signInWithFriendGroupAndTopic();
        for (int i = 0; i < 16; i++) {
            SignedInUser.addFriendWithChat(6510L + i, "Friend " + (char) ('A' + i), "see you");
        }
        GroupCreateActivity create = show(GroupCreateActivity.class, new Intent(app, GroupCreateActivity.class));
        assertAllShow(create);
        assertEquals(create.getString(R.string.f2f_create_group), ((TextView) create.findViewById(R.id.title_text)).getText().toString());
        TextView agreement = create.findViewById(R.id.agree_agreement);
        assertTrue(agreement.getText().toString().contains("terms") && agreement.getHeight() > 0);
        for (int field : new int[]{R.id.et_group_name, R.id.et_group_intro}) {
            EditText edit = ((HiEditText) create.findViewById(field)).getEditText();
            assertTrue(edit.getHint() + " " + edit.getWidth(), edit.getHint().length() > 0 && edit.getWidth() > 360 * 2 - 100);
        }
        ((HiEditText) create.findViewById(R.id.et_group_name)).getEditText().setText("Crew two");
        TextView next = create.findViewById(R.id.forward_btn);
        assertEquals(create.getString(R.string.core_permission_guide_next_step), next.getText().toString());
        next.performClick();
        ContactsSelect select = show(ContactsSelect.class, shadowOf(app).getNextStartedActivity());
        // its pages lie side by side: the one shown, the bar and the confirm bar
        PageContainer pages = select.findViewById(R.id.scrollviews);
        ShadowLooper.idleMainLooper();
        for (View part : new View[]{select.findViewById(R.id.navibar_layout), pages.getChildAt(pages.getCurrentScreen()), select.findViewById(R.id.bottom_layout)}) {
            assertEquals(List.of(), ScreenCheck.unseenControls(part));
        }
        assertEquals(select.getString(R.string.done), ((TextView) select.findViewById(R.id.btn_contacts_select)).getText().toString());
        // with more than 15 recent chats, its letters are a strip at the right edge and a finger on a friend's row picks him
        ListView entries = select.findViewById(R.id.list_contacts_group);
        assertTrue(CoreHost.runUntil(() -> textIn(entries, "Friend B") != null));
        View letters = select.findViewById(R.id.letter_search_bar);
        assertTrue(bounds(letters) + " by " + bounds(entries), letters.isShown()
                && bounds(letters).width() < bounds(entries).width() / 5 && bounds(letters).right == bounds(entries).right);
        tap(select, textIn(entries, "Friend B"));
        ViewGroup picked = select.findViewById(R.id.contacts_select_header_container);
        assertTrue(CoreHost.runUntil(() -> picked.getChildCount() == 1));
        TextView cancel = select.findViewById(R.id.forward_btn);
        assertTrue(cancel.isShown() && cancel.getText().length() > 0);
        cancel.performClick();
        assertTrue(select.isFinishing());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        show(Share.class, send);
        ShareMultiTargetSelect forward = show(ShareMultiTargetSelect.class, shadowOf(app).getNextStartedActivity());
        assertAllShow(forward);
        assertEquals(forward.getString(R.string.done), ((TextView) forward.findViewById(R.id.btn_contacts_select)).getText().toString());
    }

    /** Global search (Contacts tab → search) drops its empty-state hint once a query finds a friend. */
    @Test
    @Config(qualifiers = PHONE)
    public void globalSearchDropsItsHintOnceAFriendIsFound() throws Exception {
        Application app = CoreHost.start();
        signInWithFriendGroupAndTopic();
        MainActivity main = show(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fragment_contact).performClick();
        main.findViewById(R.id.tips_main_contact_left).performClick();
        GlobalSearchActivity search = show(GlobalSearchActivity.class, shadowOf(app).getNextStartedActivity());
        View hint = search.findViewById(R.id.bg_search_staff);
        assertTrue(hint.isShown());
        ((EditText) search.findViewById(R.id.search_edit)).setText("Rita");
        View results = search.findViewById(R.id.search_list);
        assertTrue(CoreHost.runUntil(() -> textIn(results, "Rita") != null));
        assertFalse(hint.isShown());
        assertAllShow(search);
    }

    /** Global search (Contacts tab → search) that finds nothing says so on screen. */
    @Test
    @Config(qualifiers = PHONE)
    public void globalSearchSaysWhenNothingIsFound() throws Exception {
        Application app = CoreHost.start();
        signInWithFriendGroupAndTopic();
        MainActivity main = show(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fragment_contact).performClick();
        main.findViewById(R.id.tips_main_contact_left).performClick();
        GlobalSearchActivity search = show(GlobalSearchActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.search_edit)).setText("zqxwv");
        TextView none = search.findViewById(R.id.search_hint);
        assertTrue(CoreHost.runUntil(none::isShown));
        assertAllShow(search);
        assertEquals(search.getString(R.string.search_no_result_fail), none.getText().toString());
        assertTrue(bounds(none).height() > 0);
    }

    /**
     * A place sent in the chat opens its detail, and the group's chat search by
     * member leads to the member search and a member's messages; no text lies on another
     * (ScreenCheck), nor on the location screen that takes the same place. (The group's member
     * list is seen in theScreensShowTheirControls.)
     */
    @Test
    @Config(qualifiers = PHONE)
    public void locationAndMemberSearchScreensShowNoTextOverAnother() throws Exception {
        Application app = CoreHost.start();
        long me = signInWithFriendGroupAndTopic();
        LocationMessageSender place = new LocationMessageSender();
        place.setLocation(new LocationEntity(39.915, 116.404, "Central Library", "1 Main Street"));
        store(me, FRIEND, ChatFragment.CHAT_TYPE_SINGLE, place);

        Chat chat = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 1).putExtra("chatUserImid", FRIEND));
        View list = chat.findViewById(R.id.chat_listview);
        assertTrue(CoreHost.runUntil(() -> list.findViewById(R.id.chat_item_right_location_content) != null));
        list.findViewById(R.id.chat_item_right_location_content).performClick();
        Intent where = shadowOf(app).getNextStartedActivity();
        assertAllShow(show(ShowLocationDetailActivity.class, where));
        assertAllShow(show(LocationDetailActivity.class, new Intent(where).setClass(app, LocationDetailActivity.class)));

        ChatSearchActivity search = show(ChatSearchActivity.class, new Intent(app, ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", String.valueOf(GROUP)).putExtra("chat_intent_type", "2"));
        search.findViewById(R.id.empty_msg_members).performClick();
        MsgSearchMembersActivity members = show(MsgSearchMembersActivity.class, shadowOf(app).getNextStartedActivity());
        ViewGroup rows = members.findViewById(R.id.groupMember_listView);
        assertTrue(CoreHost.runUntil(() -> textIn(rows, "Rita") != null));
        assertAllShow(members);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (textIn(rows.getChildAt(i), "Rita") != null) {
                rows.getChildAt(i).performClick();
            }
        }
        assertAllShow(show(MembersRoamMsgActivity.class, shadowOf(app).getNextStartedActivity()));
    }

    /**
     * The searches of a group's members (group info → members), of the group chat search's members
     * (chat search → Group members), of a topic's members (the topic's menu), of the @ picker (an @
     * typed in the group chat), of a call's member chooser (the topic's call button), of the new
     * group's member picker (Create group → Next) and of the forward and share pickers show their
     * search line's word and open with their field in its place, over no other text (the title bar
     * slid away) and no blank line over the screen beneath's first row; once a search finds Rita,
     * the field and Cancel stay in sight above the results; the query emptied, no row of the search
     * lies over the screen beneath's words; one that finds nothing shows nothing of the screen beneath through the overlay; after Cancel,
     * the member lists' Back closes them.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theMemberSearchesOpenInTheSearchLinesPlaceAndBackCloses() throws Exception {
        Application app = CoreHost.start();
        newProcessStatusBar();
        signInWithFriendGroupAndTopic();
        // a share from another app closes the screens open before it
        show(Share.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        ShareMultiTargetSelect forward = show(ShareMultiTargetSelect.class, shadowOf(app).getNextStartedActivity());
        show(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", GROUP))
                .findViewById(R.id.group_member_layout).performClick();
        GroupMembers members = show(GroupMembers.class, shadowOf(app).getNextStartedActivity());
        show(ChatSearchActivity.class, new Intent(app, ChatSearchActivity.class).putExtra("chat_intent_chatId", String.valueOf(GROUP))
                .putExtra("chat_intent_type", "2")).findViewById(R.id.empty_msg_members).performClick();
        MsgSearchMembersActivity byMember = show(MsgSearchMembersActivity.class, shadowOf(app).getNextStartedActivity());
        TopicMembers inTopic = show(TopicMembers.class, new Intent(app, TopicMembers.class).putExtra("topic_id", TOPIC));
        Chat inGroup = show(Chat.class, new Intent(app, Chat.class).putExtra("chat_intent_type", 2).putExtra("chatUserImid", GROUP));
        ((EditText) inGroup.findViewById(R.id.chat_input)).setText("@");
        ContactsSelectGroupAt at = show(ContactsSelectGroupAt.class, shadowOf(inGroup).getNextStartedActivityForResult().intent);
        shadowOf(app).grantPermissions(PermissionGroups.microphonePermissions);
        // what the topic's call button asks for (its tap throttle outlives the test and would drop a later test's tap)
        InCallPresenter.getInstance().queryMultiConfBeforeCall(TOPIC, 6);
        VoipTopicMemberChooseActivity call = show(VoipTopicMemberChooseActivity.class, StartScreens.nextStartedActivity(app));
        GroupCreateActivity create = show(GroupCreateActivity.class, new Intent(app, GroupCreateActivity.class));
        ((HiEditText) create.findViewById(R.id.et_group_name)).getEditText().setText("Crew two");
        create.findViewById(R.id.forward_btn).performClick();
        ContactsSelect newGroup = show(ContactsSelect.class, shadowOf(app).getNextStartedActivity());
        ShareMessage link = new ShareMessage();
        link.setContentType(ContentType.WEB);
        ShareLogic.getInstance().selectShareTargets(show(StaffInvitation.class, null), link, new Handler(Looper.getMainLooper()), null, false);
        ShareTargetSelect share = show(ShareTargetSelect.class, shadowOf(app).getNextStartedActivity());

        for (Activity screen : Arrays.asList(members, byMember, inTopic, at, call, newGroup, forward, share)) {
            String name = screen.getClass().getSimpleName();
            int id = screen instanceof ShareTargetSelect || screen instanceof ShareMultiTargetSelect ? R.id.search_box : R.id.search_box2;
            View line = screen.findViewById(id);
            assertTrue(name, CoreHost.runUntil(line::isShown));
            TextView word = line.findViewById(R.id.search_tv);
            assertTrue(name, word.isShown() && ScreenCheck.hasWord(word)); // the search line's word
            tap(screen, line);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            View bar = screen.findViewById(R.id.search_overlay_bar);
            assertEquals(name, bounds(screen.findViewById(id)), bounds(bar)); // a list's search row is laid anew
            for (String unseen : ScreenCheck.unseenControls(screen)) {
                assertFalse(name + ": " + unseen, unseen.contains("lies over"));
            }
            // the search's lines with nothing to say leave the screen beneath's first row in sight
            assertEquals(name, List.of(), covered(screen, (ViewGroup) bar.getParent()));
            // the topic's member search stops at the user, who has no contact record here
            if (!(screen instanceof TopicMembers)) {
                ((EditText) bar.findViewById(R.id.search_edit)).setText("Rita");
                View results = screen.findViewById(R.id.search_list);
                assertTrue(name, CoreHost.runUntil(() -> textIn(results, "Rita") != null));
                assertTrue(name, bar.findViewById(R.id.cancel_bt).isShown() && bounds(results).top >= bounds(bar).bottom);
                // the results' opaque list hides the screen beneath: no text over another in the overlay
                assertEquals(name, List.of(), ScreenCheck.unseenControls((View) bar.getParent()));
                // the query emptied: the screen beneath shows again, with no row of the search over its words
                ((EditText) bar.findViewById(R.id.search_edit)).setText("");
                assertTrue(name, CoreHost.runUntil(() -> !showingThrough(screen, (ViewGroup) bar.getParent()).isEmpty()));
                for (String unseen : ScreenCheck.unseenControls(screen)) {
                    assertFalse(name + ": " + unseen, unseen.contains("lies over"));
                }
                // a search that finds nothing shows its notice line, and nothing of the screen beneath through it
                ((EditText) bar.findViewById(R.id.search_edit)).setText("Zqx");
                assertTrue(name, CoreHost.runUntil(screen.findViewById(R.id.search_hint)::isShown));
                assertEquals(name, List.of(), showingThrough(screen, (ViewGroup) bar.getParent()));
            }
            bar.findViewById(R.id.cancel_bt).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            assertFalse(name, screen.isFinishing());
            assertTrue(name, screen.findViewById(id).findViewById(R.id.search_tv).isShown()); // the search line's word is back
        }
        for (Activity screen : Arrays.<Activity>asList(members, byMember, inTopic)) {
            screen.findViewById(R.id.back_btn).performClick();
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }

    /** A finger on the middle of the view as the screen shows it: the window takes the touch. */
    static void tap(Activity screen, View view) {
        Rect at = bounds(view);
        tap(screen, at.exactCenterX(), at.exactCenterY());
    }

    /** A finger down and up at that place of the window. */
    private static void tap(Activity screen, float x, float y) {
        long now = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A web app's pick among more than five people shows five and a row
     * for the rest, which opens them all. Picking for several chats, the confirm button shows Done
     * from the start and takes a tap once a person is picked, and Back returns to the picker (the
     * screen's own listener); picking for one chat, by a row's tap, no confirm bar shows and Back
     * closes the screen.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theFullListOfAWebAppsPickShowsDoneOnlyForSeveralChats() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(6510L);
        AccountUtil.getInstance().getNowUser().setCorpId(77L);
        AccountUtil.getInstance().getNowUser().setCorpAuthed(true);
        AccountUtil.getInstance().getNowUser().setBeepAuthed(true);
        List<Long> people = new ArrayList<>();
        Map<Long, String> names = new HashMap<>();
        for (long id = 6511L; id <= 6516L; id++) {
            SignedInUser.addFriend(id, "Person " + id);
            people.add(id);
            names.put(id, "Person " + id);
        }
        // as ServiceAppModule.showShareTargetSelect asks
        SelectParameters pick = new SelectParameters();
        pick.setMode(1);
        pick.setSelectType(0x81);
        pick.setLimit(1);
        pick.setSingleSelect(true);
        pick.setVipOnly(true);
        pick.setNotice("Pick one");
        pick.setVipIds(people);
        pick.setVipPersonName(names);

        Activity webApp = show(StaffInvitation.class, null); // a screen that asks for the pick
        ActivityNavigator.startShareMultiTargetSelect(webApp, pick, null);
        ShareMultiTargetNewSelectActivity several = show(ShareMultiTargetNewSelectActivity.class,
                tapTheRestRow(app, show(ShareMultiTargetSelect.class, shadowOf(app).getNextStartedActivity())));
        TextView done = several.findViewById(R.id.btn_contacts_select);
        assertAllShow(several);
        assertEquals(several.getString(R.string.done), done.getText().toString());
        assertFalse(done.isEnabled());
        ListView all = several.findViewById(R.id.new_target_ls);
        assertTrue(CoreHost.runUntil(() -> all.getChildCount() == 6));
        all.performItemClick(all.getChildAt(0), 0, 0);
        assertTrue(CoreHost.runUntil(done::isEnabled)); // the picked person's head, once laid out
        assertEquals(several.getString(R.string.contacts_select_complete, 1), done.getText().toString());
        assertFalse(several.isFinishing());
        several.findViewById(R.id.back_btn).performClick();
        assertTrue(several.isFinishing());
        assertEquals(ShareMultiTargetSelect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ActivityNavigator.startShareTargetSelect(webApp, pick, null);
        ShareTargetNewSelectActivity one = show(ShareTargetNewSelectActivity.class,
                tapTheRestRow(app, show(ShareTargetSelect.class, shadowOf(app).getNextStartedActivity())));
        assertAllShow(one);
        assertFalse(one.findViewById(R.id.bottom_layout).isShown());
        assertFalse(one.isFinishing());
        one.findViewById(R.id.back_btn).performClick();
        assertTrue(one.isFinishing());
    }

    /**
     * The full list of a web app's pick, where one person is not among the user's contacts: the
     * list loads and keeps that person's row (it crashed on the missing contact).
     */
    @Test
    public void thePickedPeopleListKeepsAPersonWhoIsNoContact() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(6520L);
        SignedInUser.addFriend(6521L, "Person 6521");
        Map<Long, String> names = new HashMap<>();
        names.put(6521L, "Person 6521");
        names.put(6529L, "Person 6529");
        ShareMultiTargetConversationAdapter list = new ShareMultiTargetConversationAdapter(app,
                Arrays.asList(6521L, 6529L), names);
        assertTrue(CoreHost.runUntil(() -> list.getSelectItem(1) != null));
        assertEquals(6529L, list.getSelectItem(1).getImid());
    }

    /**
     * The list of a web app's pick for one person: a contact's row shows his head, which the
     * loader keeps by the head's md5 (it looked up a head url that no contact holds).
     */
    @Test
    public void thePickForOneShowsTheContactsHead() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(6530L);
        Bitmap head = SignedInUser.addFriendWithHead(6531L, "Person 6531", "d41d8cd98f00b204e9800998ecf8427e");
        ShareTargetAdapter list = new ShareTargetAdapter(app, Arrays.asList(6531L),
                Collections.singletonMap(6531L, "Person 6531"));
        ViewGroup parent = new FrameLayout(app);

        assertTrue(CoreHost.runUntil(() -> {
            ImageView avatar = list.getView(0, null, parent).findViewById(R.id.iv_avatar);
            return avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == head;
        }));
    }

    /**
     * A topic the user owns, with three members: its first avatar row, drawn in the view of its
     * last row (one member, empty cells hidden), shows the delete button again.
     */
    @Test
    public void theOwnersDeleteButtonShowsInAViewOfTheLastAvatarRow() throws Exception {
        Application app = CoreHost.start();
        long me = signInWithFriendGroupAndTopic();
        SignedInUser.addFriend(6505L, "Sam");
        Topic topic = new Topic();
        topic.tid = 6504L;
        topic.name = "Hike";
        topic.ownerId = me;
        TopicDbUtil.getInstance().insertValue(topic);
        for (long uid : new long[]{me, FRIEND, 6505L}) {
            TopicMember member = new TopicMember();
            member.topicId = 6504L;
            member.friendId = uid;
            TopicFriendDBUtil.getInstance().saveMember(member);
        }
        TopicData screen = show(TopicData.class, new Intent(app, TopicData.class).putExtra(TopicData.IMID_TAG, 6504L));
        assertTrue(CoreHost.runUntil(() -> screen.listItemClickable && screen.mTopicDataAdapter.getCount() == 3));
        ViewGroup parent = new ListView(screen);
        View lastRow = screen.mTopicDataAdapter.getView(1, null, parent);
        View firstRow = screen.mTopicDataAdapter.getView(0, lastRow, parent);
        View delete = ((ViewGroup) ((ViewGroup) firstRow).getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, delete.getVisibility());
    }

    /** Taps the picker's row for the rest of the people (view type 6); the screen it opens. */
    private static Intent tapTheRestRow(Application app, Activity picker) throws InterruptedException {
        ListView list = picker.findViewById(R.id.lv_conversation);
        assertTrue(CoreHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 7));
        int row = 0;
        while (list.getAdapter().getItemViewType(row) != 6) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(app).getNextStartedActivity();
    }
}
