/*
 * Shared base for chat rows that show a sender name and avatar: it fills the name label, the
 * follow star beside it and the avatar. It also wires click, long-click and touch handlers onto
 * whichever views a subclass exposes. Names and avatars come from cached contacts, group members,
 * public accounts or app records. When no contact or group member is cached, a fallback name is
 * shown and a friend-info request is made. App messages (message type 1 or 2 with an internal uid)
 * load their app record asynchronously through loadHeadImage, which stores it in appInfo or
 * groupApp and then re-runs updateHeadImage and updateNameText so the row picks up the loaded logo
 * and name.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.click.ChatClickDispatcher;
import com.baidu.hi.common.chat.listeners.ChatLongClickListener;
import com.baidu.hi.common.chat.listeners.ContactDetailClickListener;
import com.baidu.hi.common.chat.longclick.LongClickBinder;
import com.baidu.hi.common.chat.touch.TouchListenerBinder;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.ChatListView;

/**
 * base chat list item.
 *
 */
public abstract class BaseChatListItem extends BaseChatItem {
    /**
     * Nickname label; subclasses assign it while inflating their layout, and every name method
     * here writes to it, so it must be set before any of them runs.
     */
    TextView displayName;
    /**
     * Enterprise app record for type-1 app messages, null until the loadHeadImage callback stores
     * it; updateHeadImage only draws its logo once it is set.
     */
    EappEntity appInfo;
    /**
     * Group app record for type-2 app messages, set by the loadHeadImage callback; its name feeds
     * updateNameText and its logo is the fallback when the database lookup in updateHeadImage
     * fails.
     */
    GroupApp groupApp;

    BaseChatListItem(Context context, int type, ChatListView chatListViewCallback) {
        super(context, type, chatListViewCallback);
    }

    /**
     * 更新ChatItem中对方昵称.
     *
     * @param chatInformation ChatInformation chatInformation
     */
    void updateNameText(ChatInformation chatInformation) {
        // The label is only filled for group or topic chats with a positive owner id; every other
        // chat hides it. Example: a one-to-one chat lands in the else branch and the label becomes
        // GONE.
        if (chatInformation.isGroupOrTopic() && chatInformation.getOppositeOwner() > 0) {
            // Internal uids take their name from groupApp, or the default app name while it has
            // not loaded; the early return leaves the label's visibility and drawables as they
            // were.
            if (chatInformation.isInternalUid()) {
                if (groupApp != null) {
                    displayName.setText(groupApp.getName());
                } else {
                    displayName.setText(HiApplication.context.getString(R.string.chat_item_app_default_name));
                }
                return;
            } else {
                // The group member lookup is keyed by both the sender uid and the group owner id.
                Friend friend = ContactManager.getInstance()
                        .getGroupMember(chatInformation.getOppositeUid(), chatInformation.getOppositeOwner());
                if (friend != null) {
                    displayName.setText(friend.getGroupDisplayName());
                } else {
                    // Without a cached member, the message's own display name, or an empty label,
                    // is shown, and the friend's info is requested in both cases.
                    if (!TextUtils.isEmpty(chatInformation.getDisplayName())) {
                        displayName.setText(chatInformation.getDisplayName());
                        ContactManager.getInstance().requestFriendInfo(chatInformation.getOppositeUid());
                    } else {
                        displayName.setText("");
                        ContactManager.getInstance().requestFriendInfo(chatInformation.getOppositeUid());
                    }
                }
            }
            displayName.setVisibility(View.VISIBLE);
        } else {
            displayName.setVisibility(View.GONE);
        }
        // Reached on every path except the internal-uid return, so the star is set or cleared for
        // shown and hidden labels alike.
        updateNameDrawables(displayName);
    }

    /**
     * 加载“你关注的人”的图标.
     * @param view 显示昵称的TextView
     */
    void updateNameDrawables(@NonNull TextView view) {
        // Reads the item's own chatInformation field rather than a parameter, so it follows
        // whichever message is bound to the item; a non-empty extraText puts the follow star on
        // the right edge with 9dp padding, otherwise all compound drawables are cleared.
        if (chatInformation != null && !TextUtils.isEmpty(chatInformation.extraText)) {
            view.setCompoundDrawablePadding(CommonUtils.dpToPx(9.0F));
            Drawable starDrawable = FollowLogic.getInstance().getFollowStarDrawable(context);
            view.setCompoundDrawables(null, null, starDrawable, null);
        } else {
            view.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * 更新ChatListItem中联系人名称.
     *
     * @param chatInformation ChatInformation chatInformation
     */
    void updateContactNameText(ChatInformation chatInformation) {
        // Unlike updateNameText, this also names direct chats: group messages with a positive
        // owner use the member's group display name, everything else uses the friend's show name,
        // with the same fallback-and-request path when nothing is cached.
        if (chatInformation.isGroupMsg() && chatInformation.getOppositeOwner() > 0) {
            Friend friend = ContactManager.getInstance()
                    .getGroupMember(chatInformation.getOppositeUid(), chatInformation.getOppositeOwner());
            if (friend != null) {
                displayName.setText(friend.getGroupDisplayName());
            } else {
                if (!TextUtils.isEmpty(chatInformation.getDisplayName())) {
                    displayName.setText(chatInformation.getDisplayName());
                    ContactManager.getInstance().requestFriendInfo(chatInformation.getOppositeUid());
                } else {
                    displayName.setText("");
                    ContactManager.getInstance().requestFriendInfo(chatInformation.getOppositeUid());
                }
            }
        } else {
            Friend friend = ContactManager.getInstance().getFriend(chatInformation.getOppositeUid());
            if (friend != null) {
                displayName.setText(friend.getShowName());
            } else {
                if (!TextUtils.isEmpty(chatInformation.getDisplayName())) {
                    displayName.setText(chatInformation.getDisplayName());
                    ContactManager.getInstance().requestFriendInfo(chatInformation.getOppositeUid());
                } else {
                    displayName.setText("");
                    ContactManager.getInstance().requestFriendInfo(chatInformation.getOppositeUid());
                }
            }
        }
        // Visibility depends only on group or topic, so a direct chat gets its text filled but
        // keeps the label hidden.
        if (chatInformation.isGroupOrTopic()) {
            displayName.setVisibility(View.VISIBLE);
        } else {
            displayName.setVisibility(View.GONE);
        }
        updateNameDrawables(displayName);
    }

    /**
     * 更新ChatItem中头像.
     *
     * @param chatInformation ChatInformation chatInformation
     */
    void updateHeadImage(ChatInformation chatInformation) {

        // Group and topic rows size the nickname at 14dp plus getTextScale(); other rows keep
        // their layout size.
        if (chatInformation.isGroupOrTopic()) {
            displayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F + getTextScale());
        }

        // Internal uids draw an app logo and lose the avatar's click handlers; all others draw a
        // person or public-account avatar that opens contact details on click and runs the chat
        // long-click action.
        if (chatInformation.isInternalUid()) {
            switch (chatInformation.getMsgType()) {
                case 1:
                    // Type 1 draws nothing until loadHeadImage has filled appInfo; that callback
                    // calls this method again.
                    if (appInfo != null) {
                        ImageLoaderManager.getInstance().displayEappWithResId(appInfo.getLogo(),
                                statusIcon, R.drawable.chat_item_app_default_head);
                    }
                    break;
                case 2:
                    // Type 2 reads the group app from the database by owner and uid; on failure it
                    // falls back to the groupApp field, and if that is still null the icon is left
                    // unchanged.
                    GroupAppLogic.getInstance().getGroupAppFromDb(chatInformation.getOppositeOwner(),
                            chatInformation.getOppositeUid(),
                            new GroupAppLogic.AppDetailCallback() {
                                @Override
                                public void onSuccess(GroupApp app) {
                                    ImageLoaderManager.getInstance().displayEappWithResId(app.getLogo(), statusIcon,
                                            R.drawable.chat_item_app_default_head);
                                }

                                @Override
                                public void onFail() {
                                    if (groupApp != null) {
                                        ImageLoaderManager.getInstance().displayEappWithResId(groupApp.getLogo(),
                                                statusIcon, R.drawable.chat_item_app_default_head);
                                    }
                                }
                            });
                    break;
                default:
                    break;
            }
            // Cleared explicitly so an app avatar carries no contact-detail or long-click action.
            statusIcon.setOnClickListener(null);
            statusIcon.setOnLongClickListener(null);
        } else {
            switch (chatInformation.getMsgType()) {
                case 7:
                    final PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(
                            chatInformation.getOppositeUid());
                    // A status text equal to the literal string "null" is treated like a missing
                    // account and shows the default public avatar.
                    if (publicAccount != null && !"null".equals(publicAccount.getStatusText())) {
                        ImageLoaderManager.getInstance().displayHeadiconPublic(
                                publicAccount.getStatusText(), statusIcon);
                    } else {
                        statusIcon.setImageResource(R.drawable.default_headicon_public);
                    }
                    break;
                default:
                    // The URL comes from resolveHeadUrl; the opposite uid and the "chat_head" tag
                    // go to the loader together with the online default icon.
                    ImageLoader2.getInstance()
                            .loadImage(resolveHeadUrl(chatInformation), R.drawable.default_headicon_online,
                                    statusIcon, chatInformation.getOppositeUid(), true, "chat_head");
                    break;
            }
            statusIcon.setOnClickListener(new ContactDetailClickListener(chatInformation, context));
            statusIcon.setOnLongClickListener(new ChatLongClickListener(chatInformation, getChatCallback()));
        }
    }

    /**
     * Picks a head URL in priority order: the logged-in user's own head when the opposite uid is
     * the current account, else a cached friend's headMd5, else the URL stored on the message.
     * Example: for a uid with no friend record, the message's getHeadUrl() value is returned
     * unchanged.
     */
    private String resolveHeadUrl(final ChatInformation temChatInformation) {
        long userId = temChatInformation.getOppositeUid();
        String url = temChatInformation.getHeadUrl();
        if (userId == AccountUtil.getInstance().getImid()) {
            url = AccountUtil.getInstance().getNowUser().head;
        } else {
            Friend friend = ContactManager.getInstance().findFriend(userId);
            if (friend != null) {
                url = friend.headMd5;
            }
        }
        return url;
    }

    @Override
    public void initListener() {
        // Each handler is bound only when the subclass returns a view for that role, so returning
        // null from getExtraView skips touch handling.
        View bubbleView = getBubbleView();
        View contentView = getContentView();
        View extraView = getExtraView();

        if (bubbleView != null) {
            new ChatClickDispatcher(context, this).bindClickListener(bubbleView);
        }

        if (contentView != null) {
            new LongClickBinder(context, this, contentView).bindLongClick();
        }

        if (extraView != null) {
            new TouchListenerBinder(context, this, extraView).attachTouchListener();
        }
    }

    @Override
    public View getErrorIndicator() {
        // No error indicator by default; RightFileListItem overrides this with its send-error
        // view.
        return null;
    }

    /**
     * 加载应用头像，加载后刷新头像和名称.
     *
     * @param originalInfo 消息
     * @param appItem 应用信息
     * @param avatarView 显示头像的view
     */
    void loadHeadImage(final ChatInformation originalInfo, AppInfoItem appItem, final ImageView avatarView) {
        // Only message types 1 and 2 start a load; other types return at once, and the empty
        // onFail bodies leave fields and views unchanged when a load fails.
        switch (originalInfo.getMsgType()) {
            case 1:
                EappLogic.getInstance().loadEappByAgentId(appItem.getAppId(), new EappLogic.EappDetailCallback() {
                    @Override
                    public void onEappLoaded(EappEntity eapp) {
                        // Storing the record before calling updateHeadImage is what lets that
                        // method find the logo; avatarView may be null, in which case only the
                        // row's own avatar is refreshed.
                        appInfo = eapp;
                        if (avatarView != null) {
                            ImageLoaderManager.getInstance().displayEapp(appInfo.getLogo(), avatarView);
                        }
                        if (originalInfo.isInternalUid()) {
                            updateHeadImage(originalInfo);
                            updateNameText(originalInfo);
                        }
                    }

                    @Override
                    public void onFail() {
                    }
                });
                break;
            case 2:
                GroupAppLogic.getInstance().loadGroupApp(appItem.getAppId(), originalInfo.getChatId(),
                        new GroupAppLogic.AppDetailCallback() {
                            @Override
                            public void onSuccess(GroupApp app) {
                                groupApp = app;
                                if (avatarView != null) {
                                    ImageLoaderManager.getInstance().displayEapp(app.getLogo(), avatarView);
                                }
                                // The group app is also copied onto the message, so it stays with
                                // that ChatInformation.
                                originalInfo.groupApp = groupApp;
                                // Refreshes only for internal uids, the only case in which
                                // updateHeadImage and updateNameText read the app records.
                                if (originalInfo.isInternalUid()) {
                                    updateHeadImage(originalInfo);
                                    updateNameText(originalInfo);
                                }
                            }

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
