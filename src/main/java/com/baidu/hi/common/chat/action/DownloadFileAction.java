/*
 * Opens the in-app share flow for the file behind a share file or video message. onClick picks the
 * file id and flags by message type; sendFile then chooses the owning id and an optional forward
 * id for ShareToOtherPlatformUtil.openHiAppShare.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;

/**
 * 分享
 */
public class DownloadFileAction implements ChatClickAction {

    private final Context context;
    private final ChatInformation chatInformation;

    public DownloadFileAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // Share files never pass the forward flag; message types other than share file and video
        // have no effect.
        if (chatInformation.isShareFileType()) {
            sendFile(chatInformation.getFileShareFile().fileId,
                    chatInformation.oppositeUid, false, chatInformation.isEmojiMsg(), chatInformation.isGroupOrTopic(), chatInformation.getOppositeOwner());
        } else if (chatInformation.isVideoEntityType()) {
            // Display types 44 and 45 are passed as emoji, which changes the id chosen in
            // one-to-one chats.
            if (chatInformation.getDisplayMsgType() == 45 || chatInformation.displayMsgType == 44) {
                sendFile(chatInformation.getVideoEntity().fid,
                        chatInformation.oppositeUid, true, true, chatInformation.isGroupOrTopic(), chatInformation.getOppositeOwner());
            } else {
                sendFile(chatInformation.getVideoEntity().fid,
                        chatInformation.oppositeUid, true, false, chatInformation.isGroupOrTopic(), chatInformation.getOppositeOwner());
            }

        }
    }

    private void sendFile(final String fileId, final long imOppsiteId, boolean needForward, final boolean
            isEmoji, boolean isGroup, long oppsiteOwner) {
        // Group or topic chats use the opposite owner; otherwise emoji files use the chat
        // partner's uid and all others the account's own imid.
        long imid = 0;
        if (isGroup) {
            imid = oppsiteOwner;
        } else {
            if (isEmoji) {
                imid = imOppsiteId;
            } else {
                imid = AccountUtil.getInstance().getImid();
            }
        }
        // Only videos in group chats pass the partner uid as forward id: owner 900 and uid 123
        // give "900" and "123"; every other case passes null.
        ShareToOtherPlatformUtil.openHiAppShare(context, fileId, String.valueOf(imid), (needForward && isGroup) ? "" + imOppsiteId : null);
    }

}
