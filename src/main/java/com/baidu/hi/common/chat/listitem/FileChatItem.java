/*
 * Shows one file-share message card: file name, formatted size, app name, a background by file
 * type, and a status line with a circular progress bar. bindContent reads the card from the
 * message's link entity and picks the status text, color, progress and send-indicator visibility
 * from its upload status. While the status is processing, it asks EnterpriseCloudLogic for
 * progress and starts the send animation. For the other statuses, it marks any running animation
 * entry for this message false and clears the sending icon. wrapView must run before bindContent,
 * because it fills the view fields that bindContent uses.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;

public class FileChatItem extends ChatListAppItem {

    private View fileBubble;

    private TextView fileNameView;

    private TextView fileSizeView;

    private TextView fileStatusView;

    private TextView appNameView;

    private CircleProgressBar progressBar;

    /**
     * Sets the booth card layout and type 52, which is the value isType checks against.
     */
    public FileChatItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        this.layoutRes = R.layout.chat_listitem_booth_card;
        this.type = 52;
    }

    @Override
    public void bindContent() {
        // Tags the bubble with the message key, so the view can be matched back to its message.
        fileBubble.setTag(chatInformation.getKeyString());
        // The status line is always visible; only its text is cleared when there is no card.
        fileStatusView.setVisibility(View.VISIBLE);

        BoothCard entity = chatInformation.getLinkEntity();
        // With no card entity, the texts are cleared and a neutral background is used, the
        // progress bar is hidden, and the header icon still loads.
        if (entity == null) {
            fileNameView.setText(null);
            fileSizeView.setText(null);
            fileStatusView.setText(null);
            appNameView.setText(null);
            fileBubble.setBackgroundResource(R.drawable.chat_item_file_non_selector);
            progressBar.setVisibility(View.GONE);
        } else {
            int backgroundResId;
            String statusText;
            int statusTextColor;

            // A processing status triggers a progress query every time the item is bound.
            if (entity.getStatus() == FILE_STATUS.PROCESSING) {
                EnterpriseCloudLogic.getInstance().queryProgress(chatInformation);
            }
            String appName = SharePermissionLogic.getInstance().getEappNameByAgentId(entity.getAgentId());
            appNameView.setText(appName);
            fileNameView.setText(entity.getFileName());
            fileSizeView.setText(FileUtil.formatFileSizeOneDecimal(entity.getFileSize()));
            // The background resource depends only on the file type, and it is applied before the
            // status branches run.
            backgroundResId = FileUtil.getFileSelectorResId(entity.getFileType());

            fileBubble.setBackgroundResource(backgroundResId);
            switch (entity.getStatus()) {
                case FINISHED:
                    // An existing entry for this message is switched to false; no new entry is
                    // added.
                    if (animatingMap.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animatingMap.put(chatInformation.getMsgId(), false);
                    }
                    sendingIcon.clearAnimation();
                    sendStatusView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    sendingIcon.setVisibility(View.GONE);
                    statusText = context.getString(R.string.fshare_status_upload_done);
                    statusTextColor = context.getResources().getColor(R.color.c_3);
                    break;
                case FAILED:
                    if (animatingMap.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animatingMap.put(chatInformation.getMsgId(), false);
                    }
                    sendingIcon.clearAnimation();
                    progressBar.setVisibility(View.GONE);
                    // Converts 29 dp to pixels with rounding; for example, a density of 1.5 gives
                    // (int)(43.5 + 0.5) = 44.
                    int left = (int) (29 * context.getResources().getDisplayMetrics().density + 0.5f);
                    appNameView.setPadding(left, 0, 0, 0);
                    sendingIcon.setVisibility(View.GONE);
                    sendStatusView.setVisibility(View.VISIBLE);
                    statusText = context.getString(R.string.fshare_status_fail);
                    statusTextColor = context.getResources().getColor(R.color.c_3);
                    break;
                case PROCESSING:
                    // Shows the percentage as text; a progress of 0 or less resets the bar to 0.
                    startSendAnimation(chatInformation);
                    statusText = entity.getProgress() + "%";
                    statusTextColor = context.getResources().getColor(R.color.c_1);
                    if (entity.getProgress() > 0) {
                        progressBar.setProgress(entity.getProgress());
                    } else {
                        progressBar.setProgress(0);
                    }
                    progressBar.setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                    progressBar.setVisibility(View.VISIBLE);
                    sendingIcon.setVisibility(View.VISIBLE);
                    sendStatusView.setVisibility(View.GONE);
                    break;
                case PENDING:
                    if (animatingMap.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animatingMap.put(chatInformation.getMsgId(), false);
                    }
                    sendingIcon.clearAnimation();
                    sendingIcon.setVisibility(View.GONE);
                    sendStatusView.setVisibility(View.GONE);
                    statusText = context.getString(R.string.fshare_status_pending);
                    statusTextColor = context.getResources().getColor(R.color.c_3);
                    progressBar.setCricleProgressColor(context.getResources().getColor(R.color.c_3));
                    progressBar.setVisibility(View.VISIBLE);
                    // With zero progress, the bar keeps whatever value it already had.
                    if (entity.getProgress() > 0) {
                        progressBar.setProgress(entity.getProgress());
                    }
                    break;
                // Any other status is shown with the upload-done text and no progress bar.
                default:
                    if (animatingMap.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animatingMap.put(chatInformation.getMsgId(), false);
                    }
                    sendingIcon.clearAnimation();
                    statusText = context.getString(R.string.fshare_status_upload_done);
                    statusTextColor = context.getResources().getColor(R.color.c_3);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
            fileStatusView.setText(statusText);
            fileStatusView.setTextColor(statusTextColor);
        }
        loadHeadIcon();
    }

    @Override
    public View wrapView(View convertView) {
        // Always inflates a fresh layout with no parent, replacing the value passed in.
        convertView = LayoutInflater.from(context).inflate(layoutRes, null);
        sendStatusView = convertView.findViewById(R.id.chat_item_get_error);
        sendingIcon = (ImageView) convertView.findViewById(R.id.chat_item_sending_display);
        fileBubble = convertView.findViewById(R.id.chat_item_filebubble);
        fileNameView = (TextView) convertView.findViewById(R.id.chat_item_left_filename);
        fileSizeView = (TextView) convertView.findViewById(R.id.chat_item_left_filesize);
        fileStatusView = (TextView) convertView.findViewById(R.id.chat_item_left_filestatus);
        progressBar = (CircleProgressBar) convertView.findViewById(R.id.chat_item_left_fileprogress);
        appNameView = (TextView) convertView.findViewById(R.id.app_name);
        // Tags the root with this item, so list code can find the item from the view.
        convertView.setTag(this);
        return convertView;
    }

    /**
     * There is no separate bubble or extra view; fileBubble serves as the content view.
     */
    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getContentView() {
        return fileBubble;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
