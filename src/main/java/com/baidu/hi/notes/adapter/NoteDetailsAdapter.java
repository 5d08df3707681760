/*
 * Backs a list view of notes, each drawn by an item view chosen from the type of the note's first
 * attached file. After every bulk set or single insert, sortItems keeps the list ordered with
 * stuck notes ahead of the rest and newer update times first within each group. buildItemView
 * reuses a recycled row when its tag already holds the needed item view, and otherwise creates
 * one. It stores the item view back as the tag, which is what the next reuse check reads. readOnly
 * turns off links on newly built item views, and clicks go to the registered OnFromClickListener.
 */
package com.baidu.hi.notes.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.item.AudioNoteItem;
import com.baidu.hi.notes.item.FileNoteItem;
import com.baidu.hi.notes.item.ImageNoteItem;
import com.baidu.hi.notes.item.NoteItemBase;
import com.baidu.hi.notes.item.PlainNoteItem;
import com.baidu.hi.notes.item.TextNoteItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoteDetailsAdapter extends BaseAdapter {

    /**
     * Owned list; setData copies the caller's items into it instead of keeping the caller's list.
     */
    private final List<NoteDetailsEntity> data = new ArrayList<NoteDetailsEntity>();
    private final Context context;
    private final boolean readOnly;

    public NoteDetailsAdapter(Context context, boolean readOnly) {
        this.context = context;
        this.readOnly = readOnly;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the slot rather than the note, and it changes
        // after any re-sort.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(context, data.get(position), convertView);
    }

    /**
     * A null list keeps the current contents but still notifies the view.
     */
    public void setData(final List<NoteDetailsEntity> items) {
        if (items != null) {
            data.clear();
            data.addAll(items);
            sortItems();
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by getId(), removes at most the first match, then appends and re-sorts, so a note
     * whose update time or stuck flag changed moves to its new slot. Breaking right after remove
     * stops the for-each iterator from advancing over the modified list.
     */
    public void addOrReplaceItem(final NoteDetailsEntity item) {
        for (final NoteDetailsEntity i : data) {
            if (i.getId() == item.getId()) {
                data.remove(i);
                break;
            }
        }
        data.add(item);
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Stuck notes (getIsSticked() == 1) come first, then larger update times within each group.
     * For example, unstuck notes with times 5 and 9 sort as 9, 5, and a stuck note with time 1
     * still precedes both. Ties return 0, and Collections.sort is stable, so equal notes keep
     * their previous relative order.
     */
    private void sortItems() {
        Collections.sort(data, new Comparator() {

            @Override
            public int compare(final Object arg0, final Object arg1) {
                return compareItems((NoteDetailsEntity) arg0, (NoteDetailsEntity) arg1);
            }

            public int compareItems(final NoteDetailsEntity item1, final NoteDetailsEntity item2) {
                if (item1.getIsSticked() == 1 && item2.getIsSticked() == 1) {
                    if (item1.getUpdateTime() > item2.getUpdateTime()) {
                        return -1;
                    } else if (item1.getUpdateTime() < item2.getUpdateTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (item1.getIsSticked() == 1) {
                    return -1;
                } else if (item2.getIsSticked() == 1) {
                    return 1;
                } else {
                    if (item1.getUpdateTime() > item2.getUpdateTime()) {
                        return -1;
                    } else if (item1.getUpdateTime() < item2.getUpdateTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Stops at the first note with this id; the break right after remove keeps the for-each
     * iterator from running over the modified list.
     */
    public void removeById(final int id) {
        for (final NoteDetailsEntity item : data) {
            if (item.getId() == id) {
                data.remove(item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first file decides the view. Types 1 and 3 both use ImageNoteItem, 2 uses
     * AudioNoteItem, 4 uses FileNoteItem and any other type uses TextNoteItem. A recycled row is
     * kept when its tag is an instance of the needed class; itemBase then stays null and is read
     * back from the tag below.
     */
    private View buildItemView(final Context context, final NoteDetailsEntity item, View convertView) {
        NoteItemBase itemBase = null;
        final List<NotesFilesEntity> files = item.getFiles();
        if (files != null && !files.isEmpty()) {
            final NotesFilesEntity file = files.get(0);
            switch (file.getFileType()) {
                case 1:
                    if (convertView == null || !(convertView.getTag() instanceof ImageNoteItem)) {
                        itemBase = new ImageNoteItem(context);
                        convertView = itemBase.getView(null);
                        ((ImageNoteItem) itemBase).setLinkEnabled(!readOnly);
                    }
                    break;
                case 2:
                    if (convertView == null || !(convertView.getTag() instanceof AudioNoteItem)) {
                        itemBase = new AudioNoteItem(context);
                        convertView = itemBase.getView(null);
                        ((AudioNoteItem) itemBase).setLinkEnabled(!readOnly);
                    }
                    break;
                case 3:
                    if (convertView == null || !(convertView.getTag() instanceof ImageNoteItem)) {
                        itemBase = new ImageNoteItem(context);
                        convertView = itemBase.getView(null);
                        ((ImageNoteItem) itemBase).setLinkEnabled(!readOnly);
                    }
                    break;
                case 4:
                    if (convertView == null || !(convertView.getTag() instanceof FileNoteItem)) {
                        itemBase = new FileNoteItem(context);
                        convertView = itemBase.getView(null);
                        ((FileNoteItem) itemBase).setLinkEnabled(!readOnly);
                    }
                    break;
                default:
                    if (convertView == null || !(convertView.getTag() instanceof TextNoteItem)) {
                        itemBase = new TextNoteItem(context);
                        convertView = itemBase.getView(null);
                        ((TextNoteItem) itemBase).setLinkEnabled(!readOnly);
                    }
                    break;
            }
        } else {
            // With no files, a new TextNoteItem is built only for a null row or one whose tag is
            // one of the four listed classes. Any other tag, including an existing TextNoteItem,
            // is reused as it is.
            if (convertView == null || convertView.getTag() instanceof ImageNoteItem
                    || convertView.getTag() instanceof AudioNoteItem
                    || convertView.getTag() instanceof PlainNoteItem
                    || convertView.getTag() instanceof FileNoteItem) {
                itemBase = new TextNoteItem(context);
                convertView = itemBase.getView(null);
                ((TextNoteItem) itemBase).setLinkEnabled(!readOnly);
            }
        }

        if (itemBase == null) {
            itemBase = (NoteItemBase) convertView.getTag();
        }

        // Binding and the click listener are applied on every call, whether the view is fresh or
        // recycled, so a reused view shows and reports the current note rather than the one it
        // last held.
        itemBase.bind(context, item);
        itemBase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickListener.onFromClick(item);
            }
        });
        ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Storing the item view as the tag keeps the instanceof checks above working on the next
        // recycle.
        convertView.setTag(itemBase);
        return convertView;
    }

    /**
     * Read when a click happens, not at bind time, so a listener set later still applies to rows
     * already shown.
     */
    OnFromClickListener clickListener;

    public void setOnFromClickListener(final OnFromClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static interface OnFromClickListener {
        public void onFromClick(final NoteDetailsEntity item);
    }
}
