/*
 * Shows an image the user sent, together with its upload state. wrapView finds the image, a
 * selection overlay, the progress bar and the percent text. bindContent tags the image with a key
 * built from message fields and binds the image. It then sets the progress and error views from
 * sentStatus and loads the head icon.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;

/**
 * 用户自己发送的图片消息 显示实现.
 */
public class RightImageItem extends ChatListAppItem {

    private ImageView imageView;

    private ImageView overlayView;

    private ProgressBar progressBar;

    private TextView progressText;

    /**
     * chat item for right image message.
     *
     * @param context  上下文
     * @param position 位置
     */
    public RightImageItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_right_img;
        type = 3;
    }

    @Override
    public View wrapView(View view) {
        // 为每一个item建立view

        //为item绑定视图
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        //作为传送图消息时的背景本体
        imageView = (ImageView) view.findViewById(R.id.chat_item_right_img);
        //用于盖住本体，提供选择正常样式的作用
        overlayView = (ImageView) view.findViewById(R.id.chat_item_right_img_bg_overlay);
        sendStatusView = view.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        progressBar = (ProgressBar) view.findViewById(R.id.chat_item_right_img_overlay);
        progressText = (TextView) view.findViewById(R.id.chat_item_right_img_progress);
        view.setTag(this);
        return view;
    }


    @Override
    public void bindContent() {
        // 发送项       image
        final String keyString = chatInformation.getFileName() + chatInformation.getBaseMsgId()
                + chatInformation.getMsgKey() + chatInformation.getSubId() + chatInformation.getCutCount();
        // The key joins file name, base message id, message key, sub id and cut count. The same
        // key goes on the image here and on the progress bar with the prefix tag_overlay, which
        // ties both views to this message.
        imageView.setTag(keyString);

        //bind content view begins(ui then thread)
        bindImage(chatInformation, chatInformation.getFileName(), imageView);

        //update upload progress(ui)
        updateUploadProgress(chatInformation, keyString);

        // 加载 head icon
        super.loadHeadIcon();
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getContentView() {
        // The overlay covers the image, so it is returned as both the content view and the extra
        // view.
        return overlayView;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return overlayView;
    }

    /**
     * Must run after wrapView, because every view it touches comes from there, including the
     * inherited sendStatusView and sendingIcon.
     */
    private void updateUploadProgress(ChatInformation info, String keyString) {
        progressBar.setTag("tag_overlay" + keyString); //设置 tag
        // Status 1 sets progress 0, 4 sets progress 5, and 2, 3, 5 and any other status set
        // progress 100. Only status 4 shows the percent text, here 95. Only the default case shows
        // the error view.
        switch (info.sentStatus) {
            case 1:
                sendStatusView.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 100));
                progressText.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 5:
                sendStatusView.setVisibility(View.GONE);
                progressBar.setProgress(100);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 0));
                progressText.setVisibility(View.GONE);
                break;
            case 4:
                sendStatusView.setVisibility(View.GONE);
                progressBar.setProgress(5);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 95));
                progressText.setVisibility(View.VISIBLE);
                break;
            default:
                sendStatusView.setVisibility(View.VISIBLE);
                progressBar.setProgress(100);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 0));
                progressText.setVisibility(View.GONE);
                break;
        }

        // Whatever the status, the sending mark is hidden and the error view is made clickable,
        // even when it is gone.
        sendingIcon.setVisibility(View.GONE); // 不显示发送标记
        sendStatusView.setClickable(true); // 发送错误
    }
}
