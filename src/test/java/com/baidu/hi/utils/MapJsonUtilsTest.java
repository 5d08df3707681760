/*
 * Checks that MapJsonUtils turns a string map into JSON text and back, and how it handles empty
 * text, null and a non-string JSON value.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapJsonUtilsTest {

    @Test
    public void searchRecordExtrasSurviveARoundTrip() {
        Map<String, String> extras = new HashMap<>();
        extras.put("type", "group");
        extras.put("id", "42");
        // Map equality compares entries, so the key order in the JSON text does not matter.
        HashMap<String, String> back = MapJsonUtils.fromJson(MapJsonUtils.toJson(extras));
        assertEquals(extras, back);
    }

    @Test
    public void emptyTextGivesAnEmptyMapAndNumbersBecomeText() {
        assertTrue(MapJsonUtils.fromJson("").isEmpty());
        assertTrue(MapJsonUtils.fromJson(null).isEmpty());
        assertEquals("{}", MapJsonUtils.toJson(null));
        // The JSON number 7 comes back as the string "7", since the returned map holds strings.
        assertEquals("7", MapJsonUtils.fromJson("{\"n\":7}").get("n"));
    }
}
