/*
 * Types a room code into MeetingSearchActivity and checks its result list: empty at start, one
 * placeholder row after a search that finds nothing, and empty again after the clear button is
 * pressed.
 */
package com.baidu.hi.hpOfficeScreen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.local.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeetingSearchActivityTest {

    /**
     * A code typed into the meeting-room search goes to the cast SDK; with no receiver found (the
     * SDK key unverified, the directory a stand-in) the list shows the empty placeholder, and
     * clearing the code empties the list.
     */
    @Test
    public void searchingACodeShowsTheEmptyResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();
        MeetingSearchActivity activity = Robolectric.buildActivity(MeetingSearchActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Before any search the adapter holds no rows, not even the placeholder.
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.edit_search)).setText("123456");
        // The real sleep lets any delayed or background search finish, and idling the looper then
        // delivers the result to the list.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        // View type 1 is the empty placeholder, the only row shown.
        assertEquals(1, list.getAdapter().getItemViewType(0));
        android.view.View clear = activity.findViewById(R.id.search_delete);
        // The clear button shows once the field holds text.
        assertEquals(android.view.View.VISIBLE, clear.getVisibility());

        clear.performClick();
        // Clearing drops the placeholder as well and hides the clear button again.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(android.view.View.GONE, clear.getVisibility());
    }
}
