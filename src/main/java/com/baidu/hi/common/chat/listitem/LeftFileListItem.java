/*
 * Renders an incoming file-share message in the left bubble. It shows the avatar and sender name
 * through the base class, then the file name, size, type label, a status line and a circular
 * progress bar derived from the file's transfer status. wrapView must run before bindContent,
 * because it inflates the layout and captures every view that bindContent writes to. For emoji or
 * card messages, bindContent also fills in target, message and uploader fields on the file. It
 * then hands the file, possibly null, to FShareLogic.verifyProcessingFile.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;

/**
 * Represents the left bubble file item.
 *
 */
public class LeftFileListItem extends BaseChatListItem {

    /**
     * View references captured by wrapView; they belong to the most recently inflated layout.
     */
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileStatusView;
    private CircleProgressBar fileProgressBar;
    private View fileBubble;
    private View errorView;
    private TextView fileTypeView;

    public LeftFileListItem(Context context, int type, ChatListView chatListViewCallback) {
        super(context, type, chatListViewCallback);
        layoutRes = R.layout.chat_listitem_left_fshare;
        // Fixed row type 37 replaces whatever type the constructor received.
        this.type = 37;
    }

    @Override
    public View wrapView(View convertView) {
        // A fresh layout is inflated on every call, replacing the passed convertView, and the item
        // stores itself as the new view's tag.
        convertView = LayoutInflater.from(context).inflate(layoutRes, null);
        statusIcon = (ImageView) convertView.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) convertView.findViewById(R.id.chat_item_left_text_nickname);
        fileBubble = convertView.findViewById(R.id.chat_item_filebubble);
        fileNameView = (TextView) convertView.findViewById(R.id.chat_item_left_filename);
        fileSizeView = (TextView) convertView.findViewById(R.id.chat_item_left_filesize);
        fileTypeView = (TextView) convertView.findViewById(R.id.chat_item_left_filetype);
        fileStatusView = (TextView) convertView.findViewById(R.id.chat_item_left_filestatus);
        fileProgressBar = (CircleProgressBar) convertView.findViewById(R.id.chat_item_left_fileprogress);
        errorView = convertView.findViewById(R.id.chat_item_left_get_error);
        convertView.setTag(this);
        return convertView;
    }

    @Override
    public void bindContent() {
        // The bubble carries the bound message's key string, tying this view to that message.
        fileBubble.setTag(chatInformation.getKeyString());
        updateHeadImage(chatInformation);
        updateNameText(chatInformation);
        FShareFile fshareFile = chatInformation.getFileShareFile();
        if (null != fshareFile) {
            fileNameView.setText(fshareFile.fileName);
            fileSizeView.setText(fshareFile.getReadableLength());
            // One selector id drives both the bubble background and whether the type label shows.
            int fileBubbleBgResId = FileUtil.getFileSelectorResId(fshareFile.fileType);
            fileBubble.setBackgroundResource(fileBubbleBgResId);
            // The extension label shows only when the name has an extension and the file type maps
            // to a specific background rather than the generic non selector; the extension is
            // lowercased for display, so an upper-case extension appears in lower case.
            if (FileUtil.getFileExtension(fshareFile.fileName) != null
                    && fileBubbleBgResId != R.drawable.chat_item_file_non_selector) {
                fileTypeView.setVisibility(View.VISIBLE);
                String extension = FileUtil.getFileExtension(fshareFile.fileName);
                fileTypeView.setText(extension == null ? "" : extension.toLowerCase());
            } else {
                fileTypeView.setVisibility(View.GONE);
            }
            String statusString;
            int statusColor;
            // Each status maps to a text and a colour: processing shows "0%" in c_1, failures use
            // c_8, and the rest use c_3; finished, failed, not-existing and any unlisted status
            // pick upload or download wording from loadType.
            switch (fshareFile.status) {
                case PROCESSING:
                    statusString = "0%";
                    statusColor = context.getResources().getColor(R.color.c_1);
                    break;
                case PENDING:
                    statusString = context
                            .getString(R.string.fshare_status_pending);
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                case FINISHED:
                    if (fshareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        statusString = context
                                .getString(R.string.fshare_status_upload_done);
                    } else {
                        statusString = context
                                .getString(R.string.fshare_status_finished);
                    }
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                case CANCELLED:
                    statusString = context
                            .getString(R.string.fshare_status_cancelled);
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                case FAILED:
                    if (fshareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        statusString = context
                                .getString(R.string.fshare_status_upload_failed);
                    } else {
                        statusString = context
                                .getString(R.string.fshare_status_download_failed);
                    }
                    statusColor = context.getResources().getColor(R.color.c_8);
                    break;
                case NOT_EXISTED:
                    if (fshareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        statusString = context
                                .getString(R.string.fshare_status_upload_not_existed);
                    } else {
                        statusString = context
                                .getString(R.string.fshare_status_not_existed);
                    }
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                default:
                    if (fshareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        statusString = context
                                .getString(R.string.fshare_status_upload_unknown);
                    } else {
                        statusString = context
                                .getString(R.string.fshare_status_download_unknown);
                    }
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
            }
            fileStatusView.setText(statusString);
            fileStatusView.setTextColor(statusColor);
            // The progress ring shows only for processing and pending files; every other status
            // makes it INVISIBLE, so the row keeps its space.
            switch (fshareFile.status) {
                case PROCESSING:
                    fileProgressBar.setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                    fileProgressBar.setVisibility(View.VISIBLE);
                    break;
                case PENDING:
                    fileProgressBar.setCricleProgressColor(context.getResources().getColor(R.color.c_3));
                    fileProgressBar.setVisibility(View.VISIBLE);
                    // A progress of zero or less leaves the ring at whatever value it already
                    // holds.
                    if (fshareFile.progress > 0) {
                        fileProgressBar.setProgress(fshareFile.progress);
                    }
                    break;
                default:
                    fileProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
            switch (fshareFile.status) {
                case FAILED:
                    errorView.setVisibility(View.GONE);
                    break;
                default:
                    errorView.setVisibility(View.GONE);
                    break;
            }
        } else {
            // Without a file, all text is cleared, the generic bubble is shown and the type label,
            // ring and error view are hidden.
            fileNameView.setText(null);
            fileSizeView.setText(null);
            fileStatusView.setText(null);
            fileBubble.setBackgroundResource(R.drawable.chat_item_file_non_selector);
            fileTypeView.setVisibility(View.GONE);
            fileProgressBar.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.GONE);
        }
        // Emoji and card messages record on the file where it belongs: message types 2 and 6 use
        // the owner id as target, all others the opposite uid. Example: type 2 with owner 500 and
        // uid 42 gives targetId 500.
        if (fshareFile != null && (chatInformation.isEmojiMsg() || chatInformation.isCardMsg())) {
            fshareFile.targetType = chatInformation.getMsgType();
            switch (chatInformation.getMsgType()) {
                case 2:
                case 6:
                    fshareFile.targetId = chatInformation.getOppositeOwner();
                    break;
                default:
                    fshareFile.targetId = chatInformation.getOppositeUid();
                    break;
            }
            fshareFile.msgId = chatInformation.getKeyString();
            // Outgoing messages (msgInOut true) record the current account as uploader; incoming
            // ones record the opposite uid.
            if (chatInformation.msgInOut) {
                fshareFile.uploaderUid = AccountUtil.getInstance().getImid();
            } else {
                fshareFile.uploaderUid = chatInformation.getOppositeUid();
            }
        }
        // Runs after all the fields above are set, and is called even when fshareFile is null.
        FShareLogic.getInstance().verifyProcessingFile(fshareFile, chatInformation);
    }

    @Override
    public View getBubbleView() {
        return fileBubble;
    }

    @Override
    public void initListener() {
        super.initListener();
    }

    @Override
    public View getContentView() {
        // The same bubble is both the click and the long-click target, and the null extra view
        // means no touch handler is bound.
        return fileBubble;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
