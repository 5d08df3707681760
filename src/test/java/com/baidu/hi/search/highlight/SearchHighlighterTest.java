/*
 * Tests SearchHighlighter's two jobs. The first turns text with em tags into a
 * SpannableStringBuilder without the tags, with one colour span per marked run. The second maps
 * parsed search-server JSON (contacts and groups) into result objects. The JSON is parsed with
 * fastjson into the search entity classes before it is handed to the mapping methods.
 */
package com.baidu.hi.search.highlight;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.entity.SearchGorupTopicResult;
import com.baidu.hi.search.entity.json.SearchResultJsonEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchHighlighterTest {

    @Test
    public void highlightsTheMarkedMatchAndDropsTheTags() {
        SpannableStringBuilder text = SearchHighlighter.buildHighlight("Zhang <em>San</em> Feng");

        assertEquals("Zhang San Feng", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // After the tags are removed, "Zhang " takes positions 0 to 5, so "San" runs from 6 up to
        // 9 (end exclusive).
        assertEquals(6, text.getSpanStart(spans[0]));
        assertEquals(9, text.getSpanEnd(spans[0]));
    }

    @Test
    public void highlightsEveryMatchEvenAtTheStart() {
        // The first match starts at index 0 and the second follows one plain character later ("ab"
        // is 0–2, "c" is 2, "d" is 3–4). Both still give their own span.
        SpannableStringBuilder text = SearchHighlighter.buildHighlight("<em>ab</em>c<em>d</em>");

        assertEquals("abcd", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
    }

    @Test
    public void serverAnswerBecomesContactsWithJoinedPhoneAndDepartments() {
        // The phone and department arrays each hold an empty string in the middle. The expected
        // results further down ("010-1234", "R&D IM") show that empty parts are dropped before
        // joining.
        String corpuser = "{\"page\":1,\"total\":1,\"items\":[{\"name\":\"zs\",\"imuid\":42,"
                + "\"realname\":\"<em>Zhang</em>\",\"email\":\"zs@corp\",\"corpId\":7,"
                + "\"completeTelNumber\":[\"010\",\"\",\"1234\"],\"dept\":[\"R&D\",\"\",\"IM\"]}]}";
        String data = JSON.toJSONString(java.util.Collections.singletonMap("corpuser", corpuser));
        // The data field is encoded twice. "data" is a JSON string holding an object, and that
        // object's "corpuser" value is again a JSON string. Parsing must decode both layers before
        // getCorpEntity can return the items.
        String answer = "{\"code\":0,\"query\":\"zhang\",\"data\":" + JSON.toJSONString(data) + "}";

        SearchResultJsonEntity entity = JSON.parseObject(answer, SearchResultJsonEntity.class);
        List<ContactEntity> contacts = SearchHighlighter.toCorpuserResults(
                entity.getDataEntity().getCorpEntity().getItemsEntities());

        assertEquals(1, contacts.size());
        ContactEntity contact = contacts.get(0);
        assertEquals("010-1234", contact.getPhone());
        assertEquals("R&D IM", contact.getDept());
        assertEquals(42L, contact.getUid());
        assertEquals(7L, contact.getCorpId());
        // The name keeps its em tags, so the mapping does not apply the highlight.
        assertEquals("<em>Zhang</em>", contact.getName());
        assertEquals("zs", contact.getUserName());
    }

    @Test
    public void emptyCorpuserItemsGiveNoList() {
        assertNull(SearchHighlighter.toCorpuserResults(null));
        // Both null and an empty item list give null rather than an empty list.
        assertNull(SearchHighlighter.toCorpuserResults(new java.util.ArrayList<com.baidu.hi.search.entity.json.CorpuserItemsJsonEntity>()));
    }

    @Test
    public void groupResultsJoinMemberNames() {
        String group = "{\"page\":1,\"total\":2,\"items\":[{\"gid\":5,\"name\":\"g\",\"memberName\":[\"A\",\"B\"],"
                + "\"matchLevel\":3},{\"gid\":6,\"name\":\"h\"}]}";
        List<SearchGorupTopicResult> results = SearchHighlighter.toGroupResults(
                JSON.parseObject(group, com.baidu.hi.search.entity.json.GroupSearchJsonEntity.class).getItemsEntities());

        assertEquals(2, results.size());
        assertEquals("A,B", results.get(0).getMemberNames());
        assertEquals(3, results.get(0).getMatchLevel());
        assertEquals(5L, results.get(0).getGid());
        // The second group has no memberName, so its joined names stay null rather than empty.
        assertNull(results.get(1).getMemberNames());
        // Unlike toCorpuserResults, a null input here gives an empty list.
        assertTrue(SearchHighlighter.toGroupResults(null).isEmpty());
    }
}
