/*
 * Opens the image preview screen for a chat image. It runs on finger lift through onTouch, or
 * directly through openPreview, which accepts no touch event and optional extras. The preview is
 * told the message type and an image key made from the other party's id and the message ids.
 * System messages are also reported to BusinessReport.
 */
package com.baidu.hi.common.chat.touch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;

/**
 * 图片消息点击事件listener
 *
 */
public class ImageTouchListener extends BaseTouchListener {

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param listItem item
     */
    public ImageTouchListener(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (listItem.isLinkPressed()) {
                listItem.setLinkPressed(false);
                return false;
            }

            // The required space is 200 × 1024 = 204800 bytes. If the check fails the lift is
            // still consumed, but nothing opens.
            if (CommonUtils.checkSdcardSpace(200 * 1024)) {
                openPreview(motionEvent, null);
            }
            return true;
        } else {
            return false;
        }
    }

    public void openPreview(@Nullable MotionEvent motionEvent, @Nullable Bundle extras) {
        // Without a touch event the offset falls back to 0, 0.
        float x = motionEvent == null ? 0 : motionEvent.getRawX();
        float y = motionEvent == null ? 0 : motionEvent.getRawY();

        final Intent previewImageIntent =
                new Intent(context, PreviewImageDetails.class);
        previewImageIntent.putExtra("key_images_is_group", chatInformation.getMsgType());
        previewImageIntent.putExtra("key_images_current_thumbnail",
                buildImageKey(chatInformation));
        previewImageIntent.putExtra("start_activity_from",
                "start_activity_from_chat_history");
        previewImageIntent.putExtra("OFFSETX",x);
        previewImageIntent.putExtra("OFFSETY",y);
        previewImageIntent.putExtra("FROMX",0f);
        previewImageIntent.putExtra("FROMY",0f);

        // Extras are added after the default values, so a caller's entries with the same keys
        // replace them.
        if (extras != null) {
            previewImageIntent.putExtras(extras);
        }
        context.startActivity(previewImageIntent);
        ((Activity) context).overridePendingTransition(
                0, 0);
        if (chatInformation.isSystemMsg()) {
            // System messages are reported with -1 as the second argument.
            BusinessReport.reportPublicAccountMsg(chatInformation, -1);
        }
    }

    /**
     * Build image preview key
     */
    private String buildImageKey(ChatInformation message) {
        long oppositeUid;
        // Message types 2 and 6 take the opposite owner's id; every other type takes the opposite
        // uid.
        switch (message.getMsgType()) {
            case 2:
            case 6:
                oppositeUid = message.getOppositeOwner();
                break;
            default:
                oppositeUid = message.getOppositeUid();
                break;

        }
        // The leading "" forces string joining rather than numeric addition. Parts are joined with
        // no separator, for example uid 12, base id 34, key 5, sub id 0, cut count 1 → "1234501".
        return "" + oppositeUid
                + message.getBaseMsgId()
                + message.getMsgKey()
                + message.getSubId()
                + message.getCutCount();
    }

}
