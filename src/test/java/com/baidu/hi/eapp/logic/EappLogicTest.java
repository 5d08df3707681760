/*
 * Checks that setCommonEapp on a new app of class 9 lowers the stored new-app count, set to 3
 * beforehand, to 2.
 */
package com.baidu.hi.eapp.logic;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.eapp.entity.EappEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EappLogicTest {

    /** A new app made common, its category not on the phone, is no longer counted as new. */
    @Test
    public void newAppOfAnUnknownCategoryLeavesTheNewCount() throws Exception {
        SignedInUser.signIn(1031L);
        PreferenceUtil.setNewNumExceptSuggested(3);
        EappEntity app = new EappEntity();
        app.setAgentId(31L);
        app.setName("Leave");
        app.setClassId(9);
        app.setNew(true);

        // The callbacks do nothing; the test watches the count in the preferences instead.
        EappLogic.getInstance().setCommonEapp(app, new EappLogic.EditCallback() {
            @Override
            public void onEditSuccess() {
            }

            @Override
            public void onEditFailed(boolean s) {
            }
        });
        // The count changes off the test thread, so this polls every 10 ms for at most 200 rounds,
        // about two seconds, until the value moves from 3.
        for (int i = 0; i < 200 && PreferenceUtil.getNewNumExceptSuggested() == 3; i++) {
            Thread.sleep(10);
        }

        assertEquals(2, PreferenceUtil.getNewNumExceptSuggested());
    }
}
