/*
 * Drives voice-message recording and sending for a chat screen. startRecording calls init, which
 * picks the file format, resets the state flags, builds an Attachments header and registers
 * completion, data and volume listeners on the RecordManager singleton; start then points the
 * recorder at a temp file for the current segment. Two timers run: audioMsgTimer drives the
 * on-screen duration and the final ten-second countdown, while recordTimer counts recordTime for a
 * segment and stops the recorder at 300 seconds. recordLatch makes each new segment timer wait for
 * the previous one to release it. Finished segments collect in audioFiles, and sendRecord either
 * sends the recognized text or builds, saves and sends one audio message per file before flushing
 * uploaded attachments from audioMsgCache. All UI work goes through AudioMsgView, and the flags
 * are read and written from the UI thread, recorder callbacks and timer threads.
 */
package com.baidu.hi.audio;

import android.app.Activity;
import android.support.annotation.AnyThread;
import android.support.annotation.CheckResult;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.AttachmentsClientManager;
import com.baidu.hi.attachment.logic.AttachmentsLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.presenter.VoicePresenter;
import com.baidu.hi.utils.CollectionUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.utils.RecordPermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class AudioMsgPresenter implements AttachmentsClientManager.AttachmentListener {
    /**
     * Captured once when the class loads, so timer names built from it show time since first use
     * of the class, not since this recording began.
     */
    private static final long startTime = System.currentTimeMillis();
    /**
     * Milliseconds shown on screen. Each audioMsgTimer tick adds 1000, and stopAudioMsgTimer sets
     * it back to 0.
     */
    long elapsedTime;//计算语音长度的字段
    private Timer audioMsgTimer;
    /**
     * Milliseconds in the current segment. It is reset to 0 when the data callback reports
     * remoteLength -1 and raised by 1000 on each recordTimer tick; its value becomes the duration
     * stored in audioFiles.
     */
    long recordTime;//计算语音长度的字段
    private Timer recordTimer;
    /**
     * Raised by each init, so the first segment is 1. It is reset to 0 on a short record, a
     * cancel, a normal finish, or when the timer stops a segment at the limit.
     */
    int recordIndex;//录音分段的index
    private boolean recording = false;//录音状态
    private boolean isFinish = false;// 是否完成改动
    private boolean timeUpdateEnabled = false;//时长更新状态
    private boolean shortRecord = false;//短录音
    private boolean cancelled = false;//取消状态

    /**
     * 拿到录音结束的回调，才进行下一段录音。否则会录制失败
     */
    CountDownLatch recordLatch = new CountDownLatch(0);

    /**
     * Maps each finished temp file path to its duration in ms. Insertion order is kept, so
     * sendRecord sends segments in recording order and isAudioFileEmpty inspects the first one.
     */
    final Map<String, Integer> audioFiles = new LinkedHashMap<>();
    /**
     * Attachments reported by upload callbacks. In one branch of onAttachmentUpdated it is kept
     * sorted by seq, and uploadAndSendCache drains it.
     */
    final List<Attachments> audioMsgCache = new ArrayList<>();
    final AudioMsgView view;

    /**
     * Latest speech recognition text from the result listener. In mode 3 it is sent as a text
     * message; otherwise it is copied into AudioObject.text.
     */
    CharSequence audioText = "";

    /**
     * Registers with the "audio" attachment manager. destory removes the callback, so call it when
     * the screen is done.
     */
    public AudioMsgPresenter(AudioMsgView view) {
        this.view = view;
        AttachmentsClientManager.getInstance("audio").addCallback(this);
    }

    /**
     * Waits until the previous latch is released, then cancels any leftover timer. It creates a
     * new timer named from recordIndex and arms a fresh latch before returning. If the wait is
     * interrupted, the exception reaches the caller, which logs it and schedules nothing.
     */
    Timer getRecordTimer() throws InterruptedException {
        if (recordLatch.getCount() != 0) {
            AudioLogger.d("AudioMsgPresenter", "AUDIONEW::getRecordTimer:: 阻塞住了---------");
            recordLatch.await();
            AudioLogger.d("AudioMsgPresenter", "AUDIONEW::getRecordTimer:: 阻塞解开---------");
        }
        // The unlocked read is a quick check. The repeat read under the lock keeps this method and
        // stopRecordTimer from cancelling and clearing the same timer on two threads at once.
        if (recordTimer != null) {
            synchronized (this) {
                if (recordTimer != null) {
                    AudioLogger.e("AudioMsgPresenter", "AUDIONEW::getRecordTimer:: 可能出问题了");
                    recordTimer.cancel();
                    recordTimer = null;
                }
            }
        }
        if (recordTimer == null) {
            recordTimer = new Timer("第" + recordIndex + "个定时器");
            AudioLogger.d("AudioMsgPresenter", "AUDIONEW::getRecordTimer:: recordTimer->" + recordTimer);
        }
        // Armed only after the timer exists. The next call blocks until this timer's task ticks
        // once or an end handler counts the latch down.
        recordLatch = new CountDownLatch(1);
        return recordTimer;
    }

    // 是否录音中
    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }

    public void setTimeUpdateEnabled(boolean timeUpdateEnabled) {
        this.timeUpdateEnabled = timeUpdateEnabled;
    }

    boolean isShortRecord() {
        return shortRecord;
    }

    private void setShortRecord(boolean shortRecord) {
        this.shortRecord = shortRecord;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }


    /**
     * Puts the flags in their fresh-recording state: recording on, duration updates on, finish,
     * short and cancel cleared. init calls it before registering the listeners.
     */
    private void resetState() {
        setRecording(true);
        setFinish(false);
        setTimeUpdateEnabled(true);
        setShortRecord(false);
        setCancelled(false);
    }

    private void setStrangeFriendVisible() {
        //陌生人录音禁止
        view.setStrangeFriendVisible();
    }

    private int getChatType() {
        //chatType=6 话题 2=群
        return view.getChatType();
    }

    private void initAudioMsgParams() {
        cancelled = false;
        view.initAudioMsgParams();
    }

    private boolean isStrangeFriend() {
        return view.isStrangeFriend();
    }

    void recordCompleteCancel(){
        view.recordCompleteCancel();
    }

    void recordShort() {
        view.recordShort();
    }

    /**
     * Updates are dropped while timeUpdateEnabled is false; in this class, resetState is the
     * caller that turns it back on.
     */
    void changeTime(final long time) {
        if (timeUpdateEnabled) {
            view.changeTime(time);
        }
    }

    public void setButtonAble(boolean value) {
        view.setButtonAble(value);
    }

    private void changeAudioSendText(int textResId) {
        view.changeAudioSendText(textResId);
    }

    private void closeShield(){
        view.closeShield();
    }

    void setVolume(final float volume) {
        view.setVolume(volume);
    }

    public void setChatAudioTip(final float volume) {
        view.setChatAudioTip(volume);
    }

    private void setDispatchAble(boolean canDispatch) {
        view.setDispatchAble(canDispatch);
    }

    private boolean isOnTheCall() {
        return view.isOnTheCall();
    }

    /**
     * Fills the sender from the current user and the receiver from the current chat id. The type
     * is "audio", with typeFlag taken from the attachment's audio format. It also tells the audio
     * attachment manager which chat is current.
     */
    private synchronized void fillMsgHeader(final Attachments attachments) {
        attachments.fromId = AccountUtil.getInstance().getNowUser().imid;
        attachments.toId = MessageLogic.getInstance().getCurrentChatId();
        attachments.pattern = 0;
        attachments.type = "audio";
        attachments.typeFlag = attachments.getAudioFormat();
        attachments.optFlag = 0;
        attachments.uploadStartTime = System.currentTimeMillis();
        AttachmentsClientManager.getInstance(attachments.type).setCurrentPersonId(MessageLogic.getInstance().getCurrentChatId());
    }

    /**
     * Marks the record as short so the data listener drops the attachment and shows the short
     * hint. It stops the segment timer and resets the index. The latch is released so a blocked
     * getRecordTimer can go on.
     */
    private synchronized void onRecordTooShort() {
        LogUtil.I("AudioMsgPresenter", "AUDIONEW::audioMsgshort:: 语音过短");
        recordIndex = 0;
        setShortRecord(true);
        stopRecordTimer();
        closeShield();
        recordLatch.countDown();
    }

    /**
     * Full reset for a cancel. It cancels the recorder, restores the send label and button, and
     * empties both audioFiles and audioMsgCache so nothing from this attempt is sent. The latch is
     * released for the same reason as above.
     */
    private synchronized void onRecordCancel() {
        LogUtil.I("AudioMsgPresenter", "AUDIONEW::audioMsgshort:: 取消语音");
        stopRecordTimer();
        setCancelled(true);
        RecordManager.getInstance().cancel();
        changeAudioSendText(R.string.audio_send);
        setRecording(false);
        setButtonAble(true);
        setFinish(false);
        audioMsgCache.clear();
        audioFiles.clear();
        recordIndex = 0;//回复录音默认配置
        recordLatch.countDown();
    }

    /**
     * isContinue is passed through unchanged. finishRecording passes false, and the limit timer
     * passes true only when recordIndex is below 1.
     */
    public synchronized void stopRecording(boolean isContinue) {
        LogUtil.I("AudioMsgPresenter", "AUDIONEW::stop:: isContinue->" + isContinue);
        RecordManager.getInstance().stopRecord(isContinue);
    }

    /**
     * Posted to the main thread after the last segment has been stored. Unlike onRecordCancel, it
     * leaves audioFiles intact for sendRecord.
     */
    synchronized void onRecordNormalFinish() {
        LogUtil.d("AudioMsgPresenter", "AUDIONEW::audioMsgNormalFinish:: 正常结束");
        stopRecordTimer();
        setRecording(false);
        changeAudioSendText(R.string.audio_send);
        closeShield();
        recordIndex = 0;//回复录音默认配置
        recordLatch.countDown();
    }

    /**
     * Prepares one segment. Chat type 7 uses ".amr" and every other type uses ".hd"; the static
     * FORMAT also feeds start, getTempPath and buildAudioMessage. Each call creates a new
     * Attachments and registers all three listeners again, replacing the earlier ones, so the
     * callbacks work on this segment's attachment.
     */
    public void init() {
        LogUtil.I("AudioMsgPresenter", "AUDIONEW::init:: 初始化");
        if (getChatType() == 7) {
            AudioMessage.FORMAT = ".amr";
        } else {
            AudioMessage.FORMAT = ".hd";
        }

        final Attachments attachments = new Attachments();

        // Raised before start builds the path, so the first segment writes temp1 plus the format.
        recordIndex++;
        //初始化默认参数
        initAudioMsgParams();
        resetState();
        fillMsgHeader(attachments);
        registerRecordCompleteListener(attachments);
        registerRecordRunListener(attachments);
        registerVolumeListener();
    }

    /**
     * 开启语音时长计时器
     */
    void startAudioMsgTimer() {
        // A timer still running is stopped first, so two display timers never tick at the same
        // time.
        if (audioMsgTimer != null){
            LogUtil.E("AudioMsgPresenter", "AUDIONEW::startaudioMsgTimer:: 可能出问题了 recordIndex->" + recordIndex);
            stopAudioMsgTimer();
        }
        // The display starts at 1000 so the first second shows before the first tick. Later ticks
        // show elapsedTime + 1000, capped at 300000.
        if (audioMsgTimer == null) {
            elapsedTime = 0;
            changeTime(elapsedTime + 1000);
            // Used only in the timer's thread name.
            final String elapsed = DateUtils.formatDurationHms(System.currentTimeMillis() - startTime);
            audioMsgTimer = new Timer(elapsed + "创建的定时器");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    elapsedTime = elapsedTime + 1000;
                    //最大录制时长300秒
                    final long loadingTime = (elapsedTime >= 300000L) ?
                            (300000L) : (elapsedTime + 1000);
                    //在界面上展示递增的时间，剩余10秒内倒计时
                    changeTime(loadingTime);
                    // Countdown starts within the last 10 s. For example, elapsedTime 290000 gives
                    // (300000 - 290000 - 1000) / 1000 = 9, and 299000 gives 0.
                    if (300000L - elapsedTime <= 10000L){
                        view.countdownReminder((int)(300000L-elapsedTime-1000)/1000);
                    }
                }
            };
            // First tick comes after 1 s, then every 1 s, on the timer's own thread. So changeTime
            // and countdownReminder are called off the UI thread.
            audioMsgTimer.schedule(task, 1000, 1000);
        }
    }

    /**
     * 录制完成回调
     * @param attachments
     */
    private void registerRecordCompleteListener(final Attachments attachments) {
        // On cancel or a short record, the attachment is removed from the manager and dispatched.
        // The temp file's md5 and size are then written onto the same object, and on cancel the
        // view is told on the main thread. It ends by stopping recordTimer. Notifications turned
        // off by startRecording are switched back on here.
        RecordManager.getInstance().setCompleteListener(new RecordManager.CompleteListener() {
            @Override
            public void onComplete(final String tempPath, final boolean cancel) {
                AudioLogger.i("AudioMsgPresenter", "AUDIONEW::registerRecordCompleteListener::complete " +
                        "cancel->" + cancel + " tempPath->" + tempPath);
                //主动通知开启
                NotificationLogic.notifyEnabled = true;
                if (cancel && attachments != null) {
                    AttachmentsClientManager.getInstance(attachments.type).removeAndDispatch(attachments);
                }

                if (isShortRecord() && attachments != null) {
                    AttachmentsClientManager.getInstance(attachments.type).removeAndDispatch(attachments);
                }

                if (attachments != null) {
                    attachments.md5 = FileUtil.getFileMd5(tempPath);
                    attachments.length = FileUtil.getFileSize(new File(tempPath));
                }
                if (cancel) {
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            recordCompleteCancel();
                        }
                    });
                }
                stopRecordTimer();
            }
        });
    }

    /**
     * 开始录制的回调
     * @param attachments
     */
    private void registerRecordRunListener(final Attachments attachments) {
        // Tests are made in order: cancelled, short, segment end (sendNotify), then segment start
        // (remoteLength -1). Plain data callbacks that match none of these do nothing.
        RecordManager.getInstance().setDataListener(new RecordManager.DataListener() {
            @Override
            public void onData(String tempPath, byte[] data, long remoteLength, boolean sendNotify, boolean overMax) {
                // Stores a finished segment unless it was cancelled or short. When the recorder
                // reports overMax, the duration is stored as 300000 ms. Otherwise the stored value
                // is the counted recordTime, and isFinish is set so finishRecording does not stop
                // again.
                if (sendNotify) {
                    if (!isCancelled() && !isShortRecord()) {
                        attachments.md5 = FileUtil.getFileMd5(tempPath);
                        if (overMax) {
                            audioFiles.put(tempPath, 300000);
                            attachments.uploadLength = 300000L;
                        } else {
                            setFinish(true);
                            LogUtil.w("AudioMsgPresenter", "audio record finish. recordTime: " + recordTime);
                            audioFiles.put(tempPath, (int) recordTime);
                            attachments.uploadLength = recordTime;
                        }
                    }
                }

                if (isCancelled()) {
                    LogUtil.i("AudioMsgPresenter", "AUDIONEW::registRecordRunListener:: --- 0 ---  cancel");
                    StatEventReportUtil.reportAudioRecordCancel(AccountUtil.getInstance().getNowUser().imid+"->"+MessageLogic.getInstance().getCurrentChatId());
                    AttachmentsClientManager.getInstance(attachments.type).removeAndDispatch(attachments);
                } else if (isShortRecord()) {
                    stopRecordTimer();
                    LogUtil.i("AudioMsgPresenter", "AUDIONEW::registRecordRunListener:: --- 1 ---  short");
                    AttachmentsClientManager.getInstance(attachments.type).removeAndDispatch(attachments);
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            recordShort();
                        }
                    });
                } else if (sendNotify) {
                    LogUtil.i("AudioMsgPresenter", "AUDIONEW::registRecordRunListener:: --- 2 ---  finish");

                    // When the limit timer stopped a segment, it reset recordIndex to 0. That
                    // routes this end callback into init and start on the main thread, which
                    // begins another segment with recordIndex 1 again. Otherwise recording ends
                    // normally and the display timer stops.
                    if (overMax && recordIndex < 1) {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                init();
                                start();
                            }
                        });
                    } else {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onRecordNormalFinish();
                                stopAudioMsgTimer();
                            }
                        });
                    }
                } else if (remoteLength == -1) {//长度开始为-1
                    LogUtil.i("AudioMsgPresenter", "AUDIONEW::registRecordRunListener:: 准备初始化定时器");
                    // Start of a segment: the duration count restarts and a one-second recordTimer
                    // is scheduled.
                    recordTime = 0;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // For example, after 300 ticks recordTime reaches 300000 and the
                            // segment is stopped.
                            recordTime = recordTime + 1000;
                            //超过最大时长
                            if (recordTime >= 300000L) {
                                //语音件上线
                                logRecordIndex();
                                // True whenever recordIndex is 1 or more. In that case
                                // stopRecording(false) runs and recordIndex returns to 0, which
                                // the end callback above then checks.
                                boolean overMax = recordIndex >= 1;//是否是直接超过最大时长
                                AudioLogger.i("AudioMsgPresenter","AUDIONEW::registRecordRunListener:: 达到每段语音上线 begin");
                                stopRecording(!overMax);
                                LogUtil.i("AudioMsgPresenter","AUDIONEW::registRecordRunListener:: 达到每段语音上线 end");
                                if (overMax) recordIndex = 0;//直接超过最大时长后恢复录音配置
                            }
                            // Counted down on every tick, not only at the limit, so a waiting
                            // getRecordTimer is released one tick after this timer starts.
                            recordLatch.countDown();
                        }
                    };
                    try {
                        // The first segment starts counting after 500 ms (getTimerDelay); later
                        // segments start at once.
                        getRecordTimer().schedule(task, getTimerDelay(), 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Only the first segment starts the display timer and clears the upload cache,
                    // so later segments continue the same on-screen count.
                    if (recordIndex == 1) {
                        startAudioMsgTimer();
                        audioMsgCache.clear();
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public CharSequence getAudioText() {
        return audioText;
    }

    public void setAudioText(CharSequence audioText) {
        this.audioText = audioText;
    }

    /**
     * 通过解码后获取的数据转成volume
     */
    private void registerVolumeListener() {
        // Volume goes straight to the view. Partial and final recognition results replace
        // audioText and are shown; the end of speech clears it to "".
        RecordManager.getInstance().setResultListener(new RecordManager.ResultListener() {
            @Override
            public void onVolume(float volume) {
                setVolume(volume);
            }

            @Override
            public void onPartialResult(CharSequence partialResult) {
                audioText = partialResult;
                view.setAudioText(audioText);
            }

            @Override
            public void onResult(CharSequence result) {
                audioText = result;
                view.setAudioText(audioText);
            }

            @Override
            public void onVoiceEnd() {
                audioText = "";
                view.setAudioText(audioText);
            }
        });
    }


    /**
     * The path uses recordIndex and FORMAT as set by init, so init must run first. getTempPath
     * computes the same path one index ahead.
     */
    public void start() {
        //tempPath 本地录制用的
        RecordManager.getInstance().setFilePath(Constant.AUDIO_HOME + "temp" + (recordIndex) + AudioMessage.FORMAT);
        RecordManager.getInstance().start();
    }

    /**
     * 文件上传成功的回调
     *
     * @param attachments 附件
     */
    @Override
    public synchronized void onAttachmentUpdated(final Attachments attachments) {
        // Ignores a null attachment or one already cached (contains uses equals). If
        // buildAudioMessage has already registered a message for this md5, the attachment is
        // cached, reported and flushed at once. Otherwise it is cached and sorted by seq to wait
        // for sendRecord.
        LogUtil.d("AudioMsgPresenter","onAudioMsgUploadSuccess > " + attachments);

        //首先做NPE验证
        if (attachments == null || audioMsgCache.contains(attachments)) {
            return;
        }

        if (AttachmentsLogic.getInstance().hasUploadMessage(attachments.md5)) {
            LogUtil.w("AudioMsgPresenter", "onAudioMsgUploadSuccess:: 收到回调 --- 1 seq->" + attachments.seq);
            audioMsgCache.add(attachments);
            AudioReport.fillReport(attachments);
            uploadAndSendCache();
        } else {
            audioMsgCache.add(attachments);
            // Sorts by seq in ascending order using CommonUtils.compare.
            Collections.sort(audioMsgCache, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    final Attachments attachments1 = (Attachments) o1;
                    final Attachments attachments2 = (Attachments) o2;
                    return CommonUtils.compare(attachments1.seq, attachments2.seq);
                }
            });
            if (audioMsgCache.size() > 0) {
                LogUtil.i("AudioMsgPresenter","onAudioMsgUploadSuccess:: 收到回调 --- 2 first seq->" + audioMsgCache.get(0).seq
                        + " last seq->" + audioMsgCache.get(audioMsgCache.size() - 1).seq);
            }else {
                LogUtil.d("AudioMsgPresenter","callBackAttachmentsList"+" add");
            }
        }
    }

    /**
     * 正常录音结束之后发送语音消息
     */
    @WorkerThread
    public synchronized boolean sendRecord(final int mode) {
        // In mode 3 outside a voice chat, the recognized text is sent and the audio dropped. Empty
        // text shows a toast and returns false while keeping audioFiles. Any other mode builds and
        // sends one message per stored file in recording order. It then clears audioFiles, closes
        // the UI on the main thread, flushes the cache and returns true.
        boolean result;
        if (mode == 3 && !isVoiceChat()) {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    view.closeAudioMsgSendUi();
                }
            });

            //空消息直接提示用户
            if (TextUtils.isEmpty(audioText)) {
                CommonUtils.showCustomToastShortRes(R.string.receipt_no_empty_msg);
                result = false;
            } else {
                view.sendTextMsg(audioText.toString());
                audioFiles.clear();
                result = true;
            }
        } else {
            Iterator<String> iterator = audioFiles.keySet().iterator();
            LogUtil.i("AudioMsgPresenter","sendAudioMessage:: 发送语音消息"+" 数量："+audioFiles.size());
            while (iterator.hasNext()) {
                final String tempPath = iterator.next();
                // Unboxes the stored duration in ms.
                final int time = audioFiles.get(tempPath);
                ChatInformation chatInformation = buildAudioMessage(tempPath, time, mode);
                view.sendAudioMessage(chatInformation);
            }
            audioFiles.clear();
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    view.closeAudioMsgSendUi();
                }
            });
            uploadAndSendCache();
            result = true;
        }
        return result;
    }

    @WorkerThread
    private void uploadAndSendCache() {
        // Sends each cached attachment in list order, which is seq order if it was last sorted.
        // Sent items are gathered in a separate list and removed afterwards, so the index loop
        // never sees the list shrink.
        LogUtil.w("AudioMsgPresenter", "uploadFinishAndSendAudioMsg cache size：" + audioMsgCache.size());
        final List<Attachments> uploadedAttachments = new ArrayList<>();
        //发送已经上传的消息
        for (int i = 0; i < audioMsgCache.size(); i++) {
            //聊天记录会存储在AttachManager, 然后立刻会删掉这里的文件
            final Attachments attachments = audioMsgCache.get(i);
            AudioLogic.getInstance().sendUploadedAudioMsg(attachments);
            uploadedAttachments.add(attachments);
        }
        CollectionUtil.removeAllOf(audioMsgCache, uploadedAttachments);
    }

    /**
     * 拼装语音消息对象
     *
     * @param tempPath   临时文件
     * @param recordTime 文件时长
     * @return ChatInfomation
     */
    @WorkerThread
    private ChatInformation buildAudioMessage(final String tempPath, final long recordTime, final int mode) {
        // The temp file's md5 names the permanent copy AUDIO_HOME/<md5>.<type>, where type is
        // FORMAT without its dot; for example ".hd" gives <md5>.hd. Any existing file at that path
        // is deleted and recreated empty before the copy. An IOException is logged and building
        // continues.
        String md5 = FileUtil.getFileMd5(tempPath);
        LogUtil.w("AudioMsgPresenter", "sendAudioMessage:: tempPath->" + tempPath + " recordTime->" + recordTime + ", md5=" + md5);
        long uid = AccountUtil.getInstance().getNowUser().imid;
        long toId = MessageLogic.getInstance().getCurrentChatId();
        AudioObject audioObject = new AudioObject();
        audioObject.md5 = md5;
        audioObject.name = audioObject.md5;
        audioObject.mode = mode;
        audioObject.text = audioText.toString();
        //最后复制到这个文件
        String copyFilePath = null;

        try {
            audioObject.fileSize = FileUtil.getFileSizeByPath(tempPath);
            audioObject.d = recordTime;
            audioObject.type = AudioMessage.FORMAT.substring(AudioMessage.FORMAT.indexOf(".") + 1);
            copyFilePath = Constant.AUDIO_HOME + audioObject.md5 + "." + audioObject.type;
            File copyFile = new File(copyFilePath);
            if (copyFile.exists()) {
                if (!copyFile.delete()) {
                    LogUtil.e("AudioMsgPresenter","delete file failed:" + copyFile.getName());
                }
            }
            if (!copyFile.createNewFile()) {
                LogUtil.e("AudioMsgPresenter","create file failed" + copyFile.getName());
            }


        } catch (IOException e) {
            LogUtil.e("AudioMsgPresenter","sendAudioMessage", e);
        }

        ChatInformation data = null;
        // A message is created and saved only when the copy succeeds; otherwise the method returns
        // null.
        if (FileUtil.copyFile(tempPath, copyFilePath)) {
            audioObject.localPath = copyFilePath;
            // 移动原始pcm文件
            File rawPcmFile = new File(tempPath + ".pcm");
            if (rawPcmFile.exists()) {
                String copyPcmPath = copyFilePath + ".pcm";
                if (!rawPcmFile.renameTo(new File(copyPcmPath))) {
                    LogUtil.e("AudioMsgPresenter","rename file failed " + rawPcmFile.getName() + " to " + copyPcmPath);
                }
            }

            //私聊 群组判断
            long msgId = 0;
            // The chat type picks the factory and the table. Type 6 uses topic and 2 uses group.
            // Type 7 uses the plain message table and is marked with audio message type 7, and any
            // other type uses the plain message table. The saved id is set back on the message.
            MessageChat messageChat = null;

            //chatType=6 topic 2 group
            switch (view.getChatType()) {
                case 6:
                    messageChat = MessageChat.createAudioMessageWithType(uid, toId, audioObject,
                            5, 6, 0, 8);
                    msgId = MessageLogic.getInstance().saveTopicMessage(messageChat);
                    messageChat.setMsgId(msgId);
                    break;
                case 2:
                    messageChat = MessageChat.createAudioMessageWithType(uid, toId, audioObject,
                            5, 2, 0, 8);
                    msgId = MessageLogic.getInstance().saveGroupMessage(messageChat);
                    messageChat.setMsgId(msgId);
                    break;
                case 7:
                    messageChat = MessageChat.createAudioMessage(uid, MessageLogic.getInstance().getCurrentChatId(), audioObject,
                            5, 7, 0);
                    //非短链语音
                    messageChat.setAudioMsgType(7);
                    msgId = MessageLogic.getInstance().saveMessage(messageChat);
                    messageChat.setMsgId(msgId);
                    break;
                default:
                    messageChat = MessageChat.createAudioMessage(uid, toId, audioObject,
                            5, 1, 0);
                    msgId = MessageLogic.getInstance().saveMessage(messageChat);
                    messageChat.setMsgId(msgId);
                    break;
            }
            // Registering the message under its md5 lets onAttachmentUpdated recognise this file's
            // upload and flush it right away.
            AttachmentsLogic.getInstance().putUploadMessage(audioObject.md5, messageChat);
            AudioLogic.getInstance().resendAudio(messageChat,false);

            // Reads the saved row back from the table matching the chat type to build the
            // ChatInformation the view shows.
            switch (view.getChatType()) {
                case 6:
                    data = MessageLogic.buildTopicChatInformation(uid, msgId,
                            TopicMessageDBUtil.getInstance().get(msgId));
                    break;
                case 2:
                    data = MessageLogic.buildGroupChatInformation(uid, msgId,
                            GroupMessageDBUtil.getInstance().get(msgId));
                    break;
                case 7:
                    data = MessageLogic.buildChatInformation(uid, msgId,
                            MessageDBUtil.getInstance().get(msgId));
                    break;
                default:
                    data = MessageLogic.buildChatInformation(uid, msgId,
                            MessageDBUtil.getInstance().get(msgId));
                    break;
            }
        }
        return data;
    }


    /**
     * Uses the same locked re-check as getRecordTimer; when no timer is set, a call does nothing.
     */
    public void stopRecordTimer() {
        if (recordTimer != null) {
            synchronized (this) {
                if (recordTimer != null) {
                    LogUtil.I("AudioMsgPresenter","AUDIONEW::stopRecordTimer:: " + recordTimer.toString());
                    recordTimer.cancel();
                    recordTimer = null;
                }
            }
        }
    }

    /**
     * elapsedTime is reset first, so the next display timer counts from zero.
     */
    void stopAudioMsgTimer() {
        elapsedTime = 0;
        if (audioMsgTimer != null) {
            synchronized (this) {
                if (audioMsgTimer != null) {
                    audioMsgTimer.cancel();
                    audioMsgTimer = null;
                }
            }
        }
    }


    /**
     * For example, the first segment (recordIndex 1) waits 500 ms before its first tick; others
     * wait 0.
     */
    long getTimerDelay() {
        return recordIndex == 1 ? 500L : 0;
    }



    /**
     * Short only for the first segment under 1000 ms. For example, recordTime 0 (no tick yet) with
     * recordIndex 1 gives true.
     */
    public boolean isRecordShort() {
        return recordTime < 1000L && recordIndex == 1;
    }

    /**
     * Limit is 300000 ms, i.e. 300 seconds per segment.
     */
    public boolean isRecordLimitReached() {
        return recordTime >= 300000L;
    }

    /**
     * True when no file is stored. Otherwise only the first stored path is checked: true if it
     * exists and is under 10 bytes. A missing file counts as not empty.
     */
    public boolean isAudioFileEmpty(){
        boolean isAudioFileEmpty = true;
        if (!audioFiles.isEmpty()){
            File file = new File(audioFiles.keySet().iterator().next());
            isAudioFileEmpty = file.exists() && (file.length() < 10);
        }
        return isAudioFileEmpty;
    }

    /**
     * Releases the VoicePresenter singleton and unregisters the upload callback added in the
     * constructor.
     */
    public void destory() {
        VoicePresenter.getInstance(HiApplication.context).release();
        AttachmentsClientManager.getInstance("audio").removeCallback(this);
    }

    private void logAudioTime() {
        LogUtil.w("AudioMsgPresenter", "audioMsgTime:" + elapsedTime + ", recordIndex=" + recordIndex + ", recordTime=" + recordTime);
    }


    void logRecordIndex() {
        LogUtil.I("AudioMsgPresenter", "recordIndex=" + recordIndex + ", recordTime=" + recordTime);
    }

    /**
     * System notifications stay off until the complete listener turns them back on. It reports the
     * record event, then runs init and start for the first segment.
     */
    @UiThread
    public void startRecording() {
        //禁止系统通知
        NotificationLogic.notifyEnabled = false;
        //上报录音事件
        StatEventReportUtil.reportAudioRecord(AccountUtil.getInstance().getNowUser().imid+"->"+ MessageLogic.getInstance().getCurrentChatId());

        init();
        start();
    }

    /**
     * Stops the display timer. If a segment already finished, it returns false. Otherwise it marks
     * a first segment under 1 s as short, stops the recorder without continuing, disables dispatch
     * and returns true.
     */
    @UiThread
    public boolean finishRecording() {
        boolean canDoContinue;
        logAudioTime();
        stopAudioMsgTimer();
        if (isFinish()) {
            LogUtil.w("AudioMsgPresenter", "onTouch:: isFinish");
            canDoContinue = false;
        } else {
            if (isRecordShort()) {
                LogUtil.w("AudioMsgPresenter", "onTouch:: isRecordShort");
                onRecordTooShort();
            }
            //非陌生人情况下 手指弹起发送  只关闭录音。其他的不用管
            stopRecording(false);
            setDispatchAble(false);
            canDoContinue = true;
        }
        return canDoContinue;
    }

    /**
     * Stops the display timer and resets everything through onRecordCancel, then sends a UI event
     * and disables dispatch.
     */
    @UiThread
    public void cancelRecord() {
        stopAudioMsgTimer();
        onRecordCancel();
        UIEvent.getInstance().send(655472);
        setDispatchAble(false);
    }

    /**
     * 检查录音所需条件
     * @return true 可以开始录音
     * @param activity
     */
    public boolean checkAndStartRecord(Activity activity){
        // Only checks; it does not start recording. It returns true when nothing is recording, the
        // recorder is idle, the contact is not a stranger, the sd card passes the 204800 space
        // check, the network is connected, no call is active and permission is ensured. If the
        // recorder is still busy, it is cancelled and the method returns false.
        boolean can = false;
        if (!isRecording()){
            if (RecordManager.getInstance().recording){
                RecordManager.getInstance().cancel();
            }else if (isStrangeFriend()) {
                //陌生人录音禁止
                setStrangeFriendVisible();
            }else if (CommonUtils.checkSdcardSpace(204800L)) {
                if(!NetworkUtil.isConnected()){
                    CommonUtils.showCustomToastShortRes(R.string.audio_network_hint);
                }else{
                    //目前是只获取电话状态（在通话、响铃、空闲）和 MODE（正常、飞行）做判断。
                    if (isOnTheCall()) {
                        CommonUtils.showCustomToastShortRes(R.string.voice_call_inAvailable);
                    }else {
                        can = RecordPermissionChecker.ensureRecordPermission(activity);
                    }
                }
            }
        }
        return can;
    }

    /**
     * 判断当前会话是否为voice回话
     * @return true voice回话
     */
    @CheckResult
    public boolean isVoiceChat() {
        // Voice chat means the current chat type is 7.
        return MessageLogic.getInstance().getCurrentChatType() == 7;
    }

    /**
     * 获取录制文件保存地址
     * @return 保存地址
     */
    public String getTempPath(){
        // Predicts the path the next init and start will use. For example, with recordIndex 0 it
        // gives temp1 plus FORMAT.
        return Constant.AUDIO_HOME + "temp" + (recordIndex+1) + AudioMessage.FORMAT;
    }
    /*
     * ===================================================
     * 以下为语音消息页面
     * ===================================================
     */
    public interface AudioMsgView {

        /**
         *
         * @param seconds 剩余秒数
         */
        @WorkerThread
        void countdownReminder(final int seconds);

        /**
         * 关闭录音窗口屏蔽层
         */
        void closeShield();

        /**
         * Both send methods may be called from sendRecord on a worker thread.
         */
        @AnyThread
        void sendTextMsg(final String text);

        void setVolume(float volume);

        @AnyThread
        void sendAudioMessage(final ChatInformation chatInformation);

        void changeTime(long time);

        boolean isStrangeFriend();

        void setButtonAble(boolean canDispatch);

        void setStrangeFriendVisible();

        int getChatType();

        void setChatAudioTip(float volume);

        void setDispatchAble(boolean canDispatch);

        void initAudioMsgParams();

        void setAudioText(CharSequence audioText);

        void recordCompleteCancel();

        void changeAudioSendText(int resId);

        void recordShort();

        void closeAudioMsgSendUi();

        boolean isOnTheCall();
    }

}
