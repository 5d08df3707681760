/*
 * Builds a read-ack verify request for user 7 and one empty system message, and checks that its
 * header opens with "msg 1.0 R", a version written with a dot.
 */
package com.baidu.hi.bean.command;

import static org.junit.Assert.assertTrue;

import com.baidu.hi.entity.SysMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyReadAckCommandTest {

    @Test
    public void requestNamesADottedVersion() throws Exception {
        String request = new VerifyReadAckCommand(7L, Collections.singletonList(new SysMessage()))
                .buildRequest();
        assertTrue(request, request.startsWith("msg 1.0 R "));
    }
}
