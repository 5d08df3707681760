/*
 * Shows a cloud file the user sent. bindContent loads the head icon and parses the message body
 * XML into a CloudFile. It then picks a layout subclass from the file extension and swaps it into
 * the common container. wrapView must run first so the container exists.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CloudFile;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * 用户自己发送的云文件消息 显示实现.
 */
public class RightCloudFileItem extends ChatListAppItem {

    private RelativeLayout commonLayout;

    /**
     * chat item for right file message.
     *
     * @param context
     * @param position
     */
    public RightCloudFileItem(Context context, int position, ChatListView myChatListView) {
        super(context, position, myChatListView);
        // A generic common layout is used here; the file-specific part is added at bind time.
        layoutRes = R.layout.chat_listitem_right_common;
        type = 22;
    }

    @Override
    public void bindContent() {
        // 发送项       云文件
        // 加载 head icon
        loadHeadIcon();

        //bind content view begins
        bindCloudFile(chatInformation, this);
    }

    @Override
    public View wrapView(View view) {
        //为item绑定视图
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        // The container only gets children in bindCloudFile.
        commonLayout = (RelativeLayout) view.findViewById(R.id.common_item);
        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getContentView() {
        return commonLayout;
    }

    @Override
    public View getErrorIndicator() {
        return null;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    private void bindCloudFile(ChatInformation chatInfo, RightCloudFileItem rightCloudFileItem) {
        final CloudFile cloudFile = CloudFile.parseXml(chatInfo.getMsgBody());
        // When parsing fails, only an error is logged and the container keeps whatever it already
        // held.
        if (cloudFile == null) {
            LogUtil.e("ChatListitemRightCloudFile", "CloudFile.parseXml return null");
        } else {
            // The extension is the text after the last dot, so "report.pdf" gives "pdf". A name
            // with no dot is passed whole, because lastIndexOf returns -1.
            final int fileType = OpenFileUtil.getFileTypeIndex(
                    cloudFile.fileType.substring(cloudFile.fileType.lastIndexOf(".") + 1));
            // The file is stamped with the current account's imid before initViews and
            // initListener receive it.
            cloudFile.imid = AccountUtil.getInstance().getImid();
            CloudFileLayout cloudFileLayout = createCloudFileLayout(fileType);
            LogUtil.d("ChatListitemRightCloudFile", "cloudfilelayout is " + cloudFileLayout);
            // Views are initialized before the root is added, and the listener is attached
            // afterwards. removeAllViews keeps exactly one file layout in the container.
            cloudFileLayout.initViews(cloudFile);
            rightCloudFileItem.commonLayout.removeAllViews();
            rightCloudFileItem.commonLayout.addView(cloudFileLayout.rootLayout);
            cloudFileLayout.initListener(cloudFile);
        }
    }

    /**
     * Index 0 maps to doc, 1 to image, 2 to music and 3 to movie, as OpenFileUtil.getFileTypeIndex counts. Both -1 and any other value get
     * the generic layout.
     */
    private CloudFileLayout createCloudFileLayout(int fileType) {
        CloudFileLayout cloudFileLayout;
        switch (fileType) {
            case -1:
                cloudFileLayout = new CloudFileLayout(context, this);
                break;
            case 0:
                cloudFileLayout = new CloudDocFileItem(context, this);
                break;
            case 1:
                cloudFileLayout = new CloudImageFileItem(context, this);
                break;
            case 2:
                cloudFileLayout = new CloudMusicFileItem(context, this);
                break;
            case 3:
                cloudFileLayout = new CloudMovieFileItem(context, this);
                break;
            default:
                cloudFileLayout = new CloudFileLayout(context, this);
                break;
        }
        return cloudFileLayout;
    }

}
