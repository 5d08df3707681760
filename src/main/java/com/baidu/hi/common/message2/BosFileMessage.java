/*
 * Builds the stored message and chat record for a file message, either a new upload from a local
 * path or a forward of an already finished share file. createEntity picks the source, and a set
 * share file wins over the path. Each branch builds a fresh FShareFile aimed at this message's
 * receiver and chat type, with the current account as uploader. createChatInformation then links
 * the record's file back to the record key.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.FileUtil;

public class BosFileMessage extends BaseMessage {

    private long fromImid;
    private int fromType;
    private String filePath;
    /**
     * When set, createEntity forwards this file and ignores filePath.
     */
    private FShareFile shareFile;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setShareFile(FShareFile shareFile) {
        this.shareFile = shareFile;
    }

    public long getFromImid() {
        return fromImid;
    }

    public void setFromImid(long fromImid) {
        this.fromImid = fromImid;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    /**
     * 待上传的BOS文件实例.
     *
     * @param fileObjectKey 文件路径
     * @return 文件实例
     */
    private FShareFile buildUploadFile(String fileObjectKey) {
        final int chatType = getChatType();
        final long receiverId = getReceiverId();

        // The path doubles as the file path, and the name, the type from its extension and the
        // size are all read from it; the file starts in PROCESSING state because it still needs
        // uploading.
        FShareFile fShareFile = new FShareFile();
        fShareFile.filePath = fileObjectKey;

        fShareFile.fileName = FileUtil.getFileNameWithExtension(fileObjectKey);
        fShareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileObjectKey));
        fShareFile.loadType = FILE_LOAD_TYPE.UPLOAD;
        fShareFile.fileSize = FileUtil.getFileSizeByPath(fileObjectKey);
        fShareFile.status = FILE_STATUS.PROCESSING;
        fShareFile.targetId = receiverId;
        fShareFile.targetType = chatType;
        fShareFile.uploaderUid = AccountUtil.getInstance().getImid();
        fShareFile.uploadBaiduId = AccountUtil.getInstance().getAccount();
        return fShareFile;
    }

    /**
     * 转发的BOS文件实例.
     *
     * @param fShareFile 文件实例
     * @return 文件实例
     */
    private FShareFile buildFinishedFile(FShareFile fShareFile) {
        final int chatType = getChatType();
        final long receiverId = getReceiverId();

        // Only id, name and size are copied from the source; the type is detected again from the
        // name's extension, and the forward flag, FINISHED status and origin fields from this
        // message mark it as an already uploaded file being forwarded.
        FShareFile fwdFile = new FShareFile();
        fwdFile.fileId = fShareFile.fileId;
        fwdFile.fileName = fShareFile.fileName;
        fwdFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fShareFile.fileName));
        fwdFile.forward = 1;
        fwdFile.loadType = FILE_LOAD_TYPE.UPLOAD;
        fwdFile.fileSize = fShareFile.fileSize;
        fwdFile.fromType = fromType;
        fwdFile.fromImid = fromImid;
        fwdFile.status = FILE_STATUS.FINISHED;
        fwdFile.targetId = receiverId;
        fwdFile.targetType = chatType;
        fwdFile.uploaderUid = AccountUtil.getInstance().getImid();
        fwdFile.uploadBaiduId = AccountUtil.getInstance().getAccount();
        return fwdFile;
    }

    //创建消息实体
    @Override
    public MessageChat createEntity() {
        final int chatType = getChatType();
        final long senderId = getSenderId();
        final long receiverId = getReceiverId();

        FShareFile fShareFile;
        if (shareFile != null) {
            fShareFile = buildFinishedFile(shareFile);
        } else {
            fShareFile = buildUploadFile(filePath);
        }
        MessageChat messageChat;
        // Types 2 and 6 use the shared-file builder and every other type the peer builder; unlike
        // the text and audio builders, the real chat type is passed through rather than mapped to
        // 1.
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createShareFileMessage(senderId, receiverId, fShareFile,
                        5, chatType, 0, 38);
                break;
            case 6:
                messageChat = MessageChat.createShareFileMessage(senderId, receiverId, fShareFile,
                        5, chatType, 0, 38);
                break;
            default:
                messageChat = MessageChat.createShareFileMessageForPeer(senderId, receiverId, fShareFile,
                        5, chatType, 0, 38);
                break;
        }
        return messageChat;
    }

    //创建聊天实体
    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long time) {
        final long senderId = getSenderId();
        final int chatType = getChatType();
        ChatInformation chatInformation;
        switch (chatType) {
            case 2:
                chatInformation = MessageLogic.createGroupChatInformation(senderId, time, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createMultiChatInformation(senderId, time, messageChat);
                break;
            default:
                chatInformation = MessageLogic.createChatInformation(senderId, time, messageChat);
                break;
        }

        // Requires the created record to carry a file share object, whose msgId becomes the
        // record's key string.
        chatInformation.getFileShareFile().msgId = chatInformation.getKeyString();
        return chatInformation;
    }

    @Override
    public String toString() {
        // Forwarded files leave filePath unset, so they print as null.
        return "[BOSFileMsg] " + filePath;
    }
}
