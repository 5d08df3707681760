/*
 * Renders a sent list card whose body is built at bind time. bindContent empties the flexbox, then
 * the card's apply call reports each element through listener callbacks; each callback creates a
 * new view and appends it, while the title row is inserted first. Text, image and url lines stack
 * in one column, and the action bar and app label below are revealed only when the card reports
 * them. Action buttons and url lines open through AppMessageClickListener with the card's app
 * info, the url item and the inherited groupApp and eappEntity.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.AppMessageClickListener;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.message.engine.AppInfoMessage;
import com.baidu.hi.message.engine.ImageItem;
import com.baidu.hi.message.engine.LinkItem;
import com.baidu.hi.message.engine.ListCard;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.RichMediaContainer;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

/**
 * @Description : 聊天记录项
 */
public class RightMsgLinearItem extends ChatListAppItem {
    RelativeLayout operationContainer;
    LinearLayout labelContainer;
    LinearLayout appMsgContentLayout;
    /**
     * Holds the body views created by the callbacks; it is cleared at the start of each list card
     * bind, so rows do not pile up across binds.
     */
    FlexboxLayout contentFlexbox;
    /**
     * Action buttons ordered left, middle, right by layout id; index 2 is the rightmost slot.
     */
    TextView[] operationViews;
    TextView appNameView;
    ImageView appIcon;
    View divider;

    public RightMsgLinearItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        layoutRes = R.layout.chat_listitem_right_msg_linear;
        this.type = 59;
    }

    @Override
    public View wrapView(View convertView) {
        // convertView is ignored, so each call inflates a fresh layout whose flexbox starts empty.
        final View v = LayoutInflater.from(context).inflate(layoutRes, null);

        operationContainer = (RelativeLayout) v.findViewById (R.id.app_msg_operation_container);
        labelContainer = (LinearLayout) v.findViewById(R.id.app_msg_label_container);
        appMsgContentLayout = (LinearLayout) v.findViewById(R.id.chat_item_right_app_msg_content);
        contentFlexbox = (FlexboxLayout) v.findViewById(R.id.flexboxLayout_container);
        TextView operationView1;
        TextView operationView2;
        TextView operationView3;
        operationView1 = (TextView) v.findViewById(R.id.left_operation);
        operationView2 = (TextView) v.findViewById(R.id.middle_operation);
        operationView3 = (TextView) v.findViewById(R.id.right_operation);
        operationViews = new TextView[] {operationView1, operationView2, operationView3};
        appNameView = (TextView) v.findViewById(R.id.app_name);
        appIcon = (ImageView) v.findViewById(R.id.app_icon);
        divider = v.findViewById(R.id.divider);
        v.setTag(this);
        return v;
    }

    @Override
    public View getContentView() {
        // Besides returning the layout, this getter calls setLinkPressed(true) on every request.
        setLinkPressed(true);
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
        return null;
    }

    /**
     * Hides the label and the action bar; the body is not reset here, since bindContent clears the
     * flexbox separately for list cards.
     */
    private void initView() {
        operationContainer.setVisibility(View.GONE);
        labelContainer.setVisibility(View.GONE);
        appNameView.setVisibility(View.GONE);
        appIcon.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        for(int i = 0; i < 3; i++) {
            operationViews[i].setVisibility(View.GONE);
        }
    }

    @Override
    public void bindContent() {
        initView();
        final MsgEngine msg = chatInformation.getMsgEngine();
        // Only engines reporting isLinear are bound, and the cast to ListCard relies on that; for
        // other engines the flexbox is not cleared.
        if ( null != msg  && msg.isLinear() ) {
            final ListCard card = (ListCard) msg;
            if (contentFlexbox.getChildCount() > 0) {
                contentFlexbox.removeAllViews();
            }
            card.apply(new MsgEngine.BarListener() {
                @Override
                public void onTextAttached(TextItem item) {
                    // Each text item becomes its own TextView with a 2 dp top margin. A LinkItem
                    // keeps its styled spans and link movement; other text is first run through
                    // formatContent with the shared ReplyTextFormatter and then styled f_5_c_2.
                    TextView contentText = new TextView(RightMsgLinearItem.this.context);
                    contentText.setTextAppearance(RightMsgLinearItem.this.context, R.style.chat_font);
                    FlexboxLayout.LayoutParams contentMap = new FlexboxLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contentMap.setMargins(0, CommonUtils.dpToPx(2.0F), 0, 0);
                    contentText.setLayoutParams(contentMap);
                    contentText.setLinksClickable(false);
                    if (item instanceof LinkItem) {
                        LinkItem linkItem = (LinkItem) item;
                        contentText.setText(linkItem.getStyledText());
                        contentText.setMovementMethod(LinkMovementMethod.getInstance());
                        contentText.setTextAppearance(contentText.getContext(), R.style.chat_font);
                    } else {
                        ReplyTextFormatter replyTextFormatter = ReplyTextFormatter.getInstance();
                        Spannable content = RightMsgLinearItem.this.chatInformation.formatContent(replyTextFormatter, item.getContent());
                        contentText.setText(content);
                        contentText.setTextAppearance(RightMsgLinearItem.this.context ,R.style.f_5_c_2);
                    }
                    // Every callback sets the same column direction, wrap and stretch before
                    // adding, so the layout is the same whichever element arrives first.
                    contentFlexbox.setFlexDirection(FlexDirection.COLUMN);
                    contentFlexbox.setFlexWrap(FlexWrap.WRAP);
                    contentFlexbox.setAlignItems(AlignItems.STRETCH);
                    contentFlexbox.addView(contentText);
                    LogUtil.I("ChatListitemRightMsgLin", "addContent:: 消息Id->" + RightMsgLinearItem.this.chatInformation.getMsgId() + " 消息内容" + item.getContent());
                }

                @Override
                public void onImageAttached(final ImageItem item) {
                    // Each image gets its own ImageView with a 2 dp top margin, and its thumbnail
                    // is loaded from the item url through displayChatThumbnail.
                    ImageView contentImage = new ImageView(RightMsgLinearItem.this.context);
                    final String url = item.getUrl();
                    FlexboxLayout.LayoutParams contentUrl = new FlexboxLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contentUrl.setMargins(0, CommonUtils.dpToPx(2.0F), 0, 0);
                    contentImage.setLayoutParams(contentUrl);
                    contentImage.setClickable(true);
                    contentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    ImageLoaderManager.getInstance().displayChatThumbnail(url, contentImage);
                    contentFlexbox.setFlexDirection(FlexDirection.COLUMN);
                    contentFlexbox.setFlexWrap(FlexWrap.WRAP);
                    contentFlexbox.setAlignItems(AlignItems.STRETCH);
                    contentFlexbox.addView(contentImage);
                }

                @Override
                public void onUrlAttached(final UrlItem item) {
                    // Each url item becomes a text line carrying an AppMessageClickListener for
                    // that item; bindLinkText then receives the view, the item and the chat
                    // information.
                    final TextView contentTxt = new TextView(RightMsgLinearItem.this.context);
                    contentTxt.setTextAppearance(RightMsgLinearItem.this.context, R.style.f_5_c_2);
                    LinearLayout.LayoutParams contentUrl = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contentUrl.setMargins(0, CommonUtils.dpToPx(2.0F), 0, 0);
                    contentTxt.setLayoutParams(contentUrl);
                    contentTxt.setClickable(false);
                    contentTxt.setText(item.getContent());
                    contentTxt.setOnClickListener(new AppMessageClickListener(context, card.getActionsBar().getAppInfo(),
                            item, groupApp, eappEntity, chatInformation.getMsgType(), chatInformation));
                    bindLinkText(contentTxt, item, RightMsgLinearItem.this.chatInformation);
                    contentFlexbox.setFlexDirection(FlexDirection.COLUMN);
                    contentFlexbox.setFlexWrap(FlexWrap.WRAP);
                    contentFlexbox.setAlignItems(AlignItems.STRETCH);
                    contentFlexbox.addView(contentTxt);
                }

                @Override
                public void onTextRemoved(TextItem item) {
                    LogUtil.d("ChatListitemRightMsgLin", "标题部分: " + item.getContent());
                    // The title row spans the full width, with 9 dp padding on every side, a 2 dp
                    // top and 7 dp bottom margin, and one line ellipsized at the end on the title
                    // background.
                    TextView title = new TextView(RightMsgLinearItem.this.context);
                    FlexboxLayout.LayoutParams titleLp = new FlexboxLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    titleLp.setMargins(0, CommonUtils.dpToPx(2.0F), 0, CommonUtils.dpToPx(7.0F));
                    title.setLayoutParams(titleLp);

                    title.setPadding(CommonUtils.dpToPx(9.0F), CommonUtils.dpToPx(9.0F),
                            CommonUtils.dpToPx(9.0F), CommonUtils.dpToPx(9.0F));
                    title.setMaxLines(1);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setClickable(false);
                    title.setBackgroundDrawable(HiApplication.context.getResources()
                            .getDrawable(R.drawable.linear_item_title_bg));
                    // A LinkItem keeps its styled text and clickable links in the chat font; any
                    // other title uses plain text in style f_3_c_3.
                    if (item instanceof LinkItem) {
                        LinkItem linkItem = (LinkItem) item;
                        title.setText(linkItem.getStyledText());
                        title.setMovementMethod(LinkMovementMethod.getInstance());
                        title.setTextAppearance(title.getContext(), R.style.chat_font);
                    } else {
                        title.setText(item.getContent());
                        title.setTextAppearance(RightMsgLinearItem.this.context, R.style.f_3_c_3);
                    }
                    contentFlexbox.setFlexDirection(FlexDirection.COLUMN);
                    contentFlexbox.setFlexWrap(FlexWrap.WRAP);
                    contentFlexbox.setAlignItems(AlignItems.STRETCH);
                    // Inserted at index 0 so the title stays above the body even when text or
                    // image callbacks ran before it.
                    contentFlexbox.addView(title, 0);
                }

                @Override
                public void onBarAttached(RichMediaContainer bar) {
                    int urlCount = bar.getActionUrlCount();

                    // Zero actions keep the divider and the action bar hidden, as initView left
                    // them.
                    if (urlCount != 0) {
                        divider.setVisibility(View.VISIBLE);
                        operationContainer.setVisibility(View.VISIBLE);
                        // Actions are right-aligned: i starts at 3 - urlCount and j keeps that
                        // start. With urlCount 2, views 1 and 2 get actions 0 and 1, and view 0
                        // stays hidden. With more than three actions, only the first three
                        // are shown.
                        for (int i = Math.max(0, operationViews.length - urlCount), j = i; i < 3; i++) {
                            final UrlItem urlItem = bar.getActionUrl(i - j);
                            operationViews[i].setText(urlItem.getContent());
                            operationViews[i].setVisibility(View.VISIBLE);
                            // Each visible button gets a listener bound to its own action url and
                            // the card's app info.
                            operationViews[i].setOnClickListener(new AppMessageClickListener(context, card.getActionsBar().getAppInfo(),
                                    urlItem, groupApp, eappEntity, RightMsgLinearItem.this.chatInformation.getMsgType(),
                                    RightMsgLinearItem.this.chatInformation));
                        }
                    }
                }

                @Override
                public void onCardAttached(AppInfoMessage appInfoMessage) {
                    // The label row, app name and icon are shown whenever app info is attached,
                    // but only an AppInfoItem loads a logo into the icon.
                    labelContainer.setVisibility(View.VISIBLE);
                    appNameView.setVisibility(View.VISIBLE);
                    if(appMsgContentLayout!=null){
                        // The label row is resized to the content layout's exact width with
                        // wrapped height; the cast requires the label container's parent to be a
                        // RelativeLayout.
                        appMsgContentLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                // 此时 LinearLayout 已经被 onMeasure 了, 所以能获取到有效的响应的值

                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelContainer.getLayoutParams();
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                params.width = appMsgContentLayout.getWidth();

                                labelContainer.setLayoutParams(params);
                            }
                        });
                    }
                    appNameView.setText(appInfoMessage.getName());
                    appIcon.setVisibility(View.VISIBLE);

                    if ( appInfoMessage instanceof AppInfoItem ) {
                        AppInfoItem appInfoItem = (AppInfoItem) appInfoMessage;
                        loadAppLogo(RightMsgLinearItem.this.chatInformation, appInfoItem, appIcon);
                    }
                }

                @Override
                public void clearListener() {
                }
            });
        }
    }
}
