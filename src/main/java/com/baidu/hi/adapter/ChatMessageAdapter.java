/*
 * Backs the chat screen's ListView with an in-memory list of ChatInformation rows, which holds
 * both messages and generated date rows of display type 6. Messages enter through addMessage,
 * addOrdered or insertSorted, which keep the list in msgKeyOne order and add a date row when the
 * gap to the neighbouring row exceeds five minutes. getView maps each row's display type to a
 * BaseChatItem subclass, reusing a recycled view only when its cached item still fits. Callbacks
 * for file sharing, booth cards, receipts and upload progress find rows by msgId or key string,
 * patch them in place and redraw, posting to the list view where the redraw must reach its thread.
 * Batch-select, chooser and highlight state live here and are read while rows are bound.
 */
package com.baidu.hi.adapter;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.VisibleForTesting;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.listeners.ImageThumbnailCallback;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.ChatCallback;
import com.baidu.hi.common.chat.listitem.ChatListItemBase;
import com.baidu.hi.common.chat.listitem.LeftShareImageItem;
import com.baidu.hi.common.chat.listitem.LeftTextItem;
import com.baidu.hi.common.chat.listitem.LeftShareItem;
import com.baidu.hi.common.chat.listitem.ChatListItemRightImgShare;
import com.baidu.hi.common.chat.listitem.ChatListItemRightText;
import com.baidu.hi.common.chat.listitem.ChatListItemRightShare;
import com.baidu.hi.common.chat.listitem.DateItem;
import com.baidu.hi.common.chat.listitem.RightVcardListItem;
import com.baidu.hi.common.chat.listitem.VCardItem;
import com.baidu.hi.common.chat.listitem.ViewType23Item;
import com.baidu.hi.common.chat.listitem.LeftCloudFileItem;
import com.baidu.hi.common.chat.listitem.RightGifItem;
import com.baidu.hi.common.chat.listitem.LeftGifItem;
import com.baidu.hi.common.chat.listitem.LeftImageItem;
import com.baidu.hi.common.chat.listitem.RightCloudFileItem;
import com.baidu.hi.common.chat.listitem.NewsItem;
import com.baidu.hi.common.chat.listitem.RightRemoteGifItem;
import com.baidu.hi.common.chat.listitem.LeftRemoteGifItem;
import com.baidu.hi.common.chat.listitem.TodoItem;
import com.baidu.hi.common.chat.listitem.RightTodoListItem;
import com.baidu.hi.common.chat.listitem.PublicTodoItem;
import com.baidu.hi.common.chat.listitem.LeftFileListItem;
import com.baidu.hi.common.chat.listitem.RightFileListItem;
import com.baidu.hi.common.chat.listitem.LeftCallLogItem;
import com.baidu.hi.common.chat.listitem.RightImageItem;
import com.baidu.hi.common.chat.listitem.RightCallLogItem;
import com.baidu.hi.common.chat.listitem.CallLogStatusItem;
import com.baidu.hi.common.chat.listitem.RecallMessageItem;
import com.baidu.hi.common.chat.listitem.VideoItem;
import com.baidu.hi.common.chat.listitem.RightVideoListItem;
import com.baidu.hi.common.chat.listitem.PublicEmailItem;
import com.baidu.hi.common.chat.listitem.LuckyMoneyOpenSystemMsgItem;
import com.baidu.hi.common.chat.listitem.LeftLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.RightLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.FileChatItem;
import com.baidu.hi.common.chat.listitem.ReceiptSystemMsgItem;
import com.baidu.hi.common.chat.listitem.ReceiptTextItem;
import com.baidu.hi.common.chat.listitem.RightReceiptListItem;
import com.baidu.hi.common.chat.listitem.LuckyMoneySystemMsgItem;
import com.baidu.hi.common.chat.listitem.LeftAppMsgItem;
import com.baidu.hi.common.chat.listitem.RightMsgLinearItem;
import com.baidu.hi.common.chat.listitem.LeftRichMsgItem;
import com.baidu.hi.common.chat.listitem.RightAppMsgItem;
import com.baidu.hi.common.chat.listitem.LeftLikeLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.RightLikeLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.PublicLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.LeftRichMediaItem;
import com.baidu.hi.common.chat.listitem.ChatListItemRightAppMsg;
import com.baidu.hi.common.chat.listitem.RecallEditableItem;
import com.baidu.hi.common.chat.listitem.RightLocationItem;
import com.baidu.hi.common.chat.listitem.LeftLocationItem;
import com.baidu.hi.common.chat.listitem.LeftAudioItem;
import com.baidu.hi.common.chat.listitem.RightAudioItem;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.eapp.callback.MessageSendListener;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.callback.FShareCallback;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.CollectionUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FontScaleManager;
import com.baidu.hi.utils.FontScaleManager.FontScaleListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UrlPrefixer;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 聊天消息列表数据适配器
 */
@SuppressLint("PrivateResource")
public class ChatMessageAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener, MessageSendListener, FShareCallback, FontScaleListener {

    // 缓存消息
    private final List<ChatInformation> messages;

    /**
     * Set by setAwaitingRead(true) and cleared the first time updateReceiptStatusForFriend runs
     * with a non-null friend and a non-empty list, so one request yields at most one receipt-time
     * refresh.
     */
    private boolean awaitingRead = false;
    // 缩略图url过期的时间间隔
    public final static long picDueInterval = PreferenceUtil.getGlobalInt("pic_due_days", 90) * 24 * 3600 * 1000L;
    /**
     * Static, so tags added through addTag are shared by every adapter instance and persist from
     * one chat to the next until clearTags empties the list.
     */
    private static final List<String> processedTags = new ArrayList<>();

    // Activity上下文
    Context context;
    /**
     * Built with this adapter, the list view and two tag strings, then handed to ImageLoader2 for
     * recent image thumbnails and for video thumbnails.
     */
    private final ImageThumbnailCallback imageLoadCallback;
    /**
     * Passed to every BaseChatItem made in createItemView, and used for post() and findViewWithTag
     * by the result, progress and message callbacks.
     */
    final ChatListView chatListView;

    /**
     * Stays null after the two-argument constructor until setItemCallback supplies one; items
     * reach it through getItemCallback.
     */
    private ChatCallback itemCallback;
    /**
     * Toggled by enterBatchSelect and exitBatchSelect and read through isBatchSelect; each toggle
     * redraws the whole list so rows are rebound under the new mode.
     */
    private boolean batchSelectMode = false;
    /**
     * Independent of batchSelectMode; entering notifies the Chat activity, while exiting only
     * clears the flag and redraws.
     */
    private boolean chooserMode = false;
    public static String defaultTag = "";
    /**
     * Font scale read at construction and replaced by onFontChange; exposed to rows through
     * getFontScale.
     */
    private float mCurrentFontScale;
    /**
     * Auto-translate preference; any value above 0 lets getView request translation of
     * translatable rows. setTranslateSetting replaces it.
     */
    private int translateSetting;

    /**
     * Registers with FontScaleManager so onFontChange can store the new scale and redraw the list
     * when the font size changes.
     */
    private ChatMessageAdapter(Context context, final ChatListView chatListView, ChatCallback itemCallback) {
        this.context = context;
        this.itemCallback = itemCallback;
        this.messages = new ArrayList<>();
        this.chatListView = chatListView;
        mCurrentFontScale = FontScaleManager.getCurrentFontSize(this.context);
        FontScaleManager.getInstance().registerOnFontChangeListener(this);
        this.imageLoadCallback = new ImageThumbnailCallback(this,
                this.chatListView, "tag_process", "tag_retry");
        translateSetting = PreferenceUtil.getAutoTranslateKey();
    }

    /**
     * Test constructor that keeps the caller's list itself, so the test and the adapter see the
     * same list. It does not register for font changes, so the font scale stays 0 and itemCallback
     * stays null.
     */
    @VisibleForTesting
    public ChatMessageAdapter(Context ctx, ChatListView listView, List<ChatInformation> messages) {
        context = ctx;
        chatListView = listView;
        imageLoadCallback = new ImageThumbnailCallback(this, chatListView, "tag_process", "tag_retry");
        translateSetting = PreferenceUtil.getAutoTranslateKey();
        this.messages = messages;
    }

    public void setAwaitingRead(boolean needRead) {
        awaitingRead = needRead;
    }

    /**
     * Acts only while a read update is pending and the list has rows. Every message whose opposite
     * uid equals the friend's imid takes the friend's send-time text, then the list redraws. A
     * null friend or an empty list leaves the pending flag set for a later call.
     */
    public void updateReceiptStatusForFriend(Friend friend) {
        if (awaitingRead && friend != null && messages != null && messages.size() > 0) {
            setAwaitingRead(false);
            for (ChatInformation msg : this.messages) {
                if (msg != null && msg.getOppositeUid() == friend.getImid()) {
                    msg.setSendTimeText(friend.getSendTimeText());
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Public entry point without an item callback; itemCallback stays null until setItemCallback
     * is called.
     */
    public ChatMessageAdapter(Context context, ChatListView chatListView) {
        this(context, chatListView, (ChatCallback) null);
        translateSetting = PreferenceUtil.getAutoTranslateKey();
    }

    /**
     * 获取缓存消息总数
     *
     * @see Adapter#getCount()
     */
    @Override
    public int getCount() {
        return (messages == null) ? 0 : messages.size();
    }

    /**
     * 获取聊天消息内容
     *
     * @see Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {
        // With no list this returns the Integer 0 rather than null; otherwise a position outside
        // the list throws from List.get.
        return (messages == null) ? 0 : messages.get(position);
    }

    /**
     * 获取聊天消息id
     *
     * @see Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // Positions double as ids, so a row's id changes whenever rows are inserted or removed
        // above it.
        return position;
    }

    /**
     * 获取聊天消息的布局文件Id
     *
     * @see Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(final int position) {
        // The row's display type is used directly as the view type, so every value must fall in 0
        // to 73 to stay below getViewTypeCount.
        return (messages != null) ? messages.get(position).getDisplayMsgType() : 0;
    }

    /**
     * 获取聊天消息的布局文件总数
     *
     * @see BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // ListView requires each view type to be below this count; 74 covers the highest case, 73,
        // handled in createItemView. A new display type above 73 needs this number raised.
        return 74;
    }

    /**
     * Only logic types 2 and 6 are handled. A row from this uid with a blank display name takes
     * the contact's show name when the contact is known, and the list redraws once for each row
     * from that uid, even when its name was already set.
     */
    public synchronized void refreshDisplayName(long imUserId, int logicType) {
        if (logicType == 2 || logicType == 6) {
            for (ChatInformation chatInformation : messages) {
                if (chatInformation.getOppositeUid() == imUserId) {
                    if (chatInformation.getDisplayName() == null
                            || chatInformation.getDisplayName().trim().length() == 0) {
                        Friend troop = ContactManager.getInstance().getFriend(imUserId);
                        if (troop != null) {
                            chatInformation.setDisplayName(troop.getShowName());
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every row view carries its BaseChatItem as the default tag and, under compatible_tag, the
     * position it was last bound to. A recycled view is reused only if its item reports the
     * current display type. Because createItemView picks different classes for one display type by
     * share content type, file and share rows also compare the content type of the last and
     * current share; isChatKindTwo rows compare msgKeyOne of the last and current rows. Any
     * mismatch builds a fresh item around the recycled view.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        BaseChatItem messageItem;
        View localConvertView = convertView;
        if (localConvertView != null && ((BaseChatItem) localConvertView.getTag()).isType(getItemViewType(position))) {
            // Every view that reaches this line was tagged with its position at the end of an
            // earlier getView call, so this cast always finds an Integer.
            int lastPosition = (Integer) localConvertView.getTag(R.string.compatible_tag);

            if (messages.get(position).isFileMsg() || messages.get(position).isShareMsg()) {
                ShareMessage lastShareMsg = null;
                // The last bound position may lie beyond the list after rows were removed; then
                // lastShareMsg stays null and a fresh item is built.
                if (lastPosition < messages.size()) {
                    lastShareMsg = messages.get(lastPosition).getShareMessage();
                }
                ShareMessage currentShareMsg = messages.get(position).getShareMessage();
                if (lastShareMsg == null || currentShareMsg == null
                        || lastShareMsg.getContentType() != currentShareMsg.getContentType()) {
                    // The fresh item is given the recycled view through wrapView, and whatever
                    // wrapWithBatchLayout returns becomes the row view.
                    messageItem = createItemView(position);
                    localConvertView = messageItem.wrapWithBatchLayout(messageItem.wrapView(localConvertView));
                } else {
                    messageItem = (BaseChatItem) localConvertView.getTag();
                }
            } else if (messages.get(position).isChatKindTwo()) {
                if (lastPosition < messages.size()
                        && messages.get(lastPosition).getMsgKeyOne() == messages.get(position).getMsgKeyOne()) {
                    messageItem = (BaseChatItem) localConvertView.getTag();
                } else {
                    messageItem = createItemView(position);
                    localConvertView = messageItem.wrapWithBatchLayout(messageItem.wrapView(localConvertView));
                }
            } else {
                messageItem = (BaseChatItem) localConvertView.getTag();
            }
        } else {
            messageItem = createItemView(position);
            localConvertView = messageItem.wrapWithBatchLayout(messageItem.wrapView(localConvertView));
        }
        // All three paths, recycled or fresh, run the same bind sequence with the current
        // position, so a reused item is fully rebound to the new row.
        messageItem.setPosition(position);
        messageItem.updateBatchCheckState();
        messageItem.setupClickListener();
        messageItem.bindContent();
        messageItem.initListener();
        // 记录当前位置，复用convertView时用于比较
        localConvertView.setTag(R.string.compatible_tag, position);
        // Rows whose item is a ChatListItemBase skip the fade highlight here.
        if (!(messageItem instanceof ChatListItemBase)) {
            highlightView(messages.get(position), localConvertView);
        }
        // Translation is requested only when auto-translate is on, the message is translatable and
        // its state is not ACTIVE_SHOW_ORIGINAL; the item and the message are both passed to
        // translateMessage.
        if (translateSetting > 0 && TranslateLogic.getInstance().isTranslatable(
                    messages.get(position))
                && TranslateLogic.getInstance().getState(
                        messages.get(position).getKeyString()) != TranslateLogic.State.ACTIVE_SHOW_ORIGINAL) {
            TranslateLogic.getInstance().translateMessage(messageItem, messages.get(position), false);
        }
        return localConvertView;
    }

    /**
     * Several display types share a class: 0 and 4 give LeftTextItem, 2 and 36
     * ChatListItemRightText, 44 and 45 VideoItem, 55 and 56 RightReceiptListItem. Share types 13
     * to 15 and 27 to 29 choose by the ShareMessage content type, so one display type can yield
     * different classes. Any type without a case falls to the blank-text handling after the
     * switch.
     */
    private BaseChatItem createItemView(int position) {
        final int messagesType = getItemViewType(position);

        BaseChatItem item = null;
        switch (messagesType) {
            case 0:
            case 4:
                item = new LeftTextItem(this.context, position, chatListView);
                break;
            case 1:
            case 5:
                item = new LeftImageItem(this.context, position, chatListView);
                break;
            case 2:
            case 36:
                item = new ChatListItemRightText(this.context, position, chatListView);
                break;
            case 3:
                item = new RightImageItem(this.context, position, chatListView);
                break;
            case 6:
                item = new DateItem(this.context, position, chatListView);
                break;
            case 7:
                item = new LeftAudioItem(this.context, position, chatListView);
                break;
            case 8:
                item = new RightAudioItem(this.context, position, chatListView);
                break;
            case 9:
                item = new LeftAudioItem(this.context, position, chatListView);
                break;
            case 13:
            case 15: {
                // Only WEB content gets the share card; any other or missing content type falls
                // back to a plain text item.
                ShareMessage msg = messages.get(position).getShareMessage();
                if (msg != null && msg.getContentType() != null && msg.getContentType() == ContentType.WEB) {
                    item = new LeftShareItem(this.context, position, chatListView);
                } else {
                    item = new LeftTextItem(this.context, position, chatListView);
                }
                break;
            }
            case 14: {
                ShareMessage msg = messages.get(position).getShareMessage();
                if (msg != null && msg.getContentType() != null && msg.getContentType() == ContentType.WEB) {
                    item = new ChatListItemRightShare(this.context, position, chatListView);
                } else {
                    item = new ChatListItemRightText(this.context, position, chatListView);
                }
                break;
            }
            case 16:
                item = new LeftCloudFileItem(this.context, position, chatListView);
                break;
            case 17:
                item = new LeftCloudFileItem(this.context, position, chatListView);
                break;
            case 18:
                item = new RightGifItem(this.context, position, chatListView);
                break;
            case 19:
                item = new LeftGifItem(this.context, position, chatListView);
                break;
            case 20:
                item = new LeftGifItem(this.context, position, chatListView);
                break;
            case 22:
                item = new RightCloudFileItem(this.context, position, chatListView);
                break;
            case 23:
                item = new ViewType23Item(this.context, position, chatListView);
                break;
            case 26:
                item = new NewsItem(this.context, position, chatListView);
                break;
            case 27:
            case 29: {
                ShareMessage msg = messages.get(position).getShareMessage();
                // With no share message no item is made here, so the row falls to the blank-text
                // handling below; VCARD kinds and PHONE_CONTACT give a vcard item, IMAGE an image
                // share, anything else text.
                if (msg != null) {
                    switch (msg.getContentType()) {
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                        case VCARDPUBLIC:
                        case NAMECARDERROR:
                        case PHONE_CONTACT:
                            item = new VCardItem(context, position, chatListView);
                            break;
                        case IMAGE:
                            item = new LeftShareImageItem(context, position, chatListView);
                            break;
                        default:
                            // 默认按文本显示
                            item = new LeftTextItem(context, position, chatListView);
                            break;
                    }
                }
                break;
            }
            case 28: {
                ShareMessage msg = messages.get(position).getShareMessage();
                if (msg != null) {
                    switch (msg.getContentType()) {
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                        case VCARDPUBLIC:
                        case NAMECARDERROR:
                        case PHONE_CONTACT:
                            item = new RightVcardListItem(this.context, position, chatListView);
                            break;
                        case IMAGE:
                            item = new ChatListItemRightImgShare(this.context, position, chatListView);
                            break;
                        default:
                            // 默认按文本显示
                            item = new ChatListItemRightText(this.context, position, chatListView);
                            break;
                    }
                }
                break;
            }
            case 30:
                item = new RightRemoteGifItem(context, position, chatListView);
                break;
            case 31:
                item = new LeftRemoteGifItem(context, position, chatListView);
                break;
            case 32:
                item = new LeftRemoteGifItem(context, position, chatListView);
                break;
            case 33:
                item = new TodoItem(context, position, chatListView);
                break;
            case 34:
                item = new RightTodoListItem(context, position, chatListView);
                break;
            case 35:
                item = new PublicTodoItem(context, position, chatListView);
                break;
            case 37:
                item = new LeftFileListItem(context, position, chatListView);
                break;
            case 38:
                item = new RightFileListItem(context, position, chatListView);
                break;
            case 39:
                item = new RightCallLogItem(context, position, chatListView);
                break;
            case 40:
                item = new LeftCallLogItem(context, position, chatListView);
                break;
            case 41:
                item = new CallLogStatusItem(context, position, chatListView);
                break;
            case 42:
                item = new LeftCallLogItem(context, position, chatListView);
                break;
            case 43:
                item = new RecallMessageItem(context, position, chatListView);
                break;
            case 44:
            case 45:
                item = new VideoItem(context, position, chatListView);
                break;
            case 46:
                item = new RightVideoListItem(context, position, chatListView);
                break;
            case 47:
                item = new PublicEmailItem(context, position, chatListView);
                break;
            case 48:
                item = new LuckyMoneyOpenSystemMsgItem(context, position, chatListView);
                break;
            case 49:
                item = new LeftLuckyMoneyItem(context, position, chatListView);
                break;
            case 50:
                item = new RightLuckyMoneyItem(context, position, chatListView);
                break;
            case 52:
                item = new FileChatItem(context, position, chatListView);
                break;
            case 53:
                item = new ReceiptSystemMsgItem(context, position, chatListView);
                break;
            case 54:
                item = new ReceiptTextItem(context, position, chatListView);
                break;
            case 55:
            case 56:
                item = new RightReceiptListItem(context, position, chatListView);
                break;
            case 57:
                item = new LuckyMoneySystemMsgItem(context, position, chatListView);
                break;
            case 58:
                item = new LeftAppMsgItem(context, position, chatListView);
                break;
            case 59:
                item = new RightMsgLinearItem(context, position, chatListView);
                break;
            case 60:
                item = new LeftRichMsgItem(context, position, chatListView);
                break;
            case 61:
                item = new RightAppMsgItem(context, position, chatListView);
                break;
            case 64:
                item = new LeftLikeLuckyMoneyItem(context, position, chatListView);
                break;
            case 65:
                item = new RightLikeLuckyMoneyItem(context, position, chatListView);
                break;
            case 66:
                item = new PublicLuckyMoneyItem(context, position, chatListView);
                break;
            case 69:
                item = new LeftRichMediaItem(context, position, chatListView);
                break;
            case 70:
                item = new ChatListItemRightAppMsg(context, position, chatListView);
                break;
            case 71:
                item = new RecallEditableItem(context, position, chatListView);
                break;
            case 72:
                item = new RightLocationItem(context, position, chatListView);
                break;
            case 73:
                item = new LeftLocationItem(context, position, chatListView);
                break;
            default:
                break;
        }
        // 对于未知的消息类型，单独处理，显示为内容为空的文本消息
        if (item == null) {
            // Example: display type 62 has no case, so a row with fromSelf set becomes a right
            // text item and any other row a left text item. Body and display text are cleared on
            // the ChatInformation in the list, so the content is gone for later binds as well. A
            // null row makes this method return null.
            ChatInformation ci = messages.get(position);
            if (ci != null) {
                if (ci.fromSelf) {
                    item = new ChatListItemRightText(context, position, chatListView);
                    ci.msgBody = "";
                    ci.displayMsg = "";
                } else {
                    item = new LeftTextItem(context, position, chatListView);
                    ci.msgBody = "";
                    ci.displayMsg = "";
                }
            }
        }
        return item;
    }

    /**
     * Iterates over a snapshot copy of messages, so changes to the list during the scan do not
     * disturb it, and posts the redraw to the list view's thread. Rows match by key string; a
     * matching row whose body already equals the card's XML is skipped and the scan goes on, while
     * the first row actually updated ends it. Nothing happens when no row matches.
     */
    @Override
    public void onResult(final ChatInformation info, final BoothCard card) {
        if (info != null && card != null) {
            // 处理回调
            LogUtil.I("ChatListViewAdapter", "Adapter: Receive result notify:" + card.getStatus()
                    + "  hasCode:" + info.hashCode());
            String msgBody = card.toXml();
            // 查找对应数据
            List<ChatInformation> infos = new ArrayList<>(this.messages);
            for (ChatInformation info1 : infos) {
                if (info1.getKeyString().equals(info.getKeyString())) {
                    if (msgBody.equals(info1.getMsgBody())) {
                        continue;
                    }
                    // 更新数据
                    info1.setMsgBody(msgBody);
                    info1.setBoothCard(card);
                    info1.setSentStatus(info.sentStatus);
                    LogUtil.I("FShareLogic", "Adapter: Set result notify: "
                            + card.getStatus());
                    // 刷新
                    if (this.chatListView != null) {
                        this.chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                }
            }
        }

    }

    /**
     * 消息info到消息实体转换
     *
     * @param info 消息info
     * @return 消息实体
     */
    public MessageChat toEntry(final ChatInformation info) {
        // Copies fields into a new MessageChat; msgCtime feeds both msgSequence and a HH:mm:ss
        // payload through Long.valueOf, so it must be a non-null decimal string or this throws
        // NumberFormatException.
        MessageChat entry = new MessageChat();
        entry.setSendTimeText(info.getSendTimeText());
        entry.setSentStatus(info.getSentStatus());
        entry.setMsgType(info.getMsgType());
        entry.setMsgBody(info.getMsgBody());
        entry.setMsgSequence(info.getMsgCtime());
        entry.setSubId(info.getSubId());
        entry.setBaseMessageId(info.getBaseMsgId());
        entry.setMessageId(info.getMsgKey());
        entry.setMsgKeyOne(info.getMsgKeyOne());
        entry.setMsgKeyTwo(info.getMsgKey2());
        entry.setPayload(DateUtils.formatTimeMillis(Long.valueOf(info.getMsgCtime()), "HH:mm:ss"));
        entry.setInOut(info.isMsgInOut());
        entry.setMsgId(info.getMsgId());
        entry.setDisplayMsg(info.getDisplayMsg());
        entry.setDisplayName(info.getDisplayName());
        entry.setContentType(info.getDisplayMsgType());
        entry.setMediaPath(info.getFileName());
        entry.setOppositeUid(info.getOppositeUid());
        entry.setExtraFlag(info.getDisplayImageType());
        entry.setAudioObject(info.getAudioObject());
        entry.setShareMessage(info.getShareMessage());
        entry.setGroupId(info.getOppositeOwner());
        entry.fromType = info.fromType;
        return entry;
    }

    /**
     * 加载并显示图片
     *
     * @param info      消息
     * @param imagePath 图片路径
     * @param imageView 待显示的imageview
     */
    public void bindImageMessage(final ChatInformation info, final String imagePath, final ImageView imageView) {
        // The cast requires the image view to sit in a RelativeLayout; the params object is
        // changed and then set back on the view.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int maxSize = ImageLoader2.getInstance().getLargeSize();
        int minSize = ImageLoader2.getInstance().getTinySize();

        // playState and downloadState hold the display height and width, retryCount and
        // uploadState the source height and width. When the display size is unset but the source
        // is known, the longer side goes to maxSize and the other scales with it. Example with
        // maxSize 300: a source 200 wide and 400 tall gives width 200 × 300 / 400 = 150 and height
        // 300; a 100 × 50 source grows to 300 × 150. The result is stored on the message, so later
        // binds skip this block.
        if (info.getPlayState() == 0 && info.getDownloadState() == 0 && info.getRetryCount() > 0
                && info.getUploadState() > 0) {
            if (info.getRetryCount() > info.getUploadState()) {
                if (info.getRetryCount() != maxSize) {
                    info.setDownloadState(info.getUploadState() * maxSize / info.getRetryCount());
                    info.setPlayState(maxSize);
                } else {
                    info.setDownloadState(info.getUploadState());
                    info.setPlayState(info.getRetryCount());
                }
            } else {
                if (info.getUploadState() != maxSize) {
                    info.setPlayState(info.getRetryCount() * maxSize / info.getUploadState());
                    info.setDownloadState(maxSize);
                } else {
                    info.setDownloadState(info.getUploadState());
                    info.setPlayState(info.getRetryCount());
                }
            }
        }
        // Each side is raised to at least minSize; with no size at all the view wraps its content
        // within a minSize + 2 floor and a maxSize width cap.
        if (info.getPlayState() > 0 || info.getDownloadState() > 0) { // 有宽高
            params.height = info.getPlayState() > minSize ? info.getPlayState() : minSize;
            params.width = info.getDownloadState() > minSize ? info.getDownloadState() : minSize;
        } else {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageView.setMinimumHeight(minSize + 2);
            imageView.setMinimumWidth(minSize + 2);
            imageView.setMaxWidth(maxSize);
        }
        LogUtil.I("ImageOpt:Display3", "LayoutParams:" + params.width + " " + params.height);
        imageView.setLayoutParams(params);
        imageView.setPadding(1, 1, 1, 1);
        if (!StringUtil.isNull(imagePath)) {
            // Paths ending in .gif, in any letter case, go through the sticker loader, with
            // displayImgType 6 passed as its boolean flag and the group owner or the opposite uid
            // as the chat id.
            if (imagePath.toLowerCase(Locale.getDefault()).endsWith(".gif")) {// gif
                // 加载表情
                ImageLoader2.getInstance().loadHeadIcon(info.getFileName(),
                        info.displayImgType == 6,
                        imageView, info.isGroupOrTopic() ? info.getOppositeOwner() : info.getOppositeUid(),
                        info.getBaseMsgId(), info.getMsgKey(), info.getSubId(), info.getCutCount(),
                        info.getMsgType(), R.drawable.chat_item_sticker_default, "EMOTION_DOWNLOAD");
            } else {
                // msgCtime is read as milliseconds and compared with server time; thumbnails older
                // than picDueInterval load without imageLoadCallback, newer ones with it.
                long sendTime = Long.valueOf(info.getMsgCtime());
                long nowTime = ServerTimeLogic.getInstance().getServerTime();
                if ((nowTime - sendTime) > picDueInterval) { // 超过过期时间的缩略图，不使用回调加载
                    ImageLoader2.getInstance().loadThumbnail(info.getFileName(), imageView,
                            info.isGroupOrTopic() ? info.getOppositeOwner() : info.getOppositeUid(),
                            null, info.getBaseMsgId(), info.getMsgKey(), info.getSubId(), info.getCutCount(),
                            info.getMsgType(), R.drawable.chat_item_thumbnail_default);
                } else { // 加载缩略图
                    ImageLoader2.getInstance().loadThumbnail(info.getFileName(), imageView,
                            info.isGroupOrTopic() ? info.getOppositeOwner() : info.getOppositeUid(),
                            imageLoadCallback, info.getBaseMsgId(), info.getMsgKey(),
                            info.getSubId(), info.getCutCount(), info.getMsgType(),
                            R.drawable.chat_item_thumbnail_default);
                }
            }
        } else { // 图片路径为空且发送失败时，显示一个fail的小图
            // With no image path only sentStatus 2 sets the error drawable; any other status
            // leaves the view's current drawable unchanged.
            if (info.sentStatus == 2) {
                imageView.setImageResource(R.drawable.image_download_error);
            }
        }
    }

    /**
     * Sizes a sticker view from the source size kept on the message, with uploadState as the
     * bitmap width and retryCount as its height, then loads it through the sticker loader.
     * isLeftIm is unboxed, so a null value throws.
     */
    public void bindStickerImage(final ChatInformation info, final ImageView imageView,
                                 Boolean isLeftIm) {
        // 尺寸未知时，先解码本地图片获取宽高
        if (info.getRetryCount() == 0 && info.getUploadState() == 0) {
            // Decoding happens only while both values are 0; once set, later binds skip it. A file
            // that cannot be decoded leaves both at 0, so the view keeps its current size.
            Bitmap imageBitmap = ImageUtils.decodeSampledBitmap(UrlPrefixer.prependPrefix6(
                    info.getFileName()), 1);
            if (imageBitmap != null) { // 那些无法获取的Bitmap，直接放过吧
                info.setUploadState(imageBitmap.getWidth());
                info.setRetryCount(imageBitmap.getHeight());
            }
        }
        if ((info.getUploadState() > 0) && (info.getRetryCount() > 0)) {
            // drawHeight is taken from uploadState and drawWidth from retryCount, each converted
            // from dp to px.
            int drawHeight = CommonUtils.dip2px(HiApplication.context, info.getUploadState());
            int drawWidth = CommonUtils.dip2px(HiApplication.context, info.getRetryCount());
            if (drawHeight == 0 || drawWidth == 0) { // 避免除0
                // Returning here also skips the loadHeadIcon call at the end, so such a sticker is
                // not loaded.
                return;
            }
            int maxSize;
            int minSize;
            // 长宽比过大时使用另一组尺寸限制
            if (Math.max(drawWidth, drawHeight) / Math.min(drawWidth, drawHeight) >= 5) {
                // The ratio uses integer division: sides of 100 and 19 give 100 / 19 = 5 and
                // select this pair, while 100 and 21 give 4 and select the large and tiny sizes.
                maxSize = ImageLoader2.getInstance().getDoubleSize();
                minSize = ImageLoader2.getInstance().getMiniSize();
            } else {
                maxSize = ImageLoader2.getInstance().getLargeSize();
                minSize = ImageLoader2.getInstance().getTinySize();
            }
            // newMaxSize becomes the view width and newTinySize the height; both start at the
            // limits, and a case that reassigns only one, or a nested condition that fails, keeps
            // the start value for the other.
            int newTinySize = minSize;
            int newMaxSize = maxSize;
            // Example with minSize 40 and maxSize 200: drawHeight 30 and drawWidth 90 have ratio
            // 3, and 30 is below 40, so scaled = 90 × 40 / 30 = 120. That lies between the limits,
            // so the last branch gives width 40 and height 120.
            if (drawHeight <= drawWidth) {
                if (minSize > 0 && drawHeight < minSize) {
                    int scaled = (int) ((float) drawWidth * minSize / drawHeight);
                    if (scaled < minSize) {
                        int expanded = (int) ((float) minSize * minSize / scaled);
                        if (maxSize <= 0 || expanded <= maxSize) {
                            newMaxSize = expanded;
                        }
                    } else if (maxSize > 0 && scaled >= maxSize) {
                        newMaxSize = minSize;
                        newTinySize = maxSize;
                    } else {
                        newMaxSize = minSize;
                        newTinySize = scaled;
                    }
                } else if (minSize > 0 && drawWidth < minSize) {
                    int expanded = (int) ((float) minSize * minSize / drawWidth);
                    if (maxSize <= 0 || expanded <= maxSize) {
                        newMaxSize = expanded;
                    }
                } else if (maxSize > 0 && drawWidth >= maxSize) { // drawWidth大于maxSize的情况
                    // Example with minSize 40 and maxSize 200: drawHeight 100 and drawWidth 400
                    // give scaled = 100 × 200 / 400 = 50, which is at least 40, so width 50 and
                    // height 200.
                    int scaled = (int) ((float) drawHeight * maxSize / drawWidth);
                    newMaxSize = (minSize <= 0 || scaled >= minSize) ? scaled : minSize;
                    newTinySize = maxSize;
                } else { // drawHeight <= drawWidth 且这俩都在规定范围内
                    newMaxSize = drawHeight;
                    newTinySize = drawWidth;
                }
            } else { // drawHeight > drawWidth
                // Mirror of the branch above for drawHeight greater than drawWidth, with the same
                // minSize floor and maxSize cap applied through expanded and scaled.
                if (minSize > 0 && drawWidth < minSize) {
                    int scaled = (int) ((float) drawHeight * minSize / drawWidth);
                    if (scaled < minSize) {
                        int expanded = minSize * minSize / scaled;
                        newMaxSize = minSize;
                        newTinySize = (maxSize <= 0 || expanded <= maxSize) ? expanded : maxSize;
                    } else if (maxSize <= 0 || scaled < maxSize) {
                        newMaxSize = scaled;
                    }
                } else if (minSize > 0 && drawHeight < minSize) {
                    int expanded = minSize * minSize / drawHeight;
                    newMaxSize = minSize;
                    newTinySize = (maxSize <= 0 || expanded <= maxSize) ? expanded : maxSize;
                } else if (maxSize > 0 && drawHeight >= maxSize) {
                    int scaled = (int) ((float) drawWidth * maxSize / drawHeight);
                    if (minSize <= 0 || scaled >= minSize) {
                        newTinySize = scaled;
                    }
                } else { // drawHeight > drawWidth 且这俩都在规定范围内
                    newMaxSize = drawHeight;
                    newTinySize = drawWidth;
                }
            }
            // Both sides apply the new size only when both values are positive, and differ only in
            // the log tag.
            if (isLeftIm) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (newMaxSize > 0 && newTinySize > 0) {
                    params.height = newTinySize;
                    params.width = newMaxSize;
                }
                LogUtil.I("ImageOpt:Display Left", "LayoutParams:" + params.width + " " + params.height);
                imageView.setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (newMaxSize > 0 && newTinySize > 0) {
                    params.height = newTinySize;
                    params.width = newMaxSize;
                }
                LogUtil.I("ImageOpt:Display Right", "LayoutParams:" + params.width + " " + params.height);
                imageView.setLayoutParams(params);
            }
        }
        // Runs whether or not a size was computed; only the zero-pixel return above skips it.
        ImageLoader2.getInstance().loadHeadIcon(info.getFileName(),
                info.displayImgType == 6, imageView,
                info.isGroupOrTopic() ? info.getOppositeOwner() : info.getOppositeUid(),
                info.getBaseMsgId(), info.getMsgKey(), info.getSubId(), info.getCutCount(), info.getMsgType(),
                R.drawable.chat_item_sticker_default, "EMOTION_DOWNLOAD");
    }

    /**
     * 新增一条消息
     *
     * @param chatInfo 消息实体
     */
    public void addMessage(ChatInformation chatInfo) {
        // Appends at the tail without sorting; addOrdered and insertSorted are the ordered paths.
        // msgCtime must parse as a long for the display time.
        chatInfo.setDisplayTime(DateUtils.formatTimeMillis(Long.valueOf(
                chatInfo.getMsgCtime()), "HH:mm:ss"));
        // The date check looks at the current last row before the append, so any header lands
        // directly above the new message; it runs even for the type-52 case below where nothing is
        // appended.
        insertDateItemIfNeeded(chatInfo.getMsgKeyOne(), messages);
        if (chatInfo.isShareFileType()) {
            FShareFile file = chatInfo.getFileShareFile();
            // A pending shared file makes FShareLogic update its path using the file id and
            // message id.
            if (file != null && file.status == FILE_STATUS.PENDING) {
                FShareLogic.getInstance().updateFilePath(file.fileId, file.msgId);
            }
        }
        // contains relies on ChatInformation.equals; a type-52 row already present goes to
        // EnterpriseCloudLogic.onMessageRemoved and is not added a second time.
        if (chatInfo.displayMsgType == 52 && messages.contains(chatInfo)) {
            EnterpriseCloudLogic.getInstance().onMessageRemoved(chatInfo);
        } else {
            messages.add(chatInfo);
        }
    }

    /**
     * Times come from msgKeyOne shifted right by 20, the same millisecond value formatTimeMillis
     * uses elsewhere; a zero key counts as time 0. The result is true when two is older than one
     * or less than 300,000 ms newer: 4 min 59 s apart is the same window, exactly 5 min is not.
     */
    private boolean isSameTimeWindow(ChatInformation one, ChatInformation two) {
        long timeOne = (one.getMsgKeyOne() != 0) ? one.getMsgKeyOne() >> 20 : 0;
        long timeTwo = (two.getMsgKeyOne() != 0) ? two.getMsgKeyOne() >> 20 : 0;

        return (timeTwo - timeOne < 0) || (timeTwo - timeOne < 5 * 60 * 1000);
    }

    private void insertMessageAt(int index, ChatInformation chatInfo) {
        messages.add(index, chatInfo);
    }

    /**
     * At index 0 a date row is always inserted first. For a larger index, if any isTopicType row
     * anywhere in the list has a msgKeyOne at or after the new one, the message goes in alone;
     * otherwise a date row is added unless the row at index - 1 is in the same time window. A
     * negative index inserts nothing.
     */
    private void insertWithDateHeader(int index, ChatInformation chatInfo) {
        boolean inserted = false;
        long timeKeyOne = chatInfo.getMsgKeyOne();
        long timeStamp = timeKeyOne >> 20;
        chatInfo.setDisplayTime(DateUtils.formatTimeMillis(timeStamp, "HH:mm:ss"));
        if (index > 0) {
            int size = messages.size();
            for (int i = 0; i < size; ++i) {
                ChatInformation dateItem = messages.get(i);
                if (dateItem.isTopicType()
                        && dateItem.getMsgKeyOne() >= chatInfo.getMsgKeyOne()) {
                    messages.add(index, chatInfo);
                    inserted = true;
                    break;
                }
            }
            // Example: a previous row at 10:00:00 and a new message at 10:07:00 are 420,000 ms
            // apart, so a date row goes in at index and the message at index + 1.
            if (!inserted) {
                ChatInformation before = messages.get(index - 1);
                if (isSameTimeWindow(before, chatInfo)) {
                    messages.add(index, chatInfo);
                    return;
                }
                ChatInformation chatInformation = createDateItem(timeStamp, timeKeyOne);
                messages.add(index, chatInformation);
                messages.add(index + 1, chatInfo);
                // If the row now after the message is an isTopicType row whose body equals the new
                // date row's, it is removed so the same label is not shown twice.
                if (index + 2 < messages.size()) {
                    ChatInformation after = messages.get(index + 2);
                    if (after.isTopicType()) {
                        if (chatInformation.getBody().equals(after.getBody())) {
                            messages.remove(index + 2);
                        }
                    }
                }
            }
        } else if (index == 0) {
            ChatInformation chatInformation = createDateItem(timeStamp, timeKeyOne);
            messages.add(index, chatInformation);
            messages.add(index + 1, chatInfo);
        }
    }

    /**
     * 新增一条消息，按照消息时间顺序执行有序插入。
     *
     * @param chatInfo 待加入队列的消息
     */
    public void insertSorted(ChatInformation chatInfo) {
        // Walks back from the tail skipping isTopicType rows; the message goes after the first row
        // with a smaller msgKeyOne, with a date row where needed. An equal msgKeyOne drops the
        // message as a duplicate, and when no row is older, or the list is empty, nothing is
        // inserted.
        long time = chatInfo.msgKeyOne;
        int size = messages.size();

        if (size > 0) {
            for (int index = size - 1; index >= 0; index--) {
                ChatInformation info = messages.get(index);
                if (!info.isTopicType()) {
                    if (info.msgKeyOne < time) {
                        insertWithDateHeader(index + 1, chatInfo);
                        break;
                    } else if (info.msgKeyOne == time) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * 新增消息到队列，按照消息时间顺序执行有序插入。
     *
     * @param chatInfo 待加入队列的消息
     */
    public void addOrdered(ChatInformation chatInfo) {
        // Always takes the date-header path; only toHead true inserts without date rows.
        insertOrdered(chatInfo, false);
    }

    /**
     * 按时间顺序插入到队列
     *
     * @param chatInfo 待插队的消息
     */
    private void insertOrdered(ChatInformation chatInfo, boolean toHead) {
        // Scans from tail to head skipping isTopicType rows, so a message newer than all others is
        // placed after one step. Ties on msgKeyOne are ordered by subId6. A row equal in base id,
        // key, sub id, opposite uid and ctime is a duplicate when cutCount matches and the message
        // is dropped; a larger cutCount goes after it, and a smaller one keeps scanning toward
        // older rows. If no older row exists the message goes to the head.
        long time = chatInfo.msgKeyOne;
        int size = messages.size();

        if (size > 0) {
            for (int index = size - 1; index >= 0; index--) {
                ChatInformation info = messages.get(index);
                if (info.isTopicType()) {
                    continue;
                }
                if (info.msgKeyOne < time) {
                    // 新消息的时间戳比该消息新，插入到该消息之后
                    if (toHead) {
                        insertMessageAt(index + 1, chatInfo);
                    } else {
                        insertWithDateHeader(index + 1, chatInfo);
                    }
                    return;
                } else if (info.msgKeyOne == time) {
                    if (info.subId6 < chatInfo.subId6) {
                        // 新消息的子ID比该消息大，插入到该消息之后
                        if (toHead) {
                            insertMessageAt(index + 1, chatInfo);
                        } else {
                            insertWithDateHeader(index + 1, chatInfo);
                        }
                        return;
                    } else if (chatInfo.getBaseMsgId() == info.getBaseMsgId()
                            && chatInfo.getMsgKey() == info.getMsgKey()
                            && chatInfo.getSubId() == info.getSubId()
                            && chatInfo.getOppositeUid() == info.getOppositeUid()
                            && chatInfo.getMsgCtime() != null
                            && chatInfo.getMsgCtime().equals(info.getMsgCtime())) {
                        if (chatInfo.getCutCount() == info.getCutCount()) {
                            return;
                        }
                        if (chatInfo.getCutCount() > info.getCutCount()) {
                            if (toHead) {
                                insertMessageAt(index + 1, chatInfo);
                            } else {
                                insertWithDateHeader(index + 1, chatInfo);
                            }
                            return;
                        }
                    }
                }
            }
        }
        // 队列中没有更早的消息，直接插入到队列的首部
        if (toHead) {
            insertMessageAt(0, chatInfo);
        } else {
            insertWithDateHeader(0, chatInfo);
        }
    }

    /**
     * 更新一条消息
     *
     * @param chatInfo 更新消息
     */
    public void updateMessage(ChatInformation chatInfo) {
        // Redraws even when no row matched the msgId.
        applyMessageUpdate(chatInfo);
        notifyDataSetChanged();
    }

    /**
     * Only the first row with the same msgId changes: its sent status and receipt type always, its
     * msgKeyOne only when the update carries a non-zero key, so a zero never overwrites a known
     * key. The list is not re-sorted after the key changes.
     */
    private void applyMessageUpdate(ChatInformation chatInfo) {
        if (messages != null) {
            long msgId = chatInfo.getMsgId();
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                ChatInformation info = messages.get(i);
                if (info != null && msgId == info.getMsgId()) {
                    info.setSentStatus(chatInfo.getSentStatus());
                    info.receiptType = chatInfo.receiptType;
                    if (chatInfo.getMsgKeyOne() != 0) {
                        info.setMsgKeyOne(chatInfo.getMsgKeyOne());
                    }
                    break;
                }
            }
        }
    }

    /**
     * 删除一条消息
     *
     * @param chatInfo 删除消息的关键属性值
     * @return 删除后的消息
     */
    public ChatInformation removeMessage(ChatInformation chatInfo) {
        // Removes the first row with this msgId; the list is not redrawn here.
        long msgId = chatInfo.getMsgId();
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            if (msgId == messages.get(i).getMsgId()) {
                ChatInformation removed = messages.remove(i);
                // Checked after the removal, so i - 1 is the row that sat directly above the
                // removed one; if it is a date row it is removed as well.
                if (i - 1 >= 0 && messages.get(i - 1).getDisplayMsgType() == 6) {
                    messages.remove(i - 1);
                }
                return removed;
            }
        }
        return null;
    }

    /**
     * 根据msgKeyOne删除消息
     *
     * @param chatKeyList 待删除消息的msgKeyOne集合
     */
    public void removeByKeys(List<Long> chatKeyList) {
        // For each key, locks the messages list, gathers every non-null row with that msgKeyOne
        // and removes them together, so indexes do not shift during the scan. Keys without a match
        // change nothing, and no redraw happens here.
        for (int j = 0; j < chatKeyList.size(); j++) {
            long key = chatKeyList.get(j);
            synchronized (messages) {
                List<ChatInformation> removeList = new ArrayList<>();
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i) != null && key == messages.get(i).msgKeyOne) {
                        removeList.add(messages.get(i));
                    }
                }
                CollectionUtil.removeAllOf(messages, removeList);
            }
        }
    }

    /**
     * Puts the state of an application card message (e.g. handled) into the message with that id,
     * and redraws the list.
     */
    public void updateItemState(long msgId, long state) {
        // The long state is cast to int, keeping its low 32 bits; only the first row with that
        // msgId changes.
        if (messages != null) {
            for (ChatInformation info : messages) {
                if (info != null && info.getMsgId() == msgId) {
                    info.extraState = (int) state;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 更新消息内容
     *
     * @param chatInfo 包含待更新内容的消息
     */
    public void updateMessageBody(ChatInformation chatInfo) {
        // Replaces the body of the row with the same msgId and reparses it as FShareFile XML so
        // the cached file object matches the new body; a missing row still triggers a redraw.
        ChatInformation item = findMessageById(chatInfo);
        if (item != null) {
            item.setMsgBody(chatInfo.getMsgBody());
            FShareFile fileShare = FShareFile.parseFromXml(chatInfo.getMsgBody());
            item.setFileShareFile(fileShare);
        }
        notifyDataSetChanged();
    }

    /**
     * 根据消息id查找队列中的消息
     *
     * @param info 包含消息id的消息
     */
    private ChatInformation findMessageById(ChatInformation info) {
        // Linear scan returning the first row with this msgId, or null; each row must be non-null
        // here.
        long msgId = info.getMsgId();
        for (ChatInformation target : messages) {
            if (target.getMsgId() == msgId) {
                return target;
            }
        }
        return null;
    }

    /**
     * 根据指定的时间顺序，创建一个日期项
     *
     * @param orderTime   时间顺序
     * @param msgKeyOne   日期项的msgKeyOne
     * @return 返回一个日期项
     */
    private ChatInformation createDateItem(long orderTime, long msgKeyOne) {
        // Builds a row of display type 6, which createItemView turns into a DateItem, carrying the
        // given time and key so the insert methods can compare it with messages.
        ChatInformation dateItem = new ChatInformation();
        dateItem.setMsgCtime(Long.toString(orderTime));
        dateItem.setMsgKeyOne(msgKeyOne);
        // The label starts as yyyy-MM-dd HH:mm. For today, yesterday and the day before,
        // substring(10) keeps the space and HH:mm after the localized day word; for older days
        // substring(2) drops the first two year digits, giving yy-MM-dd HH:mm.
        String strTime = DateUtils.formatTimeMillis(orderTime, "yyyy-MM-dd HH:mm");
        String today = DateUtils.getToday();
        String yesterday = DateUtils.getYesterday();
        String dayBeforeYesterday = DateUtils.getDayBeforeYesterday();
        if (strTime.startsWith(today)) {
            dateItem.setDisplayTime(context.getString(R.string.chat_item_date_today) + strTime.substring(10));
        } else if (strTime.startsWith(yesterday)) {
            dateItem.setDisplayTime(context.getString(R.string.chat_item_date_yesterday) + strTime.substring(10));
        } else if (strTime.startsWith(dayBeforeYesterday)) {
            dateItem.setDisplayTime(context.getString(R.string.day_before_yestoday) + strTime.substring(10));
        } else {
            dateItem.setDisplayTime(strTime.substring(2));
        }

        dateItem.setDisplayMsgType(6);
        dateItem.setSystemMsgType(Integer.parseInt("1"));
        return dateItem;
    }

    /**
     * 清空队列中的消息
     */
    public void clearMessages() {
        // Removes date rows too, and does not redraw, so callers notify afterwards.
        messages.clear();
    }

    /**
     * 向列表插入一个日历项，如果需要的话！
     *
     * @param msgKeyOne 新消息的msgKeyOne
     * @param infos     消息集合
     */
    private void insertDateItemIfNeeded(long msgKeyOne, List<ChatInformation> infos) {
        LogUtil.d("ChatListViewAdapter",
                "=============> insertDateItem() msgKeyOne: " + msgKeyOne + " size: "
                        + infos.size());

        // A non-positive key maps to time 0. A header is added when the list is empty, when the
        // last row has no positive key, or when the last row is not a topic row and the new time
        // is more than 300,000 ms later. Example: last at 10:00:00 and new at 10:06:00 is 360,000
        // ms and gets a header; exactly 10:05:00 does not.
        long orderTime = (msgKeyOne > 0) ? msgKeyOne >> 20 : 0;

        if (infos.size() == 0) {
            // 只要是消息队列中零个消息，无条件插入当前日期项！
            infos.add(createDateItem(orderTime, msgKeyOne));
        } else {
            // 目前队列中已经存在一个以上的消息，此时需要检查是否需要插入
            ChatInformation currentItem = infos.get(infos.size() - 1);

            // 记录当前消息的信息
            LogUtil.d("ChatListViewAdapter", "before current ci is " + currentItem);

            if (currentItem.getMsgKeyOne() > 0) {
                // 取出最后一个消息的时间戳
                long endOrderTime = currentItem.getMsgKeyOne() >> 20;

                // 如果最后一条消息不是日期项，并且新老消息时间差大于5分钟，则插入日期项
                if (currentItem.isNotTopic() && orderTime > 0 && orderTime
                        - endOrderTime > 5 * 60 * 1000) {
                    infos.add(createDateItem(orderTime, msgKeyOne));
                }
            } else {
                infos.add(createDateItem(orderTime, msgKeyOne));
            }
        }
    }

    /**
     * 生成音频消息key
     */
    public static String audioKeyOf(final ChatInformation info) {
        // Both key builders use the prefix audio@ plus msgId, so a ChatInformation and the
        // MessageChat made from it by toEntry give the same key.
        return "audio@" + info.getMsgId();
    }

    /**
     * 生成音频消息key
     */
    public static String audioKeyOfEntry(MessageChat entry) {
        return "audio@" + entry.getMsgId();
    }

    /**
     * 根据缩略图url更新发送状态
     *
     * @param fileUrl     缩略图url
     * @param sendStatus  发送状态
     */
    private void updateSendStatusByImage(final String fileUrl, final int sendStatus) {
        // Every row whose file name equals fileUrl is updated, not just the first; fileUrl must be
        // non-null since equals is called on it.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (fileUrl.equals(messages.get(i).getFileName())) {
                messages.get(i).sentStatus = sendStatus;
            }
        }
    }

    /**
     * 根据缩略图url更新发送状态
     *
     * @param fileUrl     缩略图url
     * @param sendStatus  发送状态
     * @param chatType    会话类型，决定更新哪张消息表
     * @param upDownImage 是否需要更新图片等同为重试的标识
     */
    public void updateThumbnailStatus(final String fileUrl, final int sendStatus, final int chatType, final boolean upDownImage) {
        // Writes sent_status, plus display_img_type 2 when upDownImage is set, to rows keyed by
        // thumbnail_url in the table chosen by chatType: 2 the group table, 6 the topic table, 7
        // no table, any other MessageDBUtil's. The in-memory status is then changed to match,
        // without a redraw.
        ContentValues cv = new ContentValues();
        if (upDownImage) {
            cv.put("display_img_type", Integer.valueOf(2));
        }
        cv.put("sent_status", Integer.valueOf(sendStatus));
        switch (chatType) {
            case 2:
                GroupMessageDBUtil.getInstance().update(cv, "thumbnail_url", fileUrl);
                break;
            case 6:
                TopicMessageDBUtil.getInstance().update(cv, "thumbnail_url", fileUrl);
                break;
            case 7:
                break;
            default:
                MessageDBUtil.getInstance().update(cv, "thumbnail_url", fileUrl);
                break;
        }
        updateSendStatusByImage(fileUrl, sendStatus);
    }

    /**
     * Both scroll callbacks are required by OnScrollListener and do nothing.
     */
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
    }

    @Override
    public boolean isEnabled(final int position) {
        // Disables the ListView's own row selection and click dispatch; rows react through the
        // listeners each item sets up in getView.
        return false;
    }

    @Override
    public void onFontChange(float fontScale) {
        LogUtil.d("ChatListViewAdapter",
                "FontSize::chat--->onFontChange : " + fontScale);
        // Every row is rebound with the new scale, which getFontScale returns from now on.
        mCurrentFontScale = fontScale;
        notifyDataSetChanged();
    }

    public void setItemCallback(ChatCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    /**
     * Same flow as the booth-card overload: match by key string on a snapshot copy, skip rows
     * already holding this XML, then give the first changed row the body, the parsed file and the
     * sent status, and post a redraw.
     */
    @Override
    public void onResult(final ChatInformation info, final FShareFile msgShare) {
        // 处理回调
        if (info != null && msgShare != null) {
            LogUtil.I("FShareLogic", "Adapter: Receive result notify:"
                    + msgShare.status + " fid:"
                    + msgShare.fileId + " hasCode:" + info.hashCode());

            String msgBody = msgShare.toBosXml();

            // 查找对应数据
            List<ChatInformation> infos = new ArrayList<>(this.messages);
            for (ChatInformation i : infos) {
                if (i.getKeyString().equals(info.getKeyString())) {
                    if (msgBody.equals(i.getMsgBody())) {
                        continue;
                    }
                    // 更新数据
                    i.setMsgBody(msgBody);
                    i.setFileShareFile(msgShare);
                    i.setSentStatus(info.sentStatus);
                    LogUtil.I("FShareLogic", "Adapter: Set result notify: "
                            + msgShare.status + " fid:" + msgShare.fileId);

                    // 刷新
                    if (this.chatListView != null) {
                        this.chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                }
            }

        }
    }

    /**
     * 对消息内容的处理回调，执行在主线程中
     *
     * @param tag      回调标识
     * @param from     起始值
     * @param to       终止值
     * @param duration 持续时间
     */
    @Override
    public void onProgress(final String tag, final int from, final int to, final int duration) {
        // The row is looked up by tag when this is called, then its progress is animated from from
        // to to on the list view's thread. An update is applied only when it exceeds the current
        // progress, so overlapping animations never move the bar back. The text is set only
        // together with the bar, and a row that is off screen or lacks these views is skipped.
        if (this.chatListView != null && tag != null) {
            final View target = this.chatListView.findViewWithTag(tag);
            LogUtil.D("ChatListViewAdapter", "---onProgressAnimator---view:"
                    + target);
            if (target != null) {
                final CircleProgressBar progressBar = (CircleProgressBar) target
                        .findViewById(R.id.chat_item_left_fileprogress);
                final TextView textView = (TextView) target
                        .findViewById(R.id.chat_item_left_filestatus);
                // 属性动画逻辑在UI线程中进行
                this.chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.D("ChatListViewAdapter", "---onProgressAnimator---" + from
                                + "   toPercent:" + to + "   during:" + duration);
                        ValueAnimator valueAni = ValueAnimator.ofInt(from, to);
                        valueAni.setDuration(duration).start();
                        valueAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onAnimationUpdate(final ValueAnimator animation) {
                                // 根据动画数值更新相应的UI
                                int percent = (Integer) animation.getAnimatedValue();
                                if (progressBar != null && progressBar.getProgress() < percent) {
                                    progressBar.setVisibility(View.VISIBLE);

                                    int color = ChatMessageAdapter.this.context
                                            .getResources().getColor(R.color.c_1);
                                    progressBar.setCricleProgressColor(color);
                                    progressBar.setProgress(percent);

                                    if (textView != null) {
                                        textView.setTextColor(ChatMessageAdapter.this.context
                                                .getResources().getColor(R.color.c_1));
                                        textView.setText(Integer.toString(percent) + "%");
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * 消息分发主要通过ListView的post机制向主线程提交消息
     *
     * @param tag      分发消息的唯一内容标识
     * @param progress 执行进度数值
     */
    @Override
    public void onProgress(final String tag, final int progress) {
        // Unlike the animated overload, the view lookup also runs inside the posted runnable, and
        // the value is set as given even when it is below the current progress.
        this.chatListView.post(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (ChatMessageAdapter.this.chatListView != null && tag != null) {
                    final View target = ChatMessageAdapter.this.chatListView.findViewWithTag(tag);
                    if (target != null) {
                        CircleProgressBar progressBar = (CircleProgressBar) target
                                .findViewById(R.id.chat_item_left_fileprogress);
                        TextView textView = (TextView) target
                                .findViewById(R.id.chat_item_left_filestatus);
                        if (progressBar != null && textView != null) {
                            LogUtil.I("FShareLogic", "MsgSender::Adapter:Set progress notify: "
                                    + progress);
                        }

                        int color = context.getResources().getColor(R.color.c_1);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setCricleProgressColor(color);
                            progressBar.setProgress(progress);
                        }

                        if (textView != null) {
                            textView.setTextColor(color);
                            textView.setText(Integer.toString(progress) + "%");
                        }
                    }
                }
            }

        });
    }

    /**
     * 用于处理消息中的特殊事件，以Toast提示用户
     *
     * @param chatType     消息类型
     * @param messageResId 要显示在通知中的消息资源ID
     */
    @Override
    public void onMessage(int chatType, final int messageResId) {
        // A resource id of -1 means there is no message; any other id is shown as a short toast
        // from the list view's thread.
        if (messageResId != -1) {
            this.chatListView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChatMessageAdapter.this.context, messageResId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Every non-topic row whose msgKeyOne equals base_msg_id takes the new display type and text;
     * a missing key reads as 0. No redraw happens here; once the list redraws, getView's type
     * check builds a new item for the new type.
     */
    public void applyMsgTypeUpdate(final Bundle bundle) {
        if (bundle != null) {
            String msgBody = bundle.getString("msg_body");
            int msgType = bundle.getInt("msg_type");
            long baseMsgId = bundle.getLong("base_msg_id");
            for (ChatInformation info : messages) {
                if (info.msgKeyOne == baseMsgId && info.isNotTopic()) {
                    info.setDisplayMsgType(msgType);
                    info.setDisplayMsg(msgBody);
                }
            }
        }
    }

    /**
     * Loads a video thumbnail only for display image type 11, from thumbMd5 plus .jpg with the
     * shared callback; the video entity must be non-null. Without a thumbnail, a failed send
     * (status 2) shows the default video drawable. It returns false in every case.
     */
    public boolean updateMessageBody(ChatInformation msg, String filePath, ImageView imageView, boolean isLeft) {
        VideoEntity videoEntity = msg.getVideoEntity();
        if (!StringUtil.isNull(videoEntity.thumbMd5)) {
            switch (msg.getDisplayImageType()) {
                case 11: // 加载视频缩略图
                    ImageLoader2.getInstance().loadThumbnail(videoEntity.thumbMd5 + ".jpg", imageView,
                            msg.isGroupOrTopic() ? msg.getOppositeOwner() : msg.getOppositeUid(),
                            this.imageLoadCallback, msg.getBaseMsgId(), msg.getMsgKey(), msg.getSubId(),
                            msg.getCutCount(), msg.getMsgType(), R.drawable.chat_item_video_default);
                    break;
                default:
                    break;
            }

        } else {
            if (msg.sentStatus == 2) {
                // 加载网络视频失败显示开始加载的图片
                imageView.setImageResource(R.drawable.chat_item_video_default);
            }
        }
        return false;
    }

    /**
     * 进入消息选择模式，便于将选中的消息转发给其他人
     */
    /**
     * The input went away for the batch selection (More in a message's menu, ReadMarkAction): the
     * list enters it, the chat's batch region in place of the input.
     */
    public void onInputHidden() {
        enterBatchSelect();
    }

    /**
     * The context must be the Chat activity or the cast throws; the list redraws before the
     * activity is told to switch mode.
     */
    public void enterChooserMode() {
        this.chooserMode = true;
        this.notifyDataSetChanged();
        Chat activity = (Chat) this.context;
        activity.changeMessageChooserMode(true);
    }

    /**
     * 退出消息选择模式
     */
    public void exitChooserMode() {
        // Only clears the flag and redraws; unlike entering, the activity is not called.
        this.chooserMode = false;
        this.notifyDataSetChanged();
    }

    /**
     * 判断当前是否为消息选择模式
     */
    public boolean isChooserMode() {
        return chooserMode;
    }


    /**
     * 进入批量选择模式
     */
    public void enterBatchSelect() {
        // Needs a Chat context as well; after the redraw it resets and initializes the activity's
        // batch buttons and calls hideViewForBatchSelect.
        this.batchSelectMode = true;
        this.notifyDataSetChanged();
        Chat activity = (Chat) this.context;
        activity.setBatchSelectBtnNormal();
        activity.initBatchSelectBtn();
        activity.hideViewForBatchSelect();
    }

    /**
     * 退出批量选择模式
     */
    public void exitBatchSelect() {
        // Only clears the flag and redraws; no activity method is called here.
        this.batchSelectMode = false;
        this.notifyDataSetChanged();
    }

    public boolean isBatchSelect() {
        return batchSelectMode;
    }

    /**
     * 获取当前的消息列表
     *
     * @return 返回消息列表
     */
    public List<ChatInformation> getMessages() {
        // Returns the live list itself; callers that change it must call notifyDataSetChanged for
        // the list to show it.
        return messages;
    }

    public void updateReceiptStatus(final Bundle bundle) {
        LogUtil.I("ChatListViewAdapter", "RECEIPT::updateReceiptMsgInChatInformationInList");
        long _id;
        long base_msg_id;
        int sentStatus;

        if (bundle != null) {
            // A missing key reads as 0. A row matches on msgId or on msgKeyOne, every match takes
            // the new sent status, and no redraw happens here.
            _id = bundle.getLong("_id");
            base_msg_id = bundle.getLong("base_msg_id");
            sentStatus = bundle.getInt("sent_status");
            for (ChatInformation info : messages) {
                if (info.msgId == _id || info.msgKeyOne == base_msg_id) {
                    info.sentStatus = sentStatus;
                    LogUtil.I("ChatListViewAdapter", "RECEIPT:: updateReceiptMsgInChatInformationInList:: sendStatus->" + info.sentStatus);
                }
            }
        }
    }

    public void updateReceiptUnreadCount(final Bundle bundle) {
        LogUtil.I("ChatListViewAdapter", "RECEIPT::updateReceiptUnreadCountInChatInformationInList:: ");
        long _id;
        int unreadCount;
        if (bundle != null) {
            _id = bundle.getLong("_id");
            unreadCount = bundle.getInt("receipt_unread_count");
            LogUtil.I("ChatListViewAdapter", "RECEIPT::updateReceiptUnreadCountInChatInformationInList:: DBId->" + _id + " unreadCount->" + unreadCount);
            for (ChatInformation info : messages) {
                // receiptType holds the unread count; every row with this msgId is updated,
                // without a redraw.
                if (info.msgId == _id) {
                    LogUtil.I("ChatListViewAdapter", "RECEIPT:: updateReceiptMsgInChatInformationInList:: unreadcount->" + info.receiptType);
                    info.receiptType = unreadCount;
                }
            }
        }
    }


    /**
     * Target of the fade highlight: highlightFrom 0 matches any sender, and highlightTime must
     * equal the row's msgKeyOne. Both reset to 0 when a fade ends without being cancelled.
     */
    long highlightFrom, highlightTime;

    public void setHighlight(long highlightFrom, long highlightTime) {
        this.highlightFrom = highlightFrom;
        this.highlightTime = highlightTime;
    }

    private void highlightView(ChatInformation info, View targetView) {
        // A matching row is painted at once, then after a 1 s delay fades over 1 s to noColor
        // through ArgbEvaluator. The animator is kept on the view under tag_show_select_bg_id and
        // restarted on rebind only when idle. Android calls onAnimationEnd after a cancel too, so
        // hasVanished stops a cancelled fade from clearing the target. A reused view that no
        // longer matches has its animator cancelled and its background cleared.
        if (info != null && (highlightFrom == 0 || info.getFromId() == highlightFrom)
                && info.getMsgKeyOne() == highlightTime) {
            //开始高亮
            int noColor = Color.parseColor("#00FFFFFF");
            int color = Color.parseColor("#E6F2FF");
            targetView.setBackgroundColor(color);
            if (targetView.getTag(R.id.tag_show_select_bg_id) != null) {
                ValueAnimator anim = (ValueAnimator) targetView.getTag(R.id.tag_show_select_bg_id);
                if (!anim.isStarted() && !anim.isRunning()) {
                    anim.start();
                }
            } else {
                ValueAnimator anim = ObjectAnimator.ofInt(targetView, "backgroundColor", color, noColor);
                anim.setStartDelay(1000);
                anim.setDuration(1000);
                anim.setEvaluator(new ArgbEvaluator());
                anim.addListener(new Animator.AnimatorListener() {
                    boolean hasVanished = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        hasVanished = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!hasVanished) {
                            highlightFrom = highlightTime = 0;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        hasVanished = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                });
                anim.start();
                targetView.setTag(R.id.tag_show_select_bg_id, anim);
            }
        } else if (targetView.getTag(R.id.tag_show_select_bg_id) != null) {
            //消息已经不需要被高亮
            ValueAnimator anim = (ValueAnimator) targetView.getTag(R.id.tag_show_select_bg_id);
            anim.cancel();
            targetView.setBackgroundColor(0);
        }
    }

    public ChatCallback getItemCallback() {
        return itemCallback;
    }

    public float getFontScale() {
        return mCurrentFontScale;
    }

    /**
     * Tags go into the static list shared by all adapters; duplicates are kept and hasTag does a
     * linear contains.
     */
    public void addTag(String tag) {
        processedTags.add(tag);
    }

    public boolean hasTag(String tag) {
        return processedTags.contains(tag);
    }

    public void clearTags() {
        processedTags.clear();
    }

    public void setTranslateSetting(int set) {
        // Takes effect on the next getView; rows already shown are not translated until they are
        // rebound.
        this.translateSetting = set;
    }
}
