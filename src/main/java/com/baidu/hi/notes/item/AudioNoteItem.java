/*
 * Shows an audio note with the audio row layout and otherwise behaves exactly like TextNoteItem.
 */
package com.baidu.hi.notes.item;

import android.content.Context;
import android.view.View;

import com.baidu.hi.R;

public class AudioNoteItem extends TextNoteItem {

    public AudioNoteItem(Context context) {
        super(context);
        // Must be set before getView runs, because TextNoteItem inflates whatever layoutRes holds.
        layoutRes = R.layout.note_audio_item;
    }

    @Override
    public View getView(Object data) {
        return super.getView(data);
    }

    @Override
    protected void initParam() {
        super.initParam();
    }

    @Override
    protected void initListener() {
        super.initListener();
    }
}
