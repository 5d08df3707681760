/*
 * Shows a sent rich-media app message as a chat row built from optional parts: a banner, a link
 * tip, a title, main text, up to three thumbnails, up to five sub-text rows and up to two action
 * buttons. wrapView inflates the layout and caches every part in fields and arrays, so it must run
 * before bindContent. bindContent hides every part through initView, then hands a ContentListener
 * to the message's MultiPartNode. Each callback turns on only the parts it fills, so the row ends
 * up as the sum of the callbacks that ran. Some callbacks read what earlier ones left, such as
 * whether the main text is visible.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.AppMessageClickListener;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.message.engine.AppInfoMessage;
import com.baidu.hi.message.engine.FuncInfoItem;
import com.baidu.hi.message.engine.ImageItem;
import com.baidu.hi.message.engine.LinkItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.MultiPartNode;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.message.engine.RichMediaContainer;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

/**
 * app消息 RichMedia
 */
public class ChatListItemRightAppMsg extends ChatListAppItem {
    /**
     * Shown in place of the top bar and content when onTip gets a link item; only initView, onTip
     * and onImage change its visibility.
     */
    LinearLayout compatTipsLayout;
    /**
     * Holds the link's styled text; initView clears it on each bind.
     */
    TextView compatTips;

    /**
     * Banner bar; only onImageChanged shows it, together with topBarImage.
     */
    RelativeLayout appMsgTopBar;
    ImageView topBarImage;

    /**
     * Parent of the message body; getContentView returns it and onUrlChanged puts the click
     * listener on it. onLinkChanged hides it, while the title, text, list and bar callbacks show
     * it.
     */
    LinearLayout contentRoot;

    LinearLayout titleLayout;
    TextView title;

    LinearLayout contentLayout;
    TextView content;
    /**
     * Row of thumbnails that only onImageListChanged shows.
     */
    LinearLayout contentImageLayout;

    private RelativeLayout imageItem1;
    private RelativeLayout imageItem2;
    private RelativeLayout imageItem3;
    /**
     * Thumbnail containers in display order; onImageListChanged casts each container's first child
     * to ImageView, so the layout must keep an ImageView at child index 0.
     */
    RelativeLayout[] imageItems;

    /**
     * Container for the sub-text rows that onTextListChanged shows and onImageListChanged hides.
     */
    LinearLayout subContentsLayout;
    /**
     * These three arrays are parallel and hold five entries each, so index i names one row's
     * layout, icon and text; initView's loop relies on that length.
     */
    ImageView[] subContentImages;
    TextView[] subContentTexts;
    LinearLayout[] subContentLayouts;

    LinearLayout bottomBar;
    private Button button1;
    private Button button2;
    /**
     * Action buttons in display order; onBarChanged drops action URLs past the second.
     */
    Button[] buttons;

    /**
     * Only onBarChanged shows it, along with the bottom bar.
     */
    View divider;

    /**
     * The type argument goes to the superclass, and the type field is then fixed at 70 whatever
     * value was passed.
     */
    public ChatListItemRightAppMsg(Context context, int type, ChatListView chatlistView) {
        super(context, type, chatlistView);
        layoutRes = R.layout.chat_listitem_right_msg_rm2;
        this.type = 70;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // Hides every optional part before binding, because most callbacks below only turn parts
        // on. Without this, parts shown by an earlier bind would stay visible.
        divider.setVisibility(View.GONE);

        appMsgTopBar.setVisibility(View.GONE);
        topBarImage.setVisibility(View.GONE);

        compatTipsLayout.setVisibility(View.GONE);
        compatTips.setText(null);

        titleLayout.setVisibility(View.GONE);
        title.setVisibility(View.GONE);

        contentRoot.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        // Removes the two-line cap that onTextListChanged or onImageListChanged may have set
        // during an earlier bind of the same views.
        content.setMaxLines(Integer.MAX_VALUE);
        contentImageLayout.setVisibility(View.GONE);
        imageItem1.setVisibility(View.GONE);
        imageItem2.setVisibility(View.GONE);
        imageItem3.setVisibility(View.GONE);
        subContentsLayout.setVisibility(View.GONE);
        // The bound of 5 matches the arrays built in wrapView; a shorter array would throw here.
        for (int i = 0; i < 5; i++) {
            subContentLayouts[i].setVisibility(View.GONE);
            subContentImages[i].setVisibility(View.GONE);
            subContentTexts[i].setVisibility(View.GONE);
        }

        bottomBar.setVisibility(View.GONE);

        button1.setVisibility(View.GONE);
        button2.setVisibility(View.GONE);
    }

    @Override
    public void bindContent() {
        // Runs before the content check so that the send status shows even when the body below
        // stays empty.
        super.setSendDisplay(chatInformation);

        initView();

        MsgEngine e = chatInformation.getMessageContent();
        // Content that is missing or fails isHiRm2 leaves every part hidden by initView, so only
        // the send status shows.
        if (e == null || !e.isHiRm2()) {
            return;
        }

        // The cast treats any content that passes isHiRm2 as a MultiPartNode. The click listeners
        // below also capture m so they can read its app info.
        MultiPartNode m = (MultiPartNode) e;
        m.apply(new MsgEngine.ContentListener() {
            @Override
            public void onLinkChanged(LinkItem l) {
                // A null link changes nothing, so the row keeps the top bar and body.
                if (l == null) {
                    return;
                }

                compatTipsLayout.setBackgroundDrawable(HiApplication.context.getResources().getDrawable(R.drawable.chat_item_right_selector));

                // A link replaces the banner and body with the tip. onImageChanged shows the
                // banner again and hides the tip, so whichever of the two runs last wins.
                appMsgTopBar.setVisibility(View.GONE);
                contentRoot.setVisibility(View.GONE);

                compatTipsLayout.setVisibility(View.VISIBLE);
                compatTips.setText(l.getStyledText());
                compatTips.setMovementMethod(LinkMovementMethod.getInstance());
            }

            @Override
            public void onImageChanged(ImageItem i) {
                // Unlike the body callbacks, this one does not show contentRoot, so a banner alone
                // leaves the body hidden.
                appMsgTopBar.setVisibility(View.VISIBLE);
                topBarImage.setVisibility(View.VISIBLE);

                compatTipsLayout.setVisibility(View.GONE);

                ImageLoaderManager.getInstance().displayGroupBanner(i.getUrl(), topBarImage);
            }

            @Override
            public void onTextChanged(TextItem t) {
                // t.toString() runs before the emptiness check, so t must not be null; an empty
                // title is skipped.
                LogUtil.d("ChatListitemRightMsgRM2", "addContainerTitle: " + t.toString());
                if (TextUtils.isEmpty(t.getContent())) {
                    return;
                }

                contentRoot.setVisibility(View.VISIBLE);

                titleLayout.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);

                title.setText(t.getContent());
            }

            @Override
            public void onTextAdded(TextItem t) {
                // An empty main text is skipped, so content stays hidden, which changes how many
                // sub rows onTextListChanged allows.
                LogUtil.d("ChatListitemRightMsgRM2", "addContainerMainContent: " + t.toString());
                if (TextUtils.isEmpty(t.getContent())) {
                    return;
                }

                contentRoot.setVisibility(View.VISIBLE);

                contentLayout.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);

                content.setText(t.getContent());
            }

            @Override
            public void onGroupChanged(AppInfoMessage a) {
                LogUtil.d("ChatListitemRightMsgRM2", "addAppInfo: " + a.toString());
                // An AppInfoItem loads the app logo, and a FuncInfoItem stores its function id as
                // the message's session type. Any other AppInfoMessage is ignored.
                if (a instanceof AppInfoItem) {
                    AppInfoItem item = (AppInfoItem) a;
                    loadAppLogo(chatInformation, item, null);
                } else if (a instanceof FuncInfoItem) {
                    FuncInfoItem funcInfo = (FuncInfoItem) a;
                    chatInformation.setSessionType(funcInfo.getFuncId());
                }
            }

            // Intentionally empty; removing a group leaves the row as it is.
            @Override
            public void onGroupRemoved(AppInfoMessage a) {
            }

            @Override
            public void onTextListChanged(List<TextItem> l) {
                int maxCount;
                // l must not be null; an empty list leaves the sub rows hidden.
                if (l.size() <= 0) {
                    return;
                }

                // When the main text is already showing, it is capped at two lines and at most
                // three sub rows are shown; otherwise up to five. For example, 4 items with text
                // showing fill rows 0 to 2 and drop the fourth; with no text, all 4 are filled.
                if (content != null && content.getVisibility() == View.VISIBLE) {
                    maxCount = 3;
                    content.setMaxLines(2);
                } else {
                    maxCount = 5;
                }

                contentRoot.setVisibility(View.VISIBLE);

                contentLayout.setVisibility(View.VISIBLE);

                subContentsLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < maxCount; i++) {
                    // Skips indexes past the five slots or past the list, so the loop can run to
                    // maxCount without checking bounds.
                    if (i >= subContentImages.length || i >= l.size()) {
                        continue;
                    }

                    LogUtil.d("ChatListitemRightMsgRM2", "addSubContents: " + l.get(i).toString());

                    subContentLayouts[i].setVisibility(View.VISIBLE);

                    // The slot's icon is made visible but given no image here, so it shows
                    // whatever the layout supplies.
                    subContentImages[i].setVisibility(View.VISIBLE);
                    subContentTexts[i].setVisibility(View.VISIBLE);

                    subContentTexts[i].setText(l.get(i).getContent());
                }
            }

            @Override
            public void onImageListChanged(List<ImageItem> l) {
                if (l.size() <= 0) {
                    return;
                }

                // Images replace the sub-text rows even if onTextListChanged showed them earlier
                // in this bind, because hiding the parent hides all five rows.
                subContentsLayout.setVisibility(View.GONE);
                // Caps the main text at two lines but, unlike the text list, does not limit how
                // many images are shown beyond the three slots.
                if (content != null && content.getVisibility() == View.VISIBLE) {
                    content.setMaxLines(2);
                }

                contentRoot.setVisibility(View.VISIBLE);

                contentLayout.setVisibility(View.VISIBLE);

                contentImageLayout.setVisibility(View.VISIBLE);
                // For 5 images, indexes 0 to 2 each get a thumbnail and indexes 3 and 4 are
                // skipped by the bounds check.
                for (int i = 0; i < l.size(); i++) {
                    if (i >= imageItems.length) {
                        continue;
                    }

                    LogUtil.d("ChatListitemRightMsgRM2", "addSubImages: " + l.get(i).toString());

                    imageItems[i].setVisibility(View.VISIBLE);

                    ImageLoaderManager.getInstance().displayThumbnail(l.get(i).getUrl(), (ImageView) imageItems[i].getChildAt(0));
                }
            }

            @Override
            public void onUrlChanged(UrlItem u) {
                if (contentRoot != null) {
                    // Clicking the body passes the message's app info, this URL, the inherited
                    // groupApp and eappEntity fields and the message type to
                    // AppMessageClickListener.
                    contentRoot.setOnClickListener(new AppMessageClickListener(context, m.getAppInfo(), u, groupApp, eappEntity, chatInformation.getMsgType(), chatInformation));
                }
            }

            @Override
            public void onBarChanged(RichMediaContainer c) {
                // With no action URLs, the divider and bottom bar stay hidden.
                int count = c.getActionUrlCount();
                if (count == 0) {
                    return;
                }

                contentRoot.setVisibility(View.VISIBLE);

                divider.setVisibility(View.VISIBLE);

                bottomBar.setVisibility(View.VISIBLE);
                // For 3 action URLs, buttons 0 and 1 get the first two, and the third is skipped.
                for (int i = 0; i < count; i++) {
                    if (i >= buttons.length) {
                        continue;
                    }

                    UrlItem u = c.getActionUrl(i);

                    LogUtil.d("ChatListitemRightMsgRM2", "addBottomBar: " + u.toString());

                    buttons[i].setText(u.getContent());

                    buttons[i].setVisibility(View.VISIBLE);
                    // Each button gets its own listener bound to its own URL, separate from the
                    // body's listener set in onUrlChanged.
                    buttons[i].setOnClickListener(new AppMessageClickListener(context, m.getAppInfo(), u, groupApp, eappEntity, chatInformation.getMsgType(), chatInformation));
                }
            }

            @Override
            public void clearListener() {
                // Removes the body click listener that onUrlChanged may have set.
                if (contentRoot != null) {
                    contentRoot.setOnClickListener(null);
                }
            }
        });
    }

    @Override
    public View wrapView(View convertView) {
        // Inflates a fresh view on each call and ignores convertView; the null parent means the
        // layout's root params are not applied against a container.
        View newView = LayoutInflater.from(context).inflate(layoutRes, null);

        sendStatusView = newView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) newView.findViewById(R.id.chat_item_sending_display);

        divider = newView.findViewById(R.id.divider);

        appMsgTopBar = (RelativeLayout) newView.findViewById(R.id.chat_item_right_app_msg_topbar);
        topBarImage = (ImageView) newView.findViewById(R.id.chat_item_right_app_msg_topbar_img);

        compatTipsLayout = (LinearLayout) newView.findViewById(R.id.compitable_tips_layout);
        compatTips = (TextView) newView.findViewById(R.id.compitable_tips);

        titleLayout = (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_title_ll);
        title = (TextView) newView.findViewById(R.id.chat_item_right_app_msg_title);

        contentRoot = (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_content_root);

        contentLayout = (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_content_ll);
        content = (TextView) newView.findViewById(R.id.chat_item_right_app_msg_content);
        contentImageLayout = (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_content_img_ll);

        imageItem1 = (RelativeLayout) newView.findViewById(R.id.chat_item_right_app_msg_img1);
        imageItem2 = (RelativeLayout) newView.findViewById(R.id.chat_item_right_app_msg_img2);
        imageItem3 = (RelativeLayout) newView.findViewById(R.id.chat_item_right_app_msg_img3);
        // The array order sets which thumbnail slot each list index fills.
        imageItems = new RelativeLayout[]{imageItem1, imageItem2, imageItem3};

        subContentsLayout = (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_subcontents);

        subContentImages = new ImageView[]{
                (ImageView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_img1),
                (ImageView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_img2),
                (ImageView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_img3),
                (ImageView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_img4),
                (ImageView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_img5)};
        subContentTexts = new TextView[]{
                (TextView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_text1),
                (TextView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_text2),
                (TextView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_text3),
                (TextView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_text4),
                (TextView) newView.findViewById(R.id.chat_item_right_app_msg_subcontent_text5)};
        subContentLayouts = new LinearLayout[]{
                (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_subcontent1),
                (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_subcontent2),
                (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_subcontent3),
                (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_subcontent4),
                (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_subcontent5)};

        bottomBar = (LinearLayout) newView.findViewById(R.id.chat_item_right_app_msg_bottomBar);
        button1 = (Button) newView.findViewById(R.id.chat_item_right_app_msg_button1);
        button2 = (Button) newView.findViewById(R.id.chat_item_right_app_msg_button2);
        buttons = new Button[]{button1, button2};

        // Hides the sending spinner once at inflate time; the null check allows layouts without
        // that view.
        if (sendingIcon != null) {
            sendingIcon.setVisibility(View.GONE);
        }

        // The tag lets code holding only the view get back to this item.
        newView.setTag(this);

        return newView;
    }

    @Override
    public View getErrorIndicator() {
        // The send-error view doubles as the failure indicator.
        return sendStatusView;
    }

    @Override
    public View getContentView() {
        // The body container serves as the content view, the same one that gets the click
        // listener.
        return contentRoot;
    }

    @Override
    public View getBubbleView() {
        // This row has no separate bubble view.
        return null;
    }

    @Override
    public View getExtraView() {
        // No extra view for this row.
        return null;
    }
}
