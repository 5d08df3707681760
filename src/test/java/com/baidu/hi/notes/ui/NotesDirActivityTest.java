/*
 * Launches NotesDirActivity against a HostMappedService stub that answers with two folders. It
 * waits until the list shows both, then checks the request path, the order by updateTime, the row
 * labels, the header texts, and that the forward button opens a dialog with an edit field.
 */
package com.baidu.hi.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The note folders screen lists the server's folders with their note counts. */
@RunWith(RobolectricTestRunner.class)
public class NotesDirActivityTest {

    private HostMappedService service;

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6701L);
        // Every path gets the same folder reply. "home" has updateTime 100, below work's 300, so
        // it is expected to come first.
        service = new HostMappedService(path -> "{\"code\":200,\"dir\":["
                + "{\"dirId\":11,\"dirName\":\"work\",\"num\":4,\"updateTime\":300},"
                + "{\"dirId\":12,\"dirName\":\"home\",\"num\":2,\"updateTime\":100}]}");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void foldersAreListedWithTheirCounts() throws Exception {
        NotesDirActivity screen = Robolectric.buildActivity(NotesDirActivity.class).setup().get();
        final ListView folders = (ListView) screen.findViewById(R.id.notes_folders);

        // runUntil keeps running until the list has two child rows and reports whether that
        // happened.
        assertTrue(CoreHost.runUntil(() -> folders.getChildCount() == 2));
        assertTrue(service.called.contains("/note/note/dir/get"));
        // The rows appear in updateTime order: home (100), then work (300).
        assertEquals("home", text(folders.getChildAt(0), R.id.notes_folder_name));
        assertEquals("2", text(folders.getChildAt(0), R.id.notes_folder_num));
        assertEquals("work", text(folders.getChildAt(1), R.id.notes_folder_name));
        assertEquals("4", text(folders.getChildAt(1), R.id.notes_folder_num));
        // The all-notes entry and the title are looked up from the window's decor view, not from
        // the list rows.
        assertEquals(screen.getString(R.string.notes_all_notes), text(screen.getWindow().getDecorView(), R.id.notes_folder_all));
        assertEquals(screen.getString(R.string.notes_dir_title), text(screen.getWindow().getDecorView(), R.id.title_text));

        // the bar's forward button asks for the new folder's name
        screen.findViewById(R.id.forward_btn).performClick();
        // The most recently shown dialog is taken to be the one the button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_edit).getVisibility());
    }
}
