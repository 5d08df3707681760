/*
 * An incoming cloud-file row. bindContent parses the message body as XML into a CloudFile and
 * picks a layout class from the file extension. It then swaps that layout into the container. Each
 * bind builds a new layout and replaces the container's children. If the body fails to parse, the
 * container keeps its earlier content.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CloudFile;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * 左边云文件的item
 */
public class LeftCloudFileItem extends BaseContentItem {

    private RelativeLayout cloudFileContainer;

    public LeftCloudFileItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_left_common;
        this.type = 16;
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        loadCloudFile(chatInformation, this);
        updateNameText(chatInformation);
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);

        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        cloudFileContainer = (RelativeLayout) view.findViewById(R.id.common_item);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        // The name is hidden when the view is inflated; updateNameText during bindContent can
        // change that.
        displayName.setVisibility(View.GONE);

        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getContentView() {
        return cloudFileContainer;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    /**
     * 加载云文件
     */
    private void loadCloudFile(final ChatInformation message, final LeftCloudFileItem item) {
        // A null parse result only logs and returns, so the container keeps its previous views.
        CloudFile cloudFile = CloudFile.parseXml(message.getMsgBody());
        if (cloudFile == null) {
            LogUtil.e("ChatListitemLeftCloudFile", "CloudFile.parseXml return null");
            return;
        }
        // The extension is the text after the last dot: "report.pdf" gives "pdf". With no dot,
        // lastIndexOf returns -1 and the whole fileType is used.
        int extensionIndex = cloudFile.fileType.lastIndexOf(".");
        String subString = cloudFile.fileType.substring(extensionIndex + 1);
        int type = OpenFileUtil.getFileTypeIndex(subString);
        // The sender's uid is stored on the file before the layout reads it.
        cloudFile.imid = message.getOppositeUid();
        CloudFileLayout cloudFileLayout = createCloudFileLayout(type);
        LogUtil.d("ChatListitemLeftCloudFile", "cloudfilelayout is " + cloudFileLayout);
        cloudFileLayout.initViews(cloudFile);

        // Removing the old children first leaves exactly one layout in the container.
        item.cloudFileContainer.removeAllViews();
        item.cloudFileContainer.addView(cloudFileLayout.rootLayout);
        // Listeners are attached only after the layout's root is in the container.
        cloudFileLayout.initListener(cloudFile);

    }

    /**
     * Index 0 maps to doc, 1 to image, 2 to music and 3 to movie, as OpenFileUtil.getFileTypeIndex counts. -1 and any other index fall back
     * to the generic layout.
     */
    private CloudFileLayout createCloudFileLayout(int type) {
        CloudFileLayout layout;
        // Every call creates a new layout bound to this item; nothing is reused.
        switch (type) {
            case 0:
                layout = new CloudDocFileItem(context, this);
                break;
            case 1:
                layout = new CloudImageFileItem(context, this);
                break;
            case 2:
                layout = new CloudMusicFileItem(context, this);
                break;
            case 3:
                layout = new CloudMovieFileItem(context, this);
                break;
            case -1:
            default:
                layout = new CloudFileLayout(context, this);
                break;

        }
        return layout;
    }
}
