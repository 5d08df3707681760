/*
 * Drives AllEappActivity under Robolectric in two ways. The first test stores one app through
 * EappDBUtil and opens the list. It then taps the row, follows the recorded intent into
 * EappDetailActivity and taps its download button to reach HiAppActivity_ with the app's URL and
 * title. The second test calls classifyEappAfterSearchFromDB directly with apps and categories
 * built by the app and category helpers. It then flattens each result with names into one
 * space-separated string for comparison.
 */
package com.baidu.hi.eapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappCategoryJsonEntity;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllEappActivityTest {

    /** The app list shows the stored apps; a tap opens the detail page, whose button opens the app's page. */
    @Test
    public void listsAppsAndOpensOneInTheWebAppContainer() throws Exception {
        SignedInUser.signIn(1001L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        EappEntity app = new EappEntity();
        app.setAgentId(7L);
        app.setName("Leave");
        app.setCorpId(0L);
        app.setAppMode(1);
        app.setAppUrl("http://127.0.0.1/leave/index.html");
        app.setState(5);
        EappDBUtil.getInstance().saveEapp(app);

        AllEappActivity list = Robolectric.buildActivity(AllEappActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.eapp_ltv);
        // The list fills off the main thread, so the loop polls up to 200 times with a 20 ms sleep
        // and a main-looper drain, about 4 seconds at most, and stops once the adapter has any
        // row.
        for (int i = 0; i < 200 && listView.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Leave", ((EappEntity) listView.getAdapter().getItem(0)).getName());

        // Builds the first row's view and clicks it; Robolectric records the started intent
        // instead of launching, so it is read back from the activity's shadow.
        listView.getAdapter().getView(0, null, listView).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(EappDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The detail page is built from the captured intent, so it receives exactly the extras the
        // list put in.
        EappDetailActivity page = Robolectric.buildActivity(EappDetailActivity.class, detail).setup().get();
        page.findViewById(R.id.download_btn).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(HiAppActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1/leave/index.html", open.getStringExtra(HiAppActivity_.HI_APP_URL_EXTRA));
        assertEquals("Leave", open.getStringExtra(HiAppActivity_.HI_APP_TITLE_EXTRA));
        // Opening the app from the detail page must leave that page open.
        assertFalse(page.isFinishing());
    }

    /**
     * Builds an app named "app" plus its id; common gives commonType 1 and otherwise 0, which
     * decides whether the app survives when no category holds it.
     */
    private static EappEntity app(long id, int classId, boolean common) {
        EappEntity app = new EappEntity();
        app.setAgentId(id);
        app.setName("app" + id);
        app.setClassId(classId);
        app.setCommonType(common ? 1 : 0);
        return app;
    }

    /**
     * Builds a category named "c" plus its class id; order sets where its section goes, and
     * agentIds list its apps in the order they are shown.
     */
    private static EappCategoryJsonEntity category(int classId, int order, Long... agentIds) {
        EappCategoryJsonEntity category = new EappCategoryJsonEntity();
        category.setClassId(classId);
        category.setOrder(order);
        category.setName("c" + classId);
        category.setAgentIds(Arrays.asList(agentIds));
        return category;
    }

    /**
     * Anything that is not an EappEntity is cast to EappCategoryEntity, so a list holding another
     * EappItem type would throw ClassCastException here.
     */
    private static String names(List<EappItem> items) {
        StringBuilder out = new StringBuilder();
        for (EappItem item : items) {
            out.append(item instanceof EappEntity ? ((EappEntity) item).getName() : ((EappCategoryEntity) item).getName()).append(' ');
        }
        return out.toString().trim();
    }

    /**
     * The list's sections: categories in their order, each header followed by its apps in the
     * category's order; apps of no listed category are left out, and without categories every app
     * is listed.
     */
    @Test
    public void appsAreGroupedUnderTheirCategories() {
        SignedInUser.signIn(1011L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        AllEappActivity list = Robolectric.buildActivity(AllEappActivity.class).setup().get();
        List<EappEntity> apps = Arrays.asList(app(11, 3, false), app(12, 3, false), app(13, 5, true), app(14, 9, false));

        // Category 5 has order 1 and category 3 order 2, so c5 leads; c3 lists ids 12 then 11,
        // giving app12 before app11; app14 sits in class 9, which no category covers, so it is
        // dropped.
        assertEquals("c5 app13 c3 app12 app11", names(list.classifyEappAfterSearchFromDB(apps,
                Arrays.asList(category(3, 2, 12L, 11L), category(5, 1, 13L)))));
        // With no categories the apps come back in their input order with no headers.
        assertEquals("app11 app12 app13 app14", names(list.classifyEappAfterSearchFromDB(apps,
                Collections.<EappCategoryJsonEntity>emptyList())));
        // categories that hold none of the apps: the apps that aren't common ones are listed
        assertEquals("app11 app12 app14", names(list.classifyEappAfterSearchFromDB(apps,
                Arrays.asList(category(7, 1, 11L)))));
        // No apps yields an empty list even though a category is supplied.
        assertTrue(list.classifyEappAfterSearchFromDB(Collections.<EappEntity>emptyList(),
                Arrays.asList(category(3, 1, 11L))).isEmpty());
    }
}
