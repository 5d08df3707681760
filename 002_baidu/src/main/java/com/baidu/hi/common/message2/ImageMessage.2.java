package com.baidu.hi.common.message2;

import android.graphics.Bitmap;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.UrlPrefixer;

/**
 * 图片消息
 */
public class ImageMessage extends BaseMessage {

    /**
     * 描述信息
     */
    private String description;

    /**
     * 图片本地路径
     */
    private String imagePath;

    /**
     * Stored as given and used as the text of the image message built in createEntity.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Types 2 and 6 use the topic builder and 7 the plain one, passing their own type. Any
        // other chat type is built as type 1.
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createTopicMessageWithLabel(senderId,
                        receiverId, description, 4, 2,
                        0, 30, 6, imagePath);
                break;
            case 6:
                messageChat = MessageChat.createTopicMessageWithLabel(senderId,
                        receiverId, description, 4, 6,
                        0, 30, 6, imagePath);
                break;
            case 7:
                messageChat = MessageChat.createMessageWithLabel(senderId,
                        receiverId, description, 4, 7,
                        0, 30, 6, imagePath);
                break;
            default:
                messageChat = MessageChat.createMessageWithLabel(senderId,
                        receiverId, description, 4, 1,
                        0, 30, 6, imagePath);
                break;
        }
        // The cache key uses the message ids, so it can only be built after the entity exists.
        String imageCacheId = ImageLoader2.buildCacheKey(imagePath,
                6, receiverId,
                messageChat.getBaseMessageId(),
                messageChat.getMessageId(),
                messageChat.getSubId(),
                messageChat.getCutCount());
        //获取高清图来计算宽高
        Bitmap bitmap = ImageLoader2.getInstance().getCachedBitmap(imageCacheId);
        // On a cache miss the image is read from its local path and the result is cached, even
        // when it is null.
        if (bitmap == null) {
            bitmap = ImageUtils.decodeSampledBitmap(UrlPrefixer.prependPrefix6(imagePath), 1);
            ImageLoader2.getInstance().cacheBitmap(imageCacheId, bitmap);
        }
        // Width and height are set only for a decoded bitmap with positive sides. Otherwise the
        // entity keeps whatever size it was created with.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            messageChat.setImageWidth(bitmap.getWidth());
            messageChat.setImageHeight(bitmap.getHeight());
        }
        return messageChat;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long requestId) {
        ChatInformation chatInformation;
        long senderId = getSenderId();
        int chatType = getChatType();
        // Type 7 and any unknown type both get a single-chat ChatInformation.
        switch (chatType) {
            case 2:
                chatInformation = MessageLogic.createGroupChatInformation(senderId, requestId, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createTopicChatInformation(senderId, requestId, messageChat);
                break;
            case 7:
                chatInformation = MessageLogic.createSingleChatInformation(senderId, requestId, messageChat);
                break;
            default:
                chatInformation = MessageLogic.createSingleChatInformation(senderId, requestId, messageChat);
                break;
        }
        return chatInformation;
    }

}
