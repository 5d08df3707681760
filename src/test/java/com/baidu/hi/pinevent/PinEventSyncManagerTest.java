/*
 * Feeds pin packets through NetManager's response router the same way core packets arrive. Each
 * packet is header lines, a blank line, then an XML body. The tests then read
 * PinEventSyncManager's events and PinEventDBUtil's rows. push sends a change_notify packet,
 * changedChats answers changed_session_list, and page answers event_list_sync. setUp signs in with
 * a bduss and clears the manager's in-memory pinEvents before each test.
 */
package com.baidu.hi.pinevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.PinEventListResponse;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.net.NetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Pinned events of a chat, as the server pushes them: they are kept for the chat, newest first,
 * and a finished one leaves the chat. A sync walks the changed chats page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class PinEventSyncManagerTest {

    /**
     * The group chat used by push and item. Every packet here uses chat_type 2.
     */
    private static final long GROUP = 6100L;

    @Before
    public void setUp() {
        // signIn returns the user object, which is given a bduss.
        SignedInUser.signIn(610001L).setBduss("bduss-610001");
        PinEventSyncManager.getInstance().pinEvents.clear();
    }

    /**
     * Shorthand for an item in GROUP.
     */
    private static String item(String uuid, int status, long createTime) {
        return item(GROUP, uuid, status, createTime);
    }

    /**
     * One pin item element. The tests push status 1 for active pins and status 0 to finish one.
     * createtime and timestamp get the same value, and the expected newest-first order follows it.
     */
    private static String item(long chat, String uuid, int status, long createTime) {
        return "<item uuid=\"" + uuid + "\" chat_id=\"" + chat + "\" chat_type=\"2\" agent_id=\"7\" corp_id=\"1\""
                + " msg_data_template=\"NORMAL\" msg_data_type=\"1\" status=\"" + status + "\""
                + " createtime=\"" + createTime + "\" timestamp=\"" + createTime + "\" agent_name=\"Approvals\"/>";
    }

    private static void route(String head, String body) {
        // Header and body are split by CRLF CRLF. The packet is parsed from UTF-8 bytes by
        // BaseResponse.parse and routed with null as the second argument.
        String packet = head + "\r\n\r\n" + body;
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** One page of a chat's pins, answering the sync's request for it. */
    private static void page(long chat, int code, String... items) {
        StringBuilder body = new StringBuilder("<items chat_id=\"" + chat + "\" chat_type=\"2\" timestamp=\"700\">");
        for (String item : items) {
            body.append(item);
        }
        // The header uses "A" and method event_list_sync. In the sync test a 210 page is followed
        // by another page of the same chat, and a 200 page by the next chat.
        route("pin 1.0 A 0\r\nmethod:event_list_sync\r\ncode:" + code, body.append("</items>").toString());
    }

    private static void changedChats(long... chats) {
        StringBuilder body = new StringBuilder("<items timestamp=\"900\">");
        for (long chat : chats) {
            // One item per changed chat, each with chat_type 2.
            body.append("<item chat_id=\"").append(chat).append("\" chat_type=\"2\" timestamp=\"800\"/>");
        }
        route("pin 1.0 A 0\r\nmethod:changed_session_list\r\ncode:200", body.append("</items>").toString());
    }

    /** A change the server pushes, routed the way the app routes every packet from the chat core. */
    private static void push(String... items) {
        StringBuilder body = new StringBuilder("<items chat_id=\"" + GROUP + "\" chat_type=\"2\">");
        for (String item : items) {
            body.append(item);
        }
        body.append("</items>");
        // This header uses "N" and method change_notify, unlike the "A" replies built by page and
        // changedChats.
        String packet = "pin 1.0 N 0\r\nmethod:change_notify\r\ncode:200\r\n\r\n" + body;
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void pushedPinsAreShownForTheirChatNewestFirstAndStored() {
        // Two active pins, createtime 1000 and 2000.
        push(item("a-1", 1, 1000L), item("a-2", 1, 2000L));

        List<PinEventListResponse.PinEvent> events = PinEventSyncManager.getInstance().getEvents(GROUP, 2);
        assertEquals(2, events.size());
        assertEquals("a-2", events.get(0).uuid);
        assertEquals("a-1", events.get(1).uuid);
        // Both pins are also stored for the chat.
        assertEquals(2, PinEventDBUtil.getInstance().findByChatAndType(GROUP, 2).size());
    }

    @Test
    public void aFinishedPinLeavesTheChatAndOtherChatsSeeNone() {
        push(item("b-1", 1, 1000L), item("b-2", 1, 2000L));
        // The same uuid b-1 is pushed again with status 0.
        push(item("b-1", 0, 1000L));

        List<PinEventListResponse.PinEvent> events = PinEventSyncManager.getInstance().getEvents(GROUP, 2);
        assertEquals(1, events.size());
        assertEquals("b-2", events.get(0).uuid);
        assertEquals(1, PinEventDBUtil.getInstance().findByChatAndType(GROUP, 2).size());
        // Type 6 with the same chat id is looked up separately and has no pins.
        assertTrue(PinEventSyncManager.getInstance().getEvents(GROUP, 6).isEmpty());
    }

    @Test
    public void aSyncWalksEveryChangedChatPageByPage() {
        // The sync is requested first. The answers are then fed in order: the changed chats, two
        // pages for 6201, and one page for 6202.
        PinEventSyncManager.getInstance().requestSync();
        changedChats(6201L, 6202L);
        page(6201L, 210, item(6201L, "c-1", 1, 1000L));
        page(6201L, 200, item(6201L, "c-2", 1, 2000L));
        page(6202L, 200, item(6202L, "c-3", 1, 3000L));

        // Chat 6201 holds the items from both its pages, and c-2 (2000) comes first.
        List<PinEventListResponse.PinEvent> first = PinEventSyncManager.getInstance().getEvents(6201L, 2);
        assertEquals(2, first.size());
        assertEquals("c-2", first.get(0).uuid);
        assertEquals(1, PinEventSyncManager.getInstance().getEvents(6202L, 2).size());
    }
}
