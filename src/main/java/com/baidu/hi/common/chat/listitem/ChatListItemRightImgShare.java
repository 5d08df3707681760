/*
 * Shows a sent image that was shared from another app, with an upload progress overlay and an
 * optional row naming the source app. wrapView inflates the layout and caches the views.
 * bindContent tags and loads the image, maps the send status onto the progress views, and when the
 * share has an app key it asks ShareLogic for the app's details. The answer arrives through
 * onInfoReceived or onFail, which post to the main thread to show or hide the app row.
 */
package com.baidu.hi.common.chat.listitem;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ShareAppInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.RoundCornerImageView;

/**
 * Serves as its own ShareInfoCallback, so a fetch started in bindContent reports back to the item
 * that started it.
 */
public class ChatListItemRightImgShare extends ChatListAppItem implements ShareLogic.ShareInfoCallback  {
    /**
     * Bound to the main looper, so the callback bodies touch views on the UI thread whichever
     * thread calls them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView imageView;
    private ImageView overlayView;
    private ProgressBar progressBar;
    private TextView progressText;

    TextView appNameView;
    RoundCornerImageView appIconView;
    LinearLayout appLayout;


    /**
     * Base size in dip for the app name; bindContent adds getTextScale() to it.
     */
    private static final float[] TEXT_SIZES = {12};


    public ChatListItemRightImgShare(Context context, int type, ChatListView chatlistView) {
        super(context, type, chatlistView);
        layoutRes = R.layout.chat_listitem_right_img_share;
        // The type field is fixed at 28 whatever type argument was passed to the superclass.
        this.type = 28;
    }

    @Override
    public View wrapView(View convertView) {
        View newView = LayoutInflater.from(context).inflate(layoutRes, null);
        imageView = (ImageView) newView.findViewById(R.id.chat_item_right_img);
        overlayView = (ImageView) newView.findViewById(R.id.chat_item_right_img_bg_overlay);

        sendStatusView = newView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) newView.findViewById(R.id.chat_item_sending_display);

        progressBar = (ProgressBar) newView.findViewById(R.id.chat_item_right_img_overlay);
        progressText = (TextView) newView.findViewById(R.id.chat_item_right_img_progress);

        //来自第三方应用信息
        appLayout = (LinearLayout) newView.findViewById(R.id.chat_item_left_share_app);
        // The app row uses the same view ids as the left-side layout.
        appNameView = (TextView) newView.findViewById(R.id.chat_item_left_app_name);
        appIconView = (RoundCornerImageView) newView.findViewById(R.id.chat_item_left_app_icon);

        //应用图标圆角
        appIconView.setRoundCorner(8);

        newView.setTag(this);
        return newView;

    }

    /**
     * 绑定方法 在此方法中绑定视图
     */
    @Override
    public void bindContent() {
        ShareMessage shareMsg = chatInformation.getShareMessage();
        if (shareMsg != null) {
            // The tag joins the content MD5, content time, base message id, message key, sub id
            // and cut count, so it differs between messages. It goes on the image view here and,
            // with a "tag_overlay" prefix, on the progress bar.
            String ταγ = shareMsg.getContentMd5() + shareMsg.getContentTime() + chatInformation.getBaseMsgId()
                + chatInformation.getMsgKey() + chatInformation.getSubId() + chatInformation.getCutCount();
            imageView.setTag(ταγ);
            // The image is keyed by MD5 plus content time only, a shorter key than the view tag.
            bindImage(chatInformation, shareMsg.getContentMd5() + shareMsg.getContentTime(), imageView);

            updateUploadState(chatInformation, ταγ);

            // With an app key, the app row keeps its current visibility until the callback
            // decides; without one, it is hidden at once.
            if (shareMsg.getAppKey() != null && shareMsg.getAppKey().length() != 0) {
                ShareLogic.getInstance().fetchShareInfo((Activity) context, shareMsg.getAppKey(), this);
            } else {
                appLayout.setVisibility(View.GONE);
            }

            // For example, a text scale of 2 gives the app name 12 + 2 = 14 dip.
            appNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[0] + getTextScale());

            super.loadHeadIcon();
            super.setSendDisplay(chatInformation);

        }
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getContentView() {
        // The overlay serves as both the content view and the extra view.
        return overlayView;
    }

    @Override
    public View getExtraView() {
        return overlayView;
    }


    private void updateUploadState(ChatInformation msg, String ταγ) {
        // Tags the progress bar with a prefixed form of the image tag.
        progressBar.setTag("tag_overlay" + ταγ);
        // Status 1 sets the bar to 0 with a hidden 100% label; statuses 2, 3 and 5 set it to 100
        // with a hidden 0% label. Only status 4 shows the label, reading 95% with the bar at 5,
        // and only unlisted statuses show the error view.
        switch (msg.sentStatus) {
            case 1:
                sendStatusView.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 100));
                progressText.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 5:
                sendStatusView.setVisibility(View.GONE);
                progressBar.setProgress(100);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 0));
                progressText.setVisibility(View.GONE);
                break;
            case 4:
                sendStatusView.setVisibility(View.GONE);
                progressBar.setProgress(5);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 95));
                progressText.setVisibility(View.VISIBLE);
                break;
            default:
                sendStatusView.setVisibility(View.VISIBLE);
                progressBar.setProgress(100);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 0));
                progressText.setVisibility(View.GONE);
                break;
        }

        // Whatever the status, the sending icon is hidden and the error view is made clickable.
        sendingIcon.setVisibility(View.GONE);
        sendStatusView.setClickable(true);
    }


    @Override
    public void onInfoReceived(final ShareAppInfo shareApp) {
        // shareApp is final so the posted Runnable can read it later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //第三方应用名称
                appLayout.setVisibility(View.VISIBLE);
                appNameView.setText(shareApp.getAppName());

                //应用图标
                ImageLoaderManager.getInstance().displaySmallIcon(shareApp.getLogoUrl(), appIconView);
            }
        });
    }

    @Override
    public void onFail(int requestId, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any failure hides the app row; requestId and msg are not read.
                appLayout.setVisibility(View.GONE);
            }
        });
    }

}
