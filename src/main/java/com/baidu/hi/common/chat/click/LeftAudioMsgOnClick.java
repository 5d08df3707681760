/*
 * Handles taps on a received voice message. It toggles the play button and then resumes or pauses
 * the current clip, or starts playback. To start playback it first makes sure a local file exists:
 * it downloads the file and decodes it to WAV off the main thread when needed, and a Handler calls
 * playAudioMessage again once the file is ready. During playback it marks the message read and
 * tracks progress on the visible row. When a clip ends it posts to AudioMsgHandler, which calls
 * playNextAudio to chain to the next unread voice message. ChatMessageAdapter.defaultTag, shared
 * with the adapter, names the clip that is treated as playing.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.audio.AudioTransferInfo;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.listitem.AudioItemHolder;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.player.AudioPlayer;
import com.baidu.hi.player.PlayCallback;
import com.baidu.hi.player.ProgressCallback;
import com.baidu.hi.presenter.FileUtilsHelper;
import com.baidu.hi.utils.AmrCoder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CheckableImageView;
import com.baidu.speech.mediasdk.RTInterphone;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * 左侧音频消息点击事件；
 * <P>
 *     用于点击左侧声音播放；
 * </P>
 */
class LeftAudioMsgOnClick extends BaseChatClickListener {
    final ChatListView chatListView; //聊天列表
    /**
     * Path of the file to play. It starts as the cached download and may be switched to the
     * decoded WAV as playAudioMessage runs. The player callbacks read it later, so overlapping
     * plays share the same field.
     */
    String filePath;
    final List<ChatInformation> messageList;               //消息列表

    LeftAudioMsgOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
        chatListView = listItem.getChatListView();
        // This is the item's live list. playNextAudio scans a copy of it, so changes to the live
        // list do not disturb that scan.
        messageList = listItem.getChatList();
    }

    @Override
    public void onClick(View view) {
        // While a voice call is in progress the method shows a toast and returns before the play
        // button is toggled.
        if (InCallPresenter.getInstance().getCurrentCall() != null && ConferenceCall.CallState.isInProgress(InCallPresenter.getInstance().getCurrentCall().getState())) {
            CommonUtils.showToast(R.string.voice_call_inAvailable);
            return;
        }
        final CheckableImageView playButton = (CheckableImageView) view.findViewById(R.id.chat_item_audio_play);
        // The button is toggled first, so its checked state now shows the requested action:
        // checked means play and unchecked means pause.
        playButton.toggle();
        final String audioKey = ChatMessageAdapter.audioKeyOf(chatInformation);
        if (playButton.isChecked()) {
            // If the player can resume the clip for this key, only a UI event is sent. Otherwise
            // playback starts from the file.
            if (AudioPlayer.getInstance().restartPlay(audioKey)) {
                UIEvent.getInstance().send(655464);
            } else {
                // The message is marked read only if it is still unread, and autoPlayNext is true,
                // so playback may chain to later unread clips.
                playAudioMessage(chatInformation, !chatInformation.audioObject.isRead, true);
            }
        } else {
            if (AudioPlayer.getInstance().pausePlay(audioKey)) {
                UIEvent.getInstance().send(655463);
            }
        }
    }

    /**
     * 播放音频消息
     * @param chatInfo 聊天消息
     * @param markAsRead 是否需要标记为已读
     */
    @UiThread
    void playAudioMessage(final ChatInformation chatInfo, boolean markAsRead, final boolean autoPlayNext) {
        // If the message has no audio object, the tap has no effect beyond the button toggle.
        final AudioObject audio = chatInfo.getAudioObject();

        if (audio != null) {
            // The Handler is created on the calling UI thread. A message with what 200 means the
            // file is ready, so this method runs again with the same arguments. Any other value
            // shows a download error toast. Both cases refresh the list first.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    chatListView.getListAdapter().notifyDataSetChanged();
                    if (msg.what == 200) {
                        playAudioMessage(chatInfo, markAsRead, autoPlayNext);
                    } else {
                        CommonUtils.showCustomToastShortRes(R.string.voice_download_error);
                    }
                }
            };
            // The cache path is the md5 plus the type. For example, md5 abc with type amr gives
            // AUDIO_CACHE_PATH + "abc.amr".
            filePath = Constant.AUDIO_CACHE_PATH + audio.md5 + "." + audio.type;
            final File amrFile = new File(filePath);
            if (!amrFile.exists()) { // 声音文件不存在 先下载下来
                // defaultTag is set before the download starts so the adapter can mark this row
                // while the file loads. onFailure clears it again.
                ChatMessageAdapter.defaultTag = ChatMessageAdapter.audioKeyOf(chatInfo);
                final AudioTransferInfo audioTransferInfo = new AudioTransferInfo();
                audioTransferInfo.sendTime = chatInfo.baseMsgId;
                audioTransferInfo.isUpload = false;
                audioTransferInfo.isFinish = false;
                audioTransferInfo.fromId = chatInfo.from;
                audioTransferInfo.chatId = chatInfo.to;
                audioTransferInfo.fileName = chatInfo.getMsgCtime();
                audioTransferInfo.msgType = chatInfo.getMsgType();
                audioTransferInfo.filePath = chatInfo.headUrl;
                audioTransferInfo.displayName = chatInfo.getDisplayName();
                audioTransferInfo.groupName = chatInfo.displayTime;
                audioTransferInfo.audioObject = audio;
                // The current user's imid is passed in both id arguments. The callbacks report
                // back only through the handler.
                AudioLogic.getInstance().downloadAudioWithCallback(audioTransferInfo.audioObject, AccountUtil.getInstance().getNowUser().imid, AccountUtil.getInstance().getNowUser().imid, new AudioLogic.DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // After the download, the file is decoded into a sibling ".wav" file,
                            // and a return value of 0 counts as success. With 200, the rerun finds
                            // the cached file and takes the else branch.
                            boolean success = RTInterphone.DecodeStream(filePath, filePath + ".wav") == 0;
                            LogUtil.w("LeftAudioMsgOnClick", "download finish and decode wav result: " + success);
                            handler.sendEmptyMessage(success ? 200 : 0);
                        } catch (UnsatisfiedLinkError ex) {
                            LogUtil.e("LeftAudioMsgOnClick", ", e");
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Clearing the tag removes the playing mark from the row before the error
                        // toast is shown.
                        ChatMessageAdapter.defaultTag = "";
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public ChatInformation getChatInformation() {
                        return chatInfo;
                    }
                });
                // The list is refreshed at once so the row reflects defaultTag while the download
                // runs.
                chatListView.getListAdapter().notifyDataSetChanged();

            } else {
                // The read flag is set in memory at once and persisted on a worker thread by
                // updateAudioReadState.
                if (markAsRead) {
                    chatInfo.audioObject.isRead = true;
                    updateAudioReadState(chatInfo);
                }
                if ("amr".equals(audio.type)) {
                    // amr 类型需要先解码为wav
                    filePath = Constant.AUDIO_DECODE_PATH + audio.md5 + ".wav";
                    AmrCoder.getInstance().decodeFile(Constant.AUDIO_CACHE_PATH + audio.md5 + "." + audio.type, Constant.AUDIO_CACHE_PATH + audio.md5 + ".wav");
                } else {
                    // A file that is not AMR plays from a ".wav" next to the cached file. If that
                    // WAV is missing, it is built on the thread pool and the handler runs this
                    // method again, so this call returns without playing.
                    String wavPath = filePath + ".wav";
                    final File wavFile = new File(wavPath);
                    if (!wavFile.exists()) {
                        ThreadPoolManager.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                boolean success;
                                // If a ".pcm" file sits next to the cached file, it is wrapped as
                                // WAV. Otherwise the native decoder converts the file, and a
                                // missing native library counts as failure.
                                File pcmFile = new File(filePath + ".pcm");
                                if (pcmFile.exists()) {
                                    success = FileUtilsHelper.pcmToWav(pcmFile, wavFile);
                                } else {
                                    try {
                                        success = RTInterphone.DecodeStream(filePath, wavPath) == 0;
                                    } catch (UnsatisfiedLinkError ex) {
                                        success = false;
                                        LogUtil.w("LeftAudioMsgOnClick", "", ex);
                                    }
                                }
                                LogUtil.w("LeftAudioMsgOnClick", "play and decode wav result: " + success);
                                handler.sendEmptyMessage(success ? 200 : 0);
                            }
                        });
                        return;
                    } else {
                        filePath = wavPath;
                    }
                }
                // If the chosen file is still missing, the handler gets -1, which is not 200, so
                // it shows the error toast. The cached download is deleted, so the next tap
                // downloads it again.
                if (!new File(filePath).exists()) {
                    LogUtil.w("LeftAudioMsgOnClick", "audio file not found: " + filePath);
                    handler.sendEmptyMessage(-1);
                    FileUtil.deleteFileIfExists(Constant.AUDIO_CACHE_PATH + audio.md5 + "." + audio.type);
                    return;
                }

                // The key string is captured now so the callbacks can find this message's row
                // later, even after other rows have scrolled.
                final String keyString = chatInfo.getKeyString();
                // defaultTag now marks this message as playing. onProgress compares against it and
                // ignores updates once another clip has taken the tag.
                ChatMessageAdapter.defaultTag = ChatMessageAdapter.audioKeyOf(chatInfo);
                chatListView.getListAdapter().notifyDataSetChanged();
                // The handler is bound to this thread and holds only a weak reference to this
                // object.
                final AudioMsgHandler playNextAudioHandler = new AudioMsgHandler(this);

                // playEntry receives the tag, the path, a progress callback seeded with the stored
                // progress times 100 (so a stored 5 starts at 500), an end callback and a
                // next-clip callback. It also gets 0 when the path ends with ".wav" and 1
                // otherwise, plus markAsRead.
                AudioPlayer.getInstance().playEntry(ChatMessageAdapter.defaultTag,
                        filePath, new ProgressCallback(audio.progress * 100) {
                            @Override
                            public void onProgress(float progress, float buffered) {
                                if (ChatMessageAdapter.defaultTag.equals(ChatMessageAdapter.audioKeyOf(chatInfo))) {
                                    LogUtil.d("LeftAudioMsgOnClick", chatInfo.getMsgKeyOne() + " onProgressChange");
                                    // The cast binds before the division, so this is integer
                                    // division: a progress of 1234.5 stores 12, which matches the
                                    // times-100 seed above.
                                    audio.progress = (int) progress / 100;
                                    AudioItemHolder holder = findListItemByTag(keyString);
                                    // Comparing the holder's chat key guards against a recycled
                                    // row view that now shows another message.
                                    if (holder != null && holder.getChatKey().equals(keyString)) {
                                        holder.syncProgress(progress, buffered);
                                    }
                                }
                            }

                            @Override
                            public void callback(String tag) {
                                // This re-asserts defaultTag for this message and turns
                                // NotificationLogic.notifyEnabled off. The second PlayCallback
                                // turns it back on. A chained play (autoPlayNext false) sends a
                                // different UI event.
                                ChatMessageAdapter.defaultTag = ChatMessageAdapter.audioKeyOf(chatInfo);
                                NotificationLogic.notifyEnabled = false;
                                if (autoPlayNext) {
                                    UIEvent.getInstance().send(655461);
                                } else {
                                    UIEvent.getInstance().send(655465);
                                }
                                if (chatInfo.isSystemMsg()) {
                                    // For system messages, the playback is reported with position
                                    // -1.
                                    BusinessReport.reportPublicAccountMsg(chatInfo, -1);
                                }
                            }
                        }, new PlayCallback() {
                            @Override
                            public void callback(String tag) {
                                // Reset path: it clears defaultTag, restores notifications,
                                // deletes the played file when the type is amr, and zeroes the
                                // stored progress and the visible row's progress bar.
                                UIEvent.getInstance().send(655462);
                                ChatMessageAdapter.defaultTag = "";
                                chatListView.getListAdapter().notifyDataSetChanged();
                                NotificationLogic.notifyEnabled = true;
                                if ("amr".equals(audio.type.toLowerCase(Locale.US))) {
                                    FileUtil.deleteRecursively(new File(filePath), false);
                                }
                                audio.progress = 0;
                                AudioItemHolder listItem = findListItemByTag(keyString);
                                if (listItem != null && listItem.getChatKey().equals(keyString)) {
                                    listItem.resetProgress();
                                }
                            }
                        }, new PlayCallback() {
                            @Override
                            public void callback(String tag) {
                                // Posting through AudioMsgHandler runs playNextAudio on the
                                // handler's thread, and only while this object is still reachable.
                                playNextAudioHandler.obtainMessage().sendToTarget();
                            }
                        },
                        filePath.endsWith(".wav") ? 0 : 1,
                        markAsRead);
            }

        }
    }

    private void updateAudioReadState(final ChatInformation info) {
        // Runs on a worker thread. Only when markAudioRead returns a non-null result does it
        // refresh the list on the main thread and check the conversation.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (MessageLogic.getInstance().markAudioRead(info.msgId, info.getMsgType()) != null) {
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            chatListView.getListAdapter().notifyDataSetChanged();
                        }
                    });

                    // It takes the last message, or the one before it when the last is a topic
                    // item, to see whether the message just read ends the conversation.
                    ChatInformation lastChatInfo = messageList.get(messageList.size() - 1);
                    if (lastChatInfo != null && lastChatInfo.isTopicType()) {
                        lastChatInfo = messageList.get(messageList.size() - 2);
                    }
                    if (lastChatInfo != null && info.getKeyString().equals(lastChatInfo.getKeyString())) {
                        // The conversation is loaded from the cache by chat id and type. A
                        // last-message status of -2 leads to markSendFailed for that chat.
                        Conversation conversation = ChatCache.getInstance().getChatOrLoad(info.getChatId(), info.getMsgType());
                        if (conversation != null) {
                            if (conversation.getLastMsgStatus() == -2) {
                                ConversationDBUtil.getInstance().markSendFailed(info.getChatId(), info.getMsgType());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 播放下一条音频消息
     */
    void playNextAudio(Message message) {
        LogUtil.d("LeftAudioMsgOnClick", chatInformation.getMsgKeyOne() + " next for real");
        // The scan walks a copy of the list, starting just after the current message, and stops at
        // the first unread audio-only or audio-type message. That message becomes chatInformation,
        // so the next completion continues from it. If the current message is no longer in the
        // list, indexOf gives -1 and the scan starts at the top.
        List<ChatInformation> copyList = new ArrayList<>(messageList);
        ListIterator<ChatInformation> it = copyList.listIterator(copyList.indexOf(chatInformation) + 1);
        boolean hasNext = false;
        while (it.hasNext()) {
            ChatInformation chatInfo = it.next();
            if (chatInfo.isAudioOnly() || chatInfo.isAudioType()) {
                if (!chatInfo.getAudioObject().isRead) {
                    hasNext = true;
                    chatInformation = chatInfo;
                    break;
                }
            }
        }

        if (hasNext) {
            // Chained plays pass autoPlayNext as false. Because the found message is unread, it is
            // marked read.
            playAudioMessage(chatInformation, !chatInformation.audioObject.isRead, false);
        }
    }

    /**
     * 找到列表中具体某一条消息
     */
    @Nullable
    AudioItemHolder findListItemByTag(String tag) {
        // Rows are tagged with their key string, and the holder is stored under a second tag id.
        // The result is null when the row is not currently in the list view.
        View view = chatListView.findViewWithTag(tag);
        return view == null ? null : (AudioItemHolder) view.getTag(R.id.current_playing_video_item_view_delegate);
    }

    /**
     * The weak reference keeps a pending message from holding the click object alive. If the
     * object has been collected, the next clip is simply not played.
     */
    private static class AudioMsgHandler extends Handler {
        private final WeakReference<LeftAudioMsgOnClick> ownerRef;
        AudioMsgHandler(LeftAudioMsgOnClick owner) {
            ownerRef = new WeakReference<LeftAudioMsgOnClick>(owner);
        }
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            LeftAudioMsgOnClick owner = ownerRef.get();
            if (owner != null) {
                owner.playNextAudio(message);
            }
        }
    }
}
