/*
 * Tests of NoteDirAdapter. setDirs fills the list, getView binds a row's name, count and choose
 * marker, addDir replaces an entry with the same id, and removeDirById drops one. Order is checked
 * after each change, and it follows updateTime from oldest to newest.
 */
package com.baidu.hi.notes.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.notes.bean.NotesDirEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteDirAdapterTest {

    /**
     * updateTime is what decides a folder's position in the adapter.
     */
    private static NotesDirEntity dir(long id, String name, int num, long updateTime) {
        NotesDirEntity d = new NotesDirEntity();
        d.setDirId(id);
        d.setDirName(name);
        d.setNum(num);
        d.setUpdateTime(updateTime);
        return d;
    }

    /** The folder list shows each folder with its note count, oldest update first. */
    @Test
    public void listsFoldersOldestFirstWithTheirCounts() {
        NoteDirAdapter adapter = new NoteDirAdapter(RuntimeEnvironment.getApplication());
        List<NotesDirEntity> dirs = new ArrayList<>();
        // "work" is added first but has updateTime 300, while "home" has 100. Position 0 is
        // expected to be "home", so the adapter reorders by updateTime.
        dirs.add(dir(1, "work", 4, 300));
        dirs.add(dir(2, "home", 2, 100));
        adapter.setDirs(dirs);

        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter build a fresh row. The FrameLayout only serves as
        // its parent.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("home", ((TextView) row.findViewById(R.id.notes_folder_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.notes_folder_num)).getText().toString());
        // The choose marker stays hidden in this plain list.
        assertEquals(View.GONE, row.findViewById(R.id.notes_folder_choose).getVisibility());
    }

    /** A folder coming back from the server replaces the one with its id; a deleted one leaves the list. */
    @Test
    public void updatesReplaceByIdAndDeletesRemove() {
        NoteDirAdapter adapter = new NoteDirAdapter(RuntimeEnvironment.getApplication());
        List<NotesDirEntity> dirs = new ArrayList<>();
        dirs.add(dir(1, "work", 4, 300));
        dirs.add(dir(2, "home", 2, 100));
        adapter.setDirs(dirs);

        // Id 2 now has updateTime 500, above work's 300. After the replacement the order is work
        // (300), house (500), and the count stays 2.
        adapter.addDir(dir(2, "house", 5, 500));
        assertEquals(2, adapter.getCount());
        assertEquals("work", ((NotesDirEntity) adapter.getItem(0)).getDirName());
        assertEquals("house", ((NotesDirEntity) adapter.getItem(1)).getDirName());

        adapter.removeDirById(1);
        // An unknown id leaves the list unchanged.
        adapter.removeDirById(42);
        assertEquals(1, adapter.getCount());
        assertEquals(2L, ((NotesDirEntity) adapter.getItem(0)).getDirId());

        // null is taken as an empty list.
        adapter.setDirs(null);
        assertEquals(0, adapter.getCount());
    }
}
