/*
 * Colors a mention span and, on click, opens the FriendData screen for the mentioned user.
 * buildAtText sets the color, type and imid, and a click acts only once setChatItem has supplied a
 * chat item.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.common.chat.listitem.BaseChatItem;

/**
 * 可点击的@提及文本样式
 */
public class ClickableSpanListener extends ClickableSpan {

    /**
     * 0 means unset, and updateDrawState then keeps the default link styling.
     */
    private int color;
    private long imid;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 0 opens the user's profile, 1 marks the current user and 2 marks at-all; only 0 acts on
     * click.
     */
    private int type;
    private BaseChatItem chatItem;

    ClickableSpanListener(){

    }

    public void setColor(@ColorInt int color){
        this.color = color;
    }

    public void setImid(long imid){
        this.imid = imid;
    }

    public void setChatItem(BaseChatItem chatItem) {
        this.chatItem = chatItem;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A missing chat item, a pressed link or no top activity makes the click a no-op.
        if (chatItem == null || chatItem.isLinkPressed()) {
            return;
        }
        Context activity = BaseActivity.getTopActivity();
        if (activity == null) {
            return;
        }
        switch (type) {
            case 0:
                if (imid != 0){
                    Intent intent = new Intent();
                    intent.setClass(activity, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", imid);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        if (color != 0) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
