/*
 * Multi-part message node that combines a main image, a plain or app/function title, main content,
 * repeated sub texts and sub images, a click URL, a bottom bar and an optional extra link. Parsing
 * runs in two passes: parseTag creates id-only placeholders as tags arrive, and resolveItems
 * replaces each with the parsed item that has the same id and the expected type. apply then
 * reports every part to a ContentListener in a fixed order. Integer versions above 2 are reported
 * as unsupported.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MultiPartNode extends MsgEngine {
    private ImageItem imageItem;
    private TextItem appTitleItem;
    private TextItem titleItem;
    private TextItem mainContentItem;
    /**
     * Sub texts in tag order; this list is never reassigned, so it is never null.
     */
    private List<TextItem> subContents = new ArrayList<>();// 第N项文本
    /**
     * Holds the last sub text created from a sub_content tag.
     */
    private TextItem subContentItem;
    private List<ImageItem> subImages = new ArrayList<>();// 第N项图片
    private ImageItem subImageItem;
    private UrlItem clickUrlItem;// 点击跳转url

    private AppInfoMessage appInfo;
    /**
     * Set only through setExtra; parsing never fills it.
     */
    private LinkItem extra;

    public MultiPartNode(String id, String version) {
        super(id, version);
    }

    @Override
    public void parseTag(XmlPullParser parser, String xmlName) {
        if (parser == null || TextUtils.isEmpty(xmlName)) {
            return;
        }
        // The base class sees every tag first; the switch then handles the tags this node owns and
        // ignores all others.
        super.parseTag(parser, xmlName);

        switch (xmlName) {
            case "image": {
                String id = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(id)) {
                    imageItem = new ImageItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine img: " + imageItem.toString());
                }
                break;
            }
            case "title": {
                String id = parser.getAttributeValue(null, "id");
                String type = parser.getAttributeValue(null, "type");
                if (TextUtils.isEmpty(id)) {
                    break;
                }

                // Both typed titles create two placeholders with the same id, a text item and an
                // app or function info object, so resolveItems can fill either one from items with
                // that id.
                if (type != null && type.equals("app_info")) {
                    appTitleItem = new TextItem(id, type);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + appTitleItem.toString());

                    appInfo = new AppInfoItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + appInfo.toString());
                } else if (type != null && type.equals("func_info")) {
                    appTitleItem = new TextItem(id, type);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + appTitleItem.toString());

                    appInfo = new FuncInfoItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + appInfo.toString());
                } else {
                    titleItem = new TextItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + titleItem.toString());
                }
                break;
            }
            case "main_content": {
                String id = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(id)) {
                    mainContentItem = new TextItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + mainContentItem.toString());
                }
                break;
            }
            case "sub_content": {
                String id = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(id)) {
                    subContentItem = new TextItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + subContentItem.toString());
                }

                // A sub_content tag without an id appends the previously created sub text again,
                // if there is one, and adds nothing before the first one.
                if (subContentItem != null) {
                    subContents.add(subContentItem);
                }
                break;
            }
            case "sub_image": {
                String id = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(id)) {
                    subImageItem = new ImageItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + subImageItem.toString());
                }

                // Sub images follow the same rule: a tag without an id appends the last sub image
                // again.
                if (subImageItem != null) {
                    subImages.add(subImageItem);
                }
                break;
            }
            case "click_url": {
                String id = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(id)) {
                    clickUrlItem = new UrlItem(id);
                    LogUtil.d("HiRichMediaMsgEngine2", "parseEngine: " + clickUrlItem.toString());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 提取items中的元素到元素的相应属性中
     *
     * @param items items
     */
    @Override
    public void resolveItems(List<BaseItem> items) {
        // For each parsed item, the single slots are tried in the order image, app title, app
        // info, title, main content; the first match takes the item, and continue moves on to the
        // next item.
        for (BaseItem item : items) {
            if (imageItem != null && imageItem.getId() != null
                    && imageItem.getId().equals(item.getId())
                    && item instanceof ImageItem) {
                imageItem = (ImageItem) item;
                LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                        + imageItem.toString());
                continue;
            }
            // This check comes before app info, so a text item with the shared app id fills the
            // app title.
            if (appTitleItem != null && appTitleItem.getId() != null
                    && appTitleItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                appTitleItem = (TextItem) item;
                LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                        + appTitleItem.toString());
                continue;
            }
            if ((appInfo != null && appInfo.getId() != null
                    && appInfo.getId().equals(item.getId()) && item instanceof AppInfoMessage)) {
                appInfo = (AppInfoMessage) item;
                LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                        + appInfo.toString());
                continue;
            }
            if (titleItem != null && titleItem.getId() != null
                    && titleItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                titleItem = (TextItem) item;
                LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                        + titleItem.toString());
                continue;
            }
            if (mainContentItem != null && mainContentItem.getId() != null
                    && mainContentItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                mainContentItem = (TextItem) item;
                LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                        + mainContentItem.toString());
                continue;
            }
            // Items that matched no single slot are checked against the sub lists. Only the first
            // entry with the same id is replaced, so if two sub texts share id 7, the second keeps
            // its placeholder.
            for (int i = 0; i < subContents.size(); i++) {
                TextItem subContent = subContents.get(i);
                if (subContent != null && subContent.getId() != null
                        && subContent.getId().equals(item.getId())
                        && item instanceof TextItem) {
                    subContents.set(i, (TextItem) item);
                    LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                            + item.toString());
                    break;
                }
            }
            for (int i = 0; i < subImages.size(); i++) {
                ImageItem subImage = subImages.get(i);
                if (subImage != null && subImage.getId() != null
                        && subImage.getId().equals(item.getId())
                        && item instanceof ImageItem) {
                    subImages.set(i, (ImageItem) item);
                    LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                            + item.toString());
                    break;
                }
            }
            if (clickUrlItem != null && clickUrlItem.getId() != null
                    && clickUrlItem.getId().equals(item.getId())
                    && item instanceof UrlItem) {
                clickUrlItem = (UrlItem) item;
                LogUtil.d("HiRichMediaMsgEngine2", "addRealMediaItem: "
                        + clickUrlItem.toString());
            }
        }
        // The bottom bar resolves against the full item list after every slot here has been tried.
        if (bottomBar != null) {
            bottomBar.resolveItems(items);
        }
    }

    @Override
    public boolean supportsVersion() {
        // An integer version is compared as a number, so versions above 2 are rejected. Any other
        // version string falls back to a string comparison.
        try {
            // Example: " 2 " trims to 2 and is supported, while "10" is rejected; "1.5" fails to
            // parse, and "2".compareTo("1.5") is positive, so it is supported. The fallback
            // compares the untrimmed string.
            return Integer.parseInt(getVersion().trim()) <= 2;
        } catch (NumberFormatException e) {
            return "2".compareTo(getVersion()) >= 0;
        }
    }

    private ImageItem getImage() {
        return imageItem;
    }

    public TextItem getTitle() {
        return titleItem;
    }

    public TextItem getMainContent() {
        return mainContentItem;
    }

    private List<TextItem> getSubContents() {
        return subContents;
    }

    public List<ImageItem> getSubImages() {
        return subImages;
    }

    public UrlItem getClickUrl() {
        return clickUrlItem;
    }

    public AppInfoMessage getAppInfo() {
        return appInfo;
    }

    private LinkItem getExtra() {
        return extra;
    }

    /**
     * Stores the link that apply reports last.
     */
    public void setExtra(LinkItem linkItem) {
        this.extra = linkItem;
    }

    public void apply(ContentListener listener) {
        if (listener == null) {
            return;
        }

        if (getImage() != null) {
            listener.onImageChanged(getImage());
        }

        // App info is reported twice: onGroupRemoved here, before the text parts, and
        // onGroupChanged after the click URL.
        if (getAppInfo() != null) {
            listener.onGroupRemoved(getAppInfo());
        }

        if (getTitle() != null) {
            listener.onTextChanged(getTitle());
        }

        if (getMainContent() != null) {
            listener.onTextAdded(getMainContent());
        }

        // The sub lists are never null, so these callbacks run on every apply, with empty lists
        // when no sub tags were parsed.
        if (getSubContents() != null) {
            listener.onTextListChanged(getSubContents());
        }

        if (getSubImages() != null) {
            listener.onImageListChanged(getSubImages());
        }

        // Without a click URL, the listener's click handling is cleared; unlike the card nodes, no
        // selector is required here.
        if (getClickUrl() != null) {
            listener.onUrlChanged(getClickUrl());
        } else {
            listener.clearListener();
        }

        if (getAppInfo() != null) {
            listener.onGroupChanged(getAppInfo());
        }

        if (getBottomBar() != null) {
            listener.onBarChanged(getBottomBar());
        }

        if (getExtra() != null) {
            listener.onLinkChanged(getExtra());
        }
    }
}
