/*
 * Forwards chosen chat messages as one merged record, and lets the user browse such records and
 * forward them again. A forward runs in a pool task. Messages are sorted by time, and each one
 * becomes a sub-message plus an abstract line. Attached files are registered again through the
 * note file proxy, and the finished entity is posted once per chosen target. Browsing keeps two
 * shared stacks: viewer entries, whose bottom entry is the root record opened from a link, and
 * fetched entities, pushed after each successful fetch. The root entry must be in place before
 * fetching, nesting, single forwards or cache keys, because each of these reads it.
 */
package com.baidu.hi.message.mergedmessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.message.engine.CardNode;
import com.baidu.hi.message.mergedmessage.entity.ChatDestinationEntity;
import com.baidu.hi.message.mergedmessage.entity.ChatSourceEntity;
import com.baidu.hi.message.mergedmessage.entity.FileEntity;
import com.baidu.hi.message.mergedmessage.entity.GetMergedMsgResponseEntity;
import com.baidu.hi.message.mergedmessage.entity.MergedMessageEntity;
import com.baidu.hi.message.mergedmessage.entity.SubMessage;
import com.baidu.hi.message.mergedmessage.otto.MergedMsgDetailOtto;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.logic.NoteFileProxy;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.notes.message.MsgRequestCommand;
import com.baidu.hi.notes.otto.GetDataFromServerFailEvent;
import com.baidu.hi.notes.otto.UpdateFileOpStatusOttoEvent;
import com.baidu.hi.notes.ui.NoteEditActivity;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MergedMessageLogic {

    /**
     * Single shared instance. It is volatile so that the double-checked creation in getInstance
     * hands a fully built object to other threads.
     */
    private static volatile MergedMessageLogic instance = null;

    /**
     * Double-checked locking. The unlocked test skips the lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static MergedMessageLogic getInstance() {
        if (instance == null) {
            synchronized (MergedMessageLogic.class) {
                if (instance == null) {
                    instance = new MergedMessageLogic();
                }
            }
        }

        return instance;
    }

    /**
     * Posts one merged entity to the merged-forward endpoint and blocks until the reply arrives,
     * which is why forwardMergedMessages calls it from its pool task. Returns true only when the
     * reply is non-empty and its code field equals 200. An empty reply yields false, and any other
     * code yields false and is also logged.
     */
    boolean createMergedMessage(MergedMessageEntity mergedEntity) {
        boolean result = false;
        LogUtil.D("MergedMessageLogic", "createMergedMessageSync:" + mergedEntity);
        // Converting the entity to a fastjson tree lets fields of the file entries be dropped
        // before posting.
        JSONObject postData = (JSONObject)JSON.toJSON(mergedEntity);
        JSONArray files = postData.getJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                JSONObject file = files.getJSONObject(i);
                // These four keys are removed from every file entry, so the request carries only
                // the remaining file fields.
                file.remove("pageId");
                file.remove("localNoteId");
                file.remove("size");
                file.remove("source");
            }
        }
        String json = HttpClientManager.getInstance().
              postSync(Constant.API_SERVER_URL + "/merged-message/merged-forward",postData.toString(), null);
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject.getInteger("code") == HttpURLConnection.HTTP_OK) {
                LogUtil.D("MergedMessageLogic", "createMergedMessages：" + json);
                result = true;
            } else {
                LogUtil.e("MergedMessageLogic", "createMergedMessages response:" + json);
            }
        }

        return result;
    }

    /**
     * Builds and sends a merged forward of the given messages to every target. The source chat
     * comes from the first message before sorting, with its type passed through convertChatType.
     * Everything else runs in a pool task because title building, file uploads and
     * createMergedMessage all block. The task stops early, with nothing posted, when there is no
     * current user, a card mid is bad, or a file upload fails. targets maps a raw chat type to the
     * ids chosen under it.
     */
    void forwardMergedMessages(final Context context, final List<ChatInformation> messages,
                               final String chatName, final SparseArray<List<Long>> targets, final String leaveMsg) {
        final MergedMessageEntity mergedEntity = new MergedMessageEntity();
        final ChatSourceEntity entity = new ChatSourceEntity();
        entity.setChatId(messages.get(0).getChatId());
        entity.setChatType(convertChatType(messages.get(0).getMsgType()));
        entity.setName(chatName);
        mergedEntity.setSourceChat(entity);

        // fileEntities holds only the files of the message being handled and is emptied after each
        // upload. fileEntityList collects every uploaded file for the entity.
        final List<FileEntity> fileEntities = new ArrayList<>();
        final List<FileEntity> fileEntityList = new ArrayList<>();
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                final UserAccount user = AccountUtil.getInstance().getNowUser();
                if (user == null) {
                    return;
                }
                // Each task deduplicates keys with its own set, so forwards running at once do
                // not share one.
                final Set<String> forwardedKeys = new HashSet<>();
                // The title is built from the list in its incoming order, before the sort below
                // reorders it.
                mergedEntity.setTitle(buildChatTitle(context, messages, user));
                // Sorts the caller's list in place by creation time, oldest first, so
                // sub-messages, the abstract and file uploads all follow time order. The caller's
                // list stays reordered afterwards.
                Collections.sort(messages, new Comparator() {
                    public int compare(Object m1, Object m2) {
                        return compareMessages((ChatInformation)m1, (ChatInformation)m2);
                    }

                    public int compareMessages(ChatInformation m1, ChatInformation m2){
                        return m1.getMsgCtime().compareTo(m2.getMsgCtime());
                    }
                });

                StringBuilder abstractInfo = new StringBuilder();

                for (ChatInformation message : messages) {
                    // Null entries are skipped before any of their fields are read.
                    if (message == null) {
                        continue;
                    }
                    // A file entity is built for every message, including one whose key was
                    // already seen below, so a duplicate still has its file uploaded.
                    FileEntity fileEntity = buildFileEntity(message);
                    if (fileEntity != null) {
                        fileEntities.add(fileEntity);
                    }
                    String keyTmp = message.getKeyString();
                    // The last three characters of the key are dropped before deduplication. Two
                    // messages whose keys differ only in those characters therefore produce a
                    // single sub-message. The key must be at least three characters long.
                    String key = keyTmp.substring(0, keyTmp.length() - 3);
                    if (!forwardedKeys.contains(key)) {
                        forwardedKeys.add(key);
                        SubMessage subMessage = new SubMessage();
                        subMessage.setMsgId(message.getMsgKeyOne());
                        subMessage.setFrom(getSenderId(message));
                        subMessage.setFromName(getSenderName(message));
                        subMessage.setFromType(1);
                        // The timestamp is the message key shifted right by 20 bits, then divided
                        // by 1000. For a key of 5000 shifted left by 20 (5242880000), the shift
                        // gives 5000 and the division gives the string 5.
                        subMessage.setTimestamp(String.valueOf((message.getMsgKeyOne() >> 20) / 1000));
                        // The source chat records the id of every distinct message that is added.
                        entity.getMsgIds().add(message.getMsgKeyOne());

                        // Card messages of this session type carry a link whose path holds a
                        // numeric mid, and that mid is added to the entity's mids list.
                        if (message.isSessionTypeTwo()) {
                            CardNode cardNode = (CardNode)message.getMessageContent();
                            try {
                                Uri parse = Uri.parse(cardNode.getClickUrl().getSelector().ref);
                                // A path such as /456 yields mid 456. A path of two characters or
                                // fewer ends the whole forward with only a log line. A non-numeric
                                // mid ends it with a failure toast, and so does a number too large
                                // for a long, caught as NumberFormatException. In every one of
                                // these cases nothing is posted.
                                if (parse.getPath() != null && parse.getPath().length() > 2) {
                                    String mid = parse.getPath().substring(1);
                                    if (TextUtils.isDigitsOnly(mid)) {
                                        mergedEntity.getMids().add(Long.parseLong(mid));
                                    } else {
                                        CommonUtils.showToast(R.string.merged_msg_forward_fail);
                                        LogUtil.e("MergedMessageLogic", "forwardMergedMessages: empty mid");
                                        return;
                                    }
                                } else {
                                    LogUtil.e("MergedMessageLogic", "forwardMergedMessages: empty mid");
                                    return;
                                }
                            } catch (NumberFormatException e) {
                                LogUtil.e("MergedMessageLogic", "forwardMergedMessages:" + e);
                                CommonUtils.showToast(R.string.merged_msg_forward_fail);
                                return;
                            }
                        }
                        // appendMessageAbstract caps the builder at 200 characters. The separator
                        // added next can push it two characters past that, until the next append
                        // trims it back to 200.
                        appendMessageAbstract(context, abstractInfo, message);
                        // The check is by reference against the last message of the sorted list,
                        // so no separator follows the final message's line.
                        if (message != messages.get(messages.size() - 1)) {
                            abstractInfo.append("\r\n");
                        }
                        // getMessageBody may replace sent and sticker bodies with generated XML or
                        // request JSON; other bodies go in unchanged.
                        subMessage.setMsgBody(getMessageBody(message));
                        mergedEntity.getContent().add(subMessage);
                    }

                    // Files are uploaded per message because the owner id sent as the sender
                    // depends on that message. For shared files, converted chat types 2 and 3 use
                    // the chat id. Converted type 1 uses the other party for emoji or video-call
                    // messages and the current user otherwise. Video entities use the other party
                    // for video calls and the current user otherwise. Any other message keeps -1.
                    if (!fileEntities.isEmpty()) {
                        long gid = -1;
                        if (message.isShareFileType()) {
                            if (entity.getChatType() == 3 || entity.getChatType() == 2) {
                                gid = entity.getChatId();
                            }
                            if (entity.getChatType() == 1) {
                                gid = message.isEmojiMsg() || message.isVideoCallType() ? message.oppositeUid : user.imid;
                            }
                        } else if (message.isVideoEntityType()) {
                            gid = message.isVideoCallType() ? message.oppositeUid : user.imid;
                        }
                        // On an upload failure the whole forward stops with a failure toast and no
                        // entity is posted.
                        int errCode = uploadFileEntities(context, entity.getChatType(), message.getChatId(), gid, fileEntities);
                        if (errCode == -1) {
                            CommonUtils.showToast(R.string.merged_msg_forward_fail);
                            return;
                        }
                        // Uploaded files, now carrying their new fids, move to the entity's list,
                        // and the per-message buffer is emptied for the next message.
                        fileEntityList.addAll(fileEntities);
                        fileEntities.clear();
                    }
                }

                mergedEntity.setAbstractInfo(abstractInfo.toString());
                mergedEntity.setFiles(fileEntityList);

                // The same entity is reused for every target. Only the destination chat is
                // replaced before each blocking post, so targets are sent one after another in
                // SparseArray key order.
                List<BaseMessage> batchMsg = new ArrayList<>();
                int total = 0;
                for (int i = 0; i < targets.size(); i++) {
                    for (long id : targets.valueAt(i)) {
                        // total counts the targets handled so far. The success toast and the
                        // leave-message batch fire only when total reaches countTargets, which
                        // means only when the final target's post succeeds. Each failed post shows
                        // its own failure toast.
                        total++;

                        // A leave-message text message is built for every target, but the whole
                        // batch is sent together only after the last post.
                        if (!TextUtils.isEmpty(leaveMsg)) {
                            batchMsg.add(MessageLogic.getInstance().buildTextMessage(id, targets.keyAt(i), leaveMsg));
                        }

                        ChatDestinationEntity destinationEntity = new ChatDestinationEntity();
                        destinationEntity.setChatId(id);
                        destinationEntity.setChatType(convertChatType(targets.keyAt(i)));
                        mergedEntity.setDestinationChat(destinationEntity);

                        final boolean result = MergedMessageLogic.this.createMergedMessage(mergedEntity);

                        if (result) {
                            if (total == countTargets(targets)) {
                                CommonUtils.showToast(R.string.sendok);

                                if (!TextUtils.isEmpty(leaveMsg)) {
                                    try {
                                        // The batch waits one second after the final merged post.
                                        // An interrupt only logs, and the batch is still sent.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        LogUtil.d("MergedMessageLogic", "forwardMergedMessages waiting end");
                                    }
                                    MessageSenderManager.getInstance().sendBatch(batchMsg);
                                }
                            }
                        } else {
                            CommonUtils.showToast(R.string.merged_msg_forward_fail);
                        }
                    }
                }
            }
        });
    }

    /**
     * Chooses the name stored as a sub-message's sender. Group or topic messages with a positive
     * owner use the chat member's nickname, else its baiduId. Received system messages use the
     * cached public account's subtitle, else an empty string. Sent messages use the current user's
     * nickname or account, else the message display name. Other received messages use the cached
     * friend's nickname or baiduId, else the display name. Every miss on the member or friend
     * cache also calls fetchUserInfo for the other party's uid.
     */
    String getSenderName(ChatInformation message) {
        String senderName;
        if (message.isGroupOrTopic() && message.getOppositeOwner() > 0) {
            final Friend friend = ContactManager.getInstance()
                    .getChatMember(message.getOppositeUid(), message.getOppositeOwner());
            if (friend != null) {
                senderName = TextUtils.isEmpty(friend.nickname) ? friend.baiduId : friend.nickname;
            } else {
                if (!TextUtils.isEmpty(message.getDisplayName())) {
                    senderName = message.getDisplayName();
                    //fetch user info
                    ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                } else {
                    senderName = "";
                    //fetch user info
                    ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                }
            }
        } else if (message.isSystemMsg() && !message.isMsgInOut()) {
            PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(message.oppositeUid);
            senderName = null != account ? account.getSubtitle() : "";
        } else {
            if (message.isMsgInOut()) {
                final UserAccount user = AccountUtil.getInstance().getNowUser();
                if (user != null) {
                    senderName = TextUtils.isEmpty(user.nickname) ? user.account : user.nickname;
                } else {
                    senderName = message.getDisplayName();
                }
            } else {
                final Friend friend = ContactManager.getInstance()
                        .getCachedFriend(message.oppositeUid);
                if (friend != null) {
                    senderName = TextUtils.isEmpty(friend.nickname) ? friend.baiduId : friend.nickname;
                } else {
                    senderName = message.getDisplayName();
                    //fetch user info
                    ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                }
            }
        }
        return senderName;
    }

    /**
     * Counts the messages whose oppositeUid differs from the user's imid and remembers the last
     * such uid. When the first message has type 1, the chat-of string is formatted with the user's
     * name, the "and" string and the conversation name for that uid; if no message had another
     * uid, -1 is passed as the id. For other types, the chat-of string with the user's name is
     * used only when every message carries the user's uid. All other cases get the group-history
     * string.
     */
    String buildChatTitle(Context context, List<ChatInformation> messages, UserAccount user) {

        long theOther = -1;
        int theOtherCount = 0;
        int myselfCount = 0;

        for (ChatInformation message : messages) {
            if (user.imid != message.oppositeUid) {
                theOther = message.oppositeUid;
                theOtherCount++;
            } else {
                myselfCount++;
            }
        }

        if (messages.get(0).getMsgType() == 1) {
            String name = user.getDisplayName() + context.getResources().getString(R.string.and)
                    + ConversationLogic.getInstance().getConversationName(messages.get(0).getMsgType(), theOther);
            return String.format(context.getResources().getString(R.string.merged_msg_chat_of), name);
        } else {
            if (theOtherCount == 0 && myselfCount != 0) {
                return String.format(context.getResources().getString(R.string.merged_msg_chat_of), user.getDisplayName());
            } else {
                return context.getResources().getString(R.string.merged_msg_group_chat_his);
            }
        }
    }

    /**
     * Adds one "sender: content" line to the abstract and keeps the builder at 200 characters or
     * fewer. If the builder already holds 200 or more, it is trimmed to 200 and nothing is added.
     * The sender part is left out when getSenderNickname returns empty. For example, at length
     * 190, a 30-character line brings the builder to 220, and it is cut back to 200.
     */
    void appendMessageAbstract(Context context, StringBuilder abstractInfo, ChatInformation message) {
        if (abstractInfo.length() >= 200) {
            abstractInfo.setLength(200);
            return;
        }
        Spanned msgBodySpan = Html.fromHtml(message.getDisplayMsg());

        String senderNickName = getSenderNickname(message);
        String content;
        if (!TextUtils.isEmpty(senderNickName)) {
            abstractInfo.append(senderNickName).append(": ");
        }

        String summary = getMessageSummary(context, message);

        if (TextUtils.isEmpty(summary)) {
            // With no bracketed summary, the display message is parsed by Html.fromHtml and its
            // full span is taken as plain text, with the markup tags removed.
            content = msgBodySpan.subSequence(0, msgBodySpan.length()).toString();
            abstractInfo.append(content);
        } else {
            content = summary;
            abstractInfo.append(content);
        }

        if (abstractInfo.length() > 200) {
            abstractInfo.setLength(200);
        }
    }

    /**
     * Maps a message to the file it carries, or null. Video entities give type 3, file and
     * shared-file messages give type 4, and messages matching isTextOrFileType or isMediaCallType
     * give an image of type 1. Share messages choose by content type, and their other content
     * types give null. The order of the checks decides which builder wins when several predicates
     * hold.
     */
    FileEntity buildFileEntity(ChatInformation message) {
        FileEntity fileEntity = null;
        if (message.isVideoEntityType()) {
            fileEntity = buildVideoFileEntity(message.getVideoEntity());
        } else if (message.isFileMsg() || message.isShareFileType()) {
            fileEntity = buildShareFileEntity(message.getFileShareFile());
        } else if (message.isTextOrFileType() || message.isMediaCallType()) {
            //图片
            fileEntity = buildImageFileEntity(message);
        } else if (message.isShareMsg()) {
            ShareMessage shareMessage = message.getShareMessage();
            if (shareMessage != null) {
                if (ContentType.IMAGE.equals(shareMessage.getContentType())
                        || ContentType.SYS_IMAGE.equals(shareMessage.getContentType())) {
                    fileEntity = buildImageFileEntity(message);
                } else if (ContentType.MUSIC.equals(shareMessage.getContentType())) {
                    fileEntity = buildShareFileEntity(message.getFileShareFile());
                } else if (ContentType.VIDEO.equals(shareMessage.getContentType())) {
                    fileEntity = buildVideoFileEntity(message.getVideoEntity());
                } else if (ContentType.SYS_FILE.equals(shareMessage.getContentType())) {
                    fileEntity = buildShareFileEntity(message.getFileShareFile());
                }
            }
        }

        return fileEntity;
    }

    /**
     * Returns the body stored for a sub-message. Sticker messages get XML from buildVoipXml. Sent
     * messages whose trimmed body does not start with <msg> are converted to request JSON by
     * MsgRequestCommand. Every other message, including each received non-sticker one, keeps its
     * raw body.
     */
    String getMessageBody(ChatInformation message) {
        if (message.isMsgInOut() || message.isStickerMsg()) {
            if (message.isStickerMsg()) {
                return buildVoipXml(message);
            } else if (!message.getMsgBody().trim().startsWith("<msg>")) {
                MsgRequestCommand command = new MsgRequestCommand();
                command.setChatInformation(message);
                return command.getRequestJson();
            }
        }
        return message.getMsgBody();
    }

    /**
     * Builds a type 3 entry from a video. The fid fills both the message fid and originalFid. The
     * name takes the video's type as its extension, or mp4 when that is empty. The params carry
     * the thumbnail md5, name and duration, which uploadFileEntities uses later to upload the
     * thumbnail.
     */
    private FileEntity buildVideoFileEntity(VideoEntity videoEntity) {
        if (null == videoEntity) {
            return null;
        }
        FileEntity fileEntity = new FileEntity();
        fileEntity.setMessageFid(videoEntity.fid);
        fileEntity.setOriginalFid(videoEntity.fid);
        fileEntity.setMd5(videoEntity.videoMd5);
        fileEntity.setFileType(3);
        fileEntity.setFileName(videoEntity.videoName + "." +
                (TextUtils.isEmpty(videoEntity.videoType) ? "mp4" : videoEntity.videoType));
        fileEntity.setSize(videoEntity.videoSize);
        NotesFilesEntity.Params params = new NotesFilesEntity.Params();
        params.setMd5(videoEntity.thumbMd5);
        params.setFileName(videoEntity.videoName);
        params.setTimespan(videoEntity.videoDuration);
        fileEntity.setParams(params);
        return fileEntity;
    }

    /**
     * Builds a type 1 image entry from the message file name. The trimmed name without its
     * extension serves as both md5 and message fid, so abc.jpg gives abc. No originalFid or size
     * is set, and uploadFileEntities sends only md5 and name for this type.
     */
    private FileEntity buildImageFileEntity(ChatInformation message) {
        if (null == message) {
            return null;
        }
        final String fileName = message.getFileName().trim();
        final String md5 = FileUtil.getPathWithoutExtension(fileName);
        FileEntity fileEntity = new FileEntity();
        fileEntity.setMd5(md5);
        fileEntity.setFileName(fileName);
        fileEntity.setMessageFid(fileEntity.getMd5());

        fileEntity.setFileType(1);
        return fileEntity;
    }

    /**
     * Builds a type 4 entry from a shared file. fileId fills both fids and fileKey serves as md5.
     */
    private FileEntity buildShareFileEntity(FShareFile shareFile) {
        if (null == shareFile) {
            return null;
        }
        FileEntity fileEntity = new FileEntity();
        fileEntity.setMessageFid(shareFile.fileId);
        fileEntity.setOriginalFid(shareFile.fileId);
        fileEntity.setMd5(shareFile.fileKey);
        fileEntity.setFileType(4);
        fileEntity.setFileName(shareFile.fileName);
        fileEntity.setSize(shareFile.fileSize);
        return fileEntity;
    }

    /**
     * Registers each file by calling transferFile with 3 and params chosen by file type, then
     * stores the returned id as the entity's fid. Returns 1 when every file succeeds. Returns -1
     * at the first failure; files earlier in the list already hold their new fid and later ones
     * are left untouched.
     */
    int uploadFileEntities(Context context, int chatType, long chatId, long ownerId, List<FileEntity> fileEntities) {
        int errCode = 1;
        for (FileEntity fileEntity : fileEntities) {
            JSONObject params = new JSONObject();
            switch (fileEntity.getFileType()) {
                case 1:
                    params.put("md5", fileEntity.getMd5());
                    params.put("name", fileEntity.getFileName());
                    params.put("type", "image");
                    break;
                case 2:
                    params.put("name", fileEntity.getFileName());
                    params.put("type", "audio");
                    params.put("fid", fileEntity.getOriginalFid());
                    params.put("md5", fileEntity.getMd5());
                    // Chat type 4 sends isBig 0, and every other chat type sends 1.
                    if (chatType == 4) {
                        params.put("isBig", 0);
                    } else {
                        params.put("isBig", 1);
                    }
                    break;
                case 3:
                    params.put("type", "video_file");
                    params.put("sender", ownerId);
                    params.put("fid", fileEntity.getOriginalFid());
                    // Video files carry a gid only in converted group and topic chats (2 and 3).
                    // ownerId goes in as the sender in every chat.
                    if (chatType == 2
                            || chatType == 3) {
                        params.put("gid", chatId);
                    }
                    break;
                case 4:
                    // Shared files need a known chat kind. Converted type 1 sends only the sender.
                    // Types 2 and 3 send name, size and md5, plus the chat id as gid or tid. Type
                    // 4 or any other value fails the whole upload with -1 before this file is
                    // sent.
                    switch (chatType) {
                        case 1:
                            params.put("type", "user_file");
                            params.put("sender", ownerId);
                            break;
                        case 2:
                            params.put("name", fileEntity.getFileName());
                            params.put("type", "group_file");
                            params.put("gid", chatId);
                            params.put("size", fileEntity.getSize());
                            params.put("md5", fileEntity.getMd5());
                            break;
                        case 3:
                            params.put("name", fileEntity.getFileName());
                            params.put("type", "topic_file");
                            params.put("tid", chatId);
                            params.put("size", fileEntity.getSize());
                            params.put("md5", fileEntity.getMd5());
                            break;
                        case 4:
                            return -1;
                        default:
                            return -1;
                    }
                    // originalFid is added for every chat kind that reaches this point.
                    params.put("fid", fileEntity.getOriginalFid());
                    break;
                // Other file types go out with empty params, and the transfer call below still
                // runs for them.
                default:
                    break;
            }

            // An empty returned id counts as a failure and ends the loop with -1.
            String fileId = NoteFileProxy.getInstance().transferFile(context, 3, params);
            if (TextUtils.isEmpty(fileId)) {
                return -1;
            }
            fileEntity.setFid(fileId);

            // A video with params also gets its thumbnail registered as an image. The returned id
            // goes into the params, and an empty id fails the upload too.
            if (fileEntity.getFileType() == 3 && fileEntity.getParams() != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("md5", fileEntity.getParams().getMd5());
                jsonObject.put("name", fileEntity.getParams().getFileName());
                jsonObject.put("type", "image");
                String thumbailId = NoteFileProxy.getInstance().transferFile(context,
                        3, jsonObject);

                if (TextUtils.isEmpty(thumbailId)) {
                    return -1;
                }

                fileEntity.getParams().setThumbnailId(thumbailId);
            }
        }

        return errCode;
    }

    /**
     * Chooses the sender shown in the abstract, which differs from getSenderName. Members use
     * getShowName. Unknown public accounts fall back to the display name and fetch user info. Sent
     * messages use the user's display name when it is non-null. Cached friends use getSubtitle.
     * Any cache miss falls back to the message display name or an empty string, and requests the
     * user's info.
     */
    private String getSenderNickname(ChatInformation message) {
        String senderName;
        if (message.isGroupOrTopic() && message.getOppositeOwner() > 0) {
            final Friend friend = ContactManager.getInstance()
                    .getChatMember(message.getOppositeUid(), message.getOppositeOwner());
            if (friend != null) {
                senderName = friend.getShowName();
            } else {
                if (!TextUtils.isEmpty(message.getDisplayName())) {
                    senderName = message.getDisplayName();
                    //fetch user info
                    ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                } else {
                    senderName = "";
                    //fetch user info
                    ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                }
            }
        } else if (message.isSystemMsg() && !message.isMsgInOut()) {
            PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(message.oppositeUid);
            if (account != null) {
                senderName = account.getSubtitle();
            } else if (!TextUtils.isEmpty(message.getDisplayName())) {
                senderName = message.getDisplayName();
                //fetch user info
                ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
            } else {
                senderName = "";
                //fetch user info
                ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
            }
        } else {
            if (message.isMsgInOut()) {
                final UserAccount user = AccountUtil.getInstance().getNowUser();
                if (user != null) {
                    senderName = user.getDisplayName() != null ? user.getDisplayName() : message.getDisplayName();
                } else {
                    senderName = message.getDisplayName();
                }
            } else {
                final Friend friend = ContactManager.getInstance()
                        .getCachedFriend(message.oppositeUid);
                if (friend != null) {
                    senderName = friend.getSubtitle();
                } else {
                    if (!TextUtils.isEmpty(message.getDisplayName())) {
                        senderName = message.getDisplayName();
                        //fetch user info
                        ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                    } else {
                        senderName = "";
                        //fetch user info
                        ContactManager.getInstance().fetchUserInfo(message.getOppositeUid());
                    }
                }
            }
        }

        return senderName;
    }

    /**
     * Picks the sender id for a sub-message. Group or topic messages with a positive owner,
     * received system messages and other received messages all give the other party's uid. Sent
     * messages give the current user's imid, read directly from the current user.
     */
    long getSenderId(ChatInformation message) {
        long senderId;

        if (message.isGroupOrTopic() && message.getOppositeOwner() > 0) {
            senderId = message.getOppositeUid();
        } else if (message.isSystemMsg() && !message.isMsgInOut()) {
            senderId = message.oppositeUid;
        } else {
            if (message.isMsgInOut()) {
                senderId = AccountUtil.getInstance().getNowUser().imid;
            } else {
                senderId = message.oppositeUid;
            }
        }

        return senderId;
    }

    /**
     * Hands the file list to the page's JavaScript function onReceiveFile on the main thread,
     * wrapped as a JSON object with code 200 and a files array.
     */
    void notifyFilesReceived(final List<FileEntity> files) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                json.put("code", 200);
                json.put("files", files);
                CallJsFunctionEvent.callFunction("onReceiveFile",
                        json.toJSONString());
            }
        });
    }

    /**
     * Single-file form of notifyFilesReceived, called as each inline image finishes downloading.
     */
    void notifyFileReceived(final FileEntity file) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                json.put("code", 200);
                List<FileEntity> files = new ArrayList<>();
                files.add(file);
                json.put("files", files);
                CallJsFunctionEvent.callFunction("onReceiveFile",
                        json.toJSONString());
            }
        });
    }

    /**
     * Loads one merged record asynchronously; without a root entry nothing is sent. The request
     * path is the mid, then chatId, chatType and the root entry's rootMid as query values; mid 7,
     * chatId 10, chatType 2 and rootMid 5 give 7?chatId=10&chatType=2&rootMid=5. On code 200 the
     * detail event is posted and the record is pushed onto mergedEntityStack before files are
     * handled. Any other code is logged and routed to fail.
     */
    public void fetchMergedMessages(final int chatType, final long chatId, final long mid, int level) {
        MergedMsgViewerParams viewerParams = getRootParams();
        if (viewerParams == null) {
            return;
        }

        String url = mid + "?chatId=" + chatId + "&chatType=" + chatType
                + "&rootMid=" + viewerParams.getRootMid();

        HttpClientManager.getInstance().getAsync(Constant.API_SERVER_URL + "/merged-message/" + url, (Map<String, String>)null,
                (HttpHeader[])null, new HttpCallback() {
            @Override
            public void receive(String json) {
                LogUtil.D("MergedMessageLogic", "MergedMsgs::getMergedMessages--onSuccess:" + json);
                GetMergedMsgResponseEntity response = JSONObject.parseObject(json, GetMergedMsgResponseEntity.class);
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    HiApplication.getInstance().postBusEvent(new MergedMsgDetailOtto(response.getData()));

                    pushMergedEntity(response.getData());

                    if (!response.getData().getFiles().isEmpty()) {
                        final List<FileEntity> imageFiles = new ArrayList<>();
                        // The server's name and fid are copied into the fields that the path
                        // building and download code read. A file counts as already local only if
                        // downloadDir/fileId.extension exists with exactly the reported size;
                        // otherwise it is queued, and downloadInlineImages keeps only the images
                        // from that queue.
                        for (FileEntity file : response.getData().getFiles()) {
                            file.setFileName(file.getName());
                            file.setFileId(file.getFid());
                            String path = getDownloadDir() + file.getFileId() + "." +
                                    FileUtil.getFileExtension(file.getFileName());
                            File temp = new File(path);
                            if (!temp.exists() || temp.length() != file.getSize()) {
                                imageFiles.add(file);
                            } else {
                                file.setLocalPath(path);
                            }
                        }
                        // The page is told about all files before any download starts. Local files
                        // arrive already holding a path, and each queued image is announced again
                        // when its download completes.
                        notifyFilesReceived(response.getData().getFiles());
                        downloadInlineImages(imageFiles);
                    } else {
                        notifyFilesReceived(response.getData().getFiles());
                    }
                } else {
                    LogUtil.e("MergedMessageLogic", "onSuccess fail:" + json);
                    fail(response.getCode(), null);
                }
            }

            @Override
            public void fail(int statusCode, String error) {
                GetDataFromServerFailEvent failEvent = new GetDataFromServerFailEvent();
                failEvent.setDataId(mid);
                HiApplication.getInstance().postBusEvent(failEvent);
                CommonUtils.showToast(R.string.merged_msg_get_forward_msg_fail);
                LogUtil.e("MergedMessageLogic", "onFailure:" + statusCode);
            }
        });
    }

    /**
     * Forwards one message out of the open record. The source chat's type and id, and the rootMid,
     * all come from the root entry at the bottom of viewerParamsStack, which must exist. The
     * destination type goes through convertChatType. A success toast appears only when the reply's
     * code field is 200; other codes and transport failures log the posted body and show a failure
     * toast.
     */
    void transferMergedMessage(int chatType, long chatId, long mid, String leaveMsg) {
        MergedMsgViewerParams viewerParams = viewerParamsStack.get(0);
        final JSONObject postData = new JSONObject();
        postData.put("mid", mid);
        postData.put("rootMid", viewerParams.getRootMid());
        JSONObject sourceChat = new JSONObject();
        sourceChat.put("chatType", viewerParams.getChatType());
        sourceChat.put("chatId", viewerParams.getChatId());
        JSONArray ids = new JSONArray();
        sourceChat.put("msgIds", ids);
        ids.add(mid);
        postData.put("sourceChat", sourceChat);
        JSONObject destinationChat = new JSONObject();
        destinationChat.put("chatType", convertChatType(chatType));
        destinationChat.put("chatId", chatId);
        postData.put("destinationChat", destinationChat);

        HttpClientManager.getInstance().postFastJson(Constant.API_SERVER_URL + "/merged-message/single-forward",
                postData, (HttpHeader[])null, new HttpCallback() {
            @Override
            public void receive(String json) {
                JSONObject jsonObject = JSONObject.parseObject(json);
                if (jsonObject.getInteger("code") == HttpURLConnection.HTTP_OK) {
                    LogUtil.D("MergedMessageLogic", "transferMergedMsgs：" + json);
                    CommonUtils.showToast(R.string.sendok);
                } else {
                    LogUtil.E("MergedMessageLogic", "transferMergedMsgs:" + String.valueOf(postData) + ",response:" + json);
                    CommonUtils.showToast(R.string.merged_msg_forward_fail);
                }
            }

            @Override
            public void fail(int statusCode, String error) {
                LogUtil.E("MergedMessageLogic", "transferMergedMsgs:" + String.valueOf(postData) + ",code:" + statusCode);
                CommonUtils.showToast(R.string.merged_msg_forward_fail);
            }
        });
    }

    /**
     * Opens a nested record on top of the current one, and needs both a root entry and a network
     * connection. The new entry reuses the root's chat id and type and takes mid as its rootMid.
     * Its level is the stack size after the push, so the first nesting under the root gets level
     * 2.
     */
    public void enterNestedMergedMessage(Context context, String title, int chatType, long chatId, long mid, int level) {
        MergedMsgViewerParams rootParams = getRootParams();
        if (rootParams == null) {
            LogUtil.e("MergedMessageLogic", "cancelMergedMsgs: null root params");
            return;
        }

        if (checkNetworkUnavailable()) {
            return;
        }
        MergedMsgViewerParams viewerParams = new MergedMsgViewerParams();
        viewerParamsStack.push(viewerParams);

        viewerParams.setTitle(title);
        viewerParams.setChatId(rootParams.getChatId());
        viewerParams.setChatType(rootParams.getChatType());
        viewerParams.setRootMid(mid);
        viewerParams.setLevel(viewerParamsStack.size());

        startViewerActivity(context, viewerParams);
    }

    /**
     * Downloads one chosen file of a record into the user's download directory under the current
     * cache key. Every status change is posted on the bus. At status 3 the entity's matching file
     * also gets its local path updated before that post.
     */
    public void downloadNoteFile(final MergedMessageEntity mergedEntity, final FileEntity selectedFile) {
        List<NotesFilesEntity> showFiles = new ArrayList<>();
        showFiles.add(selectedFile);

        NoteFileProxy.getInstance().downloadFiles(getDownloadDir(), showFiles, 3,
                buildCacheKey(), new NoteFileProxy.TransferListener() {
            @Override
            public void onStatusChange(NoteFileProxy.FileTransferInfo transferInfo) {
                LogUtil.d("MergedMessageLogic", "Note::downloadFile onStatusChange： + "
                        + transferInfo.getFileId());
                if (transferInfo.getStatus() == 3) {
                    mergedEntity.updateFileLocalPath(selectedFile);
                }
                UpdateFileOpStatusOttoEvent updateFileOpStatusOttoEvent = new UpdateFileOpStatusOttoEvent();
                updateFileOpStatusOttoEvent.setFileOpStatus(transferInfo);
                HiApplication.getInstance().postBusEvent(updateFileOpStatusOttoEvent);
            }
        });
    }

    /**
     * Returns the most recently pushed record without removing it, or null when none has been
     * fetched. The lock keeps the empty check and the read together.
     */
    public MergedMessageEntity peekMergedEntity() {
        synchronized (mergedEntityStack) {
            if (mergedEntityStack.isEmpty()) {
                return null;
            }
            return mergedEntityStack.get(mergedEntityStack.size() - 1);
        }
    }

    /**
     * Locks the same monitor as peekMergedEntity, so a push cannot interleave with a peek.
     */
    void pushMergedEntity(MergedMessageEntity entity) {
        synchronized (mergedEntityStack) {
            mergedEntityStack.push(entity);
        }
    }

    /**
     * Entry point for opening a record link. Both stacks and the current note are cleared first,
     * even when the network check then fails or the link is invalid. A valid link becomes the root
     * entry with its level forced to 1, whatever level the link carried, and the viewer activity
     * opens with that entry as an extra.
     */
    public void openMergedMessageUrl(Context context, String url, String title) {
        clearAllStacks();
        NotesLogic.getInstance().setCurrentNote(null);

        if (checkNetworkUnavailable()) {
            return ;
        }
        MergedMsgViewerParams viewerParams = parseViewerParams(url);
        if (viewerParams == null) {
            CommonUtils.showToast(R.string.invalidate_url);
            return;
        }

        viewerParams.setTitle(title);
        viewerParams.setLevel(1);
        viewerParamsStack.push(viewerParams);
        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("viewerParams", viewerParams);
        context.startActivity(intent);
    }

    /**
     * Launcher for nested views. It checks the network again, rejects a null entry with the
     * invalid-link toast, and passes the entry to the viewer activity.
     */
    private void startViewerActivity(Context context, MergedMsgViewerParams viewerParams) {
        if (checkNetworkUnavailable()) {
            return ;
        }
        if (viewerParams == null) {
            CommonUtils.showToast(R.string.invalidate_url);
            return;
        }
        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("viewerParams", viewerParams);
        context.startActivity(intent);
    }

    /**
     * Replaces the whole viewer stack with a single root entry, under the stack lock.
     */
    public void setRootParams(MergedMsgViewerParams rootParams) {
        synchronized (viewerParamsStack) {
            viewerParamsStack.clear();
            viewerParamsStack.add(rootParams);
        }
    }

    /**
     * The root entry is the bottom of the stack; null means no record has been opened.
     */
    private MergedMsgViewerParams getRootParams() {
        synchronized (viewerParamsStack) {
            return viewerParamsStack.isEmpty() ? null : viewerParamsStack.get(0);
        }
    }

    /**
     * Builds the download cache key from the top entry's chatId, chatType and rootMid, followed by
     * the root entry's rootMid, or returns null when the stack is empty. A top entry with chatId
     * 10, chatType 2 and rootMid 7 over a root with rootMid 5 gives {10:2:7:5}. With only the root
     * in place, both mids are the same.
     */
    public String buildCacheKey() {
        synchronized (viewerParamsStack) {
            final MergedMsgViewerParams viewerParams = viewerParamsStack.isEmpty() ? null : viewerParamsStack.peek();
            if (viewerParams == null) {
                return null;
            }

            MergedMsgViewerParams rootViewerParams = viewerParamsStack.get(0);
            return String.format(Locale.getDefault(), "{%d:%d:%d:%d}",
                    viewerParams.getChatId(), viewerParams.getChatType(), viewerParams.getRootMid(),
                    rootViewerParams.getRootMid());
        }
    }

    /**
     * Lets the user pick exactly one target and forwards one message of the open record there. The
     * selection result arrives through the callback set on selectActivity, which opens a text
     * share dialog. Confirming the dialog checks the network, calls transferMergedMessage for each
     * target, and builds a text message per target when the input is non-empty.
     */
    public void selectAndForwardSingle(final SelectActivity selectActivity, final int chatType,
                                       final long chatId, final long mid) {
        //选择转发
        if (checkNetworkUnavailable()) {
            return ;
        }
        SelectParameters selectParameters = new SelectParameters();
        selectParameters.setMode(0);
        selectParameters.setSelectType(15);
        selectParameters.setLimit(1);
        selectParameters.setSingleSelect(true);
        selectActivity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
            }

            @Override
            public void onSelectFinish(final Activity[] activities, final SparseArray<List<Long>> targets) {
                //选择转发

                final MergedMsgViewerParams viewerParams = viewerParamsStack.get(0);

                // The prefix is the bracketed history title, shown ahead of the shared text in the
                // dialog.
                String prefix = "[" + selectActivity.getResources().getString(R.string.title_history) + "]";
                ShareMultiDialogLogic.getInstance().shareText(selectActivity, prefix, activities, targets, new ShareMultiDialogLogic.ShareDialogCallback() {
                    @Override
                    public boolean onLeftClick() {
                        return true;
                    }

                    @Override
                    public boolean onRightClick(EditText inputEdit) {
                        InputMethodManager imm = (InputMethodManager) selectActivity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (checkNetworkUnavailable()) {
                            return false;
                        }
                        List<BaseMessage> batchMsg = new ArrayList<>();
                        for (int i = 0; i < targets.size(); i++) {
                            for (long id : targets.valueAt(i)) {
                                // Each target gets its own asynchronous single-forward request,
                                // and the share report is sent once per target inside this loop.
                                MergedMessageLogic.this.transferMergedMessage(targets.keyAt(i), id, mid, inputEdit.getText().toString());

                                if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                                    ShareMultiActionReportUtil.addMsg = 1;
                                    batchMsg.add(MessageLogic.getInstance().buildTextMessage(id, targets.keyAt(i), inputEdit.getText().toString()));
                                }
                                ShareMultiActionReportUtil.reportShareMultiAction(targets);
                            }
                        }

                        // The leave messages go out one second after the forward requests are
                        // started, through a main-looper handler. The forward replies are not
                        // awaited.
                        if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                            final List<BaseMessage> pendingBatch = batchMsg;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MessageSenderManager.getInstance().sendBatch(pendingBatch);
                                }
                            }, 1000);
                        }

                        // The selection screens close from last to first, and then true is
                        // returned to the dialog.
                        finishActivities(activities);
                        return true;
                    }
                });
            }
        });

        // Sets the reporting entry value to 3 before the target picker opens.
        ShareMultiActionReportUtil.entry = 3;
        ActivityNavigator.startShareMultiTargetSelect(selectActivity, selectParameters, null);
    }

    /**
     * Forwards a list of chat messages as a merged record once the user picks targets. It refuses
     * to start when offline, or when the counted file size exceeds 2^32 bytes; a total of exactly
     * 2^32 passes. Topics are offered only when supportTopic is set, by using select type 47
     * instead of 15.
     */
    public void selectAndForwardList(final SelectActivity selectActivity, final List<ChatInformation> messages,
                                     boolean singleSelect, final boolean supportTopic) {
        if (checkNetworkUnavailable()) {
            return ;
        }
        if (totalFileSize(messages) > 4294967296L) {
            CommonUtils.showToast(R.string.merged_msg_exceed_max_file_size);
            return;
        }

        //选择转发
        SelectParameters selectParameters = new SelectParameters();
        selectParameters.setMode(0);

        if (supportTopic) {
            selectParameters.setSelectType(47);
        } else {
            selectParameters.setSelectType(15);
        }

        selectParameters.setLimit(1);
        selectParameters.setSingleSelect(singleSelect);
        selectActivity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
            }

            @Override
            public void onSelectFinish(final Activity[] activities, final SparseArray<List<Long>> targets) {
                //选择转发
                ShareMultiActionReportUtil.operate = 2;
                ShareMultiDialogLogic.getInstance().shareMessages(selectActivity, messages, "",
                        activities, targets, true, new ShareMultiDialogLogic.ShareDialogCallback() {
                    @Override
                    public boolean onLeftClick() {
                        return true;
                    }

                    @Override
                    public boolean onRightClick(EditText inputEdit) {
                        // A null or empty selection closes the dialog without forwarding anything.
                        if(targets == null || targets.size() <= 0){
                            return true;
                        }
                        // The source chat comes from the first message of the caller's list, read
                        // before forwardMergedMessages sorts it.
                        int chatType = messages.get(0).getMsgType();
                        long chatId = messages.get(0).getChatId();
                        String conversationName = ConversationLogic.getInstance().getConversationName(chatType, chatId);
                        InputMethodManager imm = (InputMethodManager) selectActivity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                        }
                        if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                            ShareMultiActionReportUtil.addMsg = 1;
                        }
                        // The first selection activity serves as the context for titles and
                        // uploads, and it is finished right after this call returns, while the
                        // forward is still running in its pool task.
                        MergedMessageLogic.this.forwardMergedMessages(activities[0], messages, conversationName,
                                targets, inputEdit.getText().toString());

                        ShareMultiActionReportUtil.reportShareMultiAction(targets);

                        finishActivities(activities);
                        return true;
                    }
                });
            }
        });
        ActivityNavigator.startShareMultiTargetSelect(selectActivity, selectParameters, null);
    }

    /**
     * Counts every id across all chat types. Two ids under one key and one under another give 3,
     * the total that forwardMergedMessages waits for before its success toast.
     */
    int countTargets(SparseArray<List<Long>> targets) {
        int count = 0;
        for (int i = 0; i < targets.size(); i++) {
            count += targets.valueAt(i).size();
        }

        return count;
    }

    /**
     * Records fetched by fetchMergedMessages, newest on top. Read by peekMergedEntity and emptied
     * when a new link is opened.
     */
    final Stack<MergedMessageEntity> mergedEntityStack = new Stack<>();
    /**
     * Viewer entries. The bottom entry is the root record from a link or setRootParams, and each
     * nested view pushes one more. Compound reads and writes lock on this stack.
     */
    final Stack<MergedMsgViewerParams> viewerParamsStack = new Stack<>();

    /**
     * Removes the given entry wherever it sits, matched by equals. Vector's own per-call locking
     * covers this single removal.
     */
    public void removeViewerParams(MergedMsgViewerParams viewerParams) {
        viewerParamsStack.remove(viewerParams);
    }

    /**
     * Finishes the given activities in reverse array order.
     */
    void finishActivities(final Activity[] activities) {
        for (int i = activities.length - 1; i >= 0; i--) {
            activities[i].finish();
        }
    }

    /**
     * Parcelable viewer state for one record view. It holds the record's rootMid, the chat it
     * belongs to, the title shown and its nesting level, and getUrlParams turns these into the
     * query of the local viewer page.
     */
    public static class MergedMsgViewerParams extends NoteEditActivity.ViewerParams implements Parcelable {
        private String title;
        private long rootMid;
        private long chatId;
        private int chatType;
        private int level;

        MergedMsgViewerParams() {

        }

        MergedMsgViewerParams(Parcel in) {
            readFromParcel(in);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public long getRootMid() {
            return rootMid;
        }

        public void setRootMid(long rootMid) {
            this.rootMid = rootMid;
        }

        public long getChatId() {
            return chatId;
        }

        public void setChatId(long chatId) {
            this.chatId = chatId;
        }

        public int getChatType() {
            return chatType;
        }

        public void setChatType(int chatType) {
            this.chatType = chatType;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match readFromParcel exactly: title, rootMid, chatId,
         * chatType, level. Changing one side without the other corrupts every entry passed between
         * activities.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeLong(rootMid);
            dest.writeLong(chatId);
            dest.writeInt(chatType);
            dest.writeInt(level);
        }

        private void readFromParcel(Parcel source) {
            title = source.readString();
            rootMid = source.readLong();
            chatId = source.readLong();
            chatType = source.readInt();
            level = source.readInt();
        }

        /**
         * Builds the page address from the asset page name with mid, chatType, chatId and
         * open_level, then appends the language parameter from the base class.
         */
        @Override
        public String getUrlParams() {
            return "file:///android_asset/multipleMsgFoward.min.html?"
                    + "mid=" + rootMid
                    + "&chatType=" + chatType
                    + "&chatId=" + chatId
                    + "&open_level=" + level
                    + NoteEditActivity.ViewerParams.getLangParam();
        }

        /**
         * Creator that the Parcelable contract requires; it rebuilds entries through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<MergedMsgViewerParams> CREATOR =
                new Parcelable.Creator<MergedMsgViewerParams>() {

                    public MergedMsgViewerParams createFromParcel(Parcel in) {
                        return new MergedMsgViewerParams(in);
                    }

                    public MergedMsgViewerParams[] newArray(int size) {
                        return new MergedMsgViewerParams[size];
                    }

                };
    }

    /**
     * Turns a record link into viewer params, or returns null when anything is missing or
     * malformed. The path after its first character must be digits only and becomes rootMid.
     * chatId, chatType and level must all be present, digits-only query values. A path /123 with
     * query chatId=10&chatType=2&level=1 gives rootMid 123, chatId 10, chatType 2 and level 1. A
     * path of two characters or fewer is rejected, so a one-digit mid such as /5 fails.
     */
    public static MergedMsgViewerParams parseViewerParams(String url) {
        Uri uri = Uri.parse(url);

        MergedMsgViewerParams viewerParams = new MergedMsgViewerParams();
        try {
            if (uri.getPath() == null || uri.getPath().length() <= 2) {
                LogUtil.e("MergedMessageLogic", "forwardMergedMessages: empty mid");
                return null;
            } else {
                String midStr = uri.getPath().substring(1);
                if (TextUtils.isDigitsOnly(midStr)) {
                    viewerParams.setRootMid(Long.parseLong(midStr));
                } else {
                    return null;
                }
            }

            String chatId = uri.getQueryParameter("chatId");
            if (chatId != null && TextUtils.isDigitsOnly(chatId)) {
                viewerParams.setChatId(Long.parseLong(chatId));
            } else {
                return null;
            }

            String chatType = uri.getQueryParameter("chatType");
            if (chatType != null && TextUtils.isDigitsOnly(chatType)) {
                viewerParams.setChatType(Integer.parseInt(chatType));
            } else {
                return null;
            }

            String level = uri.getQueryParameter("level");
            // isDigitsOnly accepts an empty string, so an empty value reaches the parse and throws
            // NumberFormatException, which is caught below and returns null. A number too large
            // for its type ends the same way.
            if (level != null && TextUtils.isDigitsOnly(level)) {
                viewerParams.setLevel(Integer.parseInt(level));
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return viewerParams;
    }

    /**
     * Empties both stacks. The viewer stack is cleared under its lock, and the entity stack
     * through Vector's own locking.
     */
    private void clearAllStacks() {
        synchronized (viewerParamsStack) {
            viewerParamsStack.clear();
        }
        mergedEntityStack.clear();
    }

    /**
     * Returns a bracketed label from string resources, followed by a file name or title where one
     * applies. Returns an empty string when no branch matches, and appendMessageAbstract then
     * falls back to the display message. The checks run in this order and the first match wins. A
     * shared file named report.pdf gives the file label in brackets followed by report.pdf.
     */
    private String getMessageSummary(Context context, ChatInformation message) {
        int resId = 0;
        String extInfo = null;

        if (message.isTextOrFileType()) {
            resId = R.string.merged_msg_photo;
        } else if (message.isVideoEntityType()) {
            resId = R.string.merged_msg_video;
        } else if (message.isAudioMsg()) {
            resId = R.string.merged_msg_audio;
        } else if (message.isLocationMsg()) {
            resId = R.string.merged_msg_lucky_money;
        } else if (message.isShareFileType()) {
            FShareFile file = message.getFileShareFile();
            if (file != null) {
                extInfo = file.fileName;
            }
            resId = R.string.merged_msg_file;
        } else if (message.isImageMsg()) {
            resId = R.string.merged_msg_url;
            extInfo = message.getShareMessage().title;
        } else if (message.isShareMsg()) {
            ShareMessage shareMessage = message.getShareMessage();
            if (shareMessage != null) {
                if (ContentType.VCARDGROUP.equals(shareMessage.getContentType())
                        || ContentType.VCARDPUBLIC.equals(shareMessage.getContentType())
                        || ContentType.VCARDFRIEND.equals(shareMessage.getContentType())
                        || ContentType.PHONE_CONTACT.equals(shareMessage.getContentType())) {
                    resId = R.string.merged_msg_contact_card;
                } else if (ContentType.IMAGE.equals(shareMessage.getContentType())
                        || ContentType.SYS_IMAGE.equals(shareMessage.getContentType())) {
                    resId = R.string.merged_msg_photo;
                } else if (ContentType.MUSIC.equals(shareMessage.getContentType())
                        || ContentType.SYS_FILE.equals(shareMessage.getContentType())) {
                    // Music and system-file shares always take the file label; the file name
                    // follows only when a shared file is attached.
                    FShareFile file = message.getFileShareFile();
                    if (file != null) {
                        extInfo = file.fileName;
                        resId = R.string.merged_msg_file;
                    } else {
                        resId = R.string.merged_msg_file;
                    }
                }
            }
        } else if (message.getSessionType() == 2L) {
            resId = R.string.merged_msg_chat_history;
        } else if (message.groupApp != null) {
            resId = R.string.merged_msg_group_app;
        } else if (message.isMediaCallType() || message.isCallTypeMsg()) {
            resId = R.string.merged_msg_sticker;
        } else if (message.isNoticeMsg()) {
            resId = R.string.merged_msg_location;
        } else if (message.isStickerMsg()) {
            resId = R.string.voice_call;
        }

        return resId == 0 ? "" : "[" + context.getResources().getString(resId) + "]" + (extInfo == null ? "" : extInfo);
    }

    /**
     * Returns true when offline and queues an informational dialog on the main looper, so it can
     * be called from any thread. Callers simply return when it reports true.
     */
    boolean checkNetworkUnavailable() {
        if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
            // 弹出网络设置对话框
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogLogic.getInstance().showStringResDialogCancelable(
                            R.string.network_tile,
                            R.string.not_network_content, R.string.network_know_btn,
                            new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            }, false);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Downloads only the type 1 entries of the list into the user's download directory under the
     * current cache key. When a transfer reports status 3, the first image with a matching file id
     * is announced to the page through notifyFileReceived. Other statuses are ignored.
     */
    void downloadInlineImages(List<FileEntity> files) {
        LogUtil.d("MergedMessageLogic", "MergedMessageLogic::inlineDownLoadFiles start");

        final List<NotesFilesEntity> imageFiles = new ArrayList<>();
        for (FileEntity file : files) {
            if (file.getFileType() == 1) {
                imageFiles.add(file);
            }
        }

        if (!imageFiles.isEmpty()) {
            NoteFileProxy.getInstance().downloadFiles(getDownloadDir(), imageFiles,
                    3, buildCacheKey(), new NoteFileProxy.TransferListener() {
                @Override
                public void onStatusChange(NoteFileProxy.FileTransferInfo cacheOpInfo) {
                    LogUtil.d("MergedMessageLogic", "MergedMessageLogic::inlineDownLoadFiles onStatusChange" +
                            " + " + cacheOpInfo.getFileId());
                    if (cacheOpInfo.getStatus() == 3) {
                        for (NotesFilesEntity file : imageFiles) {
                            if (file.getFileId().equals(cacheOpInfo.getFileId())) {
                                notifyFileReceived((FileEntity) file);
                                return;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps raw chat types to the values used in requests: 1 stays 1, 2 stays 2, 6 becomes 3, and
     * every other value becomes 4.
     */
    int convertChatType(int chatType) {
        int typeMapping = 4;
        if (chatType == 1) {
            typeMapping = 1;
        } else if (chatType == 2) {
            typeMapping = 2;
        } else if (chatType == 6) {
            typeMapping = 3;
        }

        return typeMapping;
    }

    /**
     * Per-user download folder: the download root, then the current imid, then a slash.
     * fetchMergedMessages builds its file-exists checks from this path.
     */
    public String getDownloadDir() {
        return Constant.DOWNLOAD_ROOT_DIR + AccountUtil.getInstance().getImid() + "/";
    }

    /**
     * Sums the sizes of audio, video and shared-file attachments for the forward size limit. Other
     * messages add nothing, and a file or shared-file message counts only when it has a shared
     * file attached.
     */
    private long totalFileSize(List<ChatInformation> messages) {
        long size = 0;
        for (ChatInformation message : messages) {
            if (message.isAudioMsg()) {
                size += message.getAudioObject().fileSize;
            } else if (message.isVideoEntityType()) {
                size += message.getVideoEntity().videoSize;
            } else if ((message.isFileMsg() || message.isShareFileType())
                    && message.getFileShareFile() !=null ) {
                size += message.getFileShareFile().fileSize;
            }
        }

        return size;
    }

    /**
     * Builds the XML body for sticker messages: a msg root holding a fixed font element, then a
     * text element containing one voip element. A url element is added only when the message has
     * at-content, and in that case the text element's c attribute holds the compatibility
     * description string. Returns an empty string for a null message.
     */
    private String buildVoipXml(ChatInformation message) {
        StringBuilder xml = new StringBuilder();
        if (message != null) {
            xml.append("<msg>");

            xml.append("<font n=\"宋体\" s=\"10\" b=\"0\" i=\"0\" " +
                    "ul=\"0\" c=\"0\" cs=\"134\"/>");
            String c = (message.getAtContent() != null) ? HiApplication.context.getResources().
                    getString (R.string.voice_call_log_compatibility_desc) : "";
            xml.append("<text c=\"").append(c).append("\" cf10 =\"1\">");

            String c1, c2;
            // Without at-content, c1 is the display message and c2 is the body up to its first
            // dash, so the body 3-x gives c2 3. With at-content A-B, c1 is A and c2 is B; a single
            // part gives an empty c2.
            if (message.getAtContent() == null) {
                c1 = message.getDisplayMsg();
                c2 = !TextUtils.isEmpty(message.getMsgBody()) ? message.getMsgBody()
                            .split("-")[0] : message.getMsgBody();
            } else {
                String[] arr = message.getAtContent().split("-");
                c1 = arr[0];
                c2 = arr.length >= 2 ? arr[1] : "";
            }
            xml.append("<voip c1=\"").append(c1).append("\" c2=\"").append(c2).append("\" />");
            xml.append("</text>");

            if (message.getAtContent() != null) {
                c = StringUtil.escapeXmlBasic("https://im.example/upgrade?from=voip");
                xml.append("<url c=\"").append(c).append("\" ref=\"")
                        .append(c).append("\" cf10=\"2\" />");
            }
            xml.append("</msg>");
            LogUtil.d("MergedMessageLogic", "createVoipXml:" + xml.toString());
        }
        return xml.toString();
    }

    /**
     * Shows the head icon for a chat by message type. Type 2 loads the cached group's image, type
     * 6 the topic's image (fetched if not yet known), type 7 the public account image taken from
     * its status text, and anything else the user image from getHeadIconUrl. A missing group,
     * topic or public account, or a status text equal to the literal word null, sets the matching
     * default drawable instead.
     */
    public static void loadHeadIcon(int msgType, long id, ImageView headIcon) {
        switch (msgType) {
            case 2:
                Group group = GroupLogic.getInstance().getGroup(id);
                if (group == null) {
                    headIcon.setImageResource(R.drawable.default_headicon_group);
                    return ;
                }
                ImageLoader2.getInstance().loadImageWithUrl(group.getHeadFileName(),
                    group.groupName, R.drawable.default_headicon_group, headIcon, id, true, "Group");
                break;
            case 6:
                // topic
                Topic topic = TopicLogic.getInstance().getTopicOrFetch(id);
                if (topic == null) {
                    headIcon.setImageResource(R.drawable.ic_default_headicon_topic);
                    return;
                }
                ImageLoader2.getInstance().loadImageWithFallback(topic.getHeadFileName(),
                    R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, headIcon, id,
                    false, "Topic");
                break;
            case 7:
                PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(id);
                if (account == null || "null".equals(account.getStatusText())) {
                    headIcon.setImageResource(R.drawable.default_headicon_public);
                } else {
                    ImageLoaderManager.getInstance().displayHeadiconPublic(account.getStatusText(), headIcon);
                }
                break;
            default:
                ImageLoader2.getInstance().loadImage(getHeadIconUrl(id), R.drawable.default_headicon_online,
                    headIcon, id, true, "chat_head");
                break;
        }
    }

    /**
     * Returns the current user's head for the user's own imid, a known friend's head for another
     * id, and null otherwise.
     */
    private static String getHeadIconUrl(long id) {
        String url = null;
        if (id == AccountUtil.getInstance().getImid()) {
            url = AccountUtil.getInstance().getNowUser().head;
        } else {
            final Friend friend = ContactManager.getInstance().getFriend(id);
            if (friend != null) {
                url = friend.head;
            }
        }
        return url;
    }
}
