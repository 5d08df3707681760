/*
 * Unlike the other listeners, it installs its handlers when execute() is called, and only on
 * RightVideoListItem rows. A thumbnail tap opens the video preview when no download cluster
 * exists, when the cluster's type is 0, or when its type is 1 and its state is 1 or 3. A tap on
 * the cancel view cancels the message's cluster if there is one. The preview screen gets the
 * message through the static ClusterRegistry.chatInfo rather than through intent extras.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.activities.album.PreviewVideoDetails;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.RightVideoListItem;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;

/**
 * 小视频点击监听
 */
public class VideoClickAction extends ChatItemClickBase {

    VideoClickAction (final Context context, final BaseChatItem item) {
        super(context, item);
    }

    @Override
    public void execute() {
        // Other item types get no listeners from this action.
        if(listItem instanceof RightVideoListItem) {
            ((RightVideoListItem)listItem).getVideoThumbView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(chatInformation.getMsgId(), chatInformation.getMsgType());
                    if(transactionCluster == null ||
                            ((transactionCluster.getType() == 1) && (transactionCluster.getState() == 3)) ||
                            ((transactionCluster.getType() == 1)
                                    && (transactionCluster.getState() == 1)) ||
                            ((transactionCluster.getType() == 0)) ) {

                        // The static is set before startActivity so the preview screen can read
                        // the message when it starts.
                        ClusterRegistry.chatInfo = chatInformation;
                        Intent intent = new Intent(context, PreviewVideoDetails.class);
                        intent.putExtra("self", true);
                        context.startActivity(intent);
                    }
                }
            });

            ((RightVideoListItem)listItem).getCancelView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransactionCluster cluster = ClusterRegistry.getInstance().getDownloadCluster(chatInformation.msgId, chatInformation.msgType);
                    // With no registered cluster there is nothing to cancel and the tap is
                    // ignored.
                    if(cluster != null) {
                        cluster.cancel();
                    }
                }
            });
        }
    }
}
