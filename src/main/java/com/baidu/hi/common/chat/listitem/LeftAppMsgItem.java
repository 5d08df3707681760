/*
 * Renders an incoming app message in a chat list row. wrapView inflates the layout and caches its
 * child views in fields, and bindContent relies on those fields, so wrapView must run first.
 * bindContent hides every optional part and refreshes the avatar and name. When the message engine
 * is linear, it clears the flex container and lets the ListCard drive a set of callbacks. Images,
 * texts and URLs are appended to the body, the piece passed to onTextRemoved is inserted at the
 * top, action URLs fill the bottom buttons, and card info fills the app name and icon.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.AppMessageClickListener;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.message.engine.AppInfoMessage;
import com.baidu.hi.message.engine.ImageItem;
import com.baidu.hi.message.engine.LinkItem;
import com.baidu.hi.message.engine.ListCard;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.RichMediaContainer;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.ChatListView;
import com.google.android.flexbox.FlexboxLayout;

public class LeftAppMsgItem extends BaseChatListItem {

    /**
     * 底部操作栏
     * 左侧label
     * app名字及图标
     * right和Left文本操作的同层级TextBar
     * 内容
     */
    private LinearLayout contentContainer;
    /**
     * Holds the message body. Every piece the callbacks build lands here, so it is emptied at the
     * start of each linear bind.
     */
    FlexboxLayout flexContainer;
    RelativeLayout operationContainer;
    LinearLayout labelContainer;
    View divider;
    TextView appNameView;
    ImageView appIconView;
    /**
     * Bottom action buttons in left, center, right order. onBarAttached depends on this order to
     * fill from the right, and initView and onBarAttached both assume exactly three entries.
     */
    TextView[] operationViews;


    /**
     * Only sets the layout resource and type code. Views are looked up later, in wrapView.
     */
    public LeftAppMsgItem(final Context context, final int viewType, final ChatListView listView) {
        super(context, viewType, listView);
        layoutRes = R.layout.chat_listitem_left_msg_linear;
        type = 58;
    }


    /**
     * Hides every optional part so that anything the current message's callbacks do not reveal
     * stays hidden, which is why bindContent calls it first. GONE is used, so the hidden parts
     * take no space in the row.
     */
    private void initView() {
        operationContainer.setVisibility(View.GONE);
        labelContainer.setVisibility(View.GONE);
        appNameView.setVisibility(View.GONE);
        appIconView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        for (int i = 0; i < 3; i++) {
            operationViews[i].setVisibility(View.GONE);
        }
    }


    @Override
    public void bindContent() {
        initView();
        super.updateHeadImage(chatInformation);
        updateContactNameText(chatInformation);
        // Only a linear engine is rendered. For any other engine, or none, the row shows just the
        // avatar and name, with the optional parts hidden.
        MsgEngine engine = chatInformation.getMsgEngine();
        if (engine != null && engine.isLinear()) {
            final ListCard item = (ListCard) engine;
            // Clearing first stops pieces from an earlier bind piling up ahead of the new ones.
            if (flexContainer.getChildCount() > 0) {
                flexContainer.removeAllViews();
            }
            item.apply(new MsgEngine.BarListener() {
                @Override
                public void onImageAttached(ImageItem item) {
                    // Each image gets its own view, sized to its content with a 2dp top gap, and
                    // its thumbnail is loaded through the shared image loader.
                    final ImageView image = new ImageView(context);
                    final String url = item.getUrl();
                    FlexboxLayout.LayoutParams ll =
                            new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                    ll.setMargins(0, CommonUtils.dpToPx(2.0F), 0, 0);
                    image.setLayoutParams(ll);

                    image.setClickable(true);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                        }
                    });
                    ImageLoaderManager.getInstance().displayChatThumbnail(url, image);
                    // column direction, wrapping, stretched items
                    flexContainer.setFlexDirection(2);
                    flexContainer.setFlexWrap(1);
                    flexContainer.setAlignItems(4);
                    flexContainer.addView(image);
                }

                @Override
                public void onTextAttached(TextItem item) {
                    final TextView text = new TextView(context);
                    text.setTextAppearance(context, R.style.chat_font);
                    FlexboxLayout.LayoutParams ll =
                            new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                    ll.setMargins(0, CommonUtils.dpToPx(2.0F), 0, 0);
                    text.setLayoutParams(ll);
                    text.setClickable(false);
                    // Link pieces keep their styled text, and LinkMovementMethod makes the spans
                    // inside respond to taps. Plain pieces go through the chat's reply formatter
                    // and get a different text style.
                    if (item instanceof LinkItem) {
                        LinkItem link = (LinkItem) item;
                        text.setText(link.getStyledText());
                        text.setMovementMethod(LinkMovementMethod.getInstance());
                        text.setTextAppearance(text.getContext(), R.style.chat_font);
                    } else {
                        ReplyTextFormatter formatter = ReplyTextFormatter.getInstance();
                        text.setText(chatInformation.formatText(formatter, item.getContent()));
                        text.setTextAppearance(context, R.style.f_5_c_2);
                    }
                    flexContainer.setFlexDirection(2);
                    flexContainer.setFlexWrap(1);
                    flexContainer.setAlignItems(4);
                    flexContainer.addView(text);
                }

                @Override
                public void onTextRemoved(TextItem item) {
                    // Builds a one-line header, ellipsized at the end, with 9dp padding, a title
                    // background and a 7dp gap below. It is added at index 0, so it sits above the
                    // other pieces whenever this callback fires.
                    final TextView name = new TextView(context);
                    FlexboxLayout.LayoutParams ll =
                            new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.MATCH_PARENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                    ll.setMargins(0, CommonUtils.dpToPx(2.0F), 0, CommonUtils.dpToPx(7.0F));
                    name.setLayoutParams(ll);
                    name.setPadding(CommonUtils.dpToPx(9.0F), CommonUtils.dpToPx(9.0F), CommonUtils.dpToPx(9.0F), CommonUtils.dpToPx(9.0F));
                    name.setMaxLines(1);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setClickable(false);
                    name.setBackgroundDrawable(HiApplication.context.getResources().getDrawable(R.drawable.linear_item_title_bg));
                    if (item instanceof LinkItem) {
                        LinkItem link = (LinkItem) item;
                        name.setText(link.getStyledText());
                        name.setMovementMethod(LinkMovementMethod.getInstance());
                        name.setTextAppearance(name.getContext(), R.style.chat_font);
                    } else {
                        ReplyTextFormatter formatter = ReplyTextFormatter.getInstance();
                        name.setText(chatInformation.formatText(formatter, item.getContent()));
                        name.setTextAppearance(context, R.style.f_3_c_3);
                    }
                    flexContainer.setFlexDirection(2);
                    flexContainer.setFlexWrap(1);
                    flexContainer.setAlignItems(4);
                    flexContainer.addView(name, 0);
                }

                @Override
                public void onBarAttached(RichMediaContainer bar) {
                    // Count is the number of action URLs, capped at the number of buttons. A count
                    // of zero leaves the divider and buttons hidden, as initView set them.
                    int count = Math.min(bar.getActionUrlCount(), operationViews.length);
                    if (count != 0) {
                        divider.setVisibility(View.VISIBLE);
                        operationContainer.setVisibility(View.VISIBLE);

                        // Buttons are filled from the right. With three views and count 1, i
                        // starts at 2 and only the right view is used. With count 2, the center
                        // and right views are used. Count is capped at the number of views, so
                        // only the first actions that fit are shown.
                        int i = operationViews.length - count;
                        for (; i < 3; i++) {
                            // Maps a button slot to an action index. With count 2, i runs 1 then 2
                            // and the actions read are 0 then 1, so action 0 goes to the center
                            // button and action 1 to the right one.
                            final UrlItem bottom = bar.getActionUrl(i - operationViews.length + count);
                            operationViews[i].setText(bottom.getContent());
                            operationViews[i].setVisibility(View.VISIBLE);
                            // Each button's tap goes through AppMessageClickListener, which gets
                            // the card's app info, this action and the chat record.
                            operationViews[i].setOnClickListener(
                                    new AppMessageClickListener(context, item.getActionsBar().getAppInfo(),
                                            bottom, groupApp, appInfo, chatInformation.getChatType(), chatInformation));

                        }
                    }
                }

                @Override
                public void onUrlAttached(UrlItem urlItem) {
                    // URL pieces show their content text and, when tapped, go through the same
                    // click listener type as the bottom buttons.
                    final TextView url = new TextView(context);
                    url.setTextAppearance(context, R.style.f_5_c_2);
                    LinearLayout.LayoutParams ll =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ll.setMargins(0, CommonUtils.dpToPx(2.0F), 0, 0);
                    url.setLayoutParams(ll);
                    url.setClickable(false);
                    url.setText(urlItem.getContent());
                    url.setOnClickListener(new AppMessageClickListener(context, item.getActionsBar().getAppInfo(),
                            urlItem, groupApp, appInfo, chatInformation.getChatType(), chatInformation));
                    flexContainer.setFlexDirection(2);
                    flexContainer.setFlexWrap(1);
                    flexContainer.setAlignItems(4);
                    flexContainer.addView(url);
                }

                @Override
                public void onCardAttached(AppInfoMessage info) {
                    // Shows the app label, name and icon. The icon image is loaded only when the
                    // info is an AppInfoItem.
                    labelContainer.setVisibility(View.VISIBLE);
                    appNameView.setVisibility(View.VISIBLE);
                    appIconView.setVisibility(View.VISIBLE);
                    appNameView.setText(info.getName());
                    if (info instanceof AppInfoItem) {
                        loadHeadImage(chatInformation, (AppInfoItem) info, appIconView);
                    }

                }

                @Override
                public void clearListener() {

                }
            });
        }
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
    public View getContentView() {
        // Calls setLinkPressed(true) each time the content view is requested, before returning the
        // container.
        setLinkPressed(true);
        return contentContainer;
    }

    @Override
    public View wrapView(final View convertView) {
        // Ignores convertView and always inflates a fresh layout, then caches the child views that
        // initView and bindContent use.
        final View view = LayoutInflater.from(context).inflate(layoutRes, null);
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        operationContainer = (RelativeLayout) view.findViewById(R.id.app_msg_operation_container);
        labelContainer = (LinearLayout) view.findViewById(R.id.app_msg_label_container);
        contentContainer = (LinearLayout) view.findViewById(R.id.chat_item_right_app_msg_content);
        flexContainer = (FlexboxLayout) view.findViewById(R.id.flexboxLayout_container);
        TextView right = (TextView) view.findViewById(R.id.right_operation);
        TextView center = (TextView) view.findViewById(R.id.middle_operation);
        // The array order is left, center, right, even though right and center are looked up
        // first. The fill-from-right loop depends on this order.
        operationViews = new TextView[]{(TextView) view.findViewById(R.id.left_operation), center, right};
        appNameView = (TextView) view.findViewById(R.id.app_name);
        appIconView = (ImageView) view.findViewById(R.id.app_icon);
        divider = view.findViewById(R.id.divider);
        // Tags the row view with this item.
        view.setTag(this);
        return view;
    }
}
