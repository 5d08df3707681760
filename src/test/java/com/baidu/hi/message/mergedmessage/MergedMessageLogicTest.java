/*
 * Tests of MergedMessageLogic. One test forwards two out-of-order messages and reads the single
 * JSON body captured by a HostMappedService stub: the source chat, the destination chat and the
 * content sorted by ctime. The other opens a link, writes a file into the logic's download
 * directory and expects downloadNoteFile to record that path on the record's file entry. setUp
 * signs the user in and starts the stub, and tearDown stops the stub after each test.
 */
package com.baidu.hi.message.mergedmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.message.mergedmessage.entity.FileEntity;
import com.baidu.hi.message.mergedmessage.entity.MergedMessageEntity;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Forwarding several messages as one merged record: the record posted to the server carries the
 * source chat, the messages in time order and the chat it goes to. The app's own host mapping
 * points the server address at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MergedMessageLogicTest {

    /**
     * ME is the signed-in user. PEER sends every incoming message and so is the expected source
     * chat. TARGET is the expected destination.
     */
    private static final long ME = 560001L;
    private static final long PEER = 560002L;
    private static final long TARGET = 560003L;

    private HostMappedService service;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(ME);
        // The stub answers every path with a code 200 JSON body and keeps the called paths and
        // posted bodies in its called and bodies lists.
        service = new HostMappedService(path -> "{\"code\":200}");
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test so that every test starts with a fresh stub.
        service.stop();
    }

    /**
     * Builds an incoming message of type 1 from PEER. ctime is a millisecond string, and the body
     * wraps the text in a text element's c attribute, so the text can later be found in msgBody.
     */
    private static ChatInformation incoming(long key, String ctime, String text) {
        ChatInformation message = new ChatInformation();
        message.msgType = 1;
        message.oppositeUid = PEER;
        message.msgKeyOne = key;
        message.setMsgCtime(ctime);
        message.setMsgInOut(false);
        message.setDisplayMsg(text);
        message.setMsgBody("<msg><font n=\"x\"/><text c=\"" + text + "\"/></msg>");
        return message;
    }

    @Test
    public void forwardedMessagesArePostedAsOneRecordInTimeOrder() throws Exception {
        // Listed in reverse time order: "second" (ctime ...2000, key 2<<20) comes before "first"
        // (ctime ...1000, key 1<<20). The record must still put "first" first.
        List<ChatInformation> messages = new ArrayList<>(Arrays.asList(
                incoming(2L << 20, "1700000002000", "second"),
                incoming(1L << 20, "1700000001000", "first")));
        SparseArray<List<Long>> targets = new SparseArray<>();
        targets.put(1, Collections.singletonList(TARGET));

        MergedMessageLogic.getInstance().forwardMergedMessages(RuntimeEnvironment.getApplication(), messages,
                "Peer", targets, "");

        // The post does not finish inside the call, so the test polls up to 200 times 25 ms, about
        // 5 s, until a body arrives.
        for (int i = 0; i < 200 && service.bodies.isEmpty(); i++) {
            Thread.sleep(25);
        }
        // Exactly one request, to the merged-forward path.
        assertEquals(List.of("/merged-message/merged-forward"), service.called);
        JSONObject record = JSON.parseObject(service.bodies.get(0));
        assertEquals(PEER, record.getJSONObject("sourceChat").getLongValue("chatId"));
        assertEquals(TARGET, record.getJSONObject("destinationChat").getLongValue("chatId"));
        JSONArray content = record.getJSONArray("content");
        assertEquals(2, content.size());
        // Index 0 holds the earlier ctime, which shows that the content was sorted by time and not
        // kept in list order.
        assertTrue(content.getJSONObject(0).getString("msgBody").contains("first"));
        assertTrue(content.getJSONObject(1).getString("msgBody").contains("second"));
    }

    /**
     * A link that opens no merged message leaves no viewer open; a file of a merged record that is
     * already on disk is then still found there, without asking for a cache key.
     */
    @Test
    public void aFileAlreadyOnDiskIsFoundWhenNoViewerIsOpen() throws Exception {
        MergedMessageLogic logic = MergedMessageLogic.getInstance();
        logic.openMergedMessageUrl(RuntimeEnvironment.getApplication(), "hi://merged/5", "record");
        // mkdirs because the download directory may not exist yet.
        File dir = new File(logic.getDownloadDir());
        dir.mkdirs();
        // The file name is the id f1 with the extension of a.png, and the 3 bytes written match
        // setSize(3) below.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "f1.png"))) {
            out.write(new byte[3]);
        }
        FileEntity file = new FileEntity();
        file.setFileId("f1");
        file.setFid("f1");
        file.setFileName("a.png");
        file.setSize(3);
        MergedMessageEntity record = new MergedMessageEntity();
        record.setFiles(new ArrayList<>(Collections.singletonList(file)));

        logic.downloadNoteFile(record, file);

        // The path is written onto the record's own file entry.
        assertEquals(new File(dir, "f1.png").getPath(), record.getFiles().get(0).getLocalPath());
    }
}
