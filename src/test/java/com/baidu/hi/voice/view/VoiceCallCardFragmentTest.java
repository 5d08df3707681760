package com.baidu.hi.voice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallCardFragmentTest {

    /**
     * A call to a colleague shows the connected screen (waiting for the answer) with the card and
     * the call buttons, and stays on it with its controls once the colleague answers. The test
     * keeps the media controller off the call-state listeners, so that the call stays up.
     */
    @Test
    public void anOutgoingCallShowsItsConnectedAndActiveScreen() throws Exception {
        Application app = CallServer.signIn("caller");
        try (AutoCloseable mediaOff = CallServer.withoutMediaController()) {
            InCallActivity screen = CallServer.callBob(app).get();

            TextView title = screen.findViewById(R.id.call_card_title);
            assertEquals(screen.getString(R.string.voice_outgoing_call_waiting_join_double), title.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_card).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.call_button_container).getVisibility());

            CallServer.bobAnswers();
            CoreHost.await(() -> false, 1);
            assertFalse(screen.isFinishing());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_card).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.call_button_container).getVisibility());
        }
    }

    /**
     * A colleague's call rings on its screen; once the user answers, the screen shows the card and
     * the call buttons. The test keeps the media controller off the call-state listeners, so that
     * the call stays up.
     */
    @Test
    public void anIncomingCallShowsItsConnectedScreen() throws Exception {
        Application app = CallServer.signIn("callee");
        try (AutoCloseable mediaOff = CallServer.withoutMediaController()) {
            InCallActivity screen = CallServer.bobCalls(app).get();
            screen.findViewById(R.id.answer_accept).performClick();
            CallServer.joined();
            CoreHost.await(() -> false, 1);

            assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_card).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.call_button_container).getVisibility());
        }
    }
}
