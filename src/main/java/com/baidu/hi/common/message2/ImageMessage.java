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
     * Send state the entity is created with: 4 for an image that is sent at once, 5 for one that
     * waits for its file upload (CustomStickerMessage).
     */
    int sendState = 4;

    /**
     * Content (display) type of the entity: 30 for images and stickers, 18 for expressions.
     */
    int contentType = 30;

    /**
     * Extra flag of the entity; 6 unless set.
     */
    private int extraFlag = 6;

    /**
     * Stored as given and used as the text of the image message built in createEntity.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setExtraFlag(int mExtraFlag) {
        extraFlag = mExtraFlag;
    }

    //创建图片消息实体
    @Override
    public MessageChat createEntity() {
        final int chatType = getChatType();
        final long senderId = getSenderId();
        final long receiverId = getReceiverId();

        // The description is the text and imagePath is the label. Types 2 and 6 use the topic
        // builder and 7 the plain one, passing their own type. Any other chat type is built as
        // type 1.
        MessageChat messageChat;
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createTopicMessageWithLabel(senderId, receiverId, description,
                        sendState, 2, 0, contentType, extraFlag, imagePath);
                break;
            case 6:
                messageChat = MessageChat.createTopicMessageWithLabel(senderId, receiverId, description,
                        sendState, 6, 0, contentType, extraFlag, imagePath);
                break;
            case 7:
                messageChat = MessageChat.createMessageWithLabel(senderId, receiverId, description,
                        sendState, 7, 0, contentType, extraFlag, imagePath);
                break;
            default:
                messageChat = MessageChat.createMessageWithLabel(senderId, receiverId, description,
                        sendState, 1, 0, contentType, extraFlag, imagePath);
                break;
        }

        //填充图片宽和高
        String imageKey = ImageLoader2.buildCacheKey(imagePath, 6, receiverId,
                messageChat.getBaseMessageId(), messageChat.getMessageId(),
                messageChat.getSubId(), messageChat.getCutCount());
        // The cache key uses the ids of the entity just created, so it must be built after the
        // factory call. On a cache miss, the image is decoded from the prefixed path and stored in
        // the cache.
        Bitmap image = ImageLoader2.getInstance().getCachedBitmap(imageKey);
        if (image == null) {
            image = ImageUtils.decodeSampledBitmap(UrlPrefixer.prependPrefix6(imagePath), 1);
            ImageLoader2.getInstance().cacheBitmap(imageKey, image);
        }
        // Width and height are set only for a decoded bitmap with positive sides. Otherwise they
        // keep the factory's values.
        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
            messageChat.setImageWidth(image.getWidth());
            messageChat.setImageHeight(image.getHeight());
        }
        return messageChat;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long time) {
        final long senderId = getSenderId();
        ChatInformation chatInformation;
        final int chatType = getChatType();
        // Chat type 7 builds the same record as the default case.
        switch (chatType) {
            case 2:
                chatInformation = MessageLogic.createGroupChatInformation(senderId, time, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createMultiChatInformation(senderId, time, messageChat);
                break;
            case 7:
                chatInformation = MessageLogic.createChatInformation(senderId, time, messageChat);
                break;
            default:
                chatInformation = MessageLogic.createChatInformation(senderId, time, messageChat);
                break;
        }
        return chatInformation;
    }
}
