/*
 * Shows an incoming share message as a card with title, description, thumbnail and an optional row
 * for the source app. bindContent fills defaults for missing fields, draws the thumbnail from
 * inline data or loads it from a URL, starts the app-info lookup through ShareLogic and applies
 * scaled font sizes; wrapView must have run first to cache the views. App info returns through
 * ShareInfoCallback, and both callbacks post to a main-looper Handler before touching views.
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
import com.baidu.hi.logic.ShareLogic.ShareInfoCallback;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.RoundCornerImageView;

/**
 * 消息展示view
 */
public class LeftShareItem extends BaseChatListItem implements ShareInfoCallback {

    /* 标题，描述，app名字的文字字体大小(sp) */
    private static final float[] fontSizes = {16, 14, 12};

    /**
     * Moves the ShareInfoCallback results onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleText;
    private TextView desText;
    private ImageView thumbImage;
    private LinearLayout shareLayout;
    RoundCornerImageView appIcon;
    TextView appNameText;
    LinearLayout appLayout;

    public LeftShareItem(Context context, int position,
                         ChatListView messageListView) {
        super(context, position, messageListView);
        layoutRes = R.layout.chat_listitem_left_share;
        type = chatInformation.getShowType();
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void bindContent() {
        ShareMessage shareMessage = chatInformation.getShareMessage();

        if (shareMessage == null) {
            return;
        }

        // A null or blank title shows a fixed placeholder text instead.
        if (shareMessage.getTitle() == null
                || shareMessage.getTitle().trim().length() == 0) {
            titleText.setText("undefined");
        } else {
            titleText.setText(shareMessage.getTitle());
        }

        // A missing content URL is replaced on the message object itself, so the change outlives
        // this bind and the description fallback below always has a non-empty value.
        if (shareMessage.getContentUrl() == null
                || shareMessage.getContentUrl().trim().length() == 0) {
            shareMessage.setContentUrl("www.baidu.com");
        }

        // With no digest the description shows the content URL, which the step above has made
        // non-empty.
        if (shareMessage.getDigest() == null
                || shareMessage.getDigest().trim().length() == 0) {
            desText.setText(shareMessage.getContentUrl());
        } else {
            desText.setText(shareMessage.getDigest());
        }

        updateContactNameText(chatInformation);

        // 增加缩略图的处理
        if (shareMessage.getThumbBase64() != null && shareMessage.getThumbBase64().length() > 0) {
            byte[] thumbBase64Array = shareMessage.getThumbData();
            if (thumbBase64Array != null && thumbBase64Array.length > 0) {
                thumbImage.setImageBitmap(BitmapFactory.decodeByteArray(thumbBase64Array, 0, thumbBase64Array.length));
            }
        } else {
            ImageLoaderManager.getInstance().displayChatThumbnail(shareMessage.getThumbUrl(), thumbImage);

        }

        // 加载分享来源应用信息
        if (shareMessage.getAppKey() == null || shareMessage.getAppKey().length() == 0) {
            appLayout.setVisibility(View.GONE);
        }
        else {
            ShareLogic.getInstance().fetchShareInfo((Activity)context, shareMessage.getAppKey(), this);
        }

        /* 字体大小 */
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSizes[0] + getTextScale());
        desText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSizes[1] + getTextScale());
        appNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSizes[2] + getTextScale());
        /* 更新头像 */
        super.updateHeadImage(chatInformation);
    }

    /**
     * Inflates the card layout, caches its views and rounds the app icon's corners; the passed
     * contentView is ignored and the returned view is tagged with this item.
     */
    @Override
    public View wrapView(View contentView) {
        LayoutInflater inflaterAt = LayoutInflater.from(context);
        View view = inflaterAt.inflate(layoutRes, null);

        statusIcon = (ImageView) view
                .findViewById(R.id.chat_item_left_text_head);
        titleText = (TextView) view
                .findViewById(R.id.chat_item_left_share_title);
        desText = (TextView) view
                .findViewById(R.id.chat_item_left_share_des);
        thumbImage = (ImageView) view
                .findViewById(R.id.chat_item_left_share_thumb);
        appLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_share_app);
        shareLayout = (LinearLayout) view
                .findViewById(R.id.chat_item_left_share_layout);
        appNameText = (TextView) view.findViewById(R.id.chat_item_left_app_name);
        appIcon = (RoundCornerImageView) view.findViewById(R.id.chat_item_left_app_icon);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);


        // Corner radius for the source-app icon, set once per inflated view rather than on each
        // bind.
        appIcon.setRoundCorner(8.0f);

        // sets tag
        view.setTag(this);

        return view;
    }


    /**
     * The share card layout serves as both the bubble view and the content view.
     */
    @Override
    public View getBubbleView() {
        return shareLayout;
    }

    @Override
    public View getContentView() {
        return shareLayout;
    }

    /**
     * Shows the app row with the returned app name and small logo.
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
