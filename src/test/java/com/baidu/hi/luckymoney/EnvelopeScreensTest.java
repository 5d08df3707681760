package com.baidu.hi.luckymoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsItem;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.DateUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The envelope screens that show what their event says as they open (the envelope and the
 * records start them with the event; the chat's way in is EnvelopeFromChatTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeScreensTest {

    private ActivityController<LuckyMoneyActivity> screen;

    @Before
    public void signIn() {
        SignedInUser.signInWithTokens(5401L);
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    private LuckyMoneyActivity open(int fragment, Parcelable event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuckyMoneyActivity.class)
                .putExtra(LuckyMoneyActivity.FRAGMENT_KEY, fragment)
                .putExtra(LuckyMoneyActivity.PARCELABLE_KEY, event);
        screen = Robolectric.buildActivity(LuckyMoneyActivity.class, intent);
        LuckyMoneyActivity activity = screen.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(LuckyMoneyActivity activity, int id) {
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
        event.setGetterContainerMe(true);
        event.setSendTotalMoneyNum(2);
        event.setOverDuration(90000L);
        event.setDetailItems(new LuckyMoneyDetailsItem[0]);

        LuckyMoneyActivity activity = open(LuckyMoneyActivity.ENVELOPE_DETAIL_FRAGMENT, event);

        assertEquals("Bob B", text(activity, R.id.txt_displayname));
        assertEquals("for all", text(activity, R.id.txt_word));
        assertEquals("1.20", text(activity, R.id.open_envelope_money_num));
        assertEquals(String.format(activity.getString(R.string.multigetter_getter_over_desc), 2,
                DateUtils2.formatDurationText(90000L)), text(activity, R.id.txt_desc));
    }

    /** A like-to-the-end envelope that is used up shows its sender, the wishes and that it is finished. */
    @Test
    public void aFinishedLikeEnvelopeShowsItsState() {
        LuckyMoneyTryOpenEvent event = new LuckyMoneyTryOpenEvent();
        event.setResponseCode(LM_CHANNEL_CODE.RESULT_TRY_OPEN_NO_MORE.getCode());
        event.setMoneyType(3);
        event.setDisplayName("Bob B");
        event.setMessage("like it");

        LuckyMoneyActivity activity = open(LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT, event);

        assertEquals("Bob B", text(activity, R.id.sender_name));
        assertEquals("like it", text(activity, R.id.txt_message));
        assertEquals(activity.getString(R.string.like_lucky_money_finish), text(activity, R.id.desc));
    }
}
