/*
 * Shows a file's name, size and icon and lets the user open it in another app. The file is passed
 * in through the static setFShareFile before launch. initParam moves it into the instance field
 * and clears the static slot, so a later launch does not reuse it. A button tap builds a
 * MIME-based view intent from the file extension and falls back to a generic open intent.
 */
package com.baidu.hi.file.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MimeTypeUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.widget.IconRoundImageView;

/**
 * open file
 */
public class FileOpenExcess extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FileOpenExcess";
    // file icon
    private IconRoundImageView fileTypeIconView;
    // file name
    private JustifyTextView fileNameView;
    // file size
    private TextView fileSizeView;
    // open with another app
    private Button intentButton;

    /**
     * Handoff slot written by setFShareFile and read once, in initParam.
     */
    private static FShareFile sFShareFile;
    FShareFile fShareFile;

    @Override
    protected int getLayoutId() {
        return R.layout.file_open_excess;
    }

    @Override
    protected void initView(Context context) {
        fileTypeIconView = (IconRoundImageView) findViewById(R.id.file_icon);
        fileNameView = (JustifyTextView) findViewById(R.id.file_name);
        fileSizeView = (TextView) findViewById(R.id.item_info);
        intentButton = (Button) findViewById(R.id.intent_button);
    }

    @Override
    protected void initParam(Context context) {
        fShareFile = sFShareFile;
        // Clearing the slot means only the first launch after a set sees this file.
        sFShareFile = null;
        // With no file handed over, the views keep their layout defaults and the button does
        // nothing.
        if (null != fShareFile) {
            fileNameView.setMText(fShareFile.fileName);
            fileSizeView.setText(fShareFile.getReadableLength());
            int iconResId = FileUtil.getFileIconResIdByPath(OpenFileUtil.getFileExtension(fShareFile.filePath));
            fileTypeIconView.setImageResource(iconResId);
            fileTypeIconView.setFileInfo(fShareFile.fileType, FileUtil.getFileExtension(fShareFile.fileName), true);
        }
    }

    @Override
    protected Handler initHandler() {
        // This screen posts no messages, so it supplies no handler.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        intentButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intent_button:
                if (null != fShareFile) {
                    Intent intent = null;
                    String fileExtension = OpenFileUtil.getFileExtension(fShareFile.filePath);//获取文件后缀名
                    // The MIME-specific intent is tried only when both the extension and its MIME
                    // type are non-empty. Otherwise intent stays null for the fallback below.
                    if (!TextUtils.isEmpty(fileExtension)) {
                        String mime = MimeTypeUtil.getMimeTypeByExtension(fileExtension);
                        LogUtil.d(TAG, "mime " + mime);
                        if (!TextUtils.isEmpty(mime)) {
                            intent = OpenFileUtil.createFileIntent(this, fShareFile.filePath, mime, fileExtension);
                        }
                        LogUtil.d(TAG, "intent " + intent);
                    }
                    // Any case without a MIME-based intent falls back to the generic open intent
                    // for the path.
                    intent = (intent != null) ? intent : OpenFileUtil.createOpenIntent(this, fShareFile.filePath);

                    OpenFileUtil.startActivitySafely(this, intent);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Must be called before the activity starts, because initParam reads and clears this slot.
     */
    public static void setFShareFile(FShareFile file) {
        sFShareFile = file;
    }
}
