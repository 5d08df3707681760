/*
 * Backs a list of notes wrapped in NoteRenderData, sorted with stuck notes first and newer update
 * times first, reading each wrapper's NoteDetailsEntity. buildItemView picks the item view class
 * from the first attached file's type and reuses a recycled row when its tag already holds that
 * class. It always builds with links turned off. The render data is handed to new item views and
 * pushed into reused ones, and no click listener is attached.
 */
package com.baidu.hi.notes.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NoteRenderData;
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

public class NoteListAdapter extends BaseAdapter {

    /**
     * Owned list; setData replaces its contents instead of keeping the caller's list.
     */
    private final List<NoteRenderData> data = new ArrayList<NoteRenderData>();
    private final Context context;

    public NoteListAdapter(Context context) {
        this.context = context;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(context, data.get(position), convertView);
    }

    /**
     * A null list keeps the current rows but still notifies the view.
     */
    public void setData(final List<NoteRenderData> items) {
        if (items != null) {
            data.clear();
            data.addAll(items);
            sortItems();
        }
        notifyDataSetChanged();
    }

    private void sortItems() {
        Collections.sort(data, new Comparator() {

            @Override
            public int compare(final Object arg0, final Object arg1) {
                return compareItems((NoteRenderData) arg0, (NoteRenderData) arg1);
            }

            // Compares the wrapped details, so each wrapper needs non-null getNoteDetails() before
            // sorting. A stuck note with time 1 precedes unstuck notes at 9 and 5, which sort as
            // 9, 5.
            public int compareItems(final NoteRenderData noteRenderData1, final NoteRenderData noteRenderData2) {
                final NoteDetailsEntity item1 = noteRenderData1.getNoteDetails();
                final NoteDetailsEntity item2 = noteRenderData2.getNoteDetails();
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
     * Matches on the wrapped note's id and stops at the first hit. Breaking right after remove
     * keeps the for-each iterator from running over the modified list.
     */
    public void removeById(final int id) {
        for (final NoteRenderData item : data) {
            if (item.getNoteDetails().getId() == id) {
                data.remove(item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike setData(null), which keeps the rows, this empties the list.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Types 1 and 3 share ImageNoteItem, 2 maps to AudioNoteItem, 4 to FileNoteItem and anything
     * else to TextNoteItem. New item views receive renderData through getView. Recycled ones keep
     * their view and get the data through setNoteExtra below.
     */
    private View buildItemView(final Context context, final NoteRenderData renderData, View convertView) {
        NoteItemBase itemBase = null;
        final NoteDetailsEntity details = renderData.getNoteDetails();
        final List<NotesFilesEntity> files = details.getFiles();
        if (files != null && !files.isEmpty()) {
            final NotesFilesEntity file = files.get(0);
            if (file.getFileType() == 1) {
                if (convertView == null || !(convertView.getTag() instanceof ImageNoteItem)) {
                    itemBase = new ImageNoteItem(context);
                    convertView = itemBase.getView(renderData);
                    ((ImageNoteItem) itemBase).setLinkEnabled(false);
                }
            } else if (file.getFileType() == 2) {
                if (convertView == null || !(convertView.getTag() instanceof AudioNoteItem)) {
                    itemBase = new AudioNoteItem(context);
                    convertView = itemBase.getView(renderData);
                    ((AudioNoteItem) itemBase).setLinkEnabled(false);
                }
            } else if (file.getFileType() == 3) {
                if (convertView == null || !(convertView.getTag() instanceof ImageNoteItem)) {
                    itemBase = new ImageNoteItem(context);
                    convertView = itemBase.getView(renderData);
                    ((ImageNoteItem) itemBase).setLinkEnabled(false);
                }
            } else if (file.getFileType() == 4) {
                if (convertView == null || !(convertView.getTag() instanceof FileNoteItem)) {
                    itemBase = new FileNoteItem(context);
                    convertView = itemBase.getView(renderData);
                    ((FileNoteItem) itemBase).setLinkEnabled(false);
                }
            } else {
                if (convertView == null || !(convertView.getTag() instanceof TextNoteItem)) {
                    itemBase = new TextNoteItem(context);
                    convertView = itemBase.getView(renderData);
                    ((TextNoteItem) itemBase).setLinkEnabled(false);
                }
            }
        } else {
            // With no files, a new TextNoteItem is built only for a null row or one whose tag is
            // among the listed classes. Any other tag, such as an existing TextNoteItem, is
            // reused.
            if (convertView == null || convertView.getTag() instanceof ImageNoteItem
                    || convertView.getTag() instanceof AudioNoteItem
                    || convertView.getTag() instanceof ImageNoteItem
                    || convertView.getTag() instanceof PlainNoteItem
                    || convertView.getTag() instanceof FileNoteItem) {
                itemBase = new TextNoteItem(context);
                convertView = itemBase.getView(renderData);
                ((TextNoteItem) itemBase).setLinkEnabled(false);
            }
        }

        // The wrapper is compared by reference, so a recycled item view already holding this exact
        // object skips setNoteExtra.
        if (itemBase == null) {
            itemBase = (NoteItemBase) convertView.getTag();
            if (renderData != itemBase.getNoteExtra()) {
                itemBase.setNoteExtra(renderData);
            }
        }

        // Bound with the unwrapped details on every call, whether the view is fresh or recycled.
        itemBase.bind(context, details);
        // Stored as the tag so the next recycle check sees the item view's class.
        convertView.setTag(itemBase);
        return convertView;
    }
}
