/*
 * Checks that the group list on FollowSettingActivity keeps its scroll position when its adapter
 * is handed a new data set. The test signs in, stores 40 groups, and delivers their ids to the
 * screen's handler. It waits until the list holds every row, then scrolls one screen down. Finally
 * it feeds the adapter a fresh copy of its own rows and checks that the row count and the first
 * visible position are both unchanged.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupTopicAdapter;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.push.hicore.CoreService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FollowSettingActivityTest {

    /** A new list for the group tab keeps the rows the user scrolled to, rather than a reset list. */
    @Test
    public void newGroupsKeepTheScrolledRows() throws Exception {
        SignedInUser.signIn(3402L);
        Application app = RuntimeEnvironment.getApplication();
        // Binding to CoreService fails in the test, so the screen runs without a live service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CoreService.class));
        List<Long> ids = new ArrayList<>();
        // Ids 890100 to 890139 make 40 groups, and the test needs enough rows to scroll past the
        // first screen.
        for (long gid = 890100L; gid < 890140L; gid++) {
            Group group = new Group();
            group.gid = gid;
            group.groupName = "g" + gid;
            GroupDBUtil.getInstance().insertValue(group);
            ids.add(gid);
        }

        // The user scrolls by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        FollowSettingActivity activity = Robolectric.buildActivity(FollowSettingActivity.class).setup().get();
        // The query's reply, as the chat core hands it to the screen.
        activity.initHandler().obtainMessage(10499, 1, 0, ids).sendToTarget();
        ListView list = (ListView) activity.findViewById(R.id.fragment_listView);
        // Polls for at most 200 rounds of 25 ms, about 5 seconds. The sleep gives work on other
        // threads time to fill the list.
        for (int i = 0; i < 200 && list.getCount() < ids.size(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        list.scrollListBy(list.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        int first = list.getFirstVisiblePosition();
        // A first row above 0 proves the scroll moved. Without it, the check at the end would pass
        // even if the list never left the top.
        assertTrue(first > 0);

        GroupTopicAdapter<Group> adapter = (GroupTopicAdapter<Group>) list.getAdapter();
        // The copy has the same rows in the same order, so any jump in position can only come from
        // setDataSet itself.
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            groups.add((Group) adapter.getItem(i));
        }
        adapter.setDataSet(groups);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ids.size(), list.getCount());
        assertEquals(first, list.getFirstVisiblePosition());
    }
}
