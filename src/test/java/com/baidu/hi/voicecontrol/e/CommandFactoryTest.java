package com.baidu.hi.voicecontrol.e;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.voicecontrol.d.MeetingCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {

    /** The assistant's server refuses with only an error code and message: the reply still parses. */
    @Test
    public void anErrorReplyWithoutContentParses() {
        MeetingCommand meeting = CommandFactory.parseMeetingCommand("{\"error_code\":1,\"error_msg\":\"busy\"}");

        assertEquals(1, meeting.getErrorCode());
        assertEquals("", meeting.getResultType());
        assertEquals("", meeting.getDesc());
    }
}
