/*
 * Resend handler for video messages that checks the network before asking the user. With no
 * connection it shows only a notice. Otherwise, for sent status 0 or 6, it requires the original
 * video file to exist, then shows a plain confirmation on Wi-Fi or a not-on-Wi-Fi warning
 * elsewhere. Either confirmation hides the resend view and calls resendVideo, which re-checks the
 * status, removes the message from the adapter and hands it to the list's UI controller.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.ChatListView.ChatListUiController;

import java.io.File;

class VideoResendClickListener extends BaseChatClickListener {
    VideoResendClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        // Connectivity is read from NetworkUtil at click time and is not checked again when the
        // user later confirms.
        if (NetworkUtil.isConnected()) {
            // The file check applies only to status 0 or 6. Other statuses skip it and still reach
            // the dialogs, but resendVideo then does nothing.
            if (chatInformation.getSentStatus() == 0
                    || chatInformation.getSentStatus() == 6) {
                // originalVideoUrl is opened as a local file path. If that file is gone, a toast
                // is shown and no dialog opens.
                if (!(new File(chatInformation.getVideoEntity().originalVideoUrl)).exists()) {
                    Toast.makeText(context, R.string.resent_fail_due_to_video_file_not_existed, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The Wi-Fi and non-Wi-Fi paths differ only in the dialog text and dialog type; both
            // confirm callbacks do the same work.
            if (NetworkUtil.isWifiConnected()) {
                v.setClickable(false);
                final String title = HiApplication.context.getResources().getString(R.string.resend);
                final String messgae = HiApplication.context.getResources().getString(R.string.resend_message);
                final String cancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
                final String enter = HiApplication.context.getResources().getString(R.string.resend_enter);

                DialogLogic.getInstance().showTwoButtonDialog(title, messgae, cancel, enter, new DialogCallback() {

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        // The resend view is hidden before resendVideo runs, so it stays hidden
                        // even if resendVideo returns early for a missing controller.
                        v.setVisibility(View.GONE);
                        resendVideo();
                        return true;
                    }
                });
                v.setClickable(true);
            } else {
                // The non-Wi-Fi dialog uses the video-specific strings from context, not the
                // shared resend strings.
                v.setClickable(false);
                final String videoNotWifiTitle = context.getResources().getString(R.string.video_not_wifi_title);
                final String videoNotWifiUploadContent = context.getResources().getString(R.string.video_not_wifi_upload_content);
                final String videoNotWifiCancelText = context.getResources().getString(R.string.video_not_wifi_cancel_text);
                final String videoNotWifiConfirmText = context.getResources().getString(R.string.video_not_wifi_confirm_text);
                DialogLogic.getInstance().showFourFieldDialog(context, videoNotWifiTitle, videoNotWifiUploadContent, videoNotWifiCancelText, videoNotWifiConfirmText,
                        new DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                v.setVisibility(View.GONE);
                                resendVideo();
                                return true;
                            }
                        });
                v.setClickable(true);
            }
        } else {
            v.setClickable(false);
            final String title = context.getResources().getString(R.string.fshare_title_network_toast);
            final String content = context.getResources().getString(R.string.fshare_no_network_toast);
            final String confirm = context.getResources().getString(R.string.fshare_no_network_button);
            // With no connection, both callbacks just return true, so nothing is resent.
            DialogLogic.getInstance().showContextDialog(context, title, content, confirm, new DialogCallback() {

                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    return true;
                }
            });
            v.setClickable(true);
        }
    }

    void resendVideo() {
        // The status is checked again at confirm time. Here the caller hides the view, not this
        // method.
        if (chatInformation.getSentStatus() == 0
                || chatInformation.getSentStatus() == 6) {
            final ChatListUiController listUiController = listItem.getChatListView().getUiController();
            if (listUiController == null) {
                LogUtil.e("RightVideoFailedOnClick"
                        , "MsgSender::arguments is null. " + chatInformation);
                return;
            }
            // 将该条消息从list中剔除
            final ChatMessageAdapter listAdapter = listItem.getChatListView().getListAdapter();
            listAdapter.removeMessage(chatInformation);
            listAdapter.notifyDataSetChanged();

            // 重发消息
            listUiController.sendFailMessage(chatInformation);
        }
    }
}
