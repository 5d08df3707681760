/*
 * Starts forwarding a merged-message card using viewer parameters read from the card's click link.
 * onClick checks the link, stores the parsed parameters as MergedMessageLogic's root parameters,
 * then runs the forward in a thread pool task; each failed check shows the same failure toast and
 * logs an error.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.message.engine.CardNode;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

/**
 * 合并转发消息点击事件, 触发转发操作
 */
public class ForwardMergedMessageAction implements ChatClickAction {

    final Context context;
    private final ChatInformation chatInformation;

    /**
     * Package-private, so only classes in this package, such as ClickDispatcher, can build it.
     */
    ForwardMergedMessageAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // The message content must be a CardNode; this cast runs outside the try block.
        CardNode cardNode = (CardNode) chatInformation.getMessageContent();

        try {
            Uri uri = Uri.parse(cardNode.getClickUrl().getSelector().ref);
            if (uri.getPath() == null) {
                CommonUtils.showToast(R.string.merged_msg_forward_fail);
                LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages: empty mid");
                return;
            }
            // The mid is the path without its first character, so a path of /12345 gives 12345; it
            // only has to be all digits and is not passed on.
            String mid = uri.getPath().substring(1);
            if (!TextUtils.isDigitsOnly(mid)) {
                CommonUtils.showToast(R.string.merged_msg_forward_fail);
                LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages: empty mid");
                return;
            }
            final MergedMessageLogic.MergedMsgViewerParams params = MergedMessageLogic.parseViewerParams(uri.toString());
            if (params == null) {
                CommonUtils.showToast(R.string.merged_msg_forward_fail);
                LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages: empty mid");
                return;
            }
            params.setTitle(cardNode.getTitle().getContent());
            // Root parameters are set before the task is queued, so they are in place when the
            // forward runs.
            MergedMessageLogic.getInstance().setRootParams(params);

            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // The context must be a SelectActivity; the forward is called from the pool
                    // thread, not the thread that handled the click.
                    MergedMessageLogic.getInstance().selectAndForwardSingle(
                            (SelectActivity) context, params.getChatType(), params.getChatId(), params.getRootMid());
                }
            });
        } catch (NumberFormatException e) {
            // A NumberFormatException thrown anywhere in the block ends with the same failure
            // toast.
            LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages:" + e);
            CommonUtils.showToast(R.string.merged_msg_forward_fail);
        }
    }

}
