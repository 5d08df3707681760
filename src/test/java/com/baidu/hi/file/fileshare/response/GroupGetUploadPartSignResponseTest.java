/*
 * Feeds raw server text to the `GroupGetUploadPartSignResponse` constructor, which parses it and
 * sets `code` and `partSignList`. In a good answer, each element of `signs` is itself a JSON
 * object encoded as a string, holding `pn` and `sign`. The tests cover filtering of unsigned parts
 * and how empty, non-JSON and refused answers map to codes.
 */
package com.baidu.hi.file.fileshare.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file server's answer to "sign these parts" for a group upload.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupGetUploadPartSignResponseTest {

    @Test
    public void keepsTheSignedPartsOnly() {
        // Three parts come back, but part 2 has an empty sign. Only parts 1 and 3 remain, in the
        // order they came.
        GroupGetUploadPartSignResponse response = new GroupGetUploadPartSignResponse(
                "{\"code\":0,\"signs\":[\"{\\\"pn\\\":1,\\\"sign\\\":\\\"s1\\\"}\","
                        + "\"{\\\"pn\\\":2,\\\"sign\\\":\\\"\\\"}\",\"{\\\"pn\\\":3,\\\"sign\\\":\\\"s3\\\"}\"]}");

        assertEquals(FSHARE_RESP_CODE.OK, response.code);
        assertEquals(2, response.partSignList.size());
        assertEquals(1, response.partSignList.get(0).partNum);
        assertEquals("s1", response.partSignList.get(0).partSign);
        assertEquals(3, response.partSignList.get(1).partNum);
    }

    @Test
    public void anEmptyOrBrokenAnswerIsAnError() {
        // Empty input leaves the list null.
        GroupGetUploadPartSignResponse empty = new GroupGetUploadPartSignResponse("");
        assertEquals(FSHARE_RESP_CODE.ERROR, empty.code);
        assertNull(empty.partSignList);

        GroupGetUploadPartSignResponse broken = new GroupGetUploadPartSignResponse("<html>busy</html>");
        assertEquals(FSHARE_RESP_CODE.ERROR, broken.code);
        // Non-empty input that fails to parse gives an empty list rather than null.
        assertTrue(broken.partSignList.isEmpty());

        // A server code of 10000 maps to `BDUSS_ERROR` rather than the generic `ERROR`.
        GroupGetUploadPartSignResponse refused = new GroupGetUploadPartSignResponse("{\"code\":10000}");
        assertEquals(FSHARE_RESP_CODE.BDUSS_ERROR, refused.code);
    }
}
