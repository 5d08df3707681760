/*
 * Shows note folders with a name, a count and a check mark on the one selected position, sorted by
 * ascending update time. Adding, removing and bulk setting all re-sort and notify the view.
 * getView reuses rows through a ViewHolder kept in the row's tag.
 */
package com.baidu.hi.notes.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.notes.bean.NotesDirEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoteDirAdapter extends BaseAdapter {

    private List<NotesDirEntity> dirList = new ArrayList<NotesDirEntity>();
    /**
     * -1 matches no row, so no check mark shows. The value is a list position and is not moved
     * when sorting reorders folders.
     */
    private int selectedPosition = -1;
    private final LayoutInflater inflater;

    public NoteDirAdapter(final Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dirList == null ? 0 : dirList.size();
    }

    @Override
    public Object getItem(final int position) {
        return dirList == null ? null : dirList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    static class ViewHolder {
        TextView nameView;
        ImageView chooseView;
        TextView numView;
    }

    @SuppressLint({ "SetTextI18n", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotesDirEntity dir = dirList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.note_dir_item, null, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.notes_folder_name);
            holder.chooseView = (ImageView) convertView.findViewById(R.id.notes_folder_choose);
            holder.numView = (TextView) convertView.findViewById(R.id.notes_folder_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(dir.getDirName());
        // Concatenating with "" turns the count into text; setText given a bare int would read it
        // as a string resource id.
        holder.numView.setText(dir.getNum() + "");
        if (selectedPosition == position) {
            holder.chooseView.setVisibility(View.VISIBLE);
        } else {
            holder.chooseView.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setSelectedPosition(final int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Replaces any folder with the same id, then appends and re-sorts. Breaking right after remove
     * keeps the for-each loop from continuing over the modified list.
     */
    public void addDir(final NotesDirEntity dir) {
        for (final NotesDirEntity d : dirList) {
            if (d.getDirId() == dir.getDirId()) {
                dirList.remove(d);
                break;
            }
        }
        dirList.add(dir);
        sortDirs();
        notifyDataSetChanged();
    }

    /**
     * A non-null list is kept by reference, not copied, so sortDirs reorders the caller's list and
     * later adds and removals change it too. A null argument empties the current list instead.
     */
    public void setDirs(final List<NotesDirEntity> dirs) {
        if(dirs == null) {
            dirList.clear();
        } else {
            dirList = dirs;
        }
        sortDirs();
        notifyDataSetChanged();
    }

    public void removeDirById(final long dirId) {
        for (final NotesDirEntity d : dirList) {
            if (d.getDirId() == dirId) {
                dirList.remove(d);
                break;
            }
        }
        sortDirs();
        notifyDataSetChanged();
    }

    /**
     * Oldest first: times 9 and 5 sort as 5, 9, which is the reverse of the order the note
     * adapters use.
     */
    private void sortDirs() {
        Collections.sort(dirList, new Comparator() {

            @Override
            public int compare(final Object arg0, final Object arg1) {
                return compareDirs((NotesDirEntity) arg0, (NotesDirEntity) arg1);
            }

            public int compareDirs(final NotesDirEntity item1, final NotesDirEntity item2) {
                if (item1.getUpdateTime() > item2.getUpdateTime()) {
                    return 1;
                } else if (item1.getUpdateTime() < item2.getUpdateTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }
}
