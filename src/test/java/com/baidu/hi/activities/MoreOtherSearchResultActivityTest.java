package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.CoreHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Global search's "more" under the friends and under the groups it found. */
@RunWith(RobolectricTestRunner.class)
public class MoreOtherSearchResultActivityTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /**
     * Six friends named Lee and four groups named crew: the global search shows five and three with
     * a "more" row, and the screen that "more" opens lists all six, and all four.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void moreListsEveryFriendAndEveryGroupThatMatch() throws Exception {
        Application app = CoreHost.start();
        long me = SignedInUser.signInWithTokens(7601L).imid;
        for (int i = 1; i <= 6; i++) {
            SignedInUser.addFriend(7610L + i, "Lee " + i);
        }
        for (int i = 1; i <= 4; i++) {
            Group group = new Group();
            group.gid = 7620L + i;
            group.groupName = "crew " + i;
            group.ownerId = me;
            GroupDBUtil.getInstance().insert(group);
        }
        GlobalSearchActivity search = show(GlobalSearchActivity.class, new Intent(app, GlobalSearchActivity.class));

        assertEquals(6, rowsOfMore(app, search, "Lee", "Lee "));
        assertEquals(4, rowsOfMore(app, search, "crew", "crew "));
    }

    /**
     * Types the query into the global search, taps the "more" row under the rows named with prefix
     * (after five or three of them), and counts those rows on the screen it opens.
     */
    private int rowsOfMore(Application app, GlobalSearchActivity search, String query, String prefix) throws Exception {
        ((EditText) search.findViewById(R.id.search_edit)).setText(query);
        ListView results = search.findViewById(R.id.search_list);
        View[] more = new View[1];
        assertTrue(CoreHost.runUntil(() -> (more[0] = moreRow(results)) != null));
        int shown = count(results, prefix);
        assertTrue(query + ": " + shown, shown == 5 || shown == 3);
        results.performItemClick(more[0], results.getPositionForView(more[0]), 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreOtherSearchResultActivity.class.getName(), next.getComponent().getClassName());
        MoreOtherSearchResultActivity screen = show(MoreOtherSearchResultActivity.class, next);
        assertTrue(CoreHost.runUntil(() -> count(screen.listView, prefix) > shown));
        return count(screen.listView, prefix);
    }

    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().visible().get();
    }

    /** The laid-out "more" row of the list, or null. */
    private static View moreRow(ListView list) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof GlobalSearchAdapter.RoamMsgTailHolder && list.getChildAt(i).isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The laid-out rows of the list that show a text starting with prefix. */
    private static int count(ListView list, String prefix) {
        ShadowLooper.idleMainLooper();
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getHeight() > 0 && showsText(list.getChildAt(i), prefix)) {
                rows++;
            }
        }
        return rows;
    }

    private static boolean showsText(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().replace('\u00a0', ' ').startsWith(prefix);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), prefix)) {
                return true;
            }
        }
        return false;
    }
}
