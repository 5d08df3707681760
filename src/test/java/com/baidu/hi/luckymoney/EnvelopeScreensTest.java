/*
 * Opens LuckyMoneyActivity under Robolectric with a fragment key and a Parcelable event in its
 * intent, then reads the text of chosen views to check what each envelope screen shows. open()
 * builds the activity through setup() and idles the main looper so posted work runs before the
 * assertions. It keeps the controller in screen so that close() can pause, stop and destroy the
 * activity. Two tests talk to a local HTTP server from LuckyMoneyLogicTest, filling replies by
 * request name and reading what was received, after building the signed-in user's passport cookie.
 * The details test first gets its event from the Otto bus after requesting a page, and then opens
 * the screen with that event.
 */
package com.baidu.hi.luckymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsItem;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogicTest;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.DateUtils;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The envelope screens that show what their event says as they open (the envelope and the
 * records start them with the event; the chat's way in is EnvelopeFromChatTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeScreensTest {

    /**
     * Controller of the activity opened by the current test. Every test must call open, because
     * close() uses it unconditionally.
     */
    private ActivityController<LuckyMoneyActivity> screen;

    @Before
    public void signIn() {
        // The HTTP tests build their passport cookie from the user signed in here.
        SignedInUser.signInWithTokens(5401L);
    }

    @After
    public void close() {
        // Takes the activity through the rest of its lifecycle so no screen outlives the test.
        screen.pause().stop().destroy();
    }

    private LuckyMoneyActivity open(int fragment, Parcelable event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuckyMoneyActivity.class)
                .putExtra(LuckyMoneyActivity.FRAGMENT_KEY, fragment)
                .putExtra(LuckyMoneyActivity.PARCELABLE_KEY, event);
        screen = Robolectric.buildActivity(LuckyMoneyActivity.class, intent);
        LuckyMoneyActivity activity = screen.setup().get();
        // Runs the work the activity posted to the main looper while starting, so the fragment's
        // views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(LuckyMoneyActivity activity, int id) {
        // A missing id or a view that is not a TextView throws here, which fails the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A group envelope the user got a share of, opened from the records: the header names the
     * sender, the wishes, the user's share and how fast it went.
     */
    @Test
    public void aDetailShowsItsHeader() {
        LuckyMoneyDetailsEvent event = new LuckyMoneyDetailsEvent();
        event.setChatType(2);
        event.setStatus(3);
        event.setDisplayName("Bob B");
        event.setMessage("for all");
        event.setOpenedMoney("1.20");
        // The user is among the getters, so the header is expected to show the user's share, 1.20,
        // in the money field.
        event.setGetterContainerMe(true);
        event.setSendTotalMoneyNum(2);
        event.setOverDuration(90000L);
        event.setDetailItems(new LuckyMoneyDetailsItem[0]);

        LuckyMoneyActivity activity = open(LuckyMoneyActivity.ENVELOPE_DETAIL_FRAGMENT, event);

        assertEquals("Bob B", text(activity, R.id.txt_displayname));
        assertEquals("for all", text(activity, R.id.txt_word));
        assertEquals("1.20", text(activity, R.id.open_envelope_money_num));
        // The description is the multigetter string filled with the count 2 and 90000 ms formatted
        // by DateUtils, so the check follows the resource text rather than a fixed string.
        assertEquals(String.format(activity.getString(R.string.multigetter_getter_over_desc), 2,
                DateUtils.formatDurationText(90000L)), text(activity, R.id.txt_desc));
    }

    /** A like-to-the-end envelope that is used up shows its sender, the wishes and that it is finished. */
    @Test
    public void aFinishedLikeEnvelopeShowsItsState() {
        LuckyMoneyTryOpenEvent event = new LuckyMoneyTryOpenEvent();
        // A try-open answer saying no shares are left makes the like fragment show its finished
        // text.
        event.setResponseCode(LM_CHANNEL_CODE.RESULT_TRY_OPEN_NO_MORE.getCode());
        event.setMoneyType(3);
        event.setDisplayName("Bob B");
        event.setMessage("like it");

        LuckyMoneyActivity activity = open(LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT, event);

        assertEquals("Bob B", text(activity, R.id.sender_name));
        assertEquals("like it", text(activity, R.id.txt_message));
        assertEquals(activity.getString(R.string.like_lucky_money_finish), text(activity, R.id.desc));
    }

    /**
     * A like envelope's details as the server lists its openers: each row shows when its opener
     * took a share, and scrolled to the bottom, the screen asks for the page after the last row's
     * open time.
     */
    @Test
    public void detailRowsShowTheOpenTimesAndTheNextPageStartsAfterTheLast() throws Exception {
        // replies holds the JSON the server returns for each request name; received collects the
        // requests it got, keyed the same way.
        Map<String, String> received = new ConcurrentHashMap<>();
        Map<String, String> replies = new ConcurrentHashMap<>();
        HttpServer server = LuckyMoneyLogicTest.serve(replies, received);
        List<LuckyMoneyDetailsEvent> events = new CopyOnWriteArrayList<>();
        // An Otto subscriber that collects each details event the bus posts; it is unregistered in
        // the finally block.
        Object subscriber = new Object() {
            @Subscribe
            public void onDetails(LuckyMoneyDetailsEvent event) {
                events.add(event);
            }
        };
        try {
            AccountUtil.getInstance().getNowUser().buildPassportCookie();
            HiApplication.getInstance().registerBus(subscriber);
            // Open times are built from minute-precision local dates, so they can match the row
            // text exactly.
            SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            long annOpened = minutes.parse("2021-03-04 05:06").getTime();
            long benOpened = minutes.parse("2021-03-04 07:08").getTime();
            // Two opened items and exist_more_items true, so the screen may ask for a further
            // page.
            replies.put("querydetail", "{\"status\":{\"code\":200},\"detail\":{\"money_id\":\"m-7\",\"sender_uid\":7100,"
                    + "\"total_count\":5,\"remain_count\":3,\"total_money\":1000,\"remain_money\":600,\"to_id\":9900,"
                    + "\"to_type\":2,\"packet_type\":3,\"msg\":\"like it\",\"money_status\":3,\"exist_more_items\":true,"
                    + "\"open_items\":[{\"uid\":7101,\"name\":\"ann\",\"money\":150,\"open_time\":" + annOpened + "},"
                    + "{\"uid\":7102,\"name\":\"ben\",\"money\":250,\"open_time\":" + benOpened + "}]}}");
            // Requests the first page; the event built from this reply is what the screen is
            // opened with.
            LuckyMoneyLogic.getInstance().requestDetailListPage(2, 9900L, "m-7", 15);
            assertTrue(CoreHost.await(() -> !events.isEmpty(), 10));

            LuckyMoneyActivity activity = open(LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT, events.get(0));
            ListView rows = (ListView) activity.findViewById(R.id.list_details);
            List<String> times = new ArrayList<>();
            // Only the data rows between the header and footer views are read. The adapter builds
            // each row view afresh, with no recycled view.
            for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++) {
                times.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txt_time)).getText().toString());
            }
            // Rows show yy-MM-dd HH:mm: for example, 2021-03-04 05:06 becomes "21-03-04 05:06".
            assertEquals(List.of("21-03-04 05:06", "21-03-04 07:08"), times);

            // Drops the first request so the wait below sees only the next page's request.
            received.clear();
            // The list's scroll listener is held in AbsListView's private field, so it is read by
            // reflection and driven by hand.
            AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(rows, "mOnScrollListener");
            int count = rows.getAdapter().getCount();
            // First visible 0 with a visible count equal to the total puts the last row on screen.
            // Going idle afterwards is what starts loading the next page.
            scrolling.onScroll(rows, 0, count, count);
            scrolling.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertTrue(CoreHost.await(() -> received.containsKey("querydetail"), 10));
            // The next page request carries the last row's open time and uid, ben's here, as its
            // cursor.
            assertTrue(received.get("querydetail"), received.get("querydetail").contains("lastQueryTime=" + benOpened + "&lastUid=7102&"));
        } finally {
            HiApplication.getInstance().unregisterBus(subscriber);
            // The bus subscriber and the server are released even if an assertion fails.
            LuckyMoneyLogicTest.stop(server);
        }
    }

    /**
     * The records as the server counts them: two envelopes received, one of them with the best
     * luck; the received records' summary reads each number as what it is.
     */
    @Test
    public void theReceivedRecordsCountTheReceivedAndTheBestLuck() throws Exception {
        Map<String, String> replies = new ConcurrentHashMap<>();
        // This test never inspects the requests, so received goes to a throwaway map.
        HttpServer server = LuckyMoneyLogicTest.serve(replies, new ConcurrentHashMap<>());
        try {
            AccountUtil.getInstance().getNowUser().buildPassportCookie();
            replies.put("queryuser", "{\"status\":{\"code\":200},\"total_count\":2,\"best_count\":1,\"total_money\":300,"
                    + "\"items\":[{\"money_id\":\"m-11\",\"sender_uid\":7201,\"sender_name\":\"ann\",\"money\":200,"
                    + "\"best\":true,\"chat_type\":1,\"packet_type\":2},{\"money_id\":\"m-12\",\"sender_uid\":7202,"
                    + "\"sender_name\":\"ben\",\"money\":100,\"chat_type\":1,\"packet_type\":1}]}");

            // No event is passed: this fragment loads its records itself from the queryuser reply.
            LuckyMoneyActivity activity = open(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT, null);
            ListView records = (ListView) activity.findViewById(R.id.list_all_lucky_money);
            // Waits until the adapter holds more than the header views, that is, until the records
            // have arrived.
            assertTrue(CoreHost.await(() -> records.getAdapter().getCount() > records.getHeaderViewsCount(), 10));

            View header = records.getAdapter().getView(0, null, records);
            // total_count 2 and best_count 1 differ, so text that swapped them would fail this
            // check.
            assertEquals("2 received, 1 with the best luck", ((TextView) header.findViewById(R.id.txt_desc)).getText().toString());
            // total_money 300 is shown as "3.00", so the screen divides amounts by 100 for
            // display.
            assertEquals("3.00", ((TextView) header.findViewById(R.id.txt_money)).getText().toString());
        } finally {
            LuckyMoneyLogicTest.stop(server);
        }
    }
}
