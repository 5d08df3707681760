/*
 * Renders an outgoing file-share message in the right bubble, combining the file's transfer status
 * with the message's send status. bindContent first sets the file name, size, type label, status
 * text and progress ring from the file status. It then calls loadHeadIcon and updateSendStatus,
 * and the send-status handling can hide the status text and ring that were set just before. The
 * emoji and card bookkeeping and the FShareLogic check follow, as in the left-side item.
 * sendingStates maps message ids to a sending flag that updateSendStatus only ever sets to false.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;

public class RightFileListItem extends ChatListAppItem {

    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileTypeView;
    private TextView fileStatusView;
    private CircleProgressBar progressBar;
    private View fileBubble;
    /**
     * Keyed by message id; updateSendStatus only overwrites keys already present, so an id not yet
     * in the array stays absent.
     */
    private final LongSparseArray<Boolean> sendingStates = new LongSparseArray<Boolean>();

    public RightFileListItem(Context context, int type, ChatListView chatListViewCallback) {
        super(context, type, chatListViewCallback);
        layoutRes = R.layout.chat_listitem_right_fshare;
        // Fixed row type 38, whatever type argument was passed.
        this.type = 38;
    }

    /**
     * 实例化view 获得资源.
     *
     * @param convertView convertView
     * @return 实例化的view
     */
    @Override
    public View wrapView(View convertView) {
        // Inflates anew on each call; the file views reuse the left layout's ids, while the
        // send-error and sending views go into inherited fields.
        convertView = LayoutInflater.from(context).inflate(layoutRes, null);
        sendStatusView = convertView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) convertView.findViewById(R.id.chat_item_sending_display);
        fileBubble = convertView.findViewById(R.id.chat_item_filebubble);
        fileNameView = (TextView) convertView.findViewById(R.id.chat_item_left_filename);
        fileSizeView = (TextView) convertView.findViewById(R.id.chat_item_left_filesize);
        fileTypeView = (TextView) convertView.findViewById(R.id.chat_item_left_filetype);
        fileStatusView = (TextView) convertView.findViewById(R.id.chat_item_left_filestatus);
        progressBar = (CircleProgressBar) convertView.findViewById(R.id.chat_item_left_fileprogress);
        convertView.setTag(this);
        return convertView;
    }

    @Override
    public void bindContent() {
        fileBubble.setTag(chatInformation.getKeyString());
        // Made visible up front because updateSendStatus hides it for send statuses 0 and 6, and
        // no later step in this method makes it visible again.
        fileStatusView.setVisibility(View.VISIBLE);
        // Send status 1 gates both the finished-upload text and hiding the ring for finished
        // files.
        int sentStatus = chatInformation.getSentStatus();
        FShareFile fshareFile = chatInformation.getFileShareFile();
        if (null != fshareFile) {
            fileNameView.setText(fshareFile.fileName);
            fileSizeView.setText(fshareFile.getReadableLength());
            int fileBubbleBgResId = FileUtil.getFileSelectorResId(fshareFile.fileType);
            fileBubble.setBackgroundResource(fileBubbleBgResId);
            // Same extension rule as the left item: a non-null extension and a type-specific
            // background are both required.
            String extension = FileUtil.getFileExtension(fshareFile.fileName);
            if (extension != null && fileBubbleBgResId != R.drawable.chat_item_file_non_selector) {
                fileTypeView.setVisibility(View.VISIBLE);
                fileTypeView.setText(extension.toLowerCase());
            } else {
                fileTypeView.setVisibility(View.GONE);
            }
            // Starts from the label's current text, so a branch that assigns nothing keeps it.
            // Example: a FINISHED upload with sentStatus 2 skips the assignment and the earlier
            // text stays.
            String statusString = fileStatusView.getText().toString();
            int statusColor;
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
                        if (sentStatus == 1) {
                            statusString = context
                                    .getString(R.string.fshare_status_upload_done);
                        }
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
                                .getString(R.string.fshare_status_upload_done);
                    }
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                // Unlisted statuses fall back to the upload-done text in c_3.
                default:
                    statusString = context
                            .getString(R.string.fshare_status_upload_done);
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
            }
            // Empty text never overwrites the label, so the previous text stays; the colour is
            // applied in every case.
            if (!TextUtils.isEmpty(statusString)) {
                fileStatusView.setText(statusString);
            }
            fileStatusView.setTextColor(statusColor);
            switch (fshareFile.status) {
                case PROCESSING:
                    // Processing resets the ring to zero on each bind, while pending keeps its
                    // last value unless progress is positive.
                    progressBar.setProgress(0);
                    progressBar.setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case PENDING:
                    progressBar.setCricleProgressColor(context.getResources().getColor(R.color.c_3));
                    progressBar.setVisibility(View.VISIBLE);
                    if (fshareFile.progress > 0) {
                        progressBar.setProgress(fshareFile.progress);
                    }
                    break;
                case FINISHED:
                    // A finished file hides the ring only once sent; for any other send status the
                    // ring keeps the visibility it had.
                    if (sentStatus == 1) {
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        } else {
            // Without a file, the texts are cleared, the generic bubble is shown and the ring is
            // hidden.
            fileNameView.setText(null);
            fileSizeView.setText(null);
            fileStatusView.setText(null);
            fileBubble.setBackgroundResource(R.drawable.chat_item_file_non_selector);
            progressBar.setVisibility(View.GONE);
        }
        // Avatar loading and the send status come after the file-status block, so updateSendStatus
        // decides the final visibility of the status text and ring.
        loadHeadIcon();

        //更新数据
        updateSendStatus(chatInformation);
        // Same target and uploader bookkeeping as the left item: the owner id for types 2 and 6,
        // the opposite uid otherwise; outgoing messages record the current account as uploader.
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
            if (chatInformation.msgInOut) {
                fshareFile.uploaderUid = AccountUtil.getInstance().getImid();
            } else {
                fshareFile.uploaderUid = chatInformation.getOppositeUid();
            }
        }
        // Called even when fshareFile is null, after the bookkeeping above.
        FShareLogic.getInstance().verifyProcessingFile(fshareFile, chatInformation);
    }

    @Override
    public View getErrorIndicator() {
        // Returns the send-error view, whereas the base class returns none.
        return sendStatusView;
    }

    @Override
    public View getBubbleView() {
        return fileBubble;
    }

    /**
     * 按发送状态更新发送相关的视图.
     *
     * @param chatInformation 待更新的信息
     */
    private void updateSendStatus(ChatInformation chatInformation) {
        // Reads the sentStatus field directly. Statuses 0 and 6 show the error view and hide the
        // status text and ring; 1, 2, 3, 5 and unlisted values hide the error view and stop the
        // sending animation; 4 only hides the two views, without clearing the animation or
        // touching sendingStates.
        switch (chatInformation.sentStatus) {
            case 0:
                sendStatusView.setVisibility(View.VISIBLE);
                // indexOfKey is negative for an absent id, so only ids already tracked are flipped
                // to false.
                if (sendingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                    sendingStates.put(chatInformation.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                fileStatusView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case 1:
                sendStatusView.setVisibility(View.GONE);
                if (sendingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                    sendingStates.put(chatInformation.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                break;
            case 4:
                sendStatusView.setVisibility(View.GONE);
                sendingIcon.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 5:
                sendStatusView.setVisibility(View.GONE);
                if (sendingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                    sendingStates.put(chatInformation.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                break;
            case 6:
                sendStatusView.setVisibility(View.VISIBLE);
                if (sendingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                    sendingStates.put(chatInformation.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                fileStatusView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                sendStatusView.setVisibility(View.GONE);
                if (sendingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                    sendingStates.put(chatInformation.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                break;
        }
        // Whatever the status, the sending icon ends hidden and the error view clickable.
        sendingIcon.setVisibility(View.GONE);
        sendStatusView.setClickable(true);
    }

    @Override
    public void initListener() {
        super.initListener();
    }

    @Override
    public View getContentView() {
        // The bubble is both the click and the long-click target; there is no extra touch view.
        return fileBubble;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
