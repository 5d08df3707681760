/*
 * Turns chat-screen actions into outgoing message objects and reports their results back to the
 * screen. Each send method checks its input and builds a BaseMessage subtype. It stamps that
 * message with the current user's imid as sender and with the current chatId and chatType as
 * receiver, then hands it to the shared MessageSenderManager through the MessageSenderView calls.
 * The same chatId and chatType pair filters the send callbacks, so only results for the open chat
 * reach the ChatViewCallback, and most of them run on the UI thread. Call setChatInfo before
 * attach, since attach passes the pair to setChat, and call detach to unregister and release the
 * sender.
 */
package com.baidu.hi.common.message;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.BosFileMessage;
import com.baidu.hi.common.message2.CustomStickerMessage;
import com.baidu.hi.common.message2.ExpressionMessage;
import com.baidu.hi.common.message2.FileMessageSender;
import com.baidu.hi.common.message2.ImageMessage;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.common.message2.LocationMessageSender;
import com.baidu.hi.common.message2.ShareMessageSender;
import com.baidu.hi.common.message2.ShareNoteMessageSender;
import com.baidu.hi.common.message2.ShareTodoMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.common.message2.TodoMessage;
import com.baidu.hi.common.message2.VCardMessageSender;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.entity.LocationEntity;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.ShareNoteEntity;
import com.baidu.hi.entity.ShareTodoEntity;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.location.BaiduLocationMap;
import com.baidu.hi.location.LocationMapApi;
import com.baidu.hi.location.geo.MapNavigator;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MessageSenderPresenter implements MsgSendListener, ActiveCenterConfig {
    /**
     * Screen callback; its getActivity() supplies the Activity used for UI-thread posting and for
     * building reply senders.
     */
    final ChatViewCallback view;
    /**
     * Taken once from MessageSenderManager.getInstance() in the constructor; every message built
     * here is sent through it.
     */
    final MessageSenderView messageSender;

    /**
     * Current conversation, zero until setChatInfo runs. It is the receiver of every message built
     * here and the filter that drops callbacks for other chats.
     */
    long chatId;
    int chatType;

    //我的id:
    final long myImid;

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public int getChatType() {
        return chatType;
    }

    /**
     * The logged-in user is dereferenced at once, so a user must already be present in AccountUtil
     * when the presenter is built.
     */
    public MessageSenderPresenter(ChatViewCallback view) {
        this.view = view;
        this.myImid = AccountUtil.getInstance().getNowUser().imid;
        this.messageSender = MessageSenderManager.getInstance();
    }

    /**
     * Order matters here. The transaction listener is added first, then setChat receives the pair
     * stored by setChatInfo, then sendCustomMessage registers this presenter as the
     * MsgSendListener. Calling attach before setChatInfo hands setChat the default zeros.
     */
    public void attach() {
        TransactionChannelLogic.getInstance().addEventListener(this);
        messageSender.setChat(chatId, chatType);
        messageSender.sendCustomMessage(this);
    }

    /**
     * Undoes attach by removing the transaction listener and releasing the shared sender, so pair
     * each attach with one detach.
     */
    public void detach() {
        TransactionChannelLogic.getInstance().removeEventListener(this);
        messageSender.release();
    }

    /**
     * Only stores the pair. A change made after attach affects routing and callback filtering here
     * but is not passed on to setChat.
     */
    public void setChatInfo(long chatId, int chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /**
     * 重发失败消息
     *
     * @param chatInfo 消息内容
     */
    public void sendFailMessage(ChatInformation chatInfo) {
        if (chatInfo == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendFailMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendFailMessage: " + chatInfo.toString());
        final int msgType = chatInfo.getDisplayMsgType();
        BaseMessage message = null;
        switch (msgType) {
            case 2:
                message = new TextMessageSender();
                break;
            case 3:
                ImageMessageSender imageMessageSender = new ImageMessageSender();
                // On resend the image data comes from reused ChatInformation fields: the
                // full-image md5 from the shared title, its size from the server time, the new md5
                // from the file name and the source path from the at-content.
                String fullMd5 = chatInfo.getSharedTitle();
                long fullSize = chatInfo.getServerTime();
                String newMd5 = chatInfo.getFileName();
                String sourcePath = chatInfo.getAtContent();
                // Compression is skipped when there is no source path or when the source path
                // equals the new md5 ignoring case. For example, sourcePath "ABC" with newMd5
                // "abc" resends uncompressed. Otherwise the sender recompresses from the source
                // path, using newMd5 as the thumbnail md5.
                if (TextUtils.isEmpty(sourcePath) || sourcePath.equalsIgnoreCase(newMd5)) {
                    imageMessageSender.setCompressing(false);
                } else {
                    imageMessageSender.setCompressing(true);
                    imageMessageSender.setSourcePath(sourcePath);
                    imageMessageSender.setThumbMd5(newMd5);
                }
                // The full-image flag is set only when the md5 is non-empty and the size is
                // positive; a size of 0 leaves it unset.
                if (!TextUtils.isEmpty(fullMd5) && fullSize > 0L) {
                    imageMessageSender.setFullImage(true);
                    imageMessageSender.setFullMd5(fullMd5);
                    imageMessageSender.setFullSize(fullSize);
                }
                imageMessageSender.setNeedWaitingFileTransfer(true);
                message = imageMessageSender;
                break;
            case 36:
                message = new FileMessageSender();
                break;
            case 55:
                message = new TextMessageSender();
                message.setReceipt(true);
                break;
            case 56:
                message = new FileMessageSender();
                message.setReceipt(true);
                break;
            case 34:
                message = new TodoMessage();
                message.setNeedWaitingFileTransfer(true);
                break;
            case 46:
                message = new VideoMessage();
                message.setNeedWaitingFileTransfer(true);
                break;
            case 18:
                message = new ExpressionMessage();
                break;
            case 38:
                message = new BosFileMessage();
                message.setNeedWaitingFileTransfer(true);
                break;
            case 72:
                LocationMessageSender mlocationMessageSender = new LocationMessageSender();
                // The location is parsed back from the stored message content, not taken from a
                // live LocationEntity.
                mlocationMessageSender.setLocation(LocationEntity.fromMessage(chatInfo.getMessageContent()));
                message = mlocationMessageSender;
                break;
            case 14:
                message = new ShareMessageSender();
                break;
            case 61:
                // Only session type 3 is resent; any other session type returns without sending or
                // logging.
                if (chatInfo.getSessionType() == 3L) {
                    ShareTodoMessageSender todoMessageSender = new ShareTodoMessageSender();
                    todoMessageSender.setShareTodo(ShareTodoEntity.fromMessage(chatInfo.getMessageContent()));
                    message = todoMessageSender;
                } else {
                    return;
                }
                break;
            case 30:
                // Display image type 6 resends as a plain ImageMessage that does not wait for file
                // transfer. Every other value resends as a CustomStickerMessage that does wait.
                if (chatInfo.getDisplayImageType() == 6) {
                    message = new ImageMessage();
                } else {
                    message = new CustomStickerMessage();
                    message.setNeedWaitingFileTransfer(true);
                }
                break;
            case 70:
                if (chatInfo.getSessionType() == 1L) {
                    ShareNoteMessageSender sender = new ShareNoteMessageSender();
                    sender.setShareNote(ShareNoteEntity.fromMessage(chatInfo.getMessageContent()));
                    message = sender;
                } else {
                    return;
                }
                break;
            case 28:
                // getShareMessage() is dereferenced directly, so a type-28 record must carry a
                // ShareMessage. Image and system-image content goes back as an uncompressed image;
                // any other content type is sent as a vCard.
                ShareMessage shareMessage = chatInfo.getShareMessage();
                ContentType contentType = shareMessage.getContentType();
                if (contentType == ContentType.IMAGE || contentType == ContentType.SYS_IMAGE) {
                    ImageMessageSender imageSender = new ImageMessageSender();
                    imageSender.setCompressing(false);
                    imageSender.setNeedWaitingFileTransfer(true);
                    message = imageSender;
                } else {
                    message = new VCardMessageSender();
                }
                break;
            default:
                LogUtil.e("MsgSenderPresenterImpl", "sendFailMessage not support!" + msgType);
                return;
        }
        // This block is shared by every case. The stored record is attached, and sender and
        // receiver come from this presenter, so a resend goes to the currently open chat.
        message.setChatInformation(chatInfo);
        message.setSenderId(myImid);
        message.setReceiverId(chatId);
        message.setChatType(chatType);
        messageSender.sendUnitMessage(message);
    }

    /**
     * 发送分享消息
     */
    public void sendShareMessage(ShareMessage shareMessage) {
        if (shareMessage == null) {
            LogUtil.e("MsgSenderPresenterImpl", "shareMessage is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", shareMessage.toString());

        // The share message is passed on unchanged, with routing taken from the current chat.
        ShareMessageSender shareMessageSender = new ShareMessageSender();
        shareMessageSender.setShareMessage(shareMessage);
        shareMessageSender.setSenderId(myImid);
        shareMessageSender.setReceiverId(chatId);
        shareMessageSender.setChatType(chatType);
        messageSender.sendAndStore(shareMessageSender);
    }

    /**
     * location must be non-null and is changed in place. The static map image URL is set first,
     * and the share URL is set once the asynchronous request answers.
     */
    public void sendLocation(LocationEntity location) {
        location.setImgUrl(MapNavigator.getInstance().buildStaticMapUrl(location.getLatitude(), location.getLongitude()));
        LogUtil.d("MsgSenderPresenterImpl", "sendLocationMessage "
                + chatId + "|" + chatType + "|" + location.toString());
        // The message is sent only from a callback, so it leaves after the share-URL request
        // completes. chatId and chatType are read when the callback runs, not when sendLocation
        // was called.
        new BaiduLocationMap(HiApplication.context).requestLocationShareUrl(new LatLng(location.getLatitude(), location.getLongitude()),
                location.getName(), location.getAddress(), new LocationMapApi.ShareUrlCallback() {
                    @Override
                    public void onShareUrl(String locationUrl) {
                        location.setLocationUrl(locationUrl);
                        LocationMessageSender newMessageSender = new LocationMessageSender();
                        newMessageSender.setLocation(location);
                        newMessageSender.setSenderId(myImid);
                        newMessageSender.setReceiverId(chatId);
                        newMessageSender.setChatType(chatType);
                        messageSender.sendAndStore(newMessageSender);
                    }

                    @Override
                    public void onShareUrlFailed() {
                        // On failure the location is still sent, with an empty location URL.
                        location.setLocationUrl("");
                        LocationMessageSender newMessageSender = new LocationMessageSender();
                        newMessageSender.setLocation(location);
                        newMessageSender.setSenderId(myImid);
                        newMessageSender.setReceiverId(chatId);
                        newMessageSender.setChatType(chatType);
                        messageSender.sendAndStore(newMessageSender);
                    }
                });
    }

    /**
     * Empty text is rejected; isReceipt and needResend reach the sender unchanged.
     */
    public void sendText(String message, boolean isReceipt, boolean needResend) {
        if (StringUtil.isEmpty(message)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendNormalMessage message is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendNormalMessage "
                + chatId + "|" + chatType + "|" + message + "|" + isReceipt + "|" + needResend);
        TextMessageSender textMessageSender = new TextMessageSender();
        textMessageSender.setMessage(message);
        textMessageSender.setNeedResend(needResend);
        textMessageSender.setReceipt(isReceipt);
        textMessageSender.setSenderId(myImid);
        textMessageSender.setReceiverId(chatId);
        textMessageSender.setChatType(chatType);
        messageSender.sendAndStore(textMessageSender);
    }

    //message, verifyResponse将被转换为Message类型
    public void sendVerifiedMessage(ChatInformation message, VerifyResponse verifyResponse) {
        // Both arguments are required. The existing record is sent again with the verify response
        // through sendSingleUnit, not through the sendAndStore used for new messages.
        if (message != null && verifyResponse != null) {
            LogUtil.d("MsgSenderPresenterImpl", "sendMessageWithVerifyCode " + message.toString());
            TextMessageSender textMessageSender = new TextMessageSender();
            textMessageSender.setChatInformation(message);
            textMessageSender.setVerifyResponse(verifyResponse);
            textMessageSender.setSenderId(myImid);
            textMessageSender.setReceiverId(chatId);
            textMessageSender.setChatType(chatType);
            messageSender.sendSingleUnit(textMessageSender);
        } else {
            LogUtil.e("MsgSenderPresenterImpl", "sendMessageWithVerifyCode arguments is null.");
        }
    }

    /**
     * Builds a reply as a FileMessageSender bound to the screen's Activity. The reply text goes
     * into setFileName and the quoted record into setChatInfo. A null chatInfo or empty reply text
     * is rejected.
     */
    public void sendReply(ChatInformation chatInfo, String replyContent, boolean isReceipt, boolean needResend) {
        if (chatInfo == null || StringUtil.isEmpty(replyContent)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendReplyMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl",
                "ReplyMsg::sendReplyMessage msgType: " + chatInfo.getMsgType() + " displayName: " + chatInfo.getDisplayName()
                        + " displayMsgType: " + chatInfo.getDisplayMsgType() + " displayMsg: " + chatInfo.getDisplayMsg());
        final Activity activity = view.getActivity();
        BaseMessage message = new FileMessageSender(activity);
        FileMessageSender sender = ((FileMessageSender) message);
        sender.setFileName(replyContent);
        sender.setChatInfo(chatInfo);
        sender.setReceipt(isReceipt);
        sender.setSenderId(myImid);
        sender.setReceiverId(chatId);
        sender.setChatType(chatType);
        sender.setNeedResend(needResend);

        messageSender.sendAndStore(sender);
    }

    public void sendExpression(String description, String resId) {
        // Both values must be non-empty; resId becomes the image path of the ExpressionMessage.
        if (TextUtils.isEmpty(description) || TextUtils.isEmpty(resId)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendExpressionMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendExpressionMessage: " + description + "|" + resId);
        ExpressionMessage message = new ExpressionMessage();
        message.setDescription(description);
        message.setImagePath(resId);
        message.setSenderId(myImid);
        message.setReceiverId(chatId);
        message.setChatType(chatType);
        messageSender.sendAndStore(message);
    }

    public void sendSticker(String description, String resId) {
        // Same checks as sendExpression, but the result is an ImageMessage.
        if (TextUtils.isEmpty(description) || TextUtils.isEmpty(resId)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendStickerMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendStickerMessage: " + description + "|" + resId);
        ImageMessage message = new ImageMessage();
        message.setDescription(description);
        message.setImagePath(resId);
        message.setSenderId(myImid);
        message.setReceiverId(chatId);
        message.setChatType(chatType);
        messageSender.sendAndStore(message);
    }

    //自定义表情
    public void sendCustomSticker(CustomEmotion entity) {
        if (entity == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendCustomStickerMessage obj is null.");
            return;
        }

        String description = MessageChat.FACE_LABEL;
        // The image path is the md5 plus an extension, falling back to gif when the type is empty.
        // For example, md5 "ab12" with type "png" gives "ab12.png", and with no type it gives
        // "ab12.gif".
        String imagePath = entity.getMd5() + "." + (TextUtils.isEmpty(entity.getType()) ? "gif" : entity.getType());
        // Kind 1 maps to extra flag 6; any other kind maps to 9.
        int imageType = entity.getKind() == 1 ? 6 : 9;
        if (TextUtils.isEmpty(description) || TextUtils.isEmpty(imagePath)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendCustomStickerMessage arguments is null.");
            return;
        }

        LogUtil.d("MsgSenderPresenterImpl", "sendCustomStickerMessage: " + description + "|" + imageType + "|" + imagePath);
        CustomStickerMessage message = new CustomStickerMessage();
        message.setNeedWaitingFileTransfer(true);
        message.setDescription(description);
        message.setImagePath(imagePath);
        message.setExtraFlag(imageType);
        message.setSenderId(myImid);
        message.setReceiverId(chatId);
        message.setChatType(chatType);
        messageSender.sendAndStore(message);
    }

    //发送图片
    public void sendImage(String imageMd5, int width, int height) {
        // imageMd5 must be non-empty. The image is sent uncompressed under that md5 with the given
        // size and waits for file transfer.
        if (TextUtils.isEmpty(imageMd5)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendImageMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendImageMessage Img imageMd5: " + imageMd5);
        ImageMessageSender imgMessageSender = new ImageMessageSender();
        imgMessageSender.setNeedWaitingFileTransfer(true);
        imgMessageSender.setCompressing(false);
        imgMessageSender.setNewMd5(imageMd5);
        imgMessageSender.setImageHeight(height);
        imgMessageSender.setImageWidth(width);
        imgMessageSender.setSenderId(myImid);
        imgMessageSender.setReceiverId(chatId);
        imgMessageSender.setChatType(chatType);
        messageSender.sendAndStore(imgMessageSender);
    }

    @Override
    public void sendSingleImageMessage(MsgSendExtra event) {
        // A null event or an empty image path is rejected before sendImage runs.
        if (event == null || TextUtils.isEmpty(event.getImagePath())) {
            LogUtil.e("MsgSenderPresenterImpl", "sendSingleImageMessage event is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendSingleImageMessage");
        sendImage(event.getImagePath(), event.getUploadProgress(), event.getTotalCount());
    }


    //发送多张图片
    @Override
    public void sendMultiImageMessage(MsgSendExtra event) {
        // Rejects a null event or a null or empty photo array.
        if (event == null || event.getPhotos() == null || event.getPhotos().length == 0) {
            LogUtil.e("MsgSenderPresenterImpl", "sendMultiImageMessage event is null.");
            return;
        }
        List<BaseMessage> messages = new ArrayList<>();
        for (Photo photo : event.getPhotos()) {
            // Only checked photos become messages, each compressed from its own path. If none is
            // checked, sendBatch receives an empty list.
            if (photo.isChecked) {
                String filePath = photo.photoPath;
                boolean isFullImage = photo.isFullImage;
                ImageMessageSender imageMessageSender = new ImageMessageSender();
                imageMessageSender.setNeedWaitingFileTransfer(true);
                imageMessageSender.setCompressing(true);
                imageMessageSender.setFullImage(isFullImage);
                imageMessageSender.setSourcePath(filePath);
                imageMessageSender.setSenderId(myImid);
                imageMessageSender.setReceiverId(chatId);
                imageMessageSender.setChatType(chatType);
                messages.add(imageMessageSender);
            }
        }
        // The whole selection goes in one sendBatch call rather than one send per image.
        messageSender.sendBatch(messages);
    }

    //发送多个文件
    @Override
    public void sendMultiFileMessage(MsgSendExtra event) {
        if (event == null || event.getImageUrls() == null || event.getImageUrls().size() <= 0) {
            LogUtil.e("MsgSenderPresenterImpl", "sendMultiFileMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendMultiFileMessage size: " + event.getImageUrls().size());
        List<BaseMessage> messages = new ArrayList<>();
        // Each URL becomes one BosFileMessage, in list order; duplicate URLs are not filtered.
        for (String url : event.getImageUrls()) {
            BosFileMessage bosFileMessage = new BosFileMessage();
            bosFileMessage.setNeedWaitingFileTransfer(true);
            bosFileMessage.setFilePath(url);
            bosFileMessage.setSenderId(myImid);
            bosFileMessage.setReceiverId(chatId);
            bosFileMessage.setChatType(chatType);
            messages.add(bosFileMessage);
        }
        messageSender.sendBatch(messages);
    }

    //发送代办
    @Override
    public void sendTodoMessage(MsgSendExtra event) {
        if (event == null || event.getOaTask() == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendTodoMessage arguments is null.");
            return;
        }
        OATask task = event.getOaTask();
        LogUtil.d("MsgSenderPresenterImpl", "sendTodoMessage task: " + task.toString());
        TodoMessage todoMessageSender = new TodoMessage();
        todoMessageSender.setNeedWaitingFileTransfer(true);
        todoMessageSender.setTask(task);
        todoMessageSender.setSenderId(myImid);
        todoMessageSender.setReceiverId(chatId);
        todoMessageSender.setChatType(chatType);
        messageSender.sendAndStore(todoMessageSender);
    }

    @Override
    public void sendVideoMessage(MsgSendExtra event) {
        // Requires a VideoEntity, which is sent as a VideoMessage that waits for file transfer.
        if (event == null || event.getVideoEntity() == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendVideoMessage arguments is null.");
            return;
        }
        VideoEntity video = event.getVideoEntity();
        LogUtil.d("MsgSenderPresenterImpl", "sendVideoMessage task: " + video.toString());
        VideoMessage videoMessage = new VideoMessage();
        videoMessage.setNeedWaitingFileTransfer(true);
        videoMessage.setVideoEntity(video);
        videoMessage.setSenderId(myImid);
        videoMessage.setReceiverId(chatId);
        videoMessage.setChatType(chatType);
        messageSender.sendAndStore(videoMessage);
    }

    @Override
    public void onError(int chatId, int chatType, String groupName) {
        //不处理
    }

    @Override
    public void onSendFinish(final BaseMessage message) {
        long chatId = message.getReceiverId();
        int chatType = message.getChatType();
        // Results for other chats are only logged. For the open chat the work is posted to the UI
        // thread, where Android view changes must run. There the record's rich content is parsed
        // when present and the record is appended to the list.
        if (chatId == this.chatId && chatType == this.chatType) {
            view.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatInformation information = message.getChatInformation();
                    if (information != null) {
                        information.parseRichContent(HiApplication.context);
                    }
                    // insertItemIntoEnd is called even when the record is null.
                    view.insertItemIntoEnd(information);

                    // The FileMessageSender from sendReply matches both checks, so it hides the
                    // reply bar and clears the input. A TextMessageSender only clears the input.
                    if (message instanceof FileMessageSender) {
                        view.dismissReplyMsgView();
                    }
                    if (message instanceof TextMessageSender ||
                            message instanceof FileMessageSender) {
                        view.clearEditText();
                    }
                }
            });
        } else {
            LogUtil.d("MsgSenderPresenterImpl", "1. it is not current chat message. cur:"
                    + this.chatId + "|" + this.chatType + " msg:" + chatId + "|" + chatType);
        }
    }

    @Override
    public void onUploadUrl(BaseMessage message, String imageMd5) {
        long chatId = message.getReceiverId();
        int chatType = message.getChatType();
        // Builds a suffix by concatenating, as text, the record's base message id, message key,
        // sub id and cut count. For example, values 10, 5, 0 and 1 give "10501". The suffix is
        // appended to both the md5 and the file name passed to uploadImageThumbnail. Unlike the
        // other chat callbacks, this one runs on the calling thread.
        if (chatId == this.chatId && chatType == this.chatType) {
            ChatInformation information = message.getChatInformation();
            String msgKey = "";
            msgKey += information.getBaseMsgId();
            msgKey += information.getMsgKey();
            msgKey += information.getSubId();
            msgKey += information.getCutCount();
            view.uploadImageThumbnail(imageMd5 + msgKey, information.getFileName() + msgKey);
        } else {
            LogUtil.d("MsgSenderPresenterImpl", "3. it is not current chat message. cur:"
                    + this.chatId + "|" + this.chatType + " msg:" + chatId + "|" + chatType);
        }
    }

    @Override
    public void uploadImageProgress(final int progress, final String path) {
        // No chat filter here: every progress update is posted to the UI thread with its path.
        view.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.uploadImageProgress(progress, path);
            }
        });
    }

    @Override
    public void onSendError(final BaseMessage message) {
        final long chatId = message.getReceiverId();
        final int chatType = message.getChatType();
        // For the open chat the failed record goes to updateMessageStatus on the UI thread;
        // results for other chats are only logged.
        if (chatId == this.chatId && chatType == this.chatType) {
            view.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.updateMessageStatus(message.getChatInformation());
                }
            });
        } else {
            LogUtil.d("MsgSenderPresenterImpl", "2. it is not current chat message. cur:"
                    + this.chatId + "|" + this.chatType + " msg:" + chatId + "|" + chatType);
        }
    }
}
