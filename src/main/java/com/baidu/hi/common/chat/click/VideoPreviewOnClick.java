/*
 * Opens the video preview screen for the tapped message and hands the message over through the
 * static ClusterRegistry.chatInfo field, not through the intent.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.activities.album.PreviewVideoDetails;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.video.download.ClusterRegistry;

/**
 * 视频消息处理
 * <P>
 *     点击处理；
 * </P>
 */
class VideoPreviewOnClick extends BaseChatClickListener {
    VideoPreviewOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        // This is set before the activity starts, and any later tap overwrites it.
        ClusterRegistry.chatInfo = chatInformation;
        Intent intent = new Intent(context, PreviewVideoDetails.class);
        // "self" is the only extra, and it is always false here.
        intent.putExtra("self", false);
        context.startActivity(intent);
    }
}
