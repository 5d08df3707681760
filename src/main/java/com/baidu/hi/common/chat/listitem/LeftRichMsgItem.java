/*
 * Shows a rich card message on the left side of the chat. The constructor picks the layout from
 * the message version, and wrapView inflates it and looks up the parts. Each bind first hides
 * every part, then passes a BarListener to the CardNode's apply; its callbacks re-show the title,
 * text, image, action buttons and app label they receive. Versions "4" and "5" use the v4 layout,
 * and "5" also skips images and action buttons. Taps on the content area and on the buttons go to
 * an AppMessageClickListener built from the card's app info and the matching url item.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.AppMessageClickListener;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.message.engine.AppInfoMessage;
import com.baidu.hi.message.engine.CardNode;
import com.baidu.hi.message.engine.FuncInfoItem;
import com.baidu.hi.message.engine.ImageItem;
import com.baidu.hi.message.engine.LinkItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.RichMediaContainer;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * 左侧rich Msg消息
 */
public class LeftRichMsgItem extends BaseChatListItem {

    /**
     * Version string of the message content, or null when there is none. It is only compared with
     * "4" and "5".
     */
    String version;

    LinearLayout contentClickArea;

    LinearLayout contentContainer;

    LinearLayout titleContainer;

    RelativeLayout operationContainer;

    LinearLayout labelContainer;

    ImageView contentImage;

    TextView contentText;

    TextView appName;

    ImageView appIcon;

    TextView title;

    View divider;

    /**
     * The three action buttons indexed 0 left, 1 middle, 2 right, assigned in wrapView.
     */
    TextView[] operationViews;

    /**
     * 构造函数
     * @param context context
     * @param listItemType listItemType
     * @param listView listView
     */
    public LeftRichMsgItem(Context context, int listItemType, ChatListView listView) {
        super(context, listItemType, listView);
        MsgEngine message = chatInformation.getMessageContent();
        if (null != message) {
            version = message.getVersion();
        }
        // layoutRes must be set here, before wrapView inflates it.
        if ("4".equals(version) || "5".equals(version)) {
            super.layoutRes = R.layout.chat_listitem_left_msg_rm_v4;
        } else {
            super.layoutRes = R.layout.chat_listitem_left_msg_rm;
        }
        super.type = 60;
        LogUtil.I("ChatListitemLeftMsgRM", "addUrlItem:: msgKeyOne->" + chatInformation.msgKeyOne + " 创建消息");
    }

    /**
     * 完成初始化，避免复用问题
     */
    private void initView() {
        // Item views are reused across messages, so every optional part is hidden first and only
        // the callbacks that fire show theirs again.
        labelContainer.setVisibility(View.GONE);
        contentImage.setVisibility(View.GONE);
        titleContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        operationContainer.setVisibility(View.GONE);
        appIcon.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        appName.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        int i = 0;
        for (; i < 3; i++) {
            operationViews[i].setVisibility(View.GONE);
        }
    }

    /**
     * 往item里面绑定数据，或做一些操作
     */
    @Override
    public void bindContent() {
        initView();
        super.updateHeadImage(chatInformation);
        updateContactNameText(chatInformation);
        final MsgEngine message = chatInformation.getMessageContent();
        // Only messages reporting isHiRm are cast to CardNode and filled. For others only the
        // avatar and name are updated.
        if (message != null && message.isHiRm()) {
            final CardNode cardNode = (CardNode)message;
            cardNode.apply(new MsgEngine.BarListener() {

                /**
                 * 增加文本item
                 * @param textItem 添加文本item
                 */
                @Override
                public void onTextAttached(TextItem textItem) {
                    contentContainer.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.VISIBLE);
                    // A LinkItem gets styled text made clickable through LinkMovementMethod plus
                    // the chat_font appearance. Other text items get their plain content.
                    if (textItem instanceof LinkItem) {
                        contentText.setText(((LinkItem) textItem).getStyledText());
                        contentText.setMovementMethod(LinkMovementMethod.getInstance());
                        contentText.setTextAppearance(contentText.getContext(), R.style.chat_font);
                    } else {
                        contentText.setText(textItem.getContent());
                    }
                }

                /**
                 * 设置标题
                 * @param textItem 标题item
                 */
                @Override
                public void onTextRemoved(TextItem textItem) {
                    // Shows the title row and sets it from this item's content.
                    titleContainer.setVisibility(View.VISIBLE);
                    title.setText(textItem.getContent());
                }

                /**
                 * 增加链接item
                 * @param urlItem 链接item
                 */
                @Override
                public void onUrlAttached(UrlItem urlItem) {
                    // The whole content area opens this url when tapped. clearListener removes
                    // this handler.
                    contentClickArea.setOnClickListener(new AppMessageClickListener(context, cardNode.getActionsBar().getAppInfo(), urlItem, groupApp, appInfo, chatInformation.getMsgType(), chatInformation));
                }

                /**
                 * 增加图片item
                 * @param imageItem 增加
                 */
                @Override
                public void onImageAttached(ImageItem imageItem) {
                    // Version "5" never shows the content image.
                    if (!"5".equals(version)) {
                        contentContainer.setVisibility(View.VISIBLE);
                        contentImage.setVisibility(View.VISIBLE);
                        ImageLoaderManager.getInstance().displayEappDefault(imageItem.getUrl(), contentImage);
                    }
                }

                /**
                 * 增加按钮item
                 * @param richMediaContainer 容器
                 */
                @Override
                public void onBarAttached(RichMediaContainer richMediaContainer) {
                    int actionUrlCount = richMediaContainer.getActionUrlCount();
                    // With no action urls the buttons stay hidden, as initView left them.
                    if (actionUrlCount == 0) {
                        return;
                    }
                    if (!"5".equals(version)) {
                        operationContainer.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        // Buttons are right-aligned. For example, 2 urls give start = 1, so views
                        // 1 and 2 (middle, right) get urls 0 and 1. With 5 urls start is 0 and
                        // only the first three are used.
                        int start = Math.max(0, operationViews.length - actionUrlCount);
                        for (int i = 0; i < 3; i++) {
                            operationViews[i].setVisibility(View.GONE);
                        }
                        for (int j = start; j < 3; j++) {
                            final UrlItem urlItem = richMediaContainer.getActionUrl(j - start);
                            operationViews[j].setText(urlItem.getContent());
                            operationViews[j].setVisibility(View.VISIBLE);
                            operationViews[j].setOnClickListener(new AppMessageClickListener(context, cardNode.getActionsBar().getAppInfo(), urlItem, groupApp, appInfo, chatInformation.getMsgType(), chatInformation));
                        }
                    }
                }

                /**
                 * 增加卡片item
                 * @param appInfoMessage 卡片
                 */
                @Override
                public void onCardAttached(AppInfoMessage appInfoMessage) {
                    // For versions 4 and 5 the operation row and divider appear whenever a card is
                    // attached, even if no button is filled.
                    if ("4".equals(version) || "5".equals(version)) {
                        operationContainer.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                    }
                    contentContainer.setVisibility(View.VISIBLE);
                    labelContainer.setVisibility(View.VISIBLE);
                    appName.setVisibility(View.VISIBLE);
                    appIcon.setVisibility(View.VISIBLE);
                    if (appInfoMessage instanceof AppInfoItem) {
                        loadHeadImage(chatInformation, (AppInfoItem) appInfoMessage, appIcon);
                        appName.setText(appInfoMessage.getName());
                    } else if (appInfoMessage instanceof FuncInfoItem) {
                        FuncInfoItem appInfoItem = (FuncInfoItem) appInfoMessage;
                        // Function id 2 uses the merged-history label and id 3 the task-list
                        // label, both without an icon. Other function ids leave the name text
                        // unchanged here.
                        if (appInfoItem.getFuncId() == 2L) {
                            appIcon.setVisibility(View.GONE);
                            appName.setText(R.string.merged_msg_chat_history);
                        } else if (appInfoItem.getFuncId() == 3L) {
                            appIcon.setVisibility(View.GONE);
                            appName.setText(R.string.task_list_title);
                        }
                    } else {
                        appName.setText(appInfoMessage.getName());
                    }
                }

                /**
                 * 清除所有的listener
                 */
                @Override
                public void clearListener() {
                    // The null check covers a listener call made before wrapView has assigned
                    // contentClickArea.
                    if (contentClickArea != null) {
                        contentClickArea.setOnClickListener(null);
                    }
                }
            });
        }

    }

    /**
     * 把view包装成LeftRichMsgItem
     * @param view view
     * @return 填充后的view
     */
    @Override
    public View wrapView(View view) {
        // The passed view is ignored; a fresh layout is always inflated with no parent, and every
        // field points into it.
        view = LayoutInflater.from(context).inflate(layoutRes, null);

        contentClickArea = view.findViewById(R.id.chat_item_left_app_msg_content);

        contentContainer = view.findViewById(R.id.app_msg_content_container);

        titleContainer = view.findViewById(R.id.app_msg_title_container);

        operationContainer = view.findViewById(R.id.app_msg_operation_container);

        labelContainer = view.findViewById(R.id.app_msg_label_container);

        statusIcon = view.findViewById(R.id.chat_item_left_text_head);

        displayName = view.findViewById(R.id.chat_item_left_text_nickname);

        contentText = view.findViewById(R.id.app_msg_content_text);

        appName = view.findViewById(R.id.app_name);

        divider = view.findViewById(R.id.divider);

        title = view.findViewById(R.id.app_msg_title);

        contentImage = view.findViewById(R.id.app_msg_content_image);

        appIcon = view.findViewById(R.id.app_icon);

        // The XML ids map right → index 2, middle → 1, left → 0 in operationViews.
        TextView operatonThree = view.findViewById(R.id.right_operation);

        TextView operatonTwo = view.findViewById(R.id.middle_operation);

        TextView operatonOne = view.findViewById(R.id.left_operation);

        operationViews = new TextView[]{operatonOne, operatonTwo, operatonThree};

        // Tagging the view with this item lets code holding the view find its item.
        view.setTag(this);
        return view;
    }

    /**
     * view的泡泡
     * @return view
     */
    @Override
    public View getBubbleView() {
        // This item type has no separate bubble view; getContentView returns the click area
        // instead.
        return null;
    }

    /**
     * view的内容
     * @return view
     */
    @Override
    public View getContentView() {
        return contentClickArea;
    }

    /**
     * view的背景
     * @return 空
     */
    @Override
    public View getExtraView() {
        return null;
    }
}
