/*
 * Checks classifyEappAfterSearch with one app of class 9 marked common (type 1) and one stored
 * category, class 1 named common, whose agent ids list that app's id 21. The app must appear in
 * the returned list even though its own class is not among the categories.
 */
package com.baidu.hi.eapp;

import static org.junit.Assert.assertTrue;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappCategoryJsonEntity;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.entity.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EappPresenterTest {

    /** A common app whose own class is not a stored category is still listed among the common apps. */
    @Test
    public void commonAppOfAnUnlistedClassIsListed() {
        UserAccount user = SignedInUser.signIn(1021L);
        // The corp id and both auth flags are set on the account that signIn made the current
        // user, before the presenter is built.
        user.setCorpId(5L);
        user.setCorpAuthed(true);
        user.setBeepAuthed(true);
        EappEntity app = new EappEntity();
        app.setAgentId(21L);
        app.setName("Leave");
        app.setClassId(9);
        app.setCommonType(1);
        EappCategoryJsonEntity common = new EappCategoryJsonEntity();
        common.setClassId(1);
        common.setName("common");
        common.setAgentIds(Arrays.asList(21L));

        List<EappItem> list = new EappPresenter().classifyEappAfterSearch(Arrays.asList(app), Arrays.asList(common));

        assertTrue(list.contains(app));
    }
}
