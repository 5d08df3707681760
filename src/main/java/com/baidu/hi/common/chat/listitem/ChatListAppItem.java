/*
 * Shared base for chat rows that carry an app message. It shows the current user's avatar, the
 * send-status indicators and a spinning progress icon. It also attaches click, long-click and
 * touch handlers, and it loads app logos. setSendDisplay maps a message's sentStatus to the status
 * view, the spinner, or neither. startSendAnimation builds the rotation and records per-message
 * state in animatingMap, keyed by message id. Subclasses must assign sendingIcon, sendStatusView
 * and statusIcon before these methods run. loadAppLogo loads app details through a callback and
 * keeps the result in eappEntity or groupApp.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.click.ChatClickDispatcher;
import com.baidu.hi.common.chat.click2.ClickListenerFactory;
import com.baidu.hi.common.chat.longclick.LongClickBinder;
import com.baidu.hi.common.chat.touch.TouchListenerBinder;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

public abstract class ChatListAppItem extends BaseChatItem {

    ImageView sendingIcon;

    /**
     * This view is shown and made clickable for statuses 0, 2 and 6. It is hidden for statuses 1,
     * 4, 5 and any unlisted status.
     */
    View sendStatusView;

    /**
     * Maps a message id to true once a spinner has been set for that message, and to false after
     * its status leaves the sending states. Entries are only overwritten here, never removed.
     */
    final LongSparseArray<Boolean> animatingMap = new LongSparseArray<>();

    /**
     * Stays null until a type-1 load in loadAppLogo succeeds.
     */
    EappEntity eappEntity;

    /**
     * Stays null until a type-2 load in loadAppLogo succeeds.
     */
    GroupApp groupApp;

    ChatListAppItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
    }

    /**
     * 加载头像
     */
    void loadHeadIcon() {
        // This always loads the logged-in account's own avatar, not the message sender's, with the
        // default online head as the placeholder.
        ImageLoader2.getInstance().loadImage(AccountUtil.getInstance().getNowUser().head,
                R.drawable.default_headicon_online, statusIcon, AccountUtil.getInstance().getImid(), true, "chat_head");
    }

    /**
     * 根据消息的发送状态设置转圈图标和状态图标的显示
     *
     * @param message 消息
     */
    void setSendDisplay(final ChatInformation message) {
        LogUtil.d("ChatListRight", "============>setSendDisplay(),msg is [" + message.displayMsg
                + "]; sentstatus is [" + message.sentStatus + "]");
        // Status 3 leaves every view as it was, including a running spinner.
        switch (message.sentStatus) {
            case 0:
            case 6:
                // Only an existing entry is set to false. A message that never spun gets no entry,
                // so a later startSendAnimation for it takes the first-time branch.
                if (animatingMap.indexOfKey(message.getMsgId()) >= 0) {
                    animatingMap.put(message.getMsgId(), false);
                }
                // clearAnimation stops the endless rotation. Without it, a recycled row could keep
                // spinning after the send has finished.
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                //显示可点击的状态图标
                sendStatusView.setVisibility(View.VISIBLE);
                sendStatusView.setClickable(true);
                break;

            case 1:
                sendStatusView.setVisibility(View.GONE);
                if (animatingMap.indexOfKey(message.getMsgId()) >= 0) {
                    animatingMap.put(message.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                break;

            case 2:
                if (animatingMap.indexOfKey(message.getMsgId()) >= 0) {
                    animatingMap.put(message.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                sendStatusView.setVisibility(View.VISIBLE);
                sendStatusView.setClickable(true);
                break;

            case 3:
                break;

            case 4:
            case 5:
                sendStatusView.setVisibility(View.GONE);
                sendingIcon.setVisibility(View.VISIBLE);
                startSendAnimation(message);
                break;

            default:
                sendStatusView.setVisibility(View.GONE);
                if (animatingMap.indexOfKey(message.getMsgId()) >= 0) {
                    animatingMap.put(message.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 开始图标转动
     */
    void startSendAnimation(final ChatInformation message) {
        // This branch runs when the message has spun before and is still flagged true. The
        // animation is rebuilt only if the icon has none, so binding a row that is still sending
        // again does not restart the spin.
        if (animatingMap.indexOfKey(message.getMsgId()) >= 0 && animatingMap.get(message.getMsgId())) {
            if (sendingIcon.getAnimation() == null) {
                AnimationSet animationset = new AnimationSet(true);

                RotateAnimation rotate = new RotateAnimation(0,
                        360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setRepeatMode(Animation.RESTART);
                // -1 repeats forever; it runs until setSendDisplay clears it.
                rotate.setRepeatCount(-1);// 循环
                rotate.setInterpolator(new LinearInterpolator());

                animationset.addAnimation(rotate);
                animatingMap.put(message.getMsgId(), true);
                sendingIcon.setAnimation(animationset);
            }
        } else {
            // This branch runs when there is no entry, or the entry is false. It uses the same
            // rotation plus an extra 500 ms alpha step, which the other branch leaves out.
            AnimationSet animationset = new AnimationSet(true);

            RotateAnimation rotate = new RotateAnimation(0,
                    360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(-1);// 循环
            rotate.setInterpolator(new LinearInterpolator());

            animationset.addAnimation(rotate);

            // The alpha goes from 0 to 0 with fill-before enabled, so the icon is fully
            // transparent while this step runs.
            AlphaAnimation alpha = new AlphaAnimation(0, 0);
            alpha.setDuration(500);
            alpha.setFillEnabled(true);
            alpha.setFillBefore(true);
            animationset.addAnimation(alpha);

            // Setting the flag to true makes the next bind of the same still-sending message take
            // the repeat branch.
            animatingMap.put(message.getMsgId(), true);
            sendingIcon.setAnimation(animationset);
        }
    }

    /**
     * 绑定listenner
     */
    @Override
    public void initListener() {
        // A subclass may return null for any of these views. Only the views that exist get a
        // handler.
        View bubbleView = getBubbleView();
        View contentView = getContentView();
        View extraView = getExtraView();
        View errorIndicator = getErrorIndicator();
        if (bubbleView != null) {
            new ChatClickDispatcher(context, this).bindClickListener(bubbleView);
        }

        if (contentView != null) {
            new LongClickBinder(context, this, contentView).bindLongClick();
        }

        if (extraView != null) {
            new TouchListenerBinder(context, this, extraView).attachTouchListener();
        }

        if (errorIndicator != null) {
            new ClickListenerFactory(context, this, errorIndicator).bindClickListener();
        }
    }

    /**
     * 加载app的logo
     */
    void loadAppLogo(final ChatInformation message,
                     final AppInfoItem appInfo, final ImageView logoView) {
        // Message type 1 loads an EappEntity by app id. Type 2 loads a GroupApp for the app id
        // within this chat. Other types load nothing.
        switch (message.getMsgType()) {
            case 1:
                EappLogic.getInstance().loadEappByAgentId(appInfo.getAppId(), new EappLogic.EappDetailCallback() {

                            @Override
                            public void onEappLoaded(EappEntity entity) {
                                // The entity is cached on the item, and the logo is shown only
                                // when a target view was passed in.
                                eappEntity = entity;
                                if (logoView != null) {
                                    ImageLoaderManager.getInstance().displayEapp(eappEntity.getLogo(), logoView);
                                }

                            }

                            @Override
                            public void onFail() {

                            }
                        });
                break;

            case 2:
                GroupAppLogic.getInstance().getGroupAppAsync(appInfo.getAppId(), message.getChatId(),
                        new GroupAppLogic.AppDetailCallback() {
                            @Override
                            public void onSuccess(GroupApp app) {
                                groupApp = app;
                                if (logoView != null) {
                                    ImageLoaderManager.getInstance().displayEapp(app.getLogo(), logoView);
                                }
                                // The loaded group app is also attached to the message itself, so
                                // it stays with the message beyond this item.
                                message.groupApp = groupApp;
                            }

                            // On failure, the logo and the cached fields are left as they were.
                            @Override
                            public void onFail() {
                            }
                        });

                break;
            default:
                break;
        }

    }
}
