package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.imagerelay.ImageRelayStandIn;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.MessageChatReceiver;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.HostMappedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareMultiTargetSelectTest {

    private static final long FRIEND = 6602L;

    private long target = FRIEND;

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
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
    }

    /** The message a client received, as the app parses it. */
    private static MessageChat parsed(byte[] packet) {
        MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse2(packet));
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
