/*
 * Process-wide registry for attachment transfers, reached through getInstance. uploadMessages maps
 * an md5, used exactly as passed, to its MessageChat so a failed send can update that message's
 * status. downloadCache maps an upper-cased md5 to the Attachments being received. cacheDownload
 * stores a download entry and enqueues a request for its missing ranges, insertDownloadSlice files
 * each arriving slice, and finishDownload either completes the entry or checks the 300-second and
 * retry limits through isResendTimeout. cacheRedownload counts a retry against those same limits,
 * and finishDownloadFail drops the entry and reports it.
 */
package com.baidu.hi.attachment.logic;

import android.support.annotation.WorkerThread;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.cache.AttachmentsRequest;
import com.baidu.hi.attachment.cache.AttachmentsSlice;
import com.baidu.hi.attachment.AttachmentsClientManager;
import com.baidu.hi.audio.AudioReport;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AttachmentsLogic {

    private static volatile AttachmentsLogic instance = null;

    private final HashMap<String, MessageChat> uploadMessages = new HashMap<>();
    private final HashMap<String, Attachments> downloadCache = new HashMap<>();

    /**
     * Synchronizes on the class for every call and creates the instance on the first one, so
     * concurrent first calls still share one object.
     */
    public static AttachmentsLogic getInstance() {
        synchronized (AttachmentsLogic.class) {
            if (instance == null) {
                instance = new AttachmentsLogic();
            }
        }
        return instance;
    }

    /**
     * Each key is followed by "、", so two keys give "a、b、". An empty map gives an empty string,
     * and the order is the HashMap's.
     */
    public String getMd5Keys() {
        StringBuilder sb = new StringBuilder();
        for (String item : uploadMessages.keySet()) {
            sb.append(item + "、");
        }
        return sb.toString();
    }

    /**
     * Keys are case-sensitive here, unlike downloadCache, and a second put for the same md5
     * replaces the earlier message.
     */
    public void putUploadMessage(String md5, MessageChat msg) {
        uploadMessages.put(md5, msg);
    }

    public void clearUploadMessages() {
        uploadMessages.clear();
    }

    /**
     * 更新消息状态
     *
     * @param sendStatus 消息状态
     */
    @WorkerThread
    private void updateAttachmentsMessage(Attachments attachments, int sendStatus) {
        // A registered message gets the new status and is saved through the builder chosen by
        // getMsgType, each under the current user's imid: 2 uses buildGroupMessageUpdate, 6 uses
        // buildDiscussionMessageUpdate, and anything else uses buildChatMessageUpdate.
        MessageChat audioMessage = uploadMessages.get(attachments.md5);
        if (audioMessage != null) {
            LogUtil.i("AttachmentsLogic", "updateAttachmentsMessage resend audioMsg");

            audioMessage.setSentStatus(sendStatus);
            switch (audioMessage.getMsgType()) {
                case 2:
                    MessageLogic.submit(MessageLogic
                            .buildGroupMessageUpdate(AccountUtil.getInstance().getNowUser().imid,
                                    audioMessage.getMsgId(), audioMessage));
                    break;
                case 6:
                    MessageLogic.submit(MessageLogic
                            .buildDiscussionMessageUpdate(AccountUtil.getInstance().getNowUser().imid,
                                    audioMessage.getMsgId(), audioMessage));
                    break;
                default:
                    MessageLogic.submit(MessageLogic
                            .buildChatMessageUpdate(AccountUtil.getInstance().getNowUser().imid,
                                    audioMessage.getMsgId(), audioMessage));
                    break;
            }
        } else {
            // With no registered message, the attachment goes back to the client manager for its
            // type with the flag true.
            LogUtil.i("AttachmentsLogic", "updateAttachmentsMessage tryUpload");
            AttachmentsClientManager.getInstance(attachments.type).enqueueAttachment(attachments, true);
        }
    }

    /**
     * Keeps an error code already set and fills in 2 only while it is 0. The status update must
     * run before removeUploadMessage; removing first would make updateAttachmentsMessage miss the
     * message and enqueue the attachment again.
     */
    public void failSend(Attachments attachments) {
        if (attachments.report.errorCode == 0) {
            attachments.report.setErrorCode(2);
        }

        AudioReport.fillReport(attachments);
        updateAttachmentsMessage(attachments, 6);
        removeUploadMessage(attachments.md5);

        LogUtil.w("AttachmentsLogic", "sendAttachmentsFail md5=" + attachments.md5);
    }

    public boolean hasUploadMessage(String md5) {
        return uploadMessages.containsKey(md5);
    }

    public MessageChat getUploadMessage(String md5) {
        return uploadMessages.get(md5);
    }

    public MessageChat removeUploadMessage(String md5) {
        return uploadMessages.remove(md5);
    }

    /**
     * A second call for an md5 already cached, in any letter case, keeps the first entry and sends
     * no request.
     */
    public void cacheDownload(String md5, Attachments cache) {
        LogUtil.i("AttachmentsLogic", "cacheAttachmentsDownload md5 = " + cache.md5);
        if (!downloadCache.containsKey(md5.toUpperCase(Locale.US))) {
            downloadCache.put(md5.toUpperCase(Locale.US), cache);
            sendDownloadRequest(cache.md5);
        }
    }

    public Attachments getDownload(String md5) {
        return downloadCache.get(md5.toUpperCase(Locale.US));
    }

    public void sendDownloadRequest(String md5) {
        LogUtil.i("AttachmentsLogic", "sendAttachmentsDownloadRequestByKey md5 = " + md5);
        final AttachmentsRequest request = getDownloadRequest(md5.toUpperCase(Locale.US));
        if (request != null) {
            AttachmentsClientManager.getInstance(request.attachments.type).enqueueSlice(request);
        }
    }

    /**
     * Builds a fresh request on each call, reflecting the slices held at that moment. A new entry
     * with no slices yields segmentCount 0, because getFailedSegments returns nothing for an empty
     * sliceList.
     */
    public AttachmentsRequest getDownloadRequest(String md5) {
        LogUtil.i("AttachmentsLogic", "getAttachmentsDownloadRequestByKey md5 = " + md5);
        if (!downloadCache.containsKey(md5.toUpperCase(Locale.US))) {
            return null;
        } else {
            Attachments item = downloadCache.get(md5.toUpperCase(Locale.US));
            AttachmentsRequest request = new AttachmentsRequest();
            request.attachments = item;
            request.loadSegments();

            return request;
        }
    }

    /**
     * resendCount rises before the check. With maxResendCount 3, calls one to three return true
     * within 300 seconds of downloadStartTime, and the fourth fails the download. Also returns
     * false for an md5 that is not cached or maps to null.
     */
    public boolean cacheRedownload(String md5) {
        LogUtil.i("AttachmentsLogic", "cacheAttachmentsRedownload md5 = " + md5);
        if (!downloadCache.containsKey(md5.toUpperCase(Locale.US))) {
            return false;
        } else {
            Attachments attachments = downloadCache.get(md5.toUpperCase(Locale.US));
            if (attachments == null) {
                return false;
            } else {

                attachments.resendCount++;

                // 超时的情况
                if (attachments.isResendTimeout(300)) {
                    finishDownloadFail(md5);
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * 0 means insertSlice found the end slice at its expected index. 2 covers both an incomplete
     * set and an unknown md5.
     */
    public int insertDownloadSlice(String md5, short seg, AttachmentsSlice slice) {
        LogUtil.i("AttachmentsLogic", "insertAttachmentsSlice md5 = " + md5 + ",index=" + seg + ", slice=" + slice);
        int returnValue = 2;
        Attachments cache = downloadCache.get(md5.toUpperCase(Locale.US));
        if (cache != null) {
            if (cache.insertSlice(seg, slice)) {
                returnValue = 0;
            }
        }
        return returnValue;
    }

    /**
     * Ignores an unknown md5. AudioLogic is told only for type "audio_download", while the report
     * and stat event go out for every type.
     */
    public void finishDownloadFail(String md5) {
        LogUtil.i("AttachmentsLogic", "finishAttachmentsDownloadFail md5 = " + md5);
        final Attachments cache = downloadCache.get(md5.toUpperCase(Locale.US));
        if (cache != null) {
            removeDownload(md5);
            if (cache.type.equals("audio_download")) {
                AudioLogic.getInstance().onDownloadFailed(cache);
            }
            AudioReport.fillReport(cache);
            StatEventReportUtil.reportAudioDownloadFail("md5="+md5);
        }

    }

    /**
     * Returns true when no more waiting is needed: the md5 is unknown, the download is complete,
     * or it failed by timeout. Returns false while ranges are still missing and the limits hold.
     */
    public boolean finishDownload(String md5) {
        LogUtil.i("AttachmentsLogic", "finishAttachmentsDownload md5 = " + md5);
        boolean returnValue = true;
        final Attachments cache;
        cache = downloadCache.get(md5.toUpperCase(Locale.US));
        if (cache == null) {
            return true;
        }

        List<short[]> failedSlice = cache.getFailedSegments();
        // An entry holding no slices also yields an empty list and is treated as complete here.
        if (failedSlice.isEmpty()) {
            final Attachments attachmentsAll = removeDownload(md5.toUpperCase(Locale.US));
            LogUtil.i("AttachmentsLogic", "finishAttachmentsDownload attachmentsAll.type = " + attachmentsAll.type);
            if ("audio_download".equals(attachmentsAll.type)) {
                LogUtil.i("AttachmentsLogic", "finishAttachmentsDownload downloadFinish");
                attachmentsAll.isFinish = true;
                attachmentsAll.report.setErrorCode(0);
                AudioLogic.getInstance().onDownloadFinished(attachmentsAll);
            }
        } else {
            // Logs each missing range as its two bounds followed by "、", one range per line, for
            // example "1、2、" then "5、5、".
            StringBuilder sb = new StringBuilder();
            for (short[] s : failedSlice) {
                for (short i : s) {
                    sb.append(i + "、");
                }
                sb.append("\n");
            }

            LogUtil.d("AttachmentsLogic", "getFailedSeg=" + sb.toString());
            returnValue = attachmentsDownloadTimeout(cache.md5);
        }

        return returnValue;
    }

    /**
     * Reads resendCount and downloadStartTime but does not change them, unlike cacheRedownload.
     */
    private boolean attachmentsDownloadTimeout(String md5) {
        LogUtil.i("AttachmentsLogic", "attachmentsDownloadTimeout md5 = " + md5);
        final Attachments cache = downloadCache.get(md5.toUpperCase(Locale.US));
        if (cache == null) {
            return true;
        } else if (cache.isResendTimeout(300)) {
            finishDownloadFail(cache.md5);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Upper-cases the key itself and returns null when nothing was stored.
     */
    private Attachments removeDownload(String md5) {
        LogUtil.i("AttachmentsLogic", "removeAttachmentsDownload md5 = " + md5);
        return downloadCache.remove(md5.toUpperCase(Locale.US));
    }

}
