package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.imagerelay.ImageRelayStandIn;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageChatReceiver;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareMultiTargetSelectTest {

    private static final long FRIEND = 6602L;

    private long target = FRIEND;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /** Laid out and drawn at the phone's size that the test asks for, closed after the test. */
    <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().visible().get();
    }

    /** Text shared from another app goes, after picking a recent chat and confirming, to that chat. */
    @Test
    public void sharedTextIsSentToThePickedChat() throws Exception {
        Application app = CoreHost.start();
        // signed in through the chat core, which sends what is shared
        CoreHost.signIn("13800138701");
        SignedInUser.addFriendWithChat(FRIEND, "Gina", "hello");

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "look at this");
        Robolectric.buildActivity(Share.class, send).setup();
        Intent picker = shadowOf(app).getNextStartedActivity();
        ShareMultiTargetSelect select = Robolectric.buildActivity(ShareMultiTargetSelect.class, picker).setup().get();

        final ListView list = (ListView) select.findViewById(R.id.lv_conversation);
        CoreHost.runUntil(() -> positionOf(list.getAdapter()) >= 0);
        int position = positionOf(list.getAdapter());
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        select.findViewById(R.id.btn_contacts_select).performClick();
        CoreHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dialog_right_bt).performClick();
        CoreHost.runUntil(() -> MessageDBUtil.getInstance().getNewestSent(FRIEND, 1) != null);

        MessageChat sent = MessageDBUtil.getInstance().getNewestSent(FRIEND, 1);
        assertNotNull(sent);
        assertEquals("look at this", sent.getMsgBody());
    }

    /**
     * One image, then two, shared from another app to a picked chat upload to the image relay and
     * reach the chat's other end as images; a file shared after them is not held back.
     */
    @Test
    public void sharedImagesReachThePickedChatAndWhatFollowsToo() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138702");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ImageRelayStandIn relay = new ImageRelayStandIn();
        relay.start();
        System.setProperty("hi.image.server.ports", String.valueOf(relay.port()));
        FileServerStandIn files = new FileServerStandIn();
        files.start();
        String endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());
        HostMappedService service = new HostMappedService(path -> path.endsWith("/user/get/uponeshot")
                ? "{\"code\":0,\"fid\":\"f-91\",\"url\":\"/bucket/f-91\",\"sign\":\"bce-auth-v1/sign\"}"
                : "{\"code\":0,\"fid\":\"f-91\"}");
        try {
            final List<byte[]> received = new CopyOnWriteArrayList<>();
            String[] bob = new String[1];
            ConversationListTest.anotherClient("bob@example.com", new IEvtCallback() {
                @Override
                public void notify(byte[] packet, int length, long logid) {
                    received.add(packet);
                }
            }, bob);
            target = Long.parseLong(bob[0]);
            SignedInUser.addFriendWithChat(target, "Bob", "hello");

            Intent one = new Intent(Intent.ACTION_SEND);
            one.setType("image/png");
            one.putExtra(Intent.EXTRA_STREAM, picture("one.png", 0xff3060c0));
            shareToTarget(app, one);
            assertTrue(CoreHost.await(() -> received.size() == 1, 40));

            Intent two = new Intent(Intent.ACTION_SEND_MULTIPLE);
            two.setType("image/png");
            two.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(java.util.Arrays.asList(
                    picture("two.png", 0xffc06030), picture("three.png", 0xff30c060))));
            shareToTarget(app, two);
            assertTrue(CoreHost.await(() -> received.size() == 3, 40));

            File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
            Files.write(notes.toPath(), new byte[3000]);
            Intent file = new Intent(Intent.ACTION_SEND);
            file.setType("text/plain");
            file.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes));
            shareToTarget(app, file);
            assertTrue(CoreHost.await(() -> received.size() == 4, 40));

            for (int i = 0; i < 3; i++) {
                MessageChat image = parsed(received.get(i));
                String md5 = image.getShareMessage().contentMd5;
                assertTrue(md5, relay.stored(md5) != null);
            }
            FShareFile shared = parsed(received.get(3)).getShareFile();
            assertEquals("f-91", shared.fileId);
            assertEquals("notes.txt", shared.fileName);
        } finally {
            System.clearProperty("hi.image.server.ports");
            relay.stop();
            service.stop();
            EndpointConfig.setEndpoint(endpoint);
            files.stop();
        }
    }

    /**
     * From a forward (forward → New chat): after a plain
     * sign-in the new chat screen's search lists a friend and a group (searchFindsCarlAndCrew);
     * its Back, which the screen listens to itself, goes back to the forward picker.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aForwardsNewChatSearchFindsAFriendAndAGroup() throws Exception {
        Application app = CoreHost.start();
        ChatScreensTest.newProcessStatusBar();
        signInWithCarlAndCrew("13800138703");
        show(Share.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        ListView list = show(ShareMultiTargetSelect.class, shadowOf(app).getNextStartedActivity()).findViewById(R.id.lv_conversation);
        tapNewChat(list);
        ShareMultiTargetNewConversationForEmployee newChat = show(ShareMultiTargetNewConversationForEmployee.class,
                shadowOf(app).getNextStartedActivity());

        searchFindsCarlAndCrew(newChat);
        assertFalse(newChat.isFinishing());
        newChat.findViewById(R.id.back_btn).performClick();
        assertTrue(newChat.isFinishing());
        assertEquals(ShareMultiTargetSelect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The new chat screen opened on its own, with no picker behind it, closes on Cancel. */
    @Test
    public void theNewChatScreenWithNoPickerBehindItClosesOnCancel() throws Exception {
        Application app = CoreHost.start();
        signInWithCarlAndCrew("13800138704");
        ShareMultiTargetNewConversationForEmployee newChat = show(ShareMultiTargetNewConversationForEmployee.class,
                new Intent(app, ShareMultiTargetNewConversationForEmployee.class));
        newChat.findViewById(R.id.navibar_layout).findViewById(R.id.forward_btn).performClick();
        assertTrue(newChat.isFinishing());
    }

    /** Signs the account in through the chat core, with the friend Carl and the group crew (the user and Carl). */
    static void signInWithCarlAndCrew(String account) throws Exception {
        CoreHost.signIn(account);
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        long me = AccountUtil.getInstance().getImid();
        SignedInUser.addFriend(6611L, "Carl");
        Group crew = new Group();
        crew.gid = 6612L;
        crew.groupName = "crew";
        crew.ownerId = me;
        GroupDBUtil.getInstance().insert(crew);
        GroupMemberDBUtil.getInstance().addMembers(6612L, Arrays.asList(me, 6611L));
    }

    /** Taps the picker's first row, New chat. */
    static void tapNewChat(ListView list) throws Exception {
        assertTrue(CoreHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        assertEquals(0, list.getAdapter().getItemViewType(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /**
     * A tap on the new chat screen's search line opens its search: the field takes the search
     * line's place, over no other text (the title bar slid away); typed, it lists the friend Carl,
     * then the group crew, and a query that finds nothing shows nothing of the screen beneath;
     * Cancel brings the search line and the title bar back.
     */
    static void searchFindsCarlAndCrew(Activity screen) throws Exception {
        View line = screen.findViewById(R.id.search_box);
        screen.findViewById(R.id.search_tv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View bar = screen.findViewById(R.id.search_overlay_bar);
        assertEquals(ChatScreensTest.bounds(line), ChatScreensTest.bounds(bar));
        for (String unseen : ScreenCheck.unseenControls(screen)) {
            assertFalse(unseen, unseen.contains("lies over"));
        }

        EditText field = bar.findViewById(R.id.search_edit);
        ListView results = screen.findViewById(R.id.search_list);
        field.setText("Carl");
        assertTrue(CoreHost.runUntil(() -> rowShows(results, "Carl")));
        assertTrue(ChatScreensTest.bounds(results).top >= ChatScreensTest.bounds(bar).bottom); // below the field and Cancel
        field.setText("crew");
        assertTrue(CoreHost.runUntil(() -> rowShows(results, "crew")));
        field.setText("Zqx"); // nothing found: its notice line, and nothing of the screen beneath through the overlay
        assertTrue(CoreHost.runUntil(screen.findViewById(R.id.search_hint)::isShown));
        assertEquals(List.of(), ChatScreensTest.showingThrough(screen, (ViewGroup) bar.getParent()));
        bar.findViewById(R.id.cancel_bt).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(screen.findViewById(R.id.search_tv).isShown());
        assertTrue(ChatScreensTest.bounds(screen.findViewById(R.id.back_btn)).top >= 0);
    }

    /** Whether a row of the list shows the text. */
    private static boolean rowShows(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (ChatScreensTest.textIn(list.getAdapter().getView(i, null, list), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** A PNG in the phone's storage, outside the app's own files, as another app shares it. */
    private static Uri picture(String name, int colour) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Shares through the share screen, picks the target's recent chat and confirms. */
    private void shareToTarget(Application app, Intent send) throws Exception {
        ShadowDialog.reset();
        Robolectric.buildActivity(Share.class, send).setup();
        Intent picker = shadowOf(app).getNextStartedActivity();
        ShareMultiTargetSelect select = Robolectric.buildActivity(ShareMultiTargetSelect.class, picker).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.lv_conversation);
        CoreHost.runUntil(() -> positionOf(list.getAdapter()) >= 0);
        int position = positionOf(list.getAdapter());
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        select.findViewById(R.id.btn_contacts_select).performClick();
        CoreHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // while what is shared is still being copied, Send says to try again later and the confirm stays
        assertTrue(CoreHost.runUntil(() -> {
            if (confirm.isShowing()) {
                confirm.findViewById(R.id.dialog_right_bt).performClick();
            }
            return !confirm.isShowing();
        }));
    }

    /** The message a client received, as the app parses it. */
    private static MessageChat parsed(byte[] packet) {
        MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse(packet));
        List<MessageChat> parts = new MessageChatReceiver().convertNotifications(Collections.singletonList(notified.message));
        assertEquals(1, parts.size());
        return parts.get(0);
    }

    private int positionOf(ListAdapter adapter) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getOppositeUid() == target
                    && ((Conversation) item).getItemType() != 5) {
                return i;
            }
        }
        return -1;
    }
}
