/*
 * Holds the shared state for a note row: the context, the common header views, the bound note and
 * its optional render data. getView stores the render data and returns null, so subclasses must
 * call it and then inflate their own view. bind stores the note and then calls initParam and
 * initListener in that order.
 */
package com.baidu.hi.notes.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NoteRenderData;
import com.baidu.hi.utils.DateUtils;

public abstract class NoteItemBase {

    /**
     * Read once when the item is created and compared against formatted update times in
     * subclasses.
     */
    final String today = DateUtils.getToday();

    protected Context context;

    protected TextView from, updateTimeView, alreadyEditView;
    protected ImageView headIcon;

    protected NoteDetailsEntity note;
    NoteRenderData noteExtra;

    View.OnClickListener onClickListener;

    NoteItemBase(Context context) {
        this.context = context;
    }

    /**
     * The data must be a NoteRenderData or null; any other type throws ClassCastException.
     */
    public View getView(Object data) {
        noteExtra = (NoteRenderData) data;
        return null;
    }

    /**
     * The note is stored before initParam so that subclasses can read it there. Views found in
     * getView must already exist.
     */
    public void bind(Context context, NoteDetailsEntity entry) {
        this.context = context;
        this.note = entry;
        initParam();
        initListener();
    }

    protected abstract void initParam();

    protected abstract void initListener();

    public NoteRenderData getNoteExtra() {
        return noteExtra;
    }

    public void setNoteExtra(NoteRenderData noteExtra) {
        this.noteExtra = noteExtra;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
