/*
 * Shows a sent link share as a card with a title, a description, a thumbnail and an optional row
 * naming the source app. The description falls back to the content URL when the digest is blank.
 * The thumbnail comes from embedded base64 data when present, and otherwise from a thumbnail URL.
 * When the share has an app key, ShareLogic fetches the app's details and reports to this item's
 * callbacks, which post to the main thread to show or hide the app row.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.RoundCornerImageView;

public class ChatListItemRightShare extends ChatListAppItem implements ShareLogic.ShareInfoCallback {
    /**
     * Main-looper handler; the share-info callbacks post through it so their view changes run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView titleView;
    private TextView descView;
    private ImageView thumbView;

    private LinearLayout shareLayout;

    TextView appNameView;
    RoundCornerImageView appIconView;
    LinearLayout appLayout;
 
    /**
     * 字号: 标题, 描述, 应用名称
     */
    private static final float[] TEXT_SIZES = {16, 14, 12};

    public ChatListItemRightShare(Context context, int viewType, ChatListView chatlistView) {
        super(context, viewType, chatlistView);
        layoutRes = R.layout.chat_listitem_right_share;
        // The type field is fixed at 14 whatever viewType was passed to the superclass.
        type = 14;
    }

    /**
     * When the message has no share data, nothing is bound and the views keep whatever they held
     * before.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public void bindContent() {
        ShareMessage shareMsg = chatInformation.getShareMessage();
        if (shareMsg != null) {
            titleView.setText(shareMsg.getTitle());
            // A digest of only whitespace counts as missing; for example, a digest of "  " shows
            // the content URL instead.
            if (shareMsg.getDigest() != null && shareMsg.getDigest().trim().length() != 0) {
                descView.setText(shareMsg.getDigest());
            } else {
                descView.setText(shareMsg.getContentUrl());
            }
            // 处理base64格式的缩略图
            if (shareMsg.getThumbBase64() != null && shareMsg.getThumbBase64().length() > 0) {
                byte[] thumbData = shareMsg.getThumbData();
                if (thumbData != null && thumbData.length > 0) {
                    thumbView.setImageBitmap(BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length));
                }
            } else {
                ImageLoaderManager.getInstance().displayChatThumbnail(shareMsg.getThumbUrl(), thumbView);
            }

            // With an app key, the app row keeps its current visibility until onInfoReceived or
            // onFail runs; without one, it is hidden at once.
            if (shareMsg.getAppKey() != null && shareMsg.getAppKey().length() != 0) {
                ShareLogic.getInstance().fetchShareInfo((Activity) context, shareMsg.getAppKey(), this);
            } else {
                appLayout.setVisibility(View.GONE);
            }

            // For a text scale of 0, the title, description and app name get 16, 14 and 12 dip;
            // each grows by the same scale.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[0] + getTextScale());
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[1] + getTextScale());
            appNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[2] + getTextScale());

            super.loadHeadIcon();
            super.setSendDisplay(chatInformation);
        }
    }

    @Override
    public View wrapView(View convertView) {
        View newView = LayoutInflater.from(context).inflate(layoutRes, null);

        titleView = (TextView) newView.findViewById(R.id.chat_item_right_share_title);
        descView = (TextView) newView.findViewById(R.id.chat_item_right_share_des);
        thumbView = (ImageView) newView.findViewById(R.id.chat_item_right_share_thumb);

        // The card layout serves as both the content view and the bubble view.
        shareLayout = (LinearLayout) newView.findViewById(R.id.chat_item_right_share_layout);

        sendStatusView = newView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) newView.findViewById(R.id.chat_item_sending_display);

        //来自第三方应用信息
        appLayout = (LinearLayout) newView.findViewById(R.id.chat_item_left_share_app);
        appNameView = (TextView) newView.findViewById(R.id.chat_item_left_app_name);
        appIconView = (RoundCornerImageView) newView.findViewById(R.id.chat_item_left_app_icon);

        //应用图标圆角
        appIconView.setRoundCorner(8);

        newView.setTag(this);
        return newView;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getContentView() {
        return shareLayout;
    }

    @Override
    public View getBubbleView() {
        return shareLayout;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public void onInfoReceived(final ShareAppInfo shareApp) {
        // shareApp is final so the posted Runnable can read it after this method returns.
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
