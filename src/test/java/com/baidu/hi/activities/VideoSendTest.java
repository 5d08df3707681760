/*
 * Runs a whole video send under Robolectric. Setup starts the chat core and signs in. It makes
 * external storage read as mounted with space on it, and the network read as connected Wi‑Fi. It
 * then starts an image relay, a file server and an HTTP service that answers the upload calls. The
 * test sends two generated clips to a second signed-in client, waits until both stored messages
 * reach sent status 1, then checks the drawn bubbles, the uploaded bytes and the bodies the other
 * client receives. Teardown closes the chat screens first, then stops each server and restores the
 * endpoint and property that setup changed.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.baidu.hi.R;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.common.chat.listitem.RightVideoListItem;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.imagerelay.ImageRelayStandIn;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Videos sent in a chat, online on Wi-Fi: each gets its thumbnail, which goes to the image relay
 * that the chat core names, its file goes to the file server through the video upload service,
 * its message turns sent when the chat core acknowledges it, and its recipient gets its file id.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSendTest {

    /**
     * The user id that setup signs in with.
     */
    private static final long ME = 5501L;

    /**
     * Chat screens opened through ChatScreenTest.openChat; teardown pauses, stops and destroys
     * each one.
     */
    private final List<ActivityController<Chat>> opened = new ArrayList<>();
    private FileServerStandIn files;
    private ImageRelayStandIn relay;
    private HostMappedService service;
    /**
     * The endpoint in force before setup, kept so teardown can put it back after uploads were
     * pointed at the file server.
     */
    private String endpoint;

    @Before
    public void online() throws Exception {
        // The chat core starts first; the network bind at the end of this method waits on it to
        // connect.
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Through the StatFs shadow, the storage directory reports 100000 blocks in total, free
        // and available, so a free-space check on it finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reads as a connected Wi‑Fi network, so any check of the connection
        // type sees Wi‑Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetManager.getInstance().bindCoreService();
        // Waits, bounded by 20, until NetManager reports that it is connected.
        CoreHost.await(() -> NetManager.getInstance().isConnected(), 20);

        relay = new ImageRelayStandIn();
        relay.start();
        // The relay's port is only known after start, so it is published under
        // hi.image.server.ports here, and teardown clears it.
        System.setProperty("hi.image.server.ports", String.valueOf(relay.port()));
        files = new FileServerStandIn();
        files.start();
        endpoint = EndpointConfig.getEndpoint();
        // Uploads now go to the file server; the previous endpoint was saved on the line above.
        EndpointConfig.setEndpoint(files.url());
        // the video upload service: a multipart upload (start and part signing share their path),
        // its end, and the share to the chat
        service = new HostMappedService(path -> path.endsWith("/video/get/upmulti")
                ? "{\"code\":0,\"fid\":\"v-55\",\"uploadId\":\"u-55\",\"url\":\"/bucket/v-55\","
                        + "\"parts\":[{\"pn\":1,\"sign\":\"bce-auth-v1/sign\"}]}"
                : "{\"code\":0}");
    }

    @After
    public void offline() throws Exception {
        // Chat screens close first, while the servers behind them are still running.
        for (ActivityController<Chat> controller : opened) {
            controller.pause().stop().destroy();
        }
        service.stop();
        EndpointConfig.setEndpoint(endpoint);
        files.stop();
        System.clearProperty("hi.image.server.ports");
        relay.stop();
        NetManager.getInstance().unbindCoreService();
    }

    /** A recorded clip: its bytes, and the frame the retriever gives for it. */
    private static File clip(String name, int seed) throws Exception {
        // Fills the file with 20000 bytes from a seeded Random, so a seed always gives the same
        // content and seeds 1 and 2 give two clips the upload check can tell apart.
        byte[] content = new byte[20000];
        new Random(seed).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // Each seed gives its own opaque frame colour: seed 1 gives 0xff010203 and seed 2 gives
        // 0xff020406, so the two thumbnails, and their md5s, differ.
        frame.eraseColor(0xff000000 | seed * 0x10203);
        // The shadow retriever returns this frame for the file's path, registered with -1 as its
        // time.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), -1, frame);
        return file;
    }

    /** The video messages the chat shows (the time line between messages left out). */
    private static List<ChatInformation> videos(ChatFragment fragment) {
        return fragment.getAdapter().getMessages().stream().filter(shown -> shown.getVideoEntity() != null)
                .collect(Collectors.toList());
    }

    private static int sentStatus(ChatInformation shown) {
        // Reads the status from the database rather than from the shown item. A message that is
        // not stored yet counts as -1, which never equals the sent value 1 waited for below.
        MessageChat stored = MessageDBUtil.getInstance().get(shown.getMsgId());
        return stored == null ? -1 : stored.getSentStatus();
    }

    /**
     * Sent to Bob (another client signed in to the chat core), both videos reach him with their
     * file id and md5s, as stored: his download has the id to fetch.
     */
    @Test
    public void twoVideosSentInAChatUploadAndTurnSent() throws Exception {
        // The callback may add to this list while the test thread reads it, so it is a
        // copy-on-write list.
        final List<String> received = new CopyOnWriteArrayList<>();
        // A one-slot array that anotherClient fills with the new client's id, parsed as a long
        // below.
        String[] bob = new String[1];
        ConversationListTest.anotherClient("bob.b@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(new MsgNotifyResponse(BaseResponse.parse(packet)).message.xml);
            }
        }, bob);
        File first = clip("first.mp4", 1);
        File second = clip("second.mp4", 2);
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, Long.parseLong(bob[0]));
        final ChatFragment fragment = chat.getChatFragment();

        // Sends both paths in one call, to the chat id and type that opening the chat screen made
        // current in MessageLogic.
        MessageLogic.getInstance().sendVideos(Arrays.asList(first.getPath(), second.getPath()),
                MessageLogic.getInstance().getChatId(), MessageLogic.getInstance().getChatType());
        // Waits, bounded by 40, until two video messages are listed and both are stored with sent
        // status 1.
        CoreHost.await(() -> videos(fragment).size() == 2
                && videos(fragment).stream().allMatch(video -> sentStatus(video) == 1), 40);

        List<ChatInformation> shown = videos(fragment);
        assertEquals(2, shown.size());
        for (ChatInformation video : shown) {
            assertEquals(1, sentStatus(video));
            // Each thumbnail must be held by the relay under its md5.
            assertNotNull(relay.stored(video.getVideoEntity().thumbMd5));
        }
        // the bubbles as the redrawn list draws them: no send-error marker
        shadowOf(Looper.getMainLooper()).idle();
        ChatListView list = fragment.getChatListView();
        // A 720 by 2560 pixel layout, so both bubbles become child views of the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2560);
        int bubbles = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows tagged with a RightVideoListItem are the video bubbles; in each one the
            // send-error marker has to be gone.
            if (list.getChildAt(i).getTag() instanceof RightVideoListItem) {
                bubbles++;
                assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.chat_item_right_send_error).getVisibility());
            }
        }
        assertEquals(2, bubbles);
        // The service gives both videos fid v-55 and url /bucket/v-55, so that path holds
        // whichever upload wrote last, and the check accepts either clip's bytes.
        byte[] uploaded = files.stored("/bucket/v-55");
        assertTrue(Arrays.equals(Files.readAllBytes(first.toPath()), uploaded)
                || Arrays.equals(Files.readAllBytes(second.toPath()), uploaded));

        // Waits, bounded by 20, for at least two notifications at the other client.
        assertTrue(CoreHost.await(() -> received.size() >= 2, 20));
        for (ChatInformation video : shown) {
            VideoEntity stored = VideoEntity.parseFromXml(MessageDBUtil.getInstance().get(video.getMsgId()).getMsgBody());
            assertEquals("v-55", stored.fid);
            // The md5 must be 32 hex digits, in either case.
            assertTrue(stored.videoMd5, stored.videoMd5.matches("(?i)[0-9a-f]{32}"));
            assertEquals(video.getVideoEntity().thumbMd5, stored.thumbMd5);
            // A received body matches only if its fid and both of its md5s equal the stored ones.
            // On failure, the message lists every received body.
            assertTrue(received.toString(), received.stream().map(VideoEntity::parseFromXml).anyMatch(at -> at != null
                    && "v-55".equals(at.fid) && stored.videoMd5.equals(at.videoMd5) && stored.thumbMd5.equals(at.thumbMd5)));
        }
    }
}
