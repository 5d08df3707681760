/*
 * Handles a tap on a voice-message bubble. It does nothing but show a toast while a call is in
 * progress; otherwise it toggles the play button and then resumes or pauses playback by the
 * message's audio key, or starts fresh through playAudio. playAudio makes sure a playable WAV
 * exists by downloading the file or converting AMR, PCM or stream-encoded audio, then hands it to
 * AudioPlayer with progress and completion callbacks. Background download and decode work reports
 * to the handler: 200 means success, and the handler then calls playAudio again, which now finds
 * the file on disk. The fields playButton and audioPath carry state between these steps, and the
 * static ChatMessageAdapter.defaultTag marks the message that is currently active.
 */
package com.baidu.hi.common.chat.click;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.audio.AudioTransferInfo;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.listitem.AudioItemHolder;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.player.AudioPlayer;
import com.baidu.hi.player.PlayCallback;
import com.baidu.hi.player.ProgressCallback;
import com.baidu.hi.presenter.FileUtilsHelper;
import com.baidu.hi.utils.AmrCoder;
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
import java.util.Locale;

/**
 * 语音点击事件监听者
 *
 */
class AudioClickAction extends BaseChatClickListener {

    /**
     * List whose adapter is refreshed after each state change, and which is searched by tag for
     * the row of the playing message.
     */
    final ChatListView chatListView;
    /**
     * Play toggle of the most recently clicked row; the handler reuses it when it retries playback
     * after a download or decode.
     */
    CheckableImageView playButton;
    /**
     * Path of the file to play. It is rewritten by playAudio and by the background decode task, so
     * it always holds whatever the last of these steps wrote.
     */
    String audioPath;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this listener, so
     * adapter refreshes and toasts posted from worker threads run on that thread.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // 200 is sent only after a successful download or decode; the list is refreshed and
            // playback is retried with the same message.
            if (msg.what == 200) {
                chatListView.getListAdapter().notifyDataSetChanged();

                playAudio(playButton, chatInformation);
            } else {
                // Any other code, 0 from a failed download or decode or -1 from a missing or empty
                // file, clears the active key so no row stays marked, then shows the download
                // error toast.
                ChatMessageAdapter.defaultTag = "";
                chatListView.getListAdapter().notifyDataSetChanged();
                CommonUtils.showCustomToastShortRes(R.string.voice_download_error);
            }
        }

    };

    AudioClickAction(final Context context, final BaseChatItem item) {
        super(context, item);
        chatListView = item.getChatListView();
    }

    @Override
    public void onClick(View view) {
        // Playback is refused while the current conference call is in progress, so voice messages
        // never overlap a call.
        if (InCallPresenter.getInstance().getCurrentCall() != null
                && ConferenceCall.CallState.isInProgress(InCallPresenter.getInstance().getCurrentCall().getState())) {
            CommonUtils.showToast(R.string.voice_call_inAvailable);
            return;
        }
        playButton = (CheckableImageView) view.findViewById(R.id.chat_item_audio_play);
        // The toggle comes first, so the checked state afterwards says what the user wants:
        // checked means play, unchecked means pause.
        playButton.toggle();
        String key = ChatMessageAdapter.audioKeyOf(chatInformation);
        if (playButton.isChecked()) {
            // When restartPlay returns true the player resumed a paused entry for this key;
            // otherwise nothing was resumable and playback starts from the beginning.
            if (AudioPlayer.getInstance().restartPlay(key)) {
                UIEvent.getInstance().send(655464);
            } else {
                playAudio(playButton, chatInformation);
            }
        } else {
            // The pause event is sent only when pausePlay reports that it actually paused this
            // key.
            if (AudioPlayer.getInstance().pausePlay(key)) {
                UIEvent.getInstance().send(655463);
            }
        }
    }

    /**
     * 播放音频
     * @param view 播放视图
     * @param info 消息实体
     */
    @UiThread
    void playAudio(final View view,  final ChatInformation info) {
        // Messages without an audio object are ignored.
        final AudioObject audioObject = info.getAudioObject();
        if (audioObject != null) {
            // The read flag and the database update both run on the worker thread, so the refresh
            // just below may still see the message as unread.
            if (!info.audioObject.isRead) {
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        info.audioObject.isRead = true;
                        MessageLogic.getInstance().updateAudioReadState(info.msgId, info.getMsgType());
                    }
                });
            }

            chatListView.getListAdapter().notifyDataSetChanged();

            // Cache path from hash and type, e.g. md5 "ab12" with type "amr" gives AUDIO_PATH +
            // "ab12.amr".
            audioPath = Constant.AUDIO_PATH + audioObject.md5
                    + "." + audioObject.type;
            File audioFile = new File(audioPath);
            if (!audioFile.exists()) {
                // The message becomes the active one before the download starts, so the adapter
                // refresh at the end of this branch already treats it as current.
                ChatMessageAdapter.defaultTag = ChatMessageAdapter.audioKeyOf(info);
                final AudioTransferInfo transferInfo = new AudioTransferInfo();
                transferInfo.sendTime = info.baseMsgId;
                transferInfo.isUpload = false;
                transferInfo.isFinish = false;
                transferInfo.fromId = info.from;
                transferInfo.chatId = info.to;
                transferInfo.fileName = info.getMsgCtime();
                transferInfo.msgType = info.getMsgType();
                transferInfo.filePath = info.headUrl;
                transferInfo.displayName = info.getDisplayName();
                transferInfo.groupName = info.displayTime;
                transferInfo.audioObject = audioObject;

                // The current user's imid is passed for both id arguments; each callback only
                // posts to the handler and never touches views directly.
                AudioLogic.getInstance().downloadAudioWithCallback(transferInfo.audioObject,
                        AccountUtil.getInstance().getNowUser().imid,
                        AccountUtil.getInstance().getNowUser().imid,
                        new AudioLogic.DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                boolean success = false;
                                try {
                                    // DecodeStream returns 0 on success and writes audioPath +
                                    // ".wav"; the 200 it triggers makes the handler run playAudio
                                    // again, which then takes the cached-file branch.
                                    success = RTInterphone.DecodeStream(audioPath, audioPath + ".wav") == 0;
                                    handler.sendEmptyMessage(success ? 200 : 0);
                                    LogUtil.w("RightAudioOnClick", "decode wav result: " + success);
                                } catch (UnsatisfiedLinkError e) {
                                    LogUtil.w("RightAudioOnClick", "", e);
                                    handler.sendEmptyMessage(0);
                                }
                            }

                            @Override
                            public void onFailure() {
                                handler.sendEmptyMessage(0);
                            }

                            @Override
                            public ChatInformation getChatInformation() {
                                return info;
                            }
                        });
                chatListView.getListAdapter().notifyDataSetChanged();
            } else {
                // AMR is decoded synchronously and replaces the extension, e.g. "ab12.amr" becomes
                // "ab12.wav", while other types append a suffix, as in "ab12.<type>.wav".
                if ("amr".equals(audioObject.type)) {
                    AmrCoder.getInstance().decodeFile(audioPath,
                            Constant.AUDIO_PATH + audioObject.md5
                                    + ".wav");
                    audioPath = Constant.AUDIO_PATH + audioObject.md5 + ".wav";
                } else {
                    // A WAV already produced for this file is reused; otherwise conversion runs on
                    // a worker thread and playback waits for the handler.
                    if (!new File(audioPath + ".wav").exists()) {
                        final String wavPath = audioPath + ".wav";
                        ThreadPoolManager.getInstance().submitTask(new Runnable() {

                            @Override
                            public void run() {
                                boolean success = false;
                                // A .pcm file next to the audio is preferred and wrapped as WAV;
                                // only without it is the native stream decoder used.
                                File pcmFile = new File(audioPath + ".pcm");
                                if (pcmFile.exists()) {
                                    success = FileUtilsHelper.pcmToWav(pcmFile, new File(wavPath));
                                } else {
                                    try {
                                        success = RTInterphone.DecodeStream(audioPath, wavPath) == 0;
                                    } catch (UnsatisfiedLinkError e) {
                                        LogUtil.w("RightAudioOnClick", "", e);
                                    }
                                }
                                LogUtil.w("RightAudioOnClick", "decode wav result: " + success + ", pcm exist:" + pcmFile.exists());
                                // audioPath is switched to the WAV even on failure; the retry
                                // after 200 rebuilds the path in playAudio anyway.
                                audioPath = wavPath;
                                handler.sendEmptyMessage(success ? 200 : 0);
                            }

                        });
                        // Return here so nothing below plays before conversion finishes.
                        return;
                    } else {
                        audioPath += ".wav";
                    }
                }

                audioFile = new File(audioPath);
                // A missing or zero-length result is reported as -1, and the cached source is
                // deleted so the next tap downloads it again.
                if (!audioFile.exists() || audioFile.length() == 0) {
                    LogUtil.w("RightAudioOnClick", "audio file not found: " + audioPath);
                    handler.sendEmptyMessage(-1);
                    FileUtil.deleteFileIfExists(Constant.AUDIO_PATH + audioObject.md5 + "." + audioObject.type);
                } else {
                    // chatKey is kept to find this message's row later; the holder's own key is
                    // compared again because the row found by tag may now show a different
                    // message.
                    final String chatKey = info.getKeyString();
                    ChatMessageAdapter.defaultTag = ChatMessageAdapter.audioKeyOf(info);
                    // Playback is registered under the active key. The progress callback resumes
                    // from the saved position, the first PlayCallback handles completion, and the
                    // flag is 1 only when the path does not end in ".wav".
                    AudioPlayer.getInstance().playEntry(ChatMessageAdapter.defaultTag, audioPath, new
                            ProgressCallback(audioObject.progress * 100) {
                        @Override
                        public void onDurationReady(final int totalDuration) {
                            LogUtil.d("RightAudioOnClick",
                                    "totalDuration=" + totalDuration + ", time=" + audioObject.d);
                        }

                        @Override
                        public void onProgress(final float pos, final float total) {
                            // Progress is applied only while this message is still the active one,
                            // so a stale player cannot move another row's bar.
                            if (ChatMessageAdapter.defaultTag.equals(ChatMessageAdapter.audioKeyOf(info))) {
                                AudioItemHolder viewHolder = findItemViewByTag(chatKey);
                                if (viewHolder != null && viewHolder.getChatKey().equals(chatKey)) {
                                    viewHolder.syncProgress(pos, total);
                                }
                                audioObject.progress = (int) pos / 100;
                            }
                        }

                        @Override
                        public void callback(final String tag) {
                            // When playback starts, the message is marked active and notifications
                            // are switched off until completion turns them back on.
                            ChatMessageAdapter.defaultTag = ChatMessageAdapter.audioKeyOf(info);
                            NotificationLogic.notifyEnabled = false;
                            UIEvent.getInstance().send(655461);
                        }

                    }, new PlayCallback() {
                        @Override
                        public void callback(String s) {
                            // On completion the row and saved progress are reset, the active key
                            // is cleared and notifications are re-enabled.
                            AudioItemHolder viewHolder = findItemViewByTag(chatKey);
                            if (viewHolder != null && viewHolder.getChatKey().equals(chatKey)) {
                                viewHolder.resetProgress();
                            }
                            audioObject.progress = 0;
                            ChatMessageAdapter.defaultTag = "";
                            UIEvent.getInstance().send(655462);
                            chatListView.getListAdapter().notifyDataSetChanged();
                            NotificationLogic.notifyEnabled = true;
                            // For AMR the decoded WAV is deleted after playback; the .amr stays
                            // cached and is decoded again on the next play.
                            if ("amr".equals(audioObject.type.toLowerCase(Locale.US))) {
                                FileUtil.deleteRecursively(new File(audioPath), false);
                            }
                        }
                    }, new PlayCallback() {
                        @Override
                        public void callback(String s) {
                        }
                    }, !audioPath.endsWith(".wav") ? 1 : 0, true);
                }
            }
        }

    }

    /**
     * Returns null when no view with this tag is currently attached to the list; otherwise returns
     * the holder stored under the second tag.
     */
    @Nullable
    AudioItemHolder findItemViewByTag(String chatKey) {
        View viewHolder = chatListView.findViewWithTag(chatKey);
        return (viewHolder == null)
                ? null : (AudioItemHolder) viewHolder.getTag(R.id.current_playing_video_item_view_delegate);
    }

}
