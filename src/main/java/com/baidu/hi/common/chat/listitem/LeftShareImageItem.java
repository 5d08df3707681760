/*
 * Shows an incoming share message as a large image with an optional row naming the source app,
 * reusing LeftImageItem's image loading. wrapView inflates the layout and caches the views;
 * bindContent tags and loads the image, then asks ShareLogic for app info when the message carries
 * an app key. The answer arrives through ShareInfoCallback, and both callbacks post their view
 * changes to a main-looper Handler so the views are touched on the UI thread whatever thread calls
 * them.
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
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ShareAppInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.ShareLogic.ShareInfoCallback;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.RoundCornerImageView;

/**
 * 左侧消息项：分享消息(大图)
 *
 */
public class LeftShareImageItem extends LeftImageItem implements ShareInfoCallback{

    /* 应用名字的文字字体大小(sp) */
    private static final float[] fontSizes = {12};

    /**
     * Main-looper handler that moves both callback results onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    RoundCornerImageView appIcon;
    TextView appNameText;

    LinearLayout appLayout;

    /**
     * The type comes from the message's show type, so chatInformation must already be set when the
     * superclass constructor returns.
     */
    public LeftShareImageItem(Context context, int position,
            ChatListView messageListView) {
        super(context, position, messageListView);
        layoutRes = R.layout.chat_listitem_left_share_img;
        type = chatInformation.getShowType();
    }

    /**
     * Returns without touching any view when the message has no share payload.
     */
    @Override
    public void bindContent() {
        ShareMessage message = chatInformation.getShareMessage();
        if (message == null) {
            return;
        }

        updateNameText(chatInformation);

        super.updateHeadImage(chatInformation);

        // The image view's tag joins the content hash and time with the message id, time, sequence
        // and cut count, while the key given to bindImage uses only the content hash and time; two
        // messages with the same content thus get different tags but the same image key.
        StringBuilder str = new StringBuilder()
                .append(message.getContentMd5())
                .append(message.getContentTime())
                .append(chatInformation.getMsgId())
                .append(chatInformation.getMsgTime())
                .append(chatInformation.getMsgSeq())
                .append(chatInformation.getCutCount());

        contentImage.setTag(str.toString());

        str = new StringBuilder()
                .append(message.getContentMd5())
                .append(message.getContentTime());

        // 加载图片
        bindImage(chatInformation, str.toString(), contentImage);

        // 加载分享来源应用信息
        if (message.getAppKey() == null || message.getAppKey().length() == 0) {
            appLayout.setVisibility(View.GONE);
        }
        else {
            ShareLogic.getInstance().fetchShareInfo((Activity)context, message.getAppKey(), this);
        }

        /* 字体大小 */
        appNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSizes[0] + getTextScale());
    }

    @Override
    public View wrapView(View contentView) {
        LayoutInflater inflaterAt = LayoutInflater.from(context);
        View view = inflaterAt.inflate(layoutRes, null);

        statusIcon = (ImageView) view
                .findViewById(R.id.chat_item_left_text_head);
        contentImage = (ImageView) view
                .findViewById(R.id.chat_item_left_text_img);
        overlayImage = (ImageView) view
                .findViewById(R.id.chat_item_left_img_bg_overlay);
        displayName = (TextView) view
                .findViewById(R.id.chat_item_left_text_nickname);

        // The sender name is always hidden for this item.
        displayName.setVisibility(View.GONE);

        appLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_share_app);
        appNameText = (TextView) view.findViewById(R.id.chat_item_left_app_name);
        appIcon = (RoundCornerImageView) view.findViewById(R.id.chat_item_left_app_icon);

        // sets tag
        view.setTag(this);

        return view;
    }

    /**
     * Shows the app row with the returned app name and its small logo.
     */
    @Override
    public void onInfoReceived(final ShareAppInfo shareAppInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                appLayout.setVisibility(View.VISIBLE);
                appNameText.setText(shareAppInfo.getAppName());
                ImageLoaderManager.getInstance().displaySmallIcon(shareAppInfo.getLogoUrl(), appIcon);
            }
        });
    }

    /**
     * Hides the app row; the error number and message are not used.
     */
    @Override
    public void onFail(int errorno, String errmsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                appLayout.setVisibility(View.GONE);
            }
        });
    }
}
