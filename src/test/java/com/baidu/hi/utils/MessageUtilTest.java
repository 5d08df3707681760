package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilTest {

    @Test
    public void aTextOfFormatZeroAfterTheFontIsParsed() {
        // The font element carries no cfn; the text after it is the first with one.
        List<Map<String, Object>> parts = MessageUtil.parseMessageXml(RuntimeEnvironment.getApplication(),
                "<msg><font n=\"宋体\" s=\"10\" /><text c=\"hello\" cfn=\"0\" /></msg>");
        assertEquals("hello", parts.get(0).get("MSG_TEXT"));
    }
}
