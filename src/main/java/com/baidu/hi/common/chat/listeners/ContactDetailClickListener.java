/*
 * Opens a contact's detail page when the avatar or name is tapped. Missing details or an opposite
 * uid of 0 do nothing. Type 7 opens the public account page for a cached account. Every other type
 * opens the friend page with info_type 1 and the uid as im_id.
 */
package com.baidu.hi.common.chat.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;

/**
 * 用途:点击联系人(头像或人名)展示联系人详情<br/>
 * 系统账号跳转至系统账号详情页, 其余跳转至好友详情
 */
public class ContactDetailClickListener implements View.OnClickListener {
    private final Context context;
    private final ChatInformation chatInformation;

    /**
     * @param chatInformation 消息明细
     * @param context 上下文
     */
    public ContactDetailClickListener(final ChatInformation chatInformation, final Context context) {
        this.chatInformation = chatInformation;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        if (chatInformation == null || chatInformation.getOppositeUid() == 0) {
            return;
        }

        switch (chatInformation.getMsgType()) {
            case 7:
                //系统账号: 跳转至系统账号详情页
                PublicAccount acc = PublicAccountLogic.getInstance().getCachedPublicAccount(chatInformation.getOppositeUid());
                if (acc != null) {
                    //如果没有缓存的系统账号. 点击后什么都不做
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("account", acc);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(this.context, PublicAccountDetail.class);
                    this.context.startActivity(intent);
                }
                break;
            case 2:
                //跳转至好友详情页
                Intent intent = new Intent(context, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", chatInformation.getOppositeUid());
                context.startActivity(intent);
                break;
            default:
                // Reuses the intent variable declared under case 2, which is in scope for the
                // whole switch block. The result is the same friend page as for type 2.
                intent = new Intent();
                intent.setClass(this.context, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", chatInformation.getOppositeUid());
                context.startActivity(intent);
                break;
        }
    }

}
