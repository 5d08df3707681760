/*
 * Opens GroupActivity over two groups written to the database and checks the rows its list adapter
 * draws, with binding to the chat core made to fail. The adapter may arrive after setup returns,
 * so awaitAdapter polls the main looper first. The rows are then built by calling getView
 * directly.
 */
package com.baidu.hi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.GroupActivity;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.push.hicore.CoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupAdapterTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3401L);
        // No chat core under this test: binding it fails, as when its process is gone.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CoreService.class));
    }

    /**
     * corpId 0 makes an ordinary group; a nonzero id, 3 below, makes a corp group whose row shows
     * the flag.
     */
    private static void storeGroup(long gid, String name, String remark, int corpId) {
        Group group = new Group();
        group.gid = gid;
        group.groupName = name;
        group.remark = remark;
        group.corpId = corpId;
        GroupDBUtil.getInstance().insertValue(group);
    }

    private static ListAdapter awaitAdapter(ListView list) throws InterruptedException {
        // Up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 seconds in all.
        // It returns null if no adapter was set by then.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return list.getAdapter();
    }

    /** The group list screen lists the user's groups from the database, a remark in place of the name. */
    @Test
    public void theGroupScreenListsTheStoredGroups() throws Exception {
        storeGroup(890001L, "design", "design team", 3);
        // With no remark, this row must fall back to the group name.
        storeGroup(890002L, "lunch", null, 0);

        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        ListAdapter adapter = awaitAdapter(list);

        assertNotNull(adapter);
        assertEquals(2, adapter.getCount());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Calling getView directly builds every row, however many would fit on screen.
            View row = adapter.getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.group_display_name);
            names.append(name.getText()).append(';');
            // Only a corp's group shows the corp flag.
            boolean corp = name.getText().toString().startsWith("design");
            // Index 2 of getCompoundDrawables is the right-hand drawable, where the flag sits.
            if (corp) {
                assertNotNull(name.getCompoundDrawables()[2]);
            } else {
                assertNull(name.getCompoundDrawables()[2]);
            }
        }
        // Order is not checked: each name only has to appear, followed by its separator.
        assertEquals(true, names.toString().contains("design team;"));
        assertEquals(true, names.toString().contains("lunch;"));
    }
}
