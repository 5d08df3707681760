/*
 * Stores two friends and two cached groups for a signed-in user, then runs the contact search two
 * ways and checks which ids appear in the rows a listener receives. search() drives
 * ContactLogic.globalSearch with an empty map and a started UnifiedSearchReport, and keeps the
 * result set in the field last. It then turns each row map into text through its toString, so the
 * assertions can look for "_id=..." substrings. The @ picker test instead passes one unsaved
 * member straight to searchFriendRelations and collects rows from onSearchUpdate.
 */
package com.baidu.hi.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.StaffDetail;
import com.baidu.hi.listener.SearchListener;
import com.baidu.hi.utils.UnifiedSearchReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The global search over what the user has: typing a name finds the contact, and a group's name
 * finds the group, each in the result rows the search screen shows; a contact or group whose
 * name doesn't match stays out.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalContactSearchTest {

    /**
     * Holds the result set that onSearchResult received during the most recent search. It is reset
     * to null before each search so an earlier result can't leak into the next.
     */
    private SparseArray<HashMap<String, String>> last;

    @Before
    public void setUp() {
        SignedInUser.signIn(550001L);
        Friend friend = new Friend();
        friend.imId = 5501L;
        friend.validated = 1;
        friend.name = "alicew";
        friend.nickname = "Alice Wang";
        friend.setIdentity(1);
        Friend other = new Friend();
        other.imId = 5502L;
        other.validated = 1;
        other.name = "bobli";
        other.nickname = "Bob Li";
        other.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Arrays.asList(friend, other), 1);
        Group group = new Group();
        group.gid = 5601L;
        group.groupName = "Launch team";
        group.ownerId = 550001L;
        GroupDBUtil.getInstance().insertGroupCache(group);
        Group otherGroup = new Group();
        otherGroup.gid = 5602L;
        otherGroup.groupName = "Finance";
        otherGroup.ownerId = 550001L;
        GroupDBUtil.getInstance().insertGroupCache(otherGroup);
    }

    private String search(String keyword) {
        UnifiedSearchReport report = UnifiedSearchReport.getInstance();
        // The report is started with the keyword first, and that same report object is then passed
        // to globalSearch.
        report.startProcess(keyword);
        last = null;
        ContactLogic.getInstance().globalSearch(new HashMap<String, List<String>>(), keyword, new SearchListener() {
            @Override
            public void onSearchResult(String keyword, SparseArray<HashMap<String, String>> result,
                                       UnifiedSearchReport.SearchProcess searchProcess) {
                last = result;
            }

            @Override
            public void onSearchError(String msg) {
            }

            @Override
            public void onSearchUpdate(String keyword, SparseArray<HashMap<String, String>> searchResult) {
            }
        }, report);
        StringBuilder rows = new StringBuilder();
        // last is read right after globalSearch returns, so only a result delivered before then
        // counts. With no result the text is empty: assertTrue checks then fail and assertFalse
        // checks pass.
        for (int i = 0; last != null && i < last.size(); i++) {
            rows.append(last.valueAt(i)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void aContactAndAGroupAreFoundByName() {
        String byName = search("alice");
        // The name alicew contains "alice" directly. bobli holds it in no field, so 5502 must be
        // absent.
        assertTrue(byName, byName.contains("_id=5501"));
        assertFalse(byName, byName.contains("_id=5502"));

        // The group is named "Launch team" while the keyword is lowercase, so this test expects
        // the match to ignore case.
        String byGroup = search("launch");
        assertTrue(byGroup, byGroup.contains("_id=5601"));
        assertFalse(byGroup, byGroup.contains("_id=5602"));
    }

    /**
     * The @ picker searches the group's members: a member is found by the name he bears in the
     * group, though his staff detail doesn't hold it.
     */
    @Test
    public void theAtPickerFindsAMemberByHisGroupName() {
        Friend member = new Friend();
        member.imId = 5503L;
        member.monickerName = "Carol";
        member.nickname = "Wang";
        // The staff detail holds only a dept and the nickname is "Wang", so a hit on "carol" can
        // only come from monickerName.
        member.staffDetail = StaffDetail.parseStaffDetail("<staff_detail dept=\"Sales\" />");
        final StringBuilder rows = new StringBuilder();
        // The member list is passed in directly rather than read from storage, so this member is
        // never inserted into the friends table.
        ContactLogic.getInstance().searchFriendRelations("carol", 5701L, Arrays.asList(member), new SearchListener() {
            @Override
            public void onSearchResult(String keyword, SparseArray<HashMap<String, String>> result,
                                       UnifiedSearchReport.SearchProcess searchProcess) {
            }

            @Override
            public void onSearchError(String msg) {
            }

            @Override
            public void onSearchUpdate(String keyword, SparseArray<HashMap<String, String>> searchResult) {
                for (int i = 0; i < searchResult.size(); i++) {
                    rows.append(searchResult.valueAt(i)).append('\n');
                }
            }
        }, false);
        // rows is read after the call returns, so only updates delivered during the call are
        // counted.
        assertTrue(rows.toString(), rows.toString().contains("_id=5503"));
    }
}
