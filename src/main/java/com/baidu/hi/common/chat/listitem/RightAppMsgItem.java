/*
 * Renders a sent rich card message in the chat list. The constructor picks a layout from the
 * message engine's version string, wrapView inflates it and caches its child views, and
 * bindContent hides every part before the card's apply call reports each element through listener
 * callbacks that reveal and fill the matching parts. Version "5" skips the image and the action
 * buttons, while versions "4" and "5" show the operation bar and divider whenever app info is
 * attached. Clicks on the body and on the action buttons go through AppMessageClickListener
 * instances built from the card's app info, the url item and the inherited groupApp and
 * eappEntity.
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
import com.baidu.hi.widget.ChatListView;

/**
 * @Description : 聊天记录项
 */
public class RightAppMsgItem extends ChatListAppItem {
    LinearLayout contentContainer;
    LinearLayout titleContainer;
    LinearLayout appMsgContentLayout;
    RelativeLayout operationContainer;
    LinearLayout labelContainer;
    /**
     * Action buttons ordered left, middle, right by layout id, so index 2 is the rightmost slot;
     * wrapView fills the array in that order even though the local names run the other way.
     */
    TextView[] operationViews;
    TextView title;
    TextView contentText;
    TextView appNameView;
    ImageView contentImage;
    ImageView appIcon;
    View divider;
    /**
     * Version string read once in the constructor. It stays null when the engine is absent, which
     * selects the default layout and counts as neither version 4 nor 5 in every callback.
     */
    String version;

    public RightAppMsgItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        MsgEngine msg = chatInformation.getMsgEngine();
        if (msg != null) {
            version = msg.getVersion();
        }
        // Versions "4" and "5" share the v4 layout; for example, version "3" or a null version
        // falls through to the default layout.
        if ("4".equals(version) || "5".equals(version)) {
            this.layoutRes = R.layout.chat_listitem_right_msg_rm_v4;
        } else {
            this.layoutRes = R.layout.chat_listitem_right_msg_rm;
        }
        this.type = 61;
    }

    @Override
    public View wrapView(View convertView) {
        // convertView is ignored, so each call inflates a fresh layout and rebinds all cached
        // fields to it.
        final View v = LayoutInflater.from(context).inflate(layoutRes, null);
        sendStatusView = v.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) v.findViewById(R.id.chat_item_sending_display);
        appMsgContentLayout = (LinearLayout) v.findViewById(R.id.chat_item_right_app_msg_content);
        contentContainer = (LinearLayout) v.findViewById(R.id.app_msg_content_container);
        titleContainer = (LinearLayout) v.findViewById(R.id.app_msg_title_container);
        operationContainer = (RelativeLayout) v.findViewById(R.id.app_msg_operation_container);
        labelContainer = (LinearLayout) v.findViewById(R.id.app_msg_label_container);
        contentText = (TextView) v.findViewById(R.id.app_msg_content_text);
        appNameView = (TextView) v.findViewById(R.id.app_name);
        divider = v.findViewById(R.id.divider);
        title = (TextView) v.findViewById(R.id.app_msg_title);
        contentImage = (ImageView) v.findViewById(R.id.app_msg_content_image);
        appIcon = (ImageView) v.findViewById(R.id.app_icon);

        TextView operationView1;
        TextView operationView2;
        TextView operationView3;
        operationView1 = (TextView) v.findViewById(R.id.right_operation);
        operationView2 = (TextView) v.findViewById(R.id.middle_operation);
        operationView3 = (TextView) v.findViewById(R.id.left_operation);
        operationViews = new TextView[] {operationView3, operationView2, operationView1};
        // findViewById returns null when the inflated layout has no such id, so the sending
        // indicator is hidden only when it is present.
        if(null != sendingIcon){
            sendingIcon.setVisibility(View.GONE);
        }
        v.setTag(this);
        return v;
    }

    @Override
    public View getContentView() {
        return appMsgContentLayout;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    /**
     * Hides every optional card part so a bind shows only what the current card reports; the loop
     * bound of 3 matches the three action buttons.
     */
    private void initView() {
        labelContainer.setVisibility(View.GONE);
        contentImage.setVisibility(View.GONE);
        titleContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        operationContainer.setVisibility(View.GONE);
        appIcon.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        appNameView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        for (int i = 0; i < 3; i++) {
            operationViews[i].setVisibility(View.GONE);
        }
    }

    @Override
    public void bindContent() {
        // Send status is set before the reset, because initView touches only card parts, not the
        // send indicators.
        super.setSendDisplay(chatInformation);
        initView();
        final MsgEngine msg = chatInformation.getMsgEngine();
        // Only engines reporting isHiRm are bound, and the cast to CardNode relies on that check;
        // any other engine leaves every card part hidden.
        if ( msg != null && msg.isHiRm() ) {
            final CardNode rm = (CardNode) msg;
            rm.apply(new MsgEngine.BarListener() {
                @Override
                public void onTextAttached(TextItem item) {
                    // Text reveals the body. A LinkItem shows styled text with clickable links
                    // through LinkMovementMethod in the chat font, and any other item shows its
                    // plain content.
                    contentContainer.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.VISIBLE);
                    if (item instanceof LinkItem) {
                        LinkItem linkItem = (LinkItem) item;
                        contentText.setText(linkItem.getStyledText());
                        contentText.setMovementMethod(LinkMovementMethod.getInstance());
                        contentText.setTextAppearance(contentText.getContext(), R.style.chat_font);
                    } else {
                        contentText.setText(item.getContent());
                    }
                }

                @Override
                public void onImageAttached(ImageItem item) {
                    // Version "5" skips images entirely; for other versions the url is loaded into
                    // the content image through displayEappDefault.
                    if (!"5".equals(version)) {
                        contentContainer.setVisibility(View.VISIBLE);
                        contentImage.setVisibility(View.VISIBLE);
                        ImageLoaderManager.getInstance().displayEappDefault(item.getUrl(), contentImage);
                    }
                }

                @Override
                public void onTextRemoved(TextItem item) {
                    // This callback fills the title row with the item's content.
                    titleContainer.setVisibility(View.VISIBLE);
                    title.setText(item.getContent());
                }

                @Override
                public void onUrlAttached(final UrlItem item) {
                    // A tap anywhere in the body opens this url item, with the card's app info and
                    // this message's type.
                    appMsgContentLayout.setOnClickListener(new AppMessageClickListener(context, rm.getActionsBar().getAppInfo(),
                            item, groupApp, eappEntity, RightAppMsgItem.this.chatInformation.getMsgType(), RightAppMsgItem.this.chatInformation));
                }

                @Override
                public void onBarAttached(RichMediaContainer bar) {
                    int urlCount = bar.getActionUrlCount();

                    // With zero actions, and for version "5", this callback leaves the operation
                    // bar hidden.
                    if (urlCount != 0) {

                        if (!"5".equals(version)) {
                            operationContainer.setVisibility(View.VISIBLE);
                            divider.setVisibility(View.VISIBLE);
                            // This fills from the right: three minus urlCount gives the first
                            // visible slot. For example, one action fills only the right slot.
                            // With more than three actions, only the first three are shown.
                            for (int i = Math.max(0, operationViews.length - urlCount), j = i; i < 3; i++) {
                                final UrlItem urlItem = bar.getActionUrl(i - j);
                                operationViews[i].setText(urlItem.getContent());
                                operationViews[i].setVisibility(View.VISIBLE);
                                // Each button gets its own listener bound to its action url, so a
                                // tap routes to the matching action.
                                operationViews[i].setOnClickListener(new AppMessageClickListener(context,
                                        rm.getActionsBar().getAppInfo(), urlItem, groupApp, eappEntity, RightAppMsgItem.this
                                        .chatInformation.getMsgType(), RightAppMsgItem.this.chatInformation));
                            }
                        }
                    }

                }

                @Override
                public void onCardAttached(AppInfoMessage appInfoMessage) {
                    // For versions "4" and "5" the operation bar and divider appear whenever app
                    // info is attached, even when no action button is visible.
                    if ("4".equals(version) || "5".equals(version)) {
                        operationContainer.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                    }
                    labelContainer.setVisibility(View.VISIBLE);
                    appNameView.setVisibility(View.VISIBLE);
                    appIcon.setVisibility(View.VISIBLE);

                    // An AppInfoItem loads its logo through loadAppLogo and shows its name. A
                    // FuncInfoItem with id 2 or 3 hides the icon and shows a fixed label from
                    // resources, and any other func id sets no name text. Other kinds show only
                    // their name.
                    if (appInfoMessage instanceof AppInfoItem) {
                        AppInfoItem appInfoItem = (AppInfoItem) appInfoMessage;
                        loadAppLogo(RightAppMsgItem.this.chatInformation, appInfoItem, appIcon);
                        appNameView.setText(appInfoMessage.getName());
                    } else if (appInfoMessage instanceof FuncInfoItem) {
                        FuncInfoItem funcInfoItem = (FuncInfoItem) appInfoMessage;
                        if (funcInfoItem.getFuncId() == 2L) {
                            appIcon.setVisibility(View.GONE);
                            appNameView.setText(R.string.merged_msg_chat_history);
                        } else if (funcInfoItem.getFuncId() == 3L) {
                            appIcon.setVisibility(View.GONE);
                            appNameView.setText(R.string.task_list_title);
                        }
                    } else {
                        appNameView.setText(appInfoMessage.getName());
                    }
                }

                @Override
                public void clearListener() {
                    // Removes the body click handler set by onUrlAttached; the null check covers
                    // the field not yet being assigned.
                    if ( appMsgContentLayout != null ) {
                        appMsgContentLayout.setOnClickListener(null);
                    }
                }
            });
        }
    }
}
