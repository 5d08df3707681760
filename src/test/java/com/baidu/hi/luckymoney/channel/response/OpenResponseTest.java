/*
 * Checks how the open and try-open reply parsers turn the server's JSON into a channel code, an
 * amount, the envelope's detail and its openers. Each response is built straight from a reply
 * string and read through its getters, so no network or app state is involved. The cases cover a
 * full opened envelope, a like envelope, refusal codes and an empty reply.
 */
package com.baidu.hi.luckymoney.channel.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenResponseTest {

    /** An opened red envelope: the amount, the envelope's detail and who opened it are read from the reply. */
    @Test
    public void readsTheOpenedEnvelopeWithItsDetailAndOpeners() {
        // Status 200 maps to RESULT_SUCCESS. to_type 2 reads as GROUP, packet_type 2 as RANDOM and
        // money_status 2 as UNFINISHED, and sender_name lands in senderLid.
        OpenResponse response = new OpenResponse("{\"status\":{\"code\":200,\"msg\":\"ok\"},"
                + "\"money\":88,\"in_process\":true,"
                + "\"detail\":{\"money_id\":\"m1\",\"sender_uid\":7,\"sender_name\":\"Tom\","
                + "\"total_count\":3,\"remain_count\":1,\"total_money\":300,\"remain_money\":100,"
                + "\"to_id\":55,\"to_type\":2,\"packet_type\":2,\"msg\":\"hi\",\"money_status\":2,"
                + "\"exist_more_items\":true,"
                + "\"open_items\":[{\"uid\":8,\"name\":\"Ann\",\"money\":88,\"best\":true,\"open_time\":9}]}}");

        assertEquals(LM_CHANNEL_CODE.RESULT_SUCCESS, response.getCode());
        assertEquals(88, response.getMoney());
        assertTrue(response.isInProcess());
        assertEquals(LM_MONEY_STATUS.UNFINISHED, response.getMoneyStatus());
        assertTrue(response.isExistMoreOpenItems());
        LuckyMoneyOpenDetail detail = response.getDetail();
        assertEquals("m1", detail.moneyId);
        assertEquals("Tom", detail.senderLid);
        assertEquals(LM_CHAT_TYPE.GROUP, detail.chatType);
        assertEquals(LM_PACKET_TYPE.RANDOM, detail.packetType);
        assertEquals("hi", detail.moneyMsg);
        // The single entry in open_items gives one opener, whose name goes to lid and whose best
        // flag is kept.
        assertEquals(1, response.getOpenItemList().size());
        LuckyMoneyOpenItem item = response.getOpenItemList().get(0);
        assertEquals(8L, item.uid);
        assertEquals("Ann", item.lid);
        assertTrue(item.best);
    }

    /** A "like" envelope carries its message as like_token, and an unknown chat type reads as one-to-one. */
    @Test
    public void likeEnvelopesTakeTheirMessageFromTheLikeToken() {
        // Because packet_type 3 is LIKE, moneyMsg takes like_token "liked" over msg "plain".
        // to_type 3 has no chat type of its own and falls back to DOUBLE.
        OpenResponse response = new OpenResponse("{\"status\":{\"code\":200},"
                + "\"detail\":{\"packet_type\":3,\"msg\":\"plain\",\"like_token\":\"liked\",\"to_type\":3}}");

        assertEquals(LM_PACKET_TYPE.LIKE, response.getDetail().packetType);
        assertEquals("liked", response.getDetail().moneyMsg);
        assertEquals(LM_CHAT_TYPE.DOUBLE, response.getDetail().chatType);
    }

    /** The open rules the screens act on: expired, gone and unknown codes, and an empty reply. */
    @Test
    public void refusalsAreReadAsTheirChannelCodes() {
        // 12002 maps to the expired code and 12000 to no envelopes left, while 99999, which has no
        // mapping, becomes SERVER_UNKNOWN_ERROR.
        assertEquals(LM_CHANNEL_CODE.RESULT_TRY_OPEN_EXPIRED,
                new TryopenResponse("{\"status\":{\"code\":12002,\"msg\":\"expired\"}}").getCode());
        assertEquals(LM_CHANNEL_CODE.RESULT_TRY_OPEN_NO_MORE,
                new TryopenResponse("{\"status\":{\"code\":12000}}").getCode());
        assertEquals(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR,
                new TryopenResponse("{\"status\":{\"code\":99999}}").getCode());

        // An empty string cannot be parsed, yet every getter still answers: the unknown-error
        // code, a null detail, false for more items and an empty opener list rather than null.
        OpenResponse empty = new OpenResponse("");
        assertEquals(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR, empty.getCode());
        assertNull(empty.getDetail());
        assertFalse(empty.isExistMoreOpenItems());
        assertTrue(empty.getOpenItemList().isEmpty());
    }
}
