package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.CloudFile;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;

import java.io.File;

/**
 * The card of a shared cloud file inside a chat item: its type icon, name and size. A tap opens the
 * file once it is on this device. Subclasses pick the icon of their file type.
 */
public class CloudFileLayout {

    final Context context;
    final BaseChatItem chatItem;

    /**
     * The card's root view, set by initViews; the chat item adds it to its container.
     */
    public View rootLayout;

    ImageView iconView;
    TextView nameView;
    TextView sizeView;

    public CloudFileLayout(Context context, BaseChatItem chatItem) {
        this.context = context;
        this.chatItem = chatItem;
    }

    /**
     * Inflates the card and shows the file's name and size.
     */
    public void initViews(CloudFile cloudFile) {
        rootLayout = LayoutInflater.from(context).inflate(R.layout.chat_item_cloud_file, null);
        iconView = (ImageView) rootLayout.findViewById(R.id.cloud_file_icon);
        nameView = (TextView) rootLayout.findViewById(R.id.cloud_file_name);
        sizeView = (TextView) rootLayout.findViewById(R.id.cloud_file_size);

        iconView.setImageResource(getIconRes());
        nameView.setText(cloudFile.fileName);
        sizeView.setText(formatSize(cloudFile.fileSize));
    }

    /**
     * A tap opens the local copy of the file with a matching app.
     */
    public void initListener(final CloudFile cloudFile) {
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String localPath = TextUtils.isEmpty(cloudFile.fileLocal)
                        ? OpenFileUtil.buildLocalFilePath(cloudFile) : cloudFile.fileLocal;
                if (new File(localPath).exists()) {
                    OpenFileUtil.startActivitySafely(context, OpenFileUtil.createOpenIntent(context, localPath));
                } else {
                    LogUtil.d("CloudFileLayout", "cloud file not on this device: " + localPath);
                }
            }
        });
    }

    /**
     * Icon of the file type.
     */
    int getIconRes() {
        return R.drawable.icon_file_non;
    }

    /**
     * The size is kept as a string in the message; a number of bytes is shown in K/M/G.
     */
    static String formatSize(String fileSize) {
        if (TextUtils.isEmpty(fileSize)) {
            return "";
        }
        try {
            return OpenFileUtil.formatFileSize(Long.parseLong(fileSize.trim()));
        } catch (NumberFormatException e) {
            return fileSize;
        }
    }
}
