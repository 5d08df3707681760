package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.baidu.hi.R;
import com.baidu.hi.activities.album.FolderPhotos;
import com.baidu.hi.attachment.AttachmentsClientManager;
import com.baidu.hi.attachment.response.AttachmentsResponse;
import com.baidu.hi.attachment.response.AttachmentsUploadStatusQueryResponse;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.bean.command.BatchGetDiffMsgsCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.HistoryQuery;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.imagerelay.ImageRelayStandIn;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageChatReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Online, a sent message is answered by the chat core with its ack, which the app reads back
 * into the message's sent state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendAckTest {

    /**
     * The user the next test signs in: each test has one of its own, as the chat core's stand-in
     * holds what a user sent and hands it to the user's next login.
     */
    private static long nextUser = 5301L;
    private static final long FRIEND = 5401L;

    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    /** Signed in, with the app's core bound and logged in, as after the app started. */
    @Before
    public void online() throws Exception {
        // permissions, the core's binder, and what an earlier test left in the singletons (a message
        // waiting for its ack too) let go
        CoreHost.start();
        SignedInUser.signInWithTokens(nextUser++);
        NetManager.getInstance().bindCoreService();
        CoreHost.await(() -> NetManager.getInstance().isConnected(), 20);
    }

    @After
    public void offline() {
        ChatScreenTest.closeAll(opened);
    }

    /**
     * A text sent from the chat screen turns sent when the core acknowledges it: shown as sent,
     * and stored as sent with the server's message id (the server time in ms shifted left by 20)
     * and the chat's session id.
     */
    @Test
    public void aSentTextIsAcknowledged() throws Exception {
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        long before = System.currentTimeMillis();

        ((EditText) chat.findViewById(R.id.chat_input)).setText("are you there?");
        chat.findViewById(R.id.chat_send).performClick();
        CoreHost.await(() -> {
            int count = fragment.getAdapter().getCount();
            return count > 0 && fragment.getAdapter().getMessages().get(count - 1).getSentStatus() == 1;
        }, 20);

        ChatInformation shown = fragment.getAdapter().getMessages().get(fragment.getAdapter().getCount() - 1);
        assertEquals(1, shown.getSentStatus());
        MessageChat sent = MessageDBUtil.getInstance().get(shown.getMsgId());
        assertEquals(1, sent.getSentStatus());
        assertEquals("are you there?", sent.getDisplayMsg());
        assertTrue(sent.getMsgKeyOne() >> 20 >= before);
        assertTrue(sent.getsMsgId2() > 0);
    }

    private static boolean storedAsSent(String text) {
        for (MessageChat stored : MessageDBUtil.getInstance().queryBackwardMessages(FRIEND, 0, 0, 0, Long.MAX_VALUE, 20)) {
            if (text.equals(stored.getDisplayMsg()) && stored.getSentStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A chat closed right after sending: the ack still stores the message as sent, and nothing
     * throws on the closed screen.
     */
    @Test
    public void aTextAcknowledgedAfterTheChatClosedIsStoredAsSent() throws Exception {
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
            ((EditText) chat.findViewById(R.id.chat_input)).setText("see you there");
            chat.findViewById(R.id.chat_send).performClick();
            opened.remove(0).pause().stop().destroy();

            assertTrue(CoreHost.await(() -> storedAsSent("see you there"), 20));
            CoreHost.await(() -> !thrown.isEmpty(), 1);
            assertTrue(thrown.toString(), thrown.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashes);
        }
    }

    /**
     * A text sent from the chat screen reaches its recipient (another client signed in to the
     * chat core) as a message that parses back to the text the sender shows.
     */
    @Test
    public void aSentTextReachesItsRecipientReadable() throws Exception {
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        String[] rose = new String[1];
        ConversationListTest.anotherClient("rose@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(packet);
            }
        }, rose);
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, Long.parseLong(rose[0]));
        ((EditText) chat.findViewById(R.id.chat_input)).setText("1 < 2 & \"3\"");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(CoreHost.await(() -> !received.isEmpty(), 20));

        MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse(received.get(0)));
        List<MessageChat> parts = new MessageChatReceiver().convertNotifications(Collections.singletonList(notified.message));
        assertEquals(1, parts.size());
        MessageChat sent = MessageDBUtil.getInstance().getNewestSent(Long.parseLong(rose[0]), 1);
        assertEquals(sent.getDisplayMsg(), parts.get(0).getDisplayMsg());
    }

    /**
     * The voice server's answer to the upload status query of an audio upload: all of it is there
     * (status 3), under the md5 of the bytes it holds and the file id it gave them, as the tunnel
     * hands it to the app.
     */
    private static void voiceServerHolds(byte[] md5, long fid, int length) {
        ByteBuffer packet = ByteBuffer.allocate(36 + 54).order(ByteOrder.LITTLE_ENDIAN);
        packet.putShort((short) 1).putShort((short) 44).putShort((short) 0).putShort((short) 0);
        packet.putInt(0).putInt(0).putInt(0).putInt(0).putLong(0L).putInt(0);
        packet.putLong(0L).putInt(0);
        packet.put(md5);
        packet.putLong(fid).putShort((short) 3).putShort((short) 0).putShort((short) 0).putInt(length).putLong(0L);
        AttachmentsClientManager.getInstance("audio").handleResponse(
                AttachmentsUploadStatusQueryResponse.parseUploadStatus(AttachmentsResponse.parse(packet.array())), "", 0);
    }

    /**
     * A voice message recorded in a public account's chat (its voice messages are AMR from the
     * microphone: here Robolectric's recorder) goes up to the voice server; once the server holds
     * it, under the md5 of its bytes, the message goes out: acknowledged by the chat core, it
     * shows as sent, with the file id the server gave.
     */
    @Test
    public void aRecordedVoiceMessageIsSentOnceTheVoiceServerHoldsIt() throws Exception {
        Chat chat = ChatScreenTest.openVoiceChat(opened, ChatFragment.CHAT_TYPE_PUBLIC, 7311L);
        final ChatFragment fragment = chat.getChatFragment();
        View record = chat.findViewById(R.id.chat_audio_send);
        long down = ChatScreenTest.pressToTalk(record);
        final File recording = new File(Constant.AUDIO_HOME + "temp1.amr");
        CoreHost.await(() -> recording.length() > 0, 5);
        // the AMR encoder is a stand-in that gives no bytes: the test adds the encoded frames
        try (FileOutputStream frames = new FileOutputStream(recording, true)) {
            frames.write(new byte[320]);
        }
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 10));
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        final ChatInformation voice = shown.get(shown.size() - 1);
        AudioObject audio = MessageDBUtil.getInstance().get(voice.getMsgId()).getAudioObject();
        assertEquals(5, voice.getSentStatus());

        voiceServerHolds(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(audio.localPath).toPath())),
                4242L, (int) audio.fileSize);
        assertTrue(CoreHost.await(() -> voice.getSentStatus() == 1, 20));

        MessageChat sent = MessageDBUtil.getInstance().get(voice.getMsgId());
        assertEquals(1, sent.getSentStatus());
        assertEquals(4242L, sent.getAudioObject().fid);
    }

    /**
     * A voice message recorded in a contact's chat (through the speech SDK, which records from the
     * microphone) goes up to the voice server and, once the server holds it, reaches the contact as
     * a voice message of the file the server holds.
     */
    @Test
    public void aVoiceMessageRecordedInAContactsChatReachesHim() throws Exception {
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        long bob = recipient("bob@example.com", received);
        SignedInUser.addFriend(bob, "Bob");
        Chat chat = ChatScreenTest.openVoiceChat(opened, ChatFragment.CHAT_TYPE_SINGLE, bob);
        final ChatFragment fragment = chat.getChatFragment();
        View record = chat.findViewById(R.id.chat_audio_send);
        long down = ChatScreenTest.pressToTalk(record);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 10));
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        final ChatInformation voice = shown.get(shown.size() - 1);
        AudioObject audio = MessageDBUtil.getInstance().get(voice.getMsgId()).getAudioObject();
        assertEquals("hd", audio.type);
        assertTrue(audio.d >= 1000);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(audio.localPath).toPath()));

        voiceServerHolds(md5, 4343L, (int) audio.fileSize);
        assertTrue(CoreHost.await(() -> received.size() == 1, 20));
        MessageChat arrived = parsed(received.get(0)).get(0);
        assertEquals(4343L, arrived.getAudioObject().fid);
        assertTrue(arrived.getAudioObject().md5, audio.md5.equalsIgnoreCase(arrived.getAudioObject().md5));
    }

    /** A picture of width by height in colour, saved as a JPEG file named name. */
    static String picture(String name, int width, int height, int colour) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * Two pictures sent as the album's preview sends them (sendImages) and one as the camera's
     * (sendImage) go to the image relay and reach the recipient as pictures whose md5 the relay
     * holds.
     */
    @Test
    public void picturesSentReachTheirRecipientAsPictures() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ImageRelayStandIn relay = new ImageRelayStandIn();
        relay.start();
        System.setProperty("hi.image.server.ports", String.valueOf(relay.port()));
        try {
            final List<byte[]> received = new CopyOnWriteArrayList<>();
            long bob = recipient("bob@example.com", received);
            ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, bob);
            Photo first = new Photo();
            first.photoPath = picture("first.jpg", 64, 48, 0xff3060c0);
            Photo second = new Photo();
            second.photoPath = picture("second.jpg", 48, 64, 0xffc06030);
            MessageLogic.getInstance().sendImages(new Photo[] {first, second});
            MessageLogic.getInstance().sendImage(picture("camera.jpg", 80, 60, 0xff30c060), 80, 60);
            assertTrue(CoreHost.await(() -> received.size() == 3, 40));

            List<String> names = new ArrayList<>();
            for (byte[] packet : received) {
                List<MessageChat> parts = parsed(packet);
                assertEquals(1, parts.size());
                // a picture row (the sender's own, as this app reads it)
                assertEquals(3, parts.get(0).getContentType());
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.picture_label), parts.get(0).getDisplayMsg());
                String md5 = parts.get(0).getDisplayFileName().split("\\.")[0];
                assertTrue(md5, relay.stored(md5) != null);
            }
        } finally {
            System.clearProperty("hi.image.server.ports");
            relay.stop();
        }
    }

    /** The phone's gallery: one album (bucket 7) of the pictures at paths, as the media store lists them. */
    public static class Gallery extends ContentProvider {
        static final List<String> paths = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++) {
                cursor.addRow(new Object[] {i + 1, paths.get(i), 0});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /**
     * Two photos, then three, ticked in the album and sent at once (their pre-upload to the image
     * relay still running when the send joins it) all reach the recipient as pictures.
     */
    @Test
    public void photosTickedAndSentAtOnceAllReachTheRecipient() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ImageRelayStandIn relay = new ImageRelayStandIn();
        relay.start();
        System.setProperty("hi.image.server.ports", String.valueOf(relay.port()));
        try {
            final List<byte[]> received = new CopyOnWriteArrayList<>();
            long bob = recipient("bob@example.com", received);
            ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, bob);
            for (int count = 2; count <= 3; count++) {
                Gallery.paths.clear();
                for (int i = 0; i < count; i++) {
                    Gallery.paths.add(picture("album" + count + i + ".jpg", 640, 480 + 16 * i, 0xff000000 | (0x203040 * count + 0x30 * i)));
                }
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderPhotos.class);
                intent.putExtra("bucket_id", 7L);
                intent.putExtra("from_class_name", Chat.class.getName());
                ActivityController<FolderPhotos> album = Robolectric.buildActivity(FolderPhotos.class, intent).setup();
                GridView grid = album.get().findViewById(R.id.photo_folder_gridview);
                for (int i = 0; i < count; i++) {
                    grid.getAdapter().getView(i, null, grid).findViewById(R.id.folder_photo_image_selected_container).performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
                album.get().findViewById(R.id.bottom_forward_btn).performClick();
                album.pause().stop().destroy();
                final int sent = received.size() + count;
                CoreHost.await(() -> received.size() == sent, 40);
                assertEquals(sent, received.size());
            }

            for (byte[] packet : received) {
                List<MessageChat> parts = parsed(packet);
                assertEquals(1, parts.size());
                assertEquals(3, parts.get(0).getContentType());
                String md5 = parts.get(0).getDisplayFileName().split("\\.")[0];
                assertTrue(md5, relay.stored(md5) != null);
            }
        } finally {
            System.clearProperty("hi.image.server.ports");
            relay.stop();
        }
    }

    /** Another client signed in to the chat core as account: what it receives goes to received; answers its id. */
    private static long recipient(String account, final List<byte[]> received) {
        String[] uid = new String[1];
        ConversationListTest.anotherClient(account, new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(packet);
            }
        }, uid);
        return Long.parseLong(uid[0]);
    }

    /** The parts of a message that a client received, as the app parses them. */
    private static List<MessageChat> parsed(byte[] packet) {
        MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse(packet));
        return new MessageChatReceiver().convertNotifications(Collections.singletonList(notified.message));
    }

    /**
     * Two files sent to a contact upload and reach him as file rows with the files' ids and names
     * that he can download: none of the sender's state (his path, the upload finished).
     */
    @Test
    public void filesSentReachTheirRecipientAsFilesToDownload() throws Exception {
        FileServerStandIn files = new FileServerStandIn();
        files.start();
        String endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());
        HostMappedService service = new HostMappedService(path -> path.endsWith("/user/get/uponeshot")
                ? "{\"code\":0,\"fid\":\"f-81\",\"url\":\"/bucket/f-81\",\"sign\":\"bce-auth-v1/sign\"}"
                : "{\"code\":0,\"fid\":\"f-81\"}");
        try {
            final List<byte[]> received = new CopyOnWriteArrayList<>();
            long bob = recipient("bob@example.com", received);
            List<String> paths = new ArrayList<>();
            for (String name : new String[] {"agenda.txt", "minutes.txt"}) {
                byte[] content = new byte[3000];
                new Random(name.length()).nextBytes(content);
                File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
                Files.write(file.toPath(), content);
                paths.add(file.getPath());
            }

            MessageLogic.getInstance().sendFiles(paths, bob, ChatFragment.CHAT_TYPE_SINGLE);
            assertTrue(CoreHost.await(() -> received.size() == 2, 20));

            List<String> names = new ArrayList<>();
            for (byte[] packet : received) {
                List<MessageChat> parts = parsed(packet);
                assertEquals(1, parts.size());
                assertEquals(38, parts.get(0).getContentType());
                FShareFile file = parts.get(0).getShareFile();
                assertEquals("f-81", file.fileId);
                names.add(file.fileName);
                assertEquals(null, file.filePath);
                assertTrue(String.valueOf(file.status), file.status != FILE_STATUS.FINISHED);
            }
            Collections.sort(names);
            assertEquals(Arrays.asList("agenda.txt", "minutes.txt"), names);
        } finally {
            service.stop();
            EndpointConfig.setEndpoint(endpoint);
            files.stop();
        }
    }

    /**
     * A file sent in a group uploads and reaches another member, who reads the group's messages
     * from the server, as a file row he can download.
     */
    @Test
    public void aFileSentInAGroupReachesAMemberAsAFileToDownload() throws Exception {
        FileServerStandIn files = new FileServerStandIn();
        files.start();
        String endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());
        HostMappedService service = new HostMappedService(path -> path.endsWith("group/get/uploadsign")
                ? "{\"code\":0,\"fid\":\"f-82\",\"url\":\"/bucket/f-82\",\"sign\":\"bce-auth-v1/sign\"}"
                : "{\"code\":0,\"fid\":\"f-82\"}");
        try {
            long group = 7351L;
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.txt");
            Files.write(file.toPath(), new byte[3000]);
            MessageLogic.getInstance().sendFile(file.getPath(), group, ChatFragment.CHAT_TYPE_GROUP);
            assertTrue(CoreHost.await(() -> {
                List<MessageChat> newest = GroupMessageDBUtil.getInstance().findNewestMessage(group, 2);
                return !newest.isEmpty() && newest.get(0).getSentStatus() == 1;
            }, 20));

            final List<byte[]> answers = new CopyOnWriteArrayList<>();
            String[] carl = new String[1];
            HiCoreSession member = ConversationListTest.anotherClient("carl@example.com", new IEvtCallback() {
                @Override
                public void notify(byte[] packet, int length, long logid) {
                    answers.add(packet);
                }
            }, carl);
            HistoryQuery query = new HistoryQuery();
            query.type = 2;
            query.chatId = group;
            query.pageSize = 10;
            byte[] request = new BatchGetDiffMsgsCommand(query, 10, 1, true).buildRequest().getBytes(StandardCharsets.UTF_8);
            DirectMessage_T packet = new DirectMessage_T();
            packet.setBuf(request);
            packet.setUlen(request.length);
            assertTrue(member.postMessage(packet));
            assertTrue(CoreHost.await(() -> !answers.isEmpty(), 20));

            Matcher body = Pattern.compile("<msgs body=\"([^\"]*)\"").matcher(new String(answers.get(0), StandardCharsets.UTF_8));
            assertTrue(body.find());
            List<MessageChat> parts = parsed(Base64.getDecoder().decode(body.group(1)));
            assertEquals(1, parts.size());
            FShareFile shared = parts.get(0).getShareFile();
            assertEquals("f-82", shared.fileId);
            assertEquals("plan.txt", shared.fileName);
            assertEquals(null, shared.filePath);
            assertTrue(String.valueOf(shared.status), shared.status != FILE_STATUS.FINISHED);
        } finally {
            service.stop();
            EndpointConfig.setEndpoint(endpoint);
            files.stop();
        }
    }

    /**
     * A reply to a text with markup characters quotes it at the recipient as his app keeps the
     * text it quotes (escaped once, as received texts are), not escaped again.
     */
    @Test
    public void aReplyQuotesTheTextAsWritten() throws Exception {
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        long bob = recipient("bob@example.com", received);
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, bob);
        final ChatFragment fragment = chat.getChatFragment();
        ChatScreenTest.notifyText(bob, nextUser - 1, 1, 51, "a &lt; b &amp; &quot;c&quot;");
        assertTrue(CoreHost.runUntil(() -> fragment.getAdapter().getCount() > 0));
        int asked = fragment.getAdapter().getCount() - 1;
        String quoted = fragment.getAdapter().getMessages().get(asked).getDisplayMsg();
        View row = fragment.getAdapter().getView(asked, null, fragment.getChatListView());

        new ClickDispatcher().createAction(3, chat, (BaseChatItem) row.getTag()).onClick();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("yes");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(CoreHost.await(() -> !received.isEmpty(), 20));

        List<MessageChat> parts = parsed(received.get(0));
        assertEquals(1, parts.size());
        String reply = parts.get(0).getDisplayMsg();
        assertTrue(reply, reply.contains(";" + quoted + "\"") && reply.endsWith("yes"));
    }
}
