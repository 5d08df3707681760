/*
 * Feeds a raw open-notice packet through the network response router and checks that the chat
 * screen's handler gets exactly one chat entry built from it. setUp signs in, registers chatScreen
 * with UIEvent and makes the opener's chat the current one, so the notice concerns the chat that
 * is open. tearDown undoes both, so later tests see no leftover handler or current chat. The
 * handler copies every message it receives into events, and addedToTheChat drains the main looper
 * before filtering them, so the test can poll until the notice has become an entry.
 */
package com.baidu.hi.luckymoney.channel.notify;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.UIEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Someone opens my red envelope: the server's open notice becomes a chat message in the open chat
 * with the opener, keyed on the notice's s_basemsgid.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenNotifyTest {

    private static final long ME = 740001L;
    private static final long OPENER = 7402L;
    /**
     * The key is far above the int range, so the equality check on getMsgKeyOne passes only if the
     * notice's s_basemsgid is carried through as a full long.
     */
    private static final long KEY = (1700000000000L << 20) + 7;

    private final List<Message> events = new CopyOnWriteArrayList<>();
    /**
     * The handler is bound to the main looper, so its messages run only when the test idles that
     * looper. Message.obtain takes a copy because Android recycles the original once handleMessage
     * returns.
     */
    private final Handler chatScreen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        SignedInUser.signIn(ME);
        UIEvent.getInstance().registerHandler(chatScreen);
        // Makes the one-to-one chat with the opener current; the packet's chat_type 1 and chat_id
        // name that same chat.
        MessageLogic.getInstance().setCurrentChat(1, OPENER, OPENER);
    }

    @After
    public void tearDown() {
        UIEvent.getInstance().unregisterHandler(chatScreen);
        // Clears the current chat so the next test does not start inside this one.
        MessageLogic.getInstance().reset();
    }

    private List<ChatInformation> addedToTheChat() {
        // Runs whatever is queued on the main looper, so messages posted to chatScreen reach
        // events before they are read.
        ShadowLooper.idleMainLooper();
        List<ChatInformation> added = new ArrayList<>();
        for (Message msg : events) {
            // Only messages with this what are kept, and each carries its entry under the
            // ADD_LUCKY_MONEY_NOTIFY key.
            if (msg.what == 131081) {
                added.add((ChatInformation) msg.getData().getSerializable("ADD_LUCKY_MONEY_NOTIFY"));
            }
        }
        return added;
    }

    @Test
    public void anOpenNoticeMakesItsChatMessage() throws Exception {
        // Header lines end in CRLF and an empty line closes the header. The method line picks the
        // open-notice handling and s_basemsgid carries KEY, while the XML body names the opener
        // and the one-to-one chat with them.
        String packet = "luckymoney 1.0 N 0\r\nmethod:open_notify_new\r\ncode:200\r\ns_basemsgid:" + KEY
                + "\r\n\r\n<luckymoney id=\"m-74\" opener=\"" + OPENER + "\" opener_name=\"bob\" sender=\"" + ME
                + "\" sender_name=\"me\" chat_id=\"" + OPENER + "\" chat_type=\"1\" total_count=\"1\""
                + " remain_count=\"0\" type=\"1\"/>";
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);

        List<ChatInformation> added = addedToTheChat();
        // The notice may be handled off the test thread, so this polls up to 100 times at 20 ms,
        // about two seconds, and stops as soon as an entry shows up.
        for (int i = 0; i < 100 && added.isEmpty(); i++) {
            Thread.sleep(20);
            added = addedToTheChat();
        }
        assertEquals(1, added.size());
        assertEquals(KEY, added.get(0).getMsgKeyOne());
        assertEquals(OPENER, added.get(0).getOppositeUid());
    }
}
