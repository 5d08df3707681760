/*
 * Tests for JsonResultParser. parseResult must unwrap a recogniser reply whose content and
 * json_res fields hold JSON as text, and build OriginResult, then content, then JsonRes, then
 * Results. Each result's object gets its type from its domain. The helpers originResult and intent
 * build that nested reply, so each test only supplies its results array. Other tests check that
 * extractJsonRes returns the inner json_res text, and that partial, empty or broken input parses
 * to null or to missing parts.
 */
package com.baidu.hi.voicecontrol.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.voicecontrol.d.ScheduleCommand;
import com.baidu.hi.voicecontrol.d.TelephoneObject;
import com.baidu.hi.voicecontrol.model.JsonRes;
import com.baidu.hi.voicecontrol.model.OriginResult;
import com.baidu.hi.voicecontrol.model.Results;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResultParserTest {

    /** The recogniser's result: content and json_res arrive as JSON inside strings. */
    private static String originResult(JSONArray results) throws Exception {
        // jsonRes is stored in content as a string, and content is stored in origin as a string,
        // so the parser has to decode two levels of string-encoded JSON.
        JSONObject jsonRes = new JSONObject();
        jsonRes.put("raw_text", "给张三打电话");
        jsonRes.put("parsed_text", "给 张三 打电话");
        jsonRes.put("results", results);
        JSONObject content = new JSONObject();
        content.put("item", new JSONArray().put("给张三打电话"));
        content.put("json_res", jsonRes.toString());
        JSONObject origin = new JSONObject();
        origin.put("content", content.toString());
        // result is also given as a string; no test here asserts on its err_no or sn values.
        origin.put("result", new JSONObject().put("err_no", 0).put("sn", "abc").toString());
        return origin.toString();
    }

    /**
     * Every intent gets the same score of 0.9, and no assertion reads it back.
     */
    private static JSONObject intent(String domain, String intent, JSONObject object) throws Exception {
        JSONObject r = new JSONObject();
        r.put("domain", domain);
        r.put("intent", intent);
        r.put("score", 0.9);
        r.put("object", object);
        return r;
    }

    /** A spoken "call" instruction becomes a telephone command with the callee's name and number. */
    @Test
    public void parsesCallInstructionIntoTelephoneCommand() throws Exception {
        JSONObject callee = new JSONObject().put("name", "张三").put("number", "13800000000")
                .put("call_type", "voip");
        // The results array has one entry, so get(0) below is the telephone intent.
        String origin = originResult(new JSONArray().put(intent("telephone", "call", callee)));

        OriginResult result = JsonResultParser.parseResult(origin);
        JsonRes jsonRes = result.getContent().getJsonRes();
        assertEquals("给张三打电话", jsonRes.getRawText());
        Results first = jsonRes.getResults().get(0);
        assertEquals("telephone", first.getDomain());
        assertEquals("call", first.getIntent());
        assertTrue(first.getObject() instanceof TelephoneObject);
        TelephoneObject phone = (TelephoneObject) first.getObject();
        assertEquals("张三", phone.getName());
        assertEquals("13800000000", phone.getNumber());

        // Parsing the text that extractJsonRes returns shows that it is the json_res object
        // itself, not the whole content.
        assertEquals("给张三打电话", new JSONObject(JsonResultParser.extractJsonRes(origin)).getString("raw_text"));
    }

    /** An alarm carries its range and interval; an unknown domain or a missing object gives no command. */
    @Test
    public void buildsScheduleAndSkipsUnknownDomains() throws Exception {
        JSONObject alarm = new JSONObject().put("type", "remind").put("date", "2026-12-16")
                .put("time", "09:00").put("interval", 10).put("event", "开会")
                .put("range", new JSONObject()
                        .put("begin", new JSONObject().put("date", "2026-12-16").put("time", "09:00"))
                        .put("end", new JSONObject().put("date", "2026-12-16").put("time", "10:00")));
        // The order matters: index 0 is the alarm, index 1 is a domain with no command, and index
        // 2 is a telephone entry with no object key. The assertions below use these indexes.
        JSONArray results = new JSONArray()
                .put(intent("alarm", "insert", alarm))
                .put(intent("weather", "query", new JSONObject().put("city", "x")))
                .put(new JSONObject().put("domain", "telephone").put("intent", "call"));

        JsonRes jsonRes = JsonResultParser.parseResult(originResult(results)).getContent().getJsonRes();

        // The cast depends on the alarm domain turning its object into a ScheduleCommand; any
        // other type fails the test with a ClassCastException.
        ScheduleCommand schedule = (ScheduleCommand) jsonRes.getResults().get(0).getObject();
        assertEquals("2026-12-16", schedule.getData());
        assertEquals("09:00", schedule.getTime());
        assertEquals(10, schedule.getInterval());
        assertEquals("开会", schedule.getEvent());
        // The range is checked only through its toString output, by finding the end time 10:00 in
        // it.
        assertTrue(schedule.getTimeRange().toString().contains("10:00"));
        assertNull(jsonRes.getResults().get(1).getObject());
        assertNull(jsonRes.getResults().get(2).getObject());
    }

    /** A recognition with no item list and a json_res without results still parses: the text, no intents. */
    @Test
    public void contentWithoutItemsOrResultsParses() throws Exception {
        // content has no item array, and its json_res has raw_text but no results key.
        JSONObject content = new JSONObject().put("json_res", new JSONObject().put("raw_text", "你好").toString());
        OriginResult result = JsonResultParser.parseResult(new JSONObject().put("content", content.toString()).toString());

        assertEquals("你好", result.getContent().getJsonRes().getRawText());
        assertNull(result.getContent().getJsonRes().getResults());
    }

    /** Empty or broken input: nothing, or an empty result without content. */
    @Test
    public void emptyOrBrokenInput() {
        // The two inputs behave differently: an empty string gives null, but malformed JSON gives
        // a non-null result whose content is null.
        assertNull(JsonResultParser.parseResult(""));
        assertNull(JsonResultParser.parseResult("{not json").getContent());
        // A reply without a content key gives no json_res text.
        assertNull(JsonResultParser.extractJsonRes("{}"));
    }
}
