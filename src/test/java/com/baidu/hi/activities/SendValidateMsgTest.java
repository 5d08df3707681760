package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.FriendAddCommand;
import com.baidu.hi.bean.command.GroupJoinCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.logic.CoreHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** The friend request: verified with the server, then sent through the chat core with the user's message. */
@RunWith(RobolectricTestRunner.class)
public class SendValidateMsgTest {

    private static final long FRIEND = 6802L;

    /** The sequence number of the newest command of this type waiting for its answer, -1 if none. */
    private static int newest(Class<? extends ProtocolCommand> type) {
        try {
            ProtocolCommand command = ServerSide.waiting(type);
            return command == null ? -1 : command.seq;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the screen's verify request and waits until the app has taken the answer. */
    private static void answerVerify(String attributes) throws Exception {
        final int verify = newest(VerifyCommand.class);
        ServerSide.answer("security 1.0 A " + verify + "\r\nmethod:verify\r\ncode:200",
                "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\"" + attributes + "/>");
        CoreHost.runUntil(() -> newest(VerifyCommand.class) != verify);
        CoreHost.runUntil(() -> false);
    }

    /** The screens laid out by a test, closed after it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /** The screen's title bar button Send, shown on the phone's screen with its word. */
    private Button shownSend(Class<? extends android.app.Activity> screen, Intent intent) {
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        opened.add(controller);
        Button send = (Button) controller.get().findViewById(R.id.navibar_layout).findViewById(R.id.forward_btn);
        int[] at = new int[2];
        send.getLocationOnScreen(at);
        assertTrue(screen.getSimpleName(), send.isShown() && send.getHeight() > 0 && at[1] >= 0);
        assertEquals(controller.get().getString(R.string.send), send.getText().toString());
        return send;
    }

    /**
     * A contact request and a group's join request show Send in their title bar, and a
     * tap on it sends the request to the server; the request's greeting keeps the spaces
     * around the name.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sendShowsWithItsWordAndATapSendsTheRequest() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800137703");
        Button send = shownSend(SendValidateMsg.class, new Intent(app, SendValidateMsg.class).putExtra("name", "hank").putExtra("imId", FRIEND));
        assertEquals("Hello, I am hank and would like to add you as a contact.",
                ((TextView) send.getRootView().findViewById(R.id.name)).getText().toString());
        answerVerify(" v_code=\"abcd\"");
        int before = newest(FriendAddCommand.class);
        send.performClick();
        assertTrue(newest(FriendAddCommand.class) > before);

        Button join = shownSend(SendGroupValidateMsg.class, new Intent(app, SendGroupValidateMsg.class).putExtra("name", "Crew").putExtra("imId", 9201L));
        answerVerify(" v_code=\"abcd\"");
        before = newest(GroupJoinCommand.class);
        join.performClick();
        assertTrue(newest(GroupJoinCommand.class) > before);
    }

    /** A contact with no name but a phone number is greeted with the number as it is. */
    @Test
    public void aContactWithOnlyAPhoneNumberShowsTheNumberAsItIs() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138403");
        Intent intent = new Intent(app, SendValidateMsg.class).putExtra("phone", "13912345678").putExtra("imId", FRIEND);
        SendValidateMsg screen = Robolectric.buildActivity(SendValidateMsg.class, intent).setup().get();
        assertEquals("Hello, I am 13912345678 and would like to add you as a contact.",
                ((TextView) screen.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theFriendRequestIsSentWithTheMessageAndConfirmed() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138401");
        Intent intent = new Intent(app, SendValidateMsg.class);
        intent.putExtra("name", "hank");
        intent.putExtra("imId", FRIEND);
        SendValidateMsg screen = Robolectric.buildActivity(SendValidateMsg.class, intent).setup().get();

        answerVerify(" v_code=\"abcd\"");
        assertEquals(View.GONE, screen.findViewById(R.id.dialog_middle).getVisibility());

        int before = newest(FriendAddCommand.class);
        ((EditText) screen.findViewById(R.id.sys_validate_msg)).setText("see you there");
        screen.findViewById(R.id.navibar_layout).findViewById(R.id.forward_btn).performClick();

        FriendAddCommand add = ServerSide.waiting(FriendAddCommand.class);
        assertTrue(add.seq > before);
        String request = add.buildRequest();
        assertTrue(request, request.contains(String.valueOf(FRIEND)));
        assertTrue(request, request.contains("see you there"));

        ServerSide.answer("friend 1.0 A " + add.seq + "\r\nmethod:add\r\ncode:200", "");
        CoreHost.runUntil(() -> screen.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.sendok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A request the server wants a code for shows the code field and is not sent without a code
     * of at least four characters; the server's refusal closes the screen with its reason.
     */
    @Test
    public void aRequestNeedingACodeWaitsForItAndARefusalClosesTheScreen() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138402");
        Intent intent = new Intent(app, SendValidateMsg.class);
        intent.putExtra("imId", FRIEND);
        SendValidateMsg screen = Robolectric.buildActivity(SendValidateMsg.class, intent).setup().get();
        answerVerify("");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_middle).getVisibility());
        int before = newest(FriendAddCommand.class);
        View send = screen.findViewById(R.id.navibar_layout).findViewById(R.id.forward_btn);

        send.performClick();
        assertEquals(app.getString(R.string.verify_code_not_null), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.verifycode_edit)).setText("ab");
        send.performClick();
        assertEquals(app.getString(R.string.verify_code_length_short), ShadowToast.getTextOfLatestToast());
        assertEquals(before, newest(FriendAddCommand.class));

        ((EditText) screen.findViewById(R.id.verifycode_edit)).setText("abcd");
        send.performClick();
        int add = newest(FriendAddCommand.class);
        assertTrue(add > before);
        ServerSide.answer("friend 1.0 A " + add + "\r\nmethod:add\r\ncode:405", "");
        CoreHost.runUntil(() -> screen.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.forbid_add_friend), ShadowToast.getTextOfLatestToast());
    }
}
