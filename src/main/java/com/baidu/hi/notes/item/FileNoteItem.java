/*
 * Shows a note that has an attached file in a list row. On top of the text row from TextNoteItem,
 * it adds the file's name, its size and an icon chosen from the file extension. bind stores the
 * first attached file and then calls the base bind. The base bind runs initParam, which fills the
 * file views that getView located earlier, so getView must run before bind.
 */
package com.baidu.hi.notes.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.IconRoundImageView;

public class FileNoteItem extends TextNoteItem {

    private TextView fileNameView, fileSizeView;

    private IconRoundImageView fileIconView;

    private NotesFilesEntity fileEntity = null;

    public FileNoteItem(Context context) {
        super(context);
        layoutRes = R.layout.note_file_item;
    }

    @Override
    public View getView(Object data) {
        // The base call inflates the file layout set in the constructor. The file views are then
        // looked up in that inflated view.
        View view = super.getView(data);
        fileIconView = (IconRoundImageView) view.findViewById(R.id.chat_item_left_fileicon);
        fileNameView = (TextView) view.findViewById(R.id.chat_item_left_filename);
        fileSizeView = (TextView) view.findViewById(R.id.chat_item_left_filesize);
        return view;
    }

    @Override
    protected void initParam() {
        super.initParam();
        fileNameView.setText(fileEntity.getFileName());
        fileSizeView.setText(String.valueOf(FileUtil.formatFileSizeOneDecimal(fileEntity.getSize())));

        String mimeString = "";
        // The extension is the text after the last dot, so "report.pdf" gives "pdf". With no dot,
        // lastIndexOf gives -1, the substring starts at 0 and the whole name is used. An empty or
        // null name leaves the string empty.
        if (!TextUtils.isEmpty(fileEntity.getFileName())) {
            mimeString = fileEntity.getFileName()
                    .substring(fileEntity.getFileName().lastIndexOf(".") + 1);
        }
        final int fileIconResId = FileUtil.getFileIconResIdByPath(mimeString);

        fileIconView.setImageResource(fileIconResId);
        fileIconView.setFileInfo(FileTypeDetector.detectFileType(mimeString), FileUtil.getFileExtension(
                fileEntity.getFileName()), false);
    }

    @Override
    public void bind(Context context, NoteDetailsEntity entry) {
        // Only the first attachment is shown, and the note must have at least one file. It is
        // stored before super.bind because super.bind calls initParam, which reads fileEntity
        // right away.
        fileEntity = (NotesFilesEntity) entry.getFiles().get(0);
        super.bind(context, entry);
    }

    @Override
    protected void initListener() {
        super.initListener();

    }
}
