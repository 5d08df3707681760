/*
 * Syncs the followed list through the cloud list channel and answers each request with a
 * hand-built server reply, then reads back what the local store holds and what the listener heard.
 * Each sync sends a request, builds a list_sync reply carrying that request's sequence number, an
 * order of ids and Base64-encoded items, and hands it to the response router as if it had come
 * from the network. Stored items are sorted by position, highest first, to compare with the
 * server's order.
 */
package com.baidu.hi.cloud.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.cloud.db.CloudStorageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.net.NetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The user's lists kept in the cloud space (here the people the user follows): a sync brings the
 * server's items into the local store in the server's order, and an item the server no longer
 * lists is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudListProtocolChannelTest {

    /**
     * The list type that the listener, the request, the reply and the store lookup all use.
     */
    private static final String FOLLOWED = "4";

    /**
     * Each response the listener receives, in the order they arrive.
     */
    private final List<BaseResponse> heard = new ArrayList<>();

    @Before
    public void setUp() {
        SignedInUser.signIn(540001L);
        CloudListProtocolChannel.getInstance().addListener(FOLLOWED, new CloudSyncListener() {
            @Override
            public void onListResponse(BaseResponse response) {
                heard.add(response);
            }
        });
    }

    /**
     * One item element: the id, a unique id of "u" plus the id, such as "u11" for id 11, and the
     * data as UTF-8 bytes encoded in Base64.
     */
    private static String item(long id, String data) {
        return "<item id=\"" + id + "\" unique_id=\"u" + id + "\" data=\""
                + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\"/>";
    }

    /** Syncs the list and answers the request the way the server does. */
    private static void sync(String sequence, String... items) {
        // The sequence number returned for the request goes into the reply's header, so the reply
        // answers this request.
        int seq = CloudListProtocolChannel.getInstance().sendListSync(FOLLOWED);
        StringBuilder body = new StringBuilder("<list list_type=\"" + FOLLOWED + "\" timestamp=\"100\" flag=\"1\" mode=\"list\">");
        // The sequence attribute gives the server's order of ids, such as "12,11".
        body.append("<sequence list=\"").append(sequence).append("\"/>");
        for (String item : items) {
            body.append(item);
        }
        body.append("</list>");
        // A header line, then method and code lines, each ended by CRLF, a blank line, then the
        // XML body.
        String packet = "user 1.0 A " + seq + "\r\nmethod:list_sync\r\ncode:200\r\n\r\n" + body;
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    private static List<CloudListItem> stored() {
        List<CloudListItem> items = new ArrayList<>(CloudStorageDBUtil.getInstance().queryByListType(FOLLOWED));
        Collections.sort(items, new Comparator<CloudListItem>() {
            @Override
            public int compare(CloudListItem a, CloudListItem b) {
                // Higher position first; after a sync with sequence "12,11", item 12 comes out
                // first.
                return b.getPosition() - a.getPosition();
            }
        });
        return items;
    }

    @Test
    public void aSyncStoresTheListInTheServersOrder() {
        // The items are sent as 11 then 12, but the sequence is 12,11, and the stored order
        // follows the sequence.
        sync("12,11", item(11, "{\"uid\":3011}"), item(12, "{\"uid\":3012}"));

        List<CloudListItem> items = stored();
        assertEquals(2, items.size());
        assertEquals(12L, items.get(0).getCid());
        assertEquals("{\"uid\":3012}", items.get(0).getData());
        assertEquals(11L, items.get(1).getCid());
        assertEquals(1, heard.size());
    }

    @Test
    public void anItemTheServerNoLongerListsIsDroppedAndReported() {
        sync("12,11", item(11, "{\"uid\":3011}"), item(12, "{\"uid\":3012}"));
        // The second reply lists only 12 and carries no items: 11 is removed from the store and
        // reported in the last response's pendingItems, with its items empty.
        sync("12");

        List<CloudListItem> items = stored();
        assertEquals(1, items.size());
        assertEquals(12L, items.get(0).getCid());
        ListSyncResponse last = (ListSyncResponse) heard.get(heard.size() - 1);
        assertEquals(1, last.pendingItems.size());
        assertEquals(11L, last.pendingItems.get(0).getCid());
        assertTrue(last.items.isEmpty());
    }
}
