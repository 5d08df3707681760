/*
 * Renders an incoming rich-media chat message into one inflated layout whose optional sections are
 * switched on per message. wrapView inflates the layout once and caches its widgets in fields and
 * index-ordered arrays, and bindContent then fills them for the current message. Each bind first
 * hides every optional section in initView, then passes a listener to the message's MultiPartNode,
 * whose callbacks reveal only the parts the message has: title, main text, up to five sub-lines,
 * up to three thumbnails, a banner image, a link-only tips panel and up to two action buttons.
 * wrapView must run before bindContent, because initView dereferences every cached view.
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
import com.baidu.hi.message.engine.RichMediaContainer;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

public class LeftRichMediaItem extends BaseChatListItem {


    /**
     * Top banner row; initView leaves it visible on every bind, while its image stays hidden until
     * onImageChanged supplies a URL.
     */
    RelativeLayout appMsgTopBar;
    ImageView topBarImage;
    /**
     * Tips panel for link-only messages; onLinkChanged shows it and hides both the banner row and
     * the content container.
     */
    LinearLayout tipsLayout;
    TextView tipsText;

    LinearLayout titleLayout;
    TextView titleText;

    /**
     * Outer container for title, text, images, sub-lines and buttons; getContentView returns it
     * and onUrlChanged puts the click handler on it.
     */
    LinearLayout contentRoot;
    LinearLayout contentLayout;
    TextView contentText;
    LinearLayout contentImageLayout;

    private RelativeLayout imageItem1;
    private RelativeLayout imageItem2;
    private RelativeLayout imageItem3;

    /**
     * The three thumbnail slots in display order, built in wrapView; list index i fills slot i, so
     * images past the third are dropped.
     */
    RelativeLayout[] imageItems;

    LinearLayout subContentsLayout;

    /**
     * Parallel to subContentTexts and subContentLayouts: index i in all three belongs to the same
     * sub-line row, and initView loops over exactly five entries, so each array must keep length
     * five.
     */
    ImageView[] subContentImages;
    TextView[] subContentTexts;



    private Button bottomButton1;
    private Button bottomButton2;

    /**
     * Row containers for the five sub-lines, matched by index to subContentImages and
     * subContentTexts.
     */
    LinearLayout[] subContentLayouts;

    LinearLayout bottomBar;
    /**
     * The two action buttons in order; onBarChanged fills them by index and skips action URLs past
     * the second.
     */
    Button[] bottomButtons;
    View divider;


    /**
     * Chooses the layout resource that wrapView inflates and sets this item's fixed type value; no
     * child views exist until wrapView runs.
     */
    public LeftRichMediaItem(Context context, int position, ChatListView messageListView) {
        super(context, position, messageListView);
        layoutRes = R.layout.chat_listitem_left_msg_rm2;
        type = 69;

    }

    /**
     * Resets every optional section to hidden and restores unlimited main-text lines, so a reused
     * view keeps nothing from the previous message; only the banner row stays visible, and the
     * callbacks in bindContent re-show what the new message contains.
     */
    private void initView(){

        divider.setVisibility(View.GONE);
        appMsgTopBar.setVisibility(View.VISIBLE);
        topBarImage.setVisibility(View.GONE);
        tipsLayout.setVisibility(View.GONE);

        titleLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);

        contentRoot.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        // Undoes the two-line cap that onTextListChanged or onImageListChanged may have set during
        // an earlier bind.
        contentText.setMaxLines(Integer.MAX_VALUE);

        contentImageLayout.setVisibility(View.GONE);
        imageItem1.setVisibility(View.GONE);
        imageItem2.setVisibility(View.GONE);
        imageItem3.setVisibility(View.GONE);


        subContentsLayout.setVisibility(View.GONE);

        // Five matches the length of the three sub-line arrays built in wrapView.
        for (int i = 0; i < 5; i++) {

            subContentLayouts[i].setVisibility(View.GONE);
            subContentImages[i].setVisibility(View.GONE);
            subContentTexts[i].setVisibility(View.GONE);
        }


        bottomBar.setVisibility(View.GONE);

        bottomButton1.setVisibility(View.GONE);
        bottomButton2.setVisibility(View.GONE);


    }


    /**
     * Resets the views, updates avatar and sender name, then lets the message engine drive the
     * content through callbacks. Order matters: onTextListChanged and onImageListChanged cap the
     * main text only if it is already visible, which is the case only if onTextAdded ran earlier
     * in the same bind.
     */
    @Override
    public void bindContent() {

        initView();

        super.updateHeadImage(chatInformation);

        updateContactNameText(chatInformation);

        MsgEngine engine = chatInformation.getMsgEngine();
        // A missing or non-rich-media engine ends the bind after the reset, leaving only the
        // avatar, name and empty banner row.
        if (engine == null || !engine.isHiRm2()) {
            return;
        }


        // The cast gives access to apply and getAppInfo; a rich-media engine of another class
        // would throw ClassCastException here. The final local n is also read later by the click
        // listeners.
        final MultiPartNode n = (MultiPartNode)engine;

        n.apply(new MsgEngine.ContentListener() {

            // The title row is shown only for non-empty text; a null or empty title leaves it
            // hidden from initView.
            @Override
            public void onTextChanged(TextItem msg) {
                LogUtil.d("ChatListitemLeftMsgRM2", "addContainerTitle: " + msg.toString());
                if (!TextUtils.isEmpty(msg.getContent())) {
                    contentRoot.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(msg.getContent());
                }


            }

            // App info reloads the avatar through loadHeadImage, function info only stores its id
            // on the chat information, and any other group type is ignored.
            @Override
            public void onGroupChanged(AppInfoMessage group) {
                LogUtil.d("ChatListitemLeftMsgRM2", "addAppInfo: " + group.toString());
                if (group instanceof AppInfoItem) {
                    loadHeadImage(chatInformation, (AppInfoItem) group, null);
                } else if (group instanceof FuncInfoItem) {
                    chatInformation.setFuncId(((FuncInfoItem) group).getFuncId());
                }

            }

            // Fills the main text; empty text leaves it hidden, which also keeps the list
            // callbacks from capping it at two lines.
            @Override
            public void onTextAdded(final TextItem text) {

                LogUtil.d("ChatListitemLeftMsgRM2", "addContainerMainContent: " + text.toString());

                if (!TextUtils.isEmpty(text.getContent())) {
                    contentRoot.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.VISIBLE);
                    contentText.setText(text.getContent());
                }

            }


            // Shows up to five sub-lines, or three when the main text is visible, in which case
            // the main text is also capped at two lines. Example: four items with visible main
            // text fill rows 0 to 2 and drop the fourth; without main text all four show. An empty
            // list changes nothing.
            @Override
            public void onTextListChanged(List<TextItem> list) {

                if (list.size() > 0) {

                    int n = 5;
                    if (contentText != null && contentText.getVisibility() == View.VISIBLE) {
                        contentText.setMaxLines(2);
                        n = 3;
                    }
                    contentRoot.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    subContentsLayout.setVisibility(View.VISIBLE);

                    for (int i = 0; i < n; i++) {

                        // Checks both the slot count and the list length, so a short list leaves
                        // the remaining rows hidden.
                        if (i < subContentImages.length && i < list.size()) {
                            LogUtil.d("ChatListitemLeftMsgRM2", "addSubContents: " + list.get(i).toString());
                            subContentLayouts[i].setVisibility(View.VISIBLE);
                            subContentImages[i].setVisibility(View.VISIBLE);
                            subContentTexts[i].setVisibility(View.VISIBLE);
                            subContentTexts[i].setText(list.get(i).getContent());
                        }
                    }
                }

            }

            // Loads the banner from the item's URL and hides the tips panel in case onLinkChanged
            // showed it earlier in this bind.
            @Override
            public void onImageChanged(ImageItem image) {
                appMsgTopBar.setVisibility(View.VISIBLE);
                topBarImage.setVisibility(View.VISIBLE);
                tipsLayout.setVisibility(View.GONE);
                ImageLoaderManager.getInstance().displayGroupBanner(image.getUrl(), topBarImage);

            }

            // Shows up to three thumbnails in place of the sub-lines, hiding the sub-line block
            // even if onTextListChanged showed it. Visible main text is capped at two lines.
            // Example: five images fill the three slots and the last two are ignored; an empty
            // list changes nothing.
            @Override
            public void onImageListChanged(List<ImageItem> list) {

                if (list.size() > 0) {
                    subContentsLayout.setVisibility(View.GONE);
                    if (contentText != null && contentText.getVisibility() == View.VISIBLE) {
                        contentText.setMaxLines(2);
                    }
                    contentRoot.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    contentImageLayout.setVisibility(View.VISIBLE);

                    for (int i = 0; i < list.size(); i++) {

                        if (i < imageItems.length) {
                            LogUtil.d("ChatListitemLeftMsgRM2", "addSubImages: " + list.get(i).toString());
                            imageItems[i].setVisibility(View.VISIBLE);
                            // Each slot's first child is the ImageView the thumbnail loads into,
                            // so the slot layout must keep it at index 0.
                            ImageLoaderManager.getInstance().displayThumbnail(list.get(i).getUrl(), (ImageView) imageItems[i].getChildAt(0));
                        }

                    }

                }

            }

            // Removing a group changes no view in this item.
            @Override
            public void onGroupRemoved(AppInfoMessage group) {

            }

            // A non-null link switches the item to the tips panel: banner row and content
            // container are hidden, the panel gets the left-bubble selector background, and
            // LinkMovementMethod makes the links in the styled text tappable.
            @Override
            public void onLinkChanged(LinkItem link) {
                if (link != null) {
                    tipsLayout.setBackgroundDrawable(HiApplication.context.getResources()
                        .getDrawable(R.drawable.chat_item_left_selector));
                    appMsgTopBar.setVisibility(View.GONE);
                    contentRoot.setVisibility(View.GONE);
                    tipsLayout.setVisibility(View.VISIBLE);
                    tipsText.setText(link.getStyledText());
                    tipsText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            // Makes the whole content container open the URL through AppMessageClickListener,
            // built from the node's app info, this item's groupApp and appInfo fields, the message
            // type and the chat information.
            @Override
            public void onUrlChanged(final UrlItem url) {
                if (contentRoot != null) {
                    if (n.getAppInfo() != null) {
                        contentRoot.setOnClickListener(new AppMessageClickListener(context, n.getAppInfo(), url, groupApp,
                                appInfo, chatInformation.getMsgType(), chatInformation));
                    } else {
                        contentRoot.setOnClickListener(new AppMessageClickListener(context, n.getAppInfo(), url, groupApp,
                                appInfo, chatInformation.getMsgType(), chatInformation));
                    }
                }
            }

            // With at least one action URL, shows the divider and bottom bar and gives each of the
            // first two buttons the URL's text and its own click listener. Example: three actions
            // fill both buttons and drop the third; zero actions leave the bar hidden.
            @Override
            public void onBarChanged(RichMediaContainer container) {

                final int Count = container.getActionUrlCount();
                if (Count != 0) {

                    divider.setVisibility(View.VISIBLE);
                    contentRoot.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);

                    for (int i = 0; i < Count; i ++) {

                        if (i < bottomButtons.length) {
                            final UrlItem url = container.getActionUrl(i);
                            LogUtil.d("ChatListitemLeftMsgRM2", "addBottomBar: " + url.toString());
                            bottomButtons[i].setText(url.getContent());
                            bottomButtons[i].setVisibility(View.VISIBLE);
                            bottomButtons[i].setOnClickListener(new AppMessageClickListener(context, n.getAppInfo(), url, groupApp,
                                    appInfo, chatInformation.getMsgType(), chatInformation));
                        }
                    }
                }

            }

            // Removes the content container's click handler; onUrlChanged installs a new one when
            // the message carries a URL.
            @Override
            public void clearListener() {

                if (contentRoot != null) {
                    contentRoot.setOnClickListener(null);
                }
            }


        });



    }

    @Override
    public View getExtraView() {
        return null;
    }



    @Override
    public View getErrorIndicator() {
        return null;
    }

    /**
     * Inflates the layout with no parent and caches every widget that initView and the callbacks
     * use; the passed contentView is not used. The returned view is tagged with this item.
     */
    @Override
    public View wrapView(View contentView) {

        LayoutInflater inflaterAt = LayoutInflater.from(context);
        View view = inflaterAt.inflate(layoutRes, null);

        //views shared by other types
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        divider = view.findViewById(R.id.divider);

        appMsgTopBar = (RelativeLayout) view.findViewById(R.id.chat_item_left_app_msg_topbar);
        topBarImage = (ImageView) view.findViewById(R.id.chat_item_left_app_msg_topbar_img);

        tipsLayout = (LinearLayout) view.findViewById(R.id.compitable_tips_layout);
        tipsText = (TextView) view.findViewById(R.id.compitable_tips);

        titleLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_title_ll);
        titleText = (TextView) view.findViewById(R.id.chat_item_left_app_msg_title);

        contentRoot = (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_content_root);
        contentLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_content_ll);
        contentText = (TextView) view.findViewById(R.id.chat_item_left_app_msg_content);
        contentImageLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_content_img_ll);

        imageItem1 = (RelativeLayout) view.findViewById(R.id.chat_item_left_app_msg_img1);
        imageItem2 = (RelativeLayout) view.findViewById(R.id.chat_item_left_app_msg_img2);
        imageItem3 = (RelativeLayout) view.findViewById(R.id.chat_item_left_app_msg_img3);
        // Array order decides which slot onImageListChanged fills for each list index.
        imageItems = new RelativeLayout[]{imageItem1, imageItem2, imageItem3};


        subContentsLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_subcontents);
        subContentImages = new ImageView[] {
            (ImageView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_img1),
            (ImageView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_img2),
            (ImageView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_img3),
            (ImageView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_img4),
            (ImageView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_img5)
        };

        subContentTexts = new TextView[] {
            (TextView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_text1),
            (TextView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_text2),
            (TextView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_text3),
            (TextView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_text4),
            (TextView) view.findViewById(R.id.chat_item_left_app_msg_subcontent_text5),
        };

        subContentLayouts = new LinearLayout[] {
            (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_subcontent1),
            (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_subcontent2),
            (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_subcontent3),
            (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_subcontent4),
            (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_subcontent5)
        };


        bottomBar = (LinearLayout) view.findViewById(R.id.chat_item_left_app_msg_bottomBar);
        bottomButton1 = (Button) view.findViewById(R.id.chat_item_left_app_msg_button1);
        bottomButton2 = (Button) view.findViewById(R.id.chat_item_left_app_msg_button2);

        // Array order decides which button onBarChanged fills for each action index.
        bottomButtons = new Button[]{bottomButton1, bottomButton2};

        // sets tag
        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    /**
     * Returns the content container, which stays hidden for link-only messages and for messages
     * without a rich-media engine.
     */
    @Override
    public View getContentView() {
        return contentRoot;
    }




}
