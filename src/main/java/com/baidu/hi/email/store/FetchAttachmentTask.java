/*
 * Downloads one attachment of a draft or calendar item into the attachment's local file path and
 * reports progress on the way. The stored download state is first reset to zero. The parent item
 * is then bound with only its attachment list, and the task picks the server attachment whose id
 * equals the value kept in the attachment's cached-file field. The task registers itself as the
 * service's download progress listener, so onProgress() feeds computeProgressPercent() while the
 * file loads. On success execute() hands the attachment to the listener and records its downloaded
 * size in the draft or calendar store, depending on isDraft.
 */
package com.baidu.hi.email.store;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;

import java.net.UnknownHostException;

import microsoft.exchange.webservices.data.Attachment;
import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FileAttachment;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemSchema;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.Strings;
import microsoft.exchange.webservices.data.ItemId;

public class FetchAttachmentTask extends EmailTask implements ExchangeServiceSupport.DownloadProgressListener {

    private static final String TAG = "FetchAttachmentTask";

    private final String mMessageId;
    private final HiEmailAttachment attachment;
    private final boolean isDraft;

    private final int totalEncodedSize;
    /**
     * Running sum of the values passed to onProgress(), compared against totalEncodedSize.
     */
    private int bytesDownloaded;

    public FetchAttachmentTask(String messageId, HiEmailAttachment attachment, EmailTaskListener listener, boolean isDraft) {
        super(listener);
        mMessageId = messageId;
        this.attachment = attachment;
        // Estimates the Base64 length used as the download total: whole groups of three bytes,
        // plus one padded group for any remainder, at four characters each. A size of 10 gives 3
        // groups and remains 2, so (3 + 1) * 4 = 16; a size of 9 gives remains 3 and a total of
        // 12.
        int groups = attachment.getSize() / 3;
        int remains = 3 - attachment.getSize() % 3;
        totalEncodedSize = (groups + (remains < 3 ? 1 : 0)) * 4;
        LogUtil.d(TAG, "FetchAttachmentTask: " + attachment);
        this.isDraft = isDraft;
    }

    /**
     * 已下载状态大于0时重置为0并更新到存储
     */
    private void resetAttachmentSize() {
        // Runs before each download, so a retried fetch does not leave an old downloaded state in
        // the store.
        if (attachment.getState() > 0) {
            attachment.setState(0);
            StoreManager.getInstance().updateAttachmentDownloadedSize(attachment);
        }
    }

    private HiEmailAttachment fetchAttachmentFromServer() {
        LogUtil.d(TAG, "Email::DEBUG fetchAttchmentDataFromServer start");

        resetAttachmentSize();

        try {
            PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly, ItemSchema.Attachments);

            LogUtil.d(TAG, "Email::DEBUG message bind start");

            Item requestedItem = null;
            // Drafts are bound as mail messages and everything else as appointments, both by the
            // server id given to the constructor.
            if (isDraft) {
                requestedItem = microsoft.exchange.webservices.data.EmailMessage.bind(service, new ItemId(mMessageId), propertySet);
            } else {
                requestedItem = microsoft.exchange.webservices.data.Appointment.bind(service, new ItemId(mMessageId), propertySet);
            }
            LogUtil.d(TAG, "Email::DEBUG message bind end");
            Attachment serverAtt = null;
            for (Attachment att : requestedItem.getAttachments()) {
                // The server attachment id is compared with the value the local attachment keeps
                // as its cached file.
                if (!att.getId().equals(attachment.getCachedFile()))
                    continue;
                serverAtt = att;
                break;
            }

            if (serverAtt == null) {
                notifyError(4, "无法连接到服务器");
                LogUtil.e(TAG,
                        "cann't connntect to server");
                return null;
            }

            // Checked after the bind and before the transfer, so a cancel here downloads nothing
            // and sends no error.
            if (super.isCanceled()) {
                return null;
            }


            if (serverAtt instanceof FileAttachment) {
                FileAttachment tmpFileAtt = (FileAttachment) serverAtt;
                // Both are set on the service before load(), so onProgress() fires during this
                // transfer.
                ExchangeServiceSupport.setInterception(service, 2, attachment.getFilePath(), 0);
                ExchangeServiceSupport.setDownloadProgressListener(service, this);
                LogUtil.d(TAG, "Email::DEBUG load att start");
                tmpFileAtt.load(attachment.getFilePath());
                LogUtil.d(TAG, "Email::DEBUG load att end");

                super.setNotifyOnFinish(false);
                // Storing the whole size as the state marks the attachment as fully downloaded.
                attachment.setState(attachment.getSize());

                LogUtil.d("TAG", "Email::DEBUGattachment: " + serverAtt.getName() + " dsize:" + attachment.getState());

                return attachment;

            } else {
                notifyError(4, "没找到附件");
                LogUtil.e(TAG,
                        "attachment not found");
            }

        } catch (EWSHttpException e) {
            notifyError(1, "HTTP 请求出错误");
            LogUtil.e(TAG, "", e);

        } catch (ServiceRequestException exception) {
            if (exception.getCause() instanceof UnknownHostException) {
                notifyError(1, "无法连接到服务器");
            } else if (ExchangeServiceSupport.isUserNameOrPasswordInvalid(exception)) {
                notifyError(2, "用户名或者密码错误");
            } else {
                notifyError(3, "EWS 请求请求错误");
            }
            LogUtil.e(TAG, "", exception);
        } catch (Exception | Error othersError) {
            notifyError(3, "处理异常");
            LogUtil.e(TAG, "", othersError);
        }

        return null;
    }

    // 估算附件下载进度
    private int computeProgressPercent(int bytesRead) {
        // Negative readings count as zero, so they cannot lower the running total.
        if (bytesRead < 0) {
            bytesRead = 0;
        }
        bytesDownloaded += bytesRead;
        // Multiplied in long before dividing. With a total of 16, a running sum of 8 gives 50, and
        // anything at or above 16 is held at 99.
        long percentComplete = (bytesDownloaded * 100L) / totalEncodedSize;
        return percentComplete >= 100 ? 99 : (int) percentComplete; // 最多返回99
    }

    @Override
    public void execute() {
        LogUtil.d(TAG, "start:" + mMessageId);
        HiEmailAttachment data = fetchAttachmentFromServer();
        if (data != null) {
            notifyResult(data);
            if (isDraft) {
                // The same attachment object, now holding its full size as state, is written to
                // the draft or calendar store according to isDraft.
                StoreManager.getInstance().updateAttachmentDownloadedSize(attachment);
            } else {
                StoreManager.getInstance().updateCalendarAttachmentDownloadedSize(attachment);
            }
        }
    }

    @Override
    public void onProgress(int percentage) {
        int percentComplete = computeProgressPercent(percentage);
        // Only increases are sent, so the listener never sees progress go backwards and repeated
        // values are skipped.
        if (percentComplete > progress) {
            setProgress(percentComplete);
            progress = percentComplete;
        }
    }

    @Override
    public boolean matchesItem(StoreItem data) {

        if (data instanceof HiEmailAttachment) {
            LogUtil.d(TAG, "Email::DEBUG" + data.getId() + " self: " + attachment.getId());
            // Only attachments can match, and they are compared by id; any other item type gives
            // false.
            return data.getId() == attachment.getId();
        }
        return false;
    }

    /**
     * Two tasks are equal when both the message id and the attachment id match, so two requests
     * for the same attachment of the same item count as one. hashCode() hashes the same pair.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (this == obj) {
                result = true;
            } else if (obj.getClass() == getClass()) {
                FetchAttachmentTask inpt = (FetchAttachmentTask) obj;
                result = ObjectUtils.equals(mMessageId, inpt.mMessageId)
                        && ObjectUtils.equals(attachment.getId(), inpt.attachment.getId());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(mMessageId, attachment.getId());
    }

}
