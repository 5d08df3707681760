package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.entity.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupDBUtilTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3102L);
    }

    /** A group stored for the signed-in user reads back by its gid, with a later scheme change. */
    @Test
    public void aStoredGroupReadsBackWithItsSchemeChange() {
        Group group = new Group();
        group.gid = 880001L;
        group.groupName = "design";
        group.remark = "design team";
        group.corpId = 3;
        assertTrue(GroupDBUtil.getInstance().insertValue(group) > 0);

        assertTrue(GroupDBUtil.getInstance().updateScheme(880001L, 3));

        Group stored = (Group) GroupDBUtil.getInstance().get(880001L);
        assertEquals("design", stored.groupName);
        assertEquals("design team", stored.remark);
        assertEquals(3, stored.corpId);
        assertEquals(3, stored.scheme);
    }

    /** Read marks of a sync that also names a group not stored here yet are stored for the group that is. */
    @Test
    public void readMarksAreStoredBesideAGroupNotStoredYet() {
        Group group = new Group();
        group.gid = 880002L;
        group.groupName = "ops";
        assertTrue(GroupDBUtil.getInstance().insertValue(group) > 0);
        Group read = new Group();
        read.gid = 880002L;
        read.msgReadId = 41L;
        read.msgReadSbmi = 42L;
        Group unknown = new Group();
        unknown.gid = 880003L;
        unknown.msgReadId = 7L;
        unknown.msgReadSbmi = 8L;

        GroupDBUtil.getInstance().updateReadMarks(Arrays.asList(read, unknown));

        Group stored = (Group) GroupDBUtil.getInstance().get(880002L);
        assertEquals(41L, stored.msgReadId);
        assertEquals(42L, stored.msgReadSbmi);
    }
}
