/*
 * Runs an image message's upload as a processor task and relays upload start and progress to the
 * ProcessorCallback. The target must be an ImageTransferTarget, because onMessage and onError cast
 * it to read isFullImage. onError carries a progress percent in resultCode. For display type 3
 * that percent is scaled by progressWeight before it is passed on; other types are dropped.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.listener.MessageListener;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UrlPrefixer;

/**
 * Img message 消息代理
 */

public class MsgImgTransferProcessor extends BaseTransferProcessor implements MessageListener {

    /**
     * 大图传输进度权重
     */
    private float progressWeight = 0.8f;
    private final MessageTarget transferTarget;
    private final ProcessorCallback callback;

    @Override
    protected Object onExecute() {
        return prepareTask();
    }

    /**
     * @param callback 回调函数
     * @param target   消息上下文
     */
    public MsgImgTransferProcessor(MessageTarget target,
                                   ProcessorCallback callback) {
        transferTarget = target;
        transferTarget.attachListener(this);
        this.callback = callback;

        //0. init the request
        setRetryPolicy(new DefaultTransferRequest());
    }

    /**
     * @param baseNormalMessage 图片消息
     * @param callback          消息发送回调函数
     * @param isLargeImage      是否获取大图状态下发送进度
     */
    public MsgImgTransferProcessor(MessageTarget baseNormalMessage,
                                   ProcessorCallback callback,
                                   boolean isLargeImage) {
        this(baseNormalMessage, callback);

        if (isLargeImage) {
            final ChatInformation chatInformation = baseNormalMessage.getContext().getChatInformation();
            long shareFileSize =
                    FileUtil.getFileSizeByPath(UrlPrefixer.prependPrefix8(
                            chatInformation.getSharedTitle()));
            long srcFileSize =
                    FileUtil.getFileSizeByPath(UrlPrefixer.prependPrefix1(
                            chatInformation.getFileName()));
            if (shareFileSize != 0 && srcFileSize != 0) {
                // The weight is the shared file's share of both sizes. For example, shared 200 KB
                // and source 800 KB give 200 / 1000 = 0.2. The float cast keeps the fraction, and
                // if either size is 0 the default 0.8 stays.
                progressWeight = (float) shareFileSize / (srcFileSize + shareFileSize);
                LogUtil.d("MsgImgTransferProcessor", "MsgSender::largeImgStartProgress: "
                        + progressWeight);
            }
        }
    }

    @Override
    public String getTag() {
        return "MsgImgTransferProcessor";
    }

    protected ProcessResult prepareTask() {
        //1. start transfer by default target
        transferTarget.startTransfer();

        //2. result will return in awaiting objects.
        return null;
    }

    @Override
    public void onMessage(ChatInformation chatInformation) {
        //1. get context and push info
        final BaseMessage context = transferTarget.getContext();
        // The chat information passed in replaces the context's, so later reads through
        // transferTarget see it. ImageTransferTarget also calls onMessage on its sticker failure
        // paths, so this code runs then too.
        context.setChatInformation(chatInformation);

        LogUtil.d("MsgImgTransferProcessor", "MsgSender::uploadImage: "
                + context.getChatInformation().toString());
        if (callback != null) {
            boolean isFullImage = ((ImageTransferTarget) transferTarget).isFullImage();
            callback.onUploadStart(context, isFullImage);
        }
    }

    @Override
    public void onError(int resultCode, String errmsg) {
        LogUtil.d("MsgImgTransferProcessor", "MsgSender::progressUpdate: " + resultCode + "|" + errmsg);

        //1. check result
        if (callback != null &&
                transferTarget.getContext()
                        .getChatInformation()
                        .getDisplayMsgType() == 3) {

            // For full images the percent is scaled down: 50 with weight 0.2 gives 10. Otherwise
            // the weighted remainder is added: 50 + 0.2 × 50 = 60. The int cast truncates any
            // fraction.
            if (progressWeight != 0) {
                if ((((ImageTransferTarget) transferTarget).isFullImage())) {
                    resultCode = (int) (resultCode * progressWeight);
                } else {
                    resultCode = (int) (resultCode + progressWeight * (100 - resultCode));
                }
            }
            callback.uploadImageProgress(resultCode, errmsg);
        }
    }
}
