package com.baidu.hi.voice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.VoipRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallAPhoneNumActivityTest {

    private static void press(View key) {
        long now = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * A colleague of the official corp with a desk phone opens the dial pad from the call history,
     * types 13912345678 and calls it directly: the call for that number goes out to the server and
     * reaches the connected call screen.
     */
    @Test
    public void theDialPadPlacesACallToTheTypedNumber() throws Exception {
        Application app = CallServer.signInWithDeskPhone("dialer");
        UserAccount now = AccountUtil.getInstance().getNowUser();

        VoipRecordActivity history = CallServer.openHistory().get();
        history.findViewById(R.id.dial_btn).performClick();
        CallAPhoneNumActivity screen = Robolectric.buildActivity(CallAPhoneNumActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        View dialPad = ((ViewGroup) screen.findViewById(R.id.dial_container)).getChildAt(0);
        assertNotNull(dialPad);
        String number = "13912345678";
        for (char digit : number.toCharArray()) {
            press(dialPad.findViewById(screen.getResources().getIdentifier("dial_num_" + digit, "id",
                    screen.getPackageName())));
        }
        assertEquals("139 1234 5678", ((EditText) dialPad.findViewById(R.id.edit_phone)).getText().toString());

        dialPad.findViewById(R.id.btn_call).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ListView list = findList(options.getWindow().getDecorView());
        list.performItemClick(list.getChildAt(0), 0, 0);

        // The server finds the user in no conference, so the call goes ahead and asks for the
        // number's id.
        CallServer.inNoConference(AccountUtil.getInstance().getImid());
        assertTrue(CoreHost.await(() -> CallServer.seqOf("id_alloc") > 0, 10));
        assertTrue(CallServer.posted().stream().anyMatch(packet -> packet.contains("method:id_alloc")
                && packet.contains("value=\"" + number + "\"")));

        // The server gives the number an id and creates the call, listing the user (the call's
        // owner) first: the call screen opens connected on the number, stays so, and the
        // ongoing-call notification shows once the user leaves the screen.
        String ids = "<data><phone value=\"" + number + "\" id=\"3001\" name=\"" + number + "\" flag=\"0\" whole_value=\""
                + number + "\" /></data>";
        CallServer.route("multimedia 1.0 A " + CallServer.seqOf("id_alloc") + "\r\nmethod:id_alloc\r\ncode:200\r\ntype:1"
                + "\r\ncid:0\r\ncontent-type:text\r\ncontent-length:" + ids.length(), ids);
        CallServer.created(AccountUtil.getInstance().getImid(), "dialer", 3001L, number);
        ActivityController<InCallActivity> call = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        CoreHost.await(() -> false, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(call.get().isFinishing());
        assertEquals(ConferenceCall.CallState.CONNECTED, InCallPresenter.getInstance().getCurrentCall().getState());
        assertEquals(3001L, InCallPresenter.getInstance().getCurrentCall().getId());
        assertEquals(number, ((TextView) call.get().findViewById(R.id.call_card_display_name)).getText().toString());
        call.pause().stop();
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001));
        CallServer.stopEngine();
    }

    /**
     * The user types a number and chooses to call it from a meeting room for the first time: the
     * transfer guide shows, and once acknowledged the transfer chooser opens.
     */
    @Test
    public void theFirstMeetingRoomCallOpensTheChooserAfterTheGuide() throws Exception {
        CallServer.signInWithDeskPhone("mover");
        VoipRecordActivity history = CallServer.openHistory().get();
        history.findViewById(R.id.dial_btn).performClick();
        CallAPhoneNumActivity screen = Robolectric.buildActivity(CallAPhoneNumActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        View dialPad = ((ViewGroup) screen.findViewById(R.id.dial_container)).getChildAt(0);
        for (char digit : "13912345678".toCharArray()) {
            press(dialPad.findViewById(screen.getResources().getIdentifier("dial_num_" + digit, "id",
                    screen.getPackageName())));
        }
        dialPad.findViewById(R.id.btn_call).performClick();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(list.getChildAt(1), 1, 1);

        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.dialog_left_bt).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser != guide && chooser.isShowing());
        CallServer.stopEngine();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
