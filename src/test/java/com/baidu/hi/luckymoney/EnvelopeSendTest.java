package com.baidu.hi.luckymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.luckymoney.logic.LuckyMoneyCreateEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogicTest;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The envelope send screens (LuckyMoneySend): the red-envelope server (a stand-in on 127.0.0.1
 * answering each call with what the test sets) makes the order, which stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeSendTest {

    private static final long ME = 5501L;

    private HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private final List<ActivityController<LuckyMoneySend>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LuckyMoneyLogicTest.serve(replies, received);
        SignedInUser.signInWithTokens(ME).buildPassportCookie();
        replies.put("create", "{\"status\":{\"code\":200,\"msg\":\"ok\"},\"money_id\":\"m-9\",\"cashdesk_param\":\"order=9\"}");
    }

    @After
    public void tearDown() {
        for (ActivityController<LuckyMoneySend> screen : opened) {
            screen.pause().stop().destroy();
        }
        LuckyMoneyLogicTest.stop(server);
    }

    private LuckyMoneySend open(String which, int chatType, long chatId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuckyMoneySend.class)
                .putExtra("key_start_for", which)
                .putExtra("key_chat_type", chatType)
                .putExtra("key_chat_id", chatId);
        ActivityController<LuckyMoneySend> screen = Robolectric.buildActivity(LuckyMoneySend.class, intent);
        opened.add(screen);
        return screen.setup().get();
    }

    /**
     * Sends what the form holds, and waits until the server's answer was handled: the order is
     * made, and the payment goes to the wallet, which in this edition takes no payment (its
     * application id is the "duenergy" one), so it stays unpaid.
     */
    private void sendUnpaid(LuckyMoneySend screen) throws Exception {
        List<LuckyMoneyCreateEvent> answers = new CopyOnWriteArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onCreated(LuckyMoneyCreateEvent event) {
                answers.add(event);
            }
        };
        HiApplication.getInstance().registerBus(subscriber);
        try {
            View send = screen.findViewById(R.id.btn_send);
            assertTrue(send.isEnabled());
            send.performClick();
            assertTrue(CoreHost.runUntil(() -> !answers.isEmpty()));
            assertTrue(answers.get(0).isCreateOrderSuccess());
            assertFalse(answers.get(0).isSuccess());
        } finally {
            HiApplication.getInstance().unregisterBus(subscriber);
        }
    }

    /**
     * An envelope to a contact and a lucky envelope to a group, both unpaid: each screen is back
     * to idle, no loading on screen and the send button ready.
     */
    @Test
    public void unpaidEnvelopesReturnTheScreenToIdle() throws Exception {
        LuckyMoneySend toContact = open("for_one_getter", 1, 7601L);
        ((EditText) toContact.findViewById(R.id.edit_money)).setText("1.00");
        ((EditText) toContact.findViewById(R.id.edit_word)).setText("for lunch");
        sendUnpaid(toContact);
        assertFalse(toContact.findViewById(R.id.loading).isShown());
        assertTrue(toContact.findViewById(R.id.btn_send).isEnabled());

        LuckyMoneySend toGroup = open("for_multi_getter_random", 2, 7602L);
        ((EditText) toGroup.findViewById(R.id.edit_getter_num)).setText("2");
        ((EditText) toGroup.findViewById(R.id.edit_money)).setText("2.00");
        ((EditText) toGroup.findViewById(R.id.edit_word)).setText("for all");
        sendUnpaid(toGroup);
        assertFalse(toGroup.findViewById(R.id.loading).isShown());
        assertTrue(toGroup.findViewById(R.id.btn_send).isEnabled());
        JSONObject order = new JSONObject(received.get("create"));
        assertEquals(7602L, order.getLong("to_id"));
        assertEquals("for all", order.getString("msg"));
    }

    /** An envelope sent with the greeting left empty goes to the server with the default greeting. */
    @Test
    public void anEnvelopeWithNoGreetingSendsTheDefaultGreeting() throws Exception {
        LuckyMoneySend toContact = open("for_one_getter", 1, 7603L);
        ((EditText) toContact.findViewById(R.id.edit_money)).setText("1.00");
        assertEquals("", ((EditText) toContact.findViewById(R.id.edit_word)).getText().toString());

        sendUnpaid(toContact);

        assertEquals(toContact.getString(R.string.lucky_money_default_word),
                new JSONObject(received.get("create")).getString("msg"));
    }

    /** 250 for one envelope is over the limit of 200 an envelope: the warning names that rule. */
    @Test
    public void anAmountOverTheLimitIsRefusedWithTheAmountRule() {
        LuckyMoneySend toContact = open("for_one_getter", 1, 7604L);
        ((EditText) toContact.findViewById(R.id.edit_money)).setText("250");

        assertFalse(toContact.findViewById(R.id.btn_send).isEnabled());
        TextView warning = (TextView) toContact.findViewById(R.id.txt_warning);
        assertTrue(warning.isShown());
        assertEquals("Each envelope can be at most 200", warning.getText().toString());
    }

    /** A count typed too long is cut in the count field; the amount typed stays as it was. */
    @Test
    public void aTooLongCountIsCutInTheCountAndLeavesTheAmount() {
        for (String which : new String[] {"for_multi_getter_random", "for_multi_getter_like"}) {
            LuckyMoneySend toGroup = open(which, 2, 7605L);
            EditText count = (EditText) toGroup.findViewById(R.id.edit_getter_num);
            EditText money = (EditText) toGroup.findViewById(R.id.edit_money);
            money.setText("2.00");
            count.setText("123456");

            assertEquals(which, "12345", count.getText().toString());
            assertEquals(which, "2.00", money.getText().toString());
        }
    }
}
