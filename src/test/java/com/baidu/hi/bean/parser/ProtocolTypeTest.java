/*
 * Checks that a protocol and method pair maps to its ProtocolType, that an unknown pair throws
 * IllegalArgumentException, and that the plain message request has no parser.
 */
package com.baidu.hi.bean.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTypeTest {

    @Test
    public void namesTheCommandFromItsProtocolAndMethod() {
        // Spaces around the protocol and method are ignored: " user" and "query " still give
        // USER_QUERY.
        assertEquals(ProtocolType.USER_QUERY, ProtocolType.valueOf(" user", "query "));
        assertEquals(ProtocolType.QUERY_BATCH_GET_DIFF_MSGS, ProtocolType.valueOf("query", "batch_get_diff_msgs"));
        assertNull(ProtocolType.MSG_MSG_REQUEST.getParser());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsACommandThatHasNoType() {
        ProtocolType.valueOf("user", "no_such_method");
    }
}
