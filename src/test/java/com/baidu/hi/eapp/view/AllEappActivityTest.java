package com.baidu.hi.eapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AllEappActivityTest {

    /** The app list shows the stored apps; a tap opens the detail page, whose button opens the app's page. */
    @Test
    public void listsAppsAndOpensOneInTheWebAppContainer() throws Exception {
        AccountUtil.getInstance().setNowUser(new UserAccount(1001L));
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
        for (int i = 0; i < 200 && listView.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Leave", ((EappEntity) listView.getAdapter().getItem(0)).getName());

        listView.getAdapter().getView(0, null, listView).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(EappDetailActivity.class.getName(), detail.getComponent().getClassName());

        EappDetailActivity page = Robolectric.buildActivity(EappDetailActivity.class, detail).setup().get();
        page.findViewById(R.id.download_btn).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(HiAppActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1/leave/index.html", open.getStringExtra(HiAppActivity_.HI_APP_URL_EXTRA));
        assertEquals("Leave", open.getStringExtra(HiAppActivity_.HI_APP_TITLE_EXTRA));
        assertFalse(page.isFinishing());
    }
}
