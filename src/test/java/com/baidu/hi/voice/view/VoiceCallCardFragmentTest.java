package com.baidu.hi.voice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.CallAudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallCardFragmentTest {

    /**
     * A call to a colleague shows the connected screen (waiting for the answer) with the card and
     * the call buttons, and stays on it with its controls once the colleague answers: mute closes the
     * microphone and the hands-free button turns the speaker on.
     */
    @Test
    public void anOutgoingCallShowsItsConnectedAndActiveScreen() throws Exception {
        Application app = CallServer.signIn("caller");
        InCallActivity screen = CallServer.callBob(app).get();

        TextView title = screen.findViewById(R.id.call_card_title);
        assertEquals(screen.getString(R.string.voice_outgoing_call_waiting_join_double), title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_card).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_button_container).getVisibility());

        CallServer.bobAnswers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CoreHost.await(() -> false, 1);
        assertFalse(screen.isFinishing());
        assertEquals(ConferenceCall.CallState.ACTIVE, InCallPresenter.getInstance().getCurrentCall().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_card).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_button_container).getVisibility());

        screen.findViewById(R.id.btnMute).performClick();
        screen.findViewById(R.id.btnHandfree).performClick();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(CoreHost.await(() -> CallAudioState.getInstance().isMuted() && audio.isSpeakerphoneOn(), 5));
        assertTrue(screen.findViewById(R.id.btnMute).isSelected());
        CallServer.stopEngine();
    }

    /**
     * A colleague's call rings on its screen; once the user answers, the screen shows the card and
     * the call buttons.
     */
    @Test
    public void anIncomingCallShowsItsConnectedScreen() throws Exception {
        Application app = CallServer.signIn("callee");
        InCallActivity screen = CallServer.bobCalls(app).get();
        screen.findViewById(R.id.answer_accept).performClick();
        CallServer.joined();
        CoreHost.await(() -> false, 1);

        assertEquals(ConferenceCall.CallState.ACTIVE, InCallPresenter.getInstance().getCurrentCall().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_card).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_button_container).getVisibility());
        CallServer.stopEngine();
    }

    /**
     * A call to a number that the server names no one for (its id comes with flag 1 and no name):
     * the card shows the number dialled, not the id the server gave it.
     */
    @Test
    public void aCallToANumberWithNoNameShowsTheNumber() throws Exception {
        Application app = CallServer.signInWithDeskPhone("numbercaller");
        UserAccount me = AccountUtil.getInstance().getNowUser();
        CallServer.openHistory();

        String number = "02150001234";
        InCallPresenter.getInstance().createDoubleStrangeCall(number, 0);
        CallServer.inNoConference(me.imid);
        assertTrue(CoreHost.await(() -> CallServer.seqOf("id_alloc") > 0, 10));
        String ids = "<data><phone value=\"" + number + "\" id=\"4110806772\" name=\"\" flag=\"1\" /></data>";
        CallServer.route("multimedia 1.0 A " + CallServer.seqOf("id_alloc") + "\r\nmethod:id_alloc\r\ncode:200\r\ntype:1"
                + "\r\ncid:0\r\ncontent-type:text\r\ncontent-length:" + ids.length(), ids);
        CallServer.created(me.imid, "numbercaller", 4110806772L, "");
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        CoreHost.await(() -> false, 1);

        assertEquals(number, ((TextView) screen.findViewById(R.id.call_card_display_name)).getText().toString());
        CallServer.stopEngine();
    }
}
