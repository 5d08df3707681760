/*
 * Keeps one manager per type string: it uploads attachments in slices over a tunnel and sends
 * queued slice-download requests. Uploads are stored by md5 in pendingAttachments and grouped by
 * recipient in personAttachments. startUpload sends slices from the head of the chosen recipient's
 * list, then schedules a status query whose response, in handleResponse, finishes, resends or
 * repairs the upload. Download requests wait in pendingSlices, are sent by dispatchPendingUploads
 * with a delayed retry, and slice responses are stored through AttachmentsLogic. UploadTimer polls
 * pending uploads, and the tunnel callback restarts work once a session is up.
 */
package com.baidu.hi.attachment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.cache.AttachmentsRequest;
import com.baidu.hi.attachment.cache.AttachmentsSlice;
import com.baidu.hi.attachment.command.AttachmentsSliceDownloadRequestCommand;
import com.baidu.hi.attachment.command.AttachmentsSliceUploadCommand;
import com.baidu.hi.attachment.command.AttachmentsUploadCancelCommand;
import com.baidu.hi.attachment.command.AttachmentsUploadStatusQueryCommand;
import com.baidu.hi.attachment.logic.AttachmentsLogic;
import com.baidu.hi.attachment.request.AttachmentsAuthRequest;
import com.baidu.hi.attachment.response.AttachmentsResponse;
import com.baidu.hi.attachment.response.AttachmentsSliceDownloadResponse;
import com.baidu.hi.attachment.response.AttachmentsUploadStatusQueryResponse;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.VoiceSvrCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description: 附件客户端管理器
 */
public class AttachmentsClientManager implements CommandReceiver{
    /**
     * One manager per type string, filled lazily by getInstance and never emptied.
     */
    private static final HashMap<String, AttachmentsClientManager> instances = new HashMap<>();

    /**
     * Tunnel session last adopted by startUpload; stamped on each queued attachment so status
     * responses can be matched by sessionId and seq.
     */
    private long sessionId = 0;

    private final String type;
    private final List<AttachmentListener> callbacks = new ArrayList<>();
    //待发送的消息
    final HashMap<String, Attachments> pendingAttachments = new HashMap<>();
    /**
     * Maps a recipient's toId to the md5 keys queued for it, in enqueue order; only the first key
     * of a list is ever uploaded.
     */
    private final LongSparseArray<List<String>> personAttachments = new LongSparseArray<>();
    /**
     * Recipient whose list is uploaded first when it has entries; otherwise the list with the
     * smallest key is used.
     */
    private long currentPersonId = 0;
    //队列中待发送的下载请求
    private final HashMap<String, AttachmentsRequest> pendingSlices = new HashMap<>();

    //发送失败，需重启连接
    boolean isError = false;

    /**
     * Shared by all instances and reset by every UploadTimer tick: 300 while connected, 120
     * offline.
     */
    static int sliceTimeout = 300;
    /**
     * Delay for status queries; 0 until the first tunnel success, and scheduleStatusQuery then
     * falls back to 2000.
     */
    long retryDelay;
    private final UploadTimer uploadTimer = new UploadTimer();
    /**
     * Pending status-query tasks keyed by md5 exactly as given.
     */
    private final HashMap<String, Future> uploadFutures = new HashMap<>();
    /**
     * Delayed download retries keyed by upper-case md5, so cancelStatusQuery finds them whatever
     * the caller's case.
     */
    private final HashMap<String, Future> statusFutures = new HashMap<>();
    private final AtomicInteger seqCounter = new AtomicInteger(0);

    final AttachmentTunnelManager tunnelManager;

    public void addCallback(AttachmentListener callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(AttachmentListener callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * Only the types "audio" and "audio_download" do anything here; for any other type start() is
     * a no-op.
     */
    void start() {
        if (type.equals("audio")) {
            startUpload("start");
        } else if (type.equals("audio_download")) {
            dispatchPendingUploads();
        }
    }

    /**
     * 发送队列中的附件下载请求
     */
    private synchronized void dispatchPendingUploads() {
        // Drains pendingSlices one request per pass: it peeks first so that, with no active
        // tunnel, the request stays queued for the next start().
        while (true) {
            AttachmentsRequest item = queueOperation(null, 2);
            if (item == null) {
                return;
            }
            AttachmentTunnel tunnel = tunnelManager.getActiveTunnel();
            if (tunnel == null) {
                tunnelManager.closeTunnel();
                tunnelManager.start();
                break;
            } else {
                // Takes a request off the queue, which may not be the one peeked, since both use
                // the HashMap's first key. Its 30 * 1000 retry is scheduled before sending and is
                // cancelled when a slice response for that md5 arrives.
                item = queueOperation(null, 1);
                //延迟重发下载请求
                scheduleDownloadRetry(item.attachments);
                ++item.attachments.resendCount;
                //可能该附件下载不了了，直接从已领取列表移除
                if (item.attachments.isResendTimeout(300)) {
                    cancelStatusQuery(item.attachments.md5);
                    AttachmentsLogic.getInstance().finishDownloadFail(item.attachments.md5);
                }
            }
            item.attachments.sessionId = sessionId;
            tunnel.send(new AttachmentsAuthRequest(new AttachmentsSliceDownloadRequestCommand(item)));
        }
    }



    /**
     * localId and status are not read; the result comes only from the response.
     */
    public void handleResponse(AttachmentsResponse response, String localId, int status) {
        // Lets the tunnel manager see every response for its session bookkeeping before the
        // type-specific handling below.
        tunnelManager.handleSessionResponse(response);
        // serverType 44 is an upload status query reply; every known status calls start() again,
        // so the next upload or download proceeds.
        if (response.serverType == 44) {
            AttachmentsUploadStatusQueryResponse statusResponse = (AttachmentsUploadStatusQueryResponse) response;
            short s = statusResponse.status;
            LogUtil.w("AttachmentsClientManager", "audio upload status:" + s);
            //上传完成
            if (s == 3) {
                // The server's md5 is upper-cased here because pendingAttachments keys are
                // compared exactly when markUploadSuccess removes the entry.
                Attachments attachments = new Attachments();
                attachments.sessionId = statusResponse.sessionId;
                attachments.seq = statusResponse.seq;
                attachments.fid = statusResponse.fid;
                attachments.md5 = statusResponse.md5.toUpperCase();
                markUploadSuccess(attachments, statusResponse.compatibleSize);
                LogUtil.w("AttachmentsClientManager", "attachments uploadSuccess " + statusResponse + ", " + describeState());
                //继续发送下一个
                start();
            } else if (s == 0 || s == 4) {
                // Statuses 0 and 4 restart the whole upload: the cached entry is found by
                // sessionId and seq (md5 left null), and then resetUpload is called.
                Attachments attachments = new Attachments();
                attachments.sessionId = statusResponse.sessionId;
                attachments.seq = statusResponse.seq;
                Attachments aPeek = findCached(attachments);
                if (aPeek == null) {
                    start();
                } else {
                    aPeek.report.setRetry(true);
                    //重传一次
                    aPeek.report.setRetCode(4);
                    aPeek.resetUpload();
                    start();
                }
            } else if (s == 1) {
                Attachments attachments = new Attachments();
                attachments.sessionId = statusResponse.sessionId;
                attachments.seq = statusResponse.seq;
                Attachments aPeek = findCached(attachments);
                if (aPeek == null) {
                    start();
                } else {
                    aPeek.report.setRetCode(1);
                    //重传缺失的片段
                    aPeek.queueMissingSlices(statusResponse.sliceStatuses);
                    start();
                }
            } else if (s == 2) {
                Attachments attachments = new Attachments();
                attachments.sessionId = statusResponse.sessionId;
                attachments.seq = statusResponse.seq;
                Attachments aPeek = findCached(attachments);
                if (aPeek == null) {
                    start();
                } else {
                    aPeek.report.setRetCode(2);
                    start();
                }
            } else {
                // Unknown statuses only record error code 6 and do not call start(), so the queue
                // moves on only at the next timer tick or enqueue.
                Attachments attachments = new Attachments();
                attachments.sessionId = statusResponse.sessionId;
                attachments.seq = statusResponse.seq;
                Attachments aPeek = findCached(attachments);
                if (aPeek != null) {
                    aPeek.report.setErrorCode(6);
                }
            }
        } else if(response.serverType == -32727) {
            // Download slice replies arrive with this serverType.
            handleSliceDownload((AttachmentsSliceDownloadResponse) response);
        }
    }

    private void handleSliceDownload(AttachmentsSliceDownloadResponse response) {
        // Any reply for this md5 cancels its pending 30 * 1000 retry; the branches below schedule
        // a new one when needed.
        cancelStatusQuery(response.md5);
        LogUtil.d("AttachmentsClientManager" ,"downloadAttachmentsSlice status=" + response.status);
        if (response.status == 0) {
            // A false result means finishDownload could not complete the file yet, so another
            // delayed request is scheduled.
            if (!storeDownloadSlice(response)) {
                Attachments attachments = AttachmentsLogic.getInstance().getDownload(response.md5);
                if (attachments != null) {
                    attachments.report.setRetCode(0);
                    scheduleDownloadRetry(attachments);
                }
            }
        } else if (response.status == 1 || response.status == 2) {
            //Redownload
            if (AttachmentsLogic.getInstance().cacheRedownload(response.md5)) {
                Attachments attachments = AttachmentsLogic.getInstance().getDownload(response.md5);
                if (attachments != null) {
                    attachments.report.setRetCode(response.status);
                    if (response.status == 2) {
                        attachments.report.setErrorCode(1);
                    }
                    AttachmentsLogic.getInstance().sendDownloadRequest(response.md5);
                }
            }
        } else {
            Attachments attachments = AttachmentsLogic.getInstance().getDownload(response.md5);
            if (attachments != null) {
                attachments.report.setErrorCode(2);
            }
        }
    }
    /**
     * Returns true when no download is registered for the md5, so the caller then schedules
     * nothing.
     */
    private boolean storeDownloadSlice(AttachmentsSliceDownloadResponse response) {
        boolean flag = true;
        Attachments attachments = AttachmentsLogic.getInstance().getDownload(response.md5);
        if (attachments != null) {
            attachments.length = response.size;
            AttachmentsSlice slice = new AttachmentsSlice();
            slice.position = response.offset;//下载开始的偏移
            slice.seg = (short) response.sliceIndex;//片段下标
            slice.size = response.len;//当前下载的片段长度
            // Marks the last slice when it reaches the reported total, e.g. size 1000, offset 800,
            // len 200 gives 800 + 200 == 1000, so isEnd is true.
            slice.isEnd = response.offset + response.len == response.size;//是否结束
            slice.data = response.data ; //当前下载片段数据
            AttachmentsLogic.getInstance().insertDownloadSlice(response.md5, slice.seg, slice);
            //合并片段
            flag = AttachmentsLogic.getInstance().finishDownload(response.md5);
        }
        return flag;
    }

    /**
     * Private: instances come only from getInstance, so each type gets a single tunnel manager and
     * callback.
     */
    private AttachmentsClientManager(String type) {
        this.type = type;
        tunnelManager = AttachmentTunnelManager.forType(type);
        tunnelManager.setCallback(new AttachmentTunnelManager.Callback() {
            @Override
            public void onSuccess() {
                // Clears the send-failure flag before start(), so startUpload does not at once
                // tear down the tunnel that just came up.
                isError = false;
                start();
                // Set after start(), so status queries scheduled during that first start() still
                // use the earlier retryDelay.
                retryDelay = tunnelManager.sessionTimeout;
            }

            @Override
            public void onFail() {
                // Any tunnel failure closes it and reconnects at once; success then comes back
                // through onSuccess.
                tunnelManager.closeTunnel();
                tunnelManager.start();
            }
        });
    }

    /**
     * Removes the upload from both queues by the server's md5, fills in fid and size, and hands it
     * on. If it is no longer pending, it only logs.
     */
    private void markUploadSuccess(@NonNull Attachments attachments, long length) {
        Attachments cache = removeAttachment(attachments);
        if (cache == null) {
            LogUtil.e("AttachmentsClientManager", "sendAttachmentsSuccess found attachments null. "
                    + describeState());
            return;
        }
        //服务端返回的key和当前的key可能不一致
        if (attachments.md5 != null && !attachments.md5.equalsIgnoreCase(cache.md5)) {
            cache.md5 = attachments.md5.toUpperCase();
        }
        cache.fid = attachments.fid;
        cache.downloadLength = length;
        cache.report.setRetCode(3);
        cache.report.setErrorCode(0);

        cancelScheduledUpload(cache);
        LogUtil.w("AttachmentsClientManager", "sendAttachmentsSuccess::收到" +
                "  attachments:" + cache.md5 + ", callbackListSize=" + callbacks.size());
        // With no listener registered, the finished audio goes straight to AudioLogic; otherwise
        // only the listeners get it.
        if (callbacks.isEmpty()) {
            AudioLogic.getInstance().sendUploadedAudioMsg(cache);
        } else {
            for (AttachmentListener listener : callbacks) {
                listener.onAttachmentUpdated(cache);
            }
        }
    }

    /**
     * Log text only: lists the pending md5 keys and the recipient ids, each followed by "、".
     */
    private String describeState() {
        StringBuilder sb = new StringBuilder();
        sb.append("cacheMap=");
        for(String s: pendingAttachments.keySet()) {
            sb.append(s).append("、");
        }

        sb.append("; personMap=");
        for(int i=0; i < personAttachments.size(); ++i) {
            sb.append(personAttachments.keyAt(i)).append("、");
        }
        return sb.toString();
    }

    /**
     * Leaves pendingSlices and scheduled futures as they are; only the upload queues and the timer
     * are reset.
     */
    public void clearCaches() {
        pendingAttachments.clear();
        personAttachments.clear();
        uploadTimer.stop();
    }

    public void setCurrentPersonId(long currentPersonId) {
        this.currentPersonId = currentPersonId;
    }

    /**
     * The method lock already serializes callers, so the inner class lock and second lookup only
     * repeat the same check.
     */
    public static synchronized AttachmentsClientManager getInstance(String type) {
        AttachmentsClientManager attachmentsClientManager = instances.get(type);
        if (attachmentsClientManager == null) {
            synchronized (AttachmentsClientManager.class) {
                attachmentsClientManager = instances.get(type);
                if (attachmentsClientManager == null) {
                    attachmentsClientManager = new AttachmentsClientManager(type);
                    instances.put(type, attachmentsClientManager);
                }
            }
        }
        return instances.get(type);
    }

    /**
     * addAttachment stamps the current sessionId and the next seq; the timer start is ignored
     * while it is already running.
     */
    public void enqueueAttachment(Attachments attachment, boolean upload) {
        addAttachment(attachment);
        if (upload) {
            uploadTimer.start();
            startUpload("tryUpload");
        }
    }



    /**
     * operate 0 adds by md5 and keeps the earlier request when the md5 is already queued; 1
     * removes and 2 peeks the HashMap's first key, which is not enqueue order.
     */
    private synchronized AttachmentsRequest queueOperation(AttachmentsRequest request, int operate) {
        AttachmentsRequest item = null;
        if(operate == 0) {
            if(!pendingSlices.containsKey(request.attachments.md5)) {
                pendingSlices.put(request.attachments.md5,request);
            }
        } else if(operate == 1) {
            if(!pendingSlices.isEmpty()) {
                item = pendingSlices.remove(pendingSlices.keySet().iterator().next());
            }
        } else if(operate == 2) {
            if(!pendingSlices.isEmpty()) {
                item = pendingSlices.get(pendingSlices.keySet().iterator().next());
            } else {
                item = null;
            }
        }
        return item;
    }

    public void enqueueSlice(AttachmentsRequest request) {
        queueOperation(request, 0);
        dispatchPendingUploads();
    }


    /**
     * Loops until pollNextAttachment finds no ready upload, sending one slice per pass. Being
     * synchronized and reentrant, it may call itself after a timeout.
     */
    synchronized void startUpload(String... from) {
        LogUtil.d("AttachmentsClientManager", "startUpload from "+(from==null||from.length<=0?"unKnow":from[0]));
        do {
            // After a failed send, the next pass restarts the tunnel again before checking for an
            // active one.
            if(isError) {
                LogUtil.w("AttachmentsClientManager", "startUpload error, closeTunnel and reStart");
                uploadTimer.start();
                tunnelManager.closeTunnel();
                tunnelManager.start();
            }

            AttachmentTunnel tunnel = tunnelManager.getActiveTunnel();
            if(tunnel == null) {
                LogUtil.w("AttachmentsClientManager", "AttachmentsTunnel null, closeTunnel and reStart");
                uploadTimer.start();
                tunnelManager.closeTunnel();
                tunnelManager.start();
                return;
             }
            uploadTimer.start();
            // A new tunnel session makes old seq numbers invalid, so every queued upload is reset
            // and renumbered from 0 under the new id.
            if(sessionId != tunnelManager.sessionId) {
                sessionId = tunnelManager.sessionId;
                renumberAndRequeue();
            }

            Attachments firstAttachments = pollNextAttachment();
            if (firstAttachments == null) {
                LogUtil.d("AttachmentsClientManager", "startUpload firstAttachments none");
                break;
            }
            AttachmentsSlice slice = firstAttachments.nextSlice();

            if (slice != null) {
                boolean sendStatus = tunnel.send(new AttachmentsAuthRequest(new AttachmentsSliceUploadCommand(slice)));

                // On a failed send the tunnel is restarted and a task clears isError and retries
                // after 1000; the loop still goes on, and the slice index below is still advanced.
                if(!sendStatus) {
                    tunnelManager.closeTunnel();
                    tunnelManager.start();
                    isError = true;
                    ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                        @Override
                        public void run() {
                            isError = false;
                            startUpload("setErrorTimer");
                        }
                    }, 1000);
                } else {
                    isError = false;
                }

                slice.attachments.lastSliceIndex++;
                // An upload past sliceTimeout is dropped from the queue and handed to
                // sendDownloadRequest, then the loop is re-entered for the next upload.
                if(slice.attachments.isUploadTimeout(sliceTimeout)) {
                    Attachments cache = removeAttachment(slice.attachments);
                    cancelScheduledUpload(cache);
                    cache.clear();
                    AttachmentsLogic.getInstance().sendDownloadRequest(cache.md5);
                    startUpload("slice timeout");
                }
            }
            // Once every slice is sent, the server is asked after retryDelay whether it holds the
            // whole file; the answer comes back in handleResponse.
            if(firstAttachments.isAllSlicesUploaded()) {
                LogUtil.w("AttachmentsClientManager", "isUploadFinish and sendAttachmentsUploadStatusQueryCommand");
                scheduleStatusQuery(firstAttachments);
            }

        } while (true);
    }

    /**
     * Replaces any earlier query for the same md5, so each upload has at most one scheduled status
     * query.
     */
    private synchronized void scheduleStatusQuery(final Attachments attachments) {
        cancelScheduledUpload(attachments);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendStatusQuery(attachments);
            }
        };
        final ScheduledFuture<?> future = ThreadPoolManager.getInstance().addDelayTask(runnable, retryDelay == 0 ? 2000 : retryDelay);
        if (future != null) {
            uploadFutures.put(attachments.md5, future);
        }
    }

    synchronized void cancelScheduledUpload(Attachments attachments) {
        Future attachmentsUploadFuture = uploadFutures.get(attachments.md5);
        if (attachmentsUploadFuture != null) {
            // cancel(false) does not interrupt a query that is already running; it only stops one
            // that has not started.
            attachmentsUploadFuture.cancel(false);
            uploadFutures.remove(attachments.md5);
        }
    }

    //延迟重发下载请求
    private synchronized void scheduleDownloadRetry(final Attachments attachments) {
        if (attachments == null) {
            return;
        }

        cancelStatusQuery(attachments.md5);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Re-reads the request from AttachmentsLogic when it fires, so a download finished
                // or removed meanwhile is not re-sent.
                AttachmentsRequest request = AttachmentsLogic.getInstance().getDownloadRequest(attachments.md5.toUpperCase(Locale.US));
                if(request != null) {
                    if (attachments.isResendTimeout(300)) {
                        cancelStatusQuery(request.attachments.md5);
                        AttachmentsLogic.getInstance().finishDownloadFail(request.attachments.md5);
                    } else {
                        enqueueSlice(request);
                    }
                }
            }
        };
        final ScheduledFuture<?> future = ThreadPoolManager.getInstance().addDelayTask(runnable, 30 * 1000);
        if (future != null) {
            statusFutures.put(attachments.md5.toUpperCase(Locale.US), future);
        }
    }

    synchronized void cancelStatusQuery(String md5) {
        Future future = statusFutures.get(md5.toUpperCase(Locale.US));
        if (future != null) {
            future.cancel(false);
            statusFutures.remove(md5.toUpperCase(Locale.US));
        }
    }

    private synchronized int nextSeq() {
        // Returns the value before the increment, so the first seq after a reset is 0.
        return seqCounter.getAndAdd(1);
    }

    private synchronized void resetSeq() {
        seqCounter.set(0);
    }

    /**
     * resetSeq runs again inside action 3; the counter is 0 either way before renumbering.
     */
    private void renumberAndRequeue() {
        resetSeq();
        handleAttachments(null, 3);
    }

    /**
     * Unlike pollNextAttachment, this returns the head even if it is not ready; UploadTimer uses
     * it to check for timeouts.
     */
    Attachments peekCurrent() {
        return handleAttachments(null, 4);
    }
    /**
     * 上传附件请求入库/退库
     * @param action  0：增加 1：移除 2：peek数据 3：重新编号 4：peek当前 5：查找
     */
    private synchronized Attachments handleAttachments(@Nullable Attachments attachments, int action) {
        String localId = null;
        LogUtil.i("AttachmentsClientManager", "handle Attachments: "+action+", key="+(attachments ==null?"null" : attachments.md5));
        do {
            if (action == 0) {
                if (attachments == null) {
                    break;
                }
                // The md5 is the key; enqueueing the same md5 twice replaces the map entry but
                // appends the key to the recipient's list a second time.
                localId = attachments.md5;
                attachments.sessionId = sessionId;
                attachments.seq = nextSeq();
                pendingAttachments.put(localId, attachments);
                List<String> attachmentsList = personAttachments.get(attachments.toId);
                if (attachmentsList == null) {
                    attachmentsList = new ArrayList<String>();
                }
                attachmentsList.add(localId);
                personAttachments.put(attachments.toId, attachmentsList);
                LogUtil.w("AttachmentsClientManager", "addAttachments key=" + localId);
                return attachments;
            } else if (action == 1) {
                if (attachments == null) {
                    break;
                }
                localId = attachments.md5;
                Attachments item = pendingAttachments.remove(localId);
                if (item == null) {
                    break;
                }
                List<String> attachmentsList = personAttachments.get(item.toId);
                if (attachmentsList == null || attachmentsList.size() <= 0) {
                    return item;
                }
                // remove(Object) drops the first match and the loop drops one more, so up to two
                // copies of the key leave the list.
                attachmentsList.remove(localId);
                int i = attachmentsList.size();
                for(int j = 0; j < i; ++j) {
                    if(localId.equals(attachmentsList.get(j))) {
                        attachmentsList.remove(j);
                        break;
                    }
                }
                if(attachmentsList.size() == 0) {
                    personAttachments.remove(item.toId);
                }
                return item;
            } else if (action == 2) {
                List<String> attachmentsList = null;
                // Picks the current recipient's list, or else valueAt(0), which in a
                // LongSparseArray is the smallest toId.
                if (personAttachments.indexOfKey(currentPersonId) >= 0) {
                    attachmentsList = personAttachments.get(currentPersonId);
                } else if (personAttachments.size() > 0) {
                    attachmentsList = personAttachments.valueAt(0);
                }
                if (attachmentsList == null || attachmentsList.size() == 0) {
                    LogUtil.w("AttachmentsClientManager", "handle Attachments 2, personMap size:"
                            + personAttachments.size() + ", list size= " + (attachmentsList ==null ? -1 : attachmentsList.size()));
                    break;
                }

                localId = attachmentsList.get(0);
                Attachments attachmentsPeek = pendingAttachments.get(localId);
                if (attachmentsPeek == null || !attachmentsPeek.isReady()) {
                    LogUtil.w("AttachmentsClientManager", "handle Attachments 2, attachmentsPeek="
                            + (attachmentsPeek == null ? "null" :
                            (" status:" + attachmentsPeek.status + ", sliceList:" + attachmentsPeek.sliceList.size()
                            + ", uploadSliceIndex:" + attachmentsPeek.pendingSliceQueue.size()
                            + ", finish:" + attachmentsPeek.isAllSlicesUploaded())));
                    // A head that is not ready, still has slices to send and has an empty
                    // sliceList is set up for resend, and the whole queue is renumbered.
                    if(attachmentsPeek != null && !attachmentsPeek.isAllSlicesUploaded() && attachmentsPeek.sliceList.isEmpty()) {
                        attachmentsPeek.initResend();
                        renumberAndRequeue();
                    }
                    break;
                }
                return attachmentsPeek;
            } else if (action == 4) {
                List<String> attachmentsList = null;
                if (personAttachments.indexOfKey(currentPersonId) >= 0) {
                    attachmentsList = personAttachments.get(currentPersonId);
                } else if (personAttachments.size() > 0) {
                    attachmentsList = personAttachments.valueAt(0);
                }
                if (attachmentsList == null || attachmentsList.isEmpty()) {
                    break;
                }
                return pendingAttachments.get(attachmentsList.get(0));
            } else if (action == 3) {
                // Walks recipients in key order and each list in order. For keys 5 with [a, b] and
                // 9 with [c], a, b and c get seq 0, 1 and 2 under the current sessionId.
                resetSeq();
                for(int i=0; i < personAttachments.size(); ++i) {
                    List<String> action3List = personAttachments.valueAt(i);
                    if (action3List != null) {
                        for (int j = 0; j < action3List.size(); ++j) {
                            String local = action3List.get(j);
                            Attachments action3Attachments = pendingAttachments.remove(local);
                            if (action3Attachments == null) {
                                continue;
                            }
                            action3Attachments.resetUpload();
                            action3Attachments.sessionId = sessionId;
                            action3Attachments.seq = nextSeq();

                            String action3Id = action3Attachments.md5;
                            pendingAttachments.put(action3Id, action3Attachments);
                            // Puts the key back into the list after resetUpload, keeping map and
                            // list in step if the md5 changed.
                            action3List.set(j, action3Id);
                        }
                    }
                }
                return null;
            } else if(action == 5) {
                if (attachments == null) {
                    break;
                }
                // Looks up by the argument's md5, or by sessionId and seq when no md5 is given.
                if (attachments.md5 != null) {
                    return pendingAttachments.get(attachments.md5);
                }
                // Linear scan; status responses carry no local key, so sessionId and seq identify
                // the upload.
                for (Attachments cached : pendingAttachments.values()) {
                    if (cached.sessionId == attachments.sessionId && cached.seq == attachments.seq) {
                        return cached;
                    }
                }
                break;
            } else {
                return attachments;
            }
        } while (false);
        return null;
    }
    private Attachments findCached(Attachments aPeek) {
        return handleAttachments(aPeek, 5);
    }

    public void stopTunnelUploads() {
        tunnelManager.closeTunnel();
        tunnelManager.start();
    }

    private boolean addAttachment(Attachments attachments) {
        Attachments aPeek = handleAttachments(attachments, 0);
        return aPeek != null;
    }

    public Attachments pollNextAttachment() {
        return handleAttachments(null, 2);
    }

    Attachments removeAttachment(Attachments aPeek) {
        return handleAttachments(aPeek, 1);
    }

    /**
     * Only an upload that was still pending causes a cancel command to the server.
     */
    public void removeAndDispatch(Attachments aPeek) {
        aPeek = removeAttachment(aPeek);
        if (aPeek != null) {
            sendCancel(aPeek);
        }
    }

    /**
     * Watchdog that fires first at 5000 ms and then every 10000 ms under java.util.Timer.
     */
    class UploadTimer {
        private Timer timer;
        volatile boolean isStart = false;
        void start() {
            // isStart guards against several timers; stop() clears it, while cancel() alone leaves
            // it set.
            if (isStart) {
                return;
            }
            isStart = true;
            cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Attachments aPeek = peekCurrent();
                    if (NetworkUtil.isNetworkConnected(HiApplication.context)) {
                        sliceTimeout = 300;
                    } else {
                        sliceTimeout = 120;
                    }
                    // A head upload past the timeout is moved to sendDownloadRequest so that the
                    // next upload can proceed.
                    if(aPeek != null && aPeek.isUploadTimeout(sliceTimeout)) {
                        LogUtil.w("AttachmentsClientManager", "UploadAllRetryTimeout & startUpload");
                        aPeek = removeAttachment(aPeek);

                        if (aPeek != null) {
                            cancelScheduledUpload(aPeek);
                            aPeek.clear();
                            AttachmentsLogic.getInstance().sendDownloadRequest(aPeek.md5);
                        }
                        startUpload("StartUploadTimer timeout retry");
                    }
                    // The timer stops itself and closes the tunnel once no uploads remain; the
                    // next enqueue starts it again.
                    if(pendingAttachments.isEmpty()) {
                        //无等待队列，关闭定时器，关闭连接
                        LogUtil.w("AttachmentsClientManager", "stop StartUploadTimer");
                        stop();
                        tunnelManager.closeTunnel();
                    } else {
                        startUpload("startUploadTimer");
                    }
                }
            }, 5000, 10000);
        }

        void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        void stop() {
            cancel();
            isStart = false;
        }
    }


    void sendStatusQuery(Attachments attachments) {
        sendRequest(new AttachmentsAuthRequest(new AttachmentsUploadStatusQueryCommand(attachments)));
    }

    private void sendCancel(Attachments attachments) {
        if (attachments == null) {
            return;
        }
        sendRequest(new AttachmentsAuthRequest(new AttachmentsUploadCancelCommand(attachments)));
    }

    /**
     * A request with no active tunnel, or one that fails to send, is dropped after the tunnel is
     * restarted; nothing here retries it.
     */
    private void sendRequest(AttachmentsAuthRequest request) {
        AttachmentTunnel tunnel = tunnelManager.getActiveTunnel();
        if (tunnel != null) {
            if(!tunnel.send(request)) {
                tunnelManager.closeTunnel();
                tunnelManager.start();
            }
        } else {
            tunnelManager.closeTunnel();
            tunnelManager.start();
        }
    }

    private void resetAudioIfPending() {
        // Only audio managers with uploads still pending reconnect; other managers are left
        // untouched.
        if(type.equals("audio") && pendingAttachments.size() > 0) {
            tunnelManager.closeTunnel();
            tunnelManager.start();
        }
    }

    public static void resetAllInstances() {
        for(Map.Entry<String, AttachmentsClientManager> anlManager : instances.entrySet()) {
            AttachmentsClientManager currentManager = anlManager.getValue();
            currentManager.resetAudioIfPending();
        }
    }



    @Override
    public List<String> getKeys() {
        List<String>commands = new ArrayList<>();
        // Registers for the single command name of VoiceSvrCommand; its replies go to the tunnel
        // manager through onResponse.
        commands.add(VoiceSvrCommand.getCommandName());
        return commands;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        tunnelManager.onResponse(response, command);
    }

    /**
     * Called once for each successful upload, after fid, size and codes are set.
     */
    public interface AttachmentListener {
        void onAttachmentUpdated(Attachments attachments);
    }
}
