package com.baidu.hi.message.engine;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class represents an message engine.
 * a engine contains empty item used in xml.
 * <p/>
 * sub class use it's subclass of BaseItem to
 * support special items.
 * <p/>
 * as well, sub class may override the {@link MsgEngine#resolveItems}
 * to resolve real items
 */
public class MsgEngine {
    private String mType;
    private String mVersion;

    /**
     * items
     */
    final List<BaseItem> items = new ArrayList<>();
    /**
     * actions bar
     */
    RichMediaContainer actionsBar;

    /**
     * Created by parseTag on a bottom_bar tag; it is null if the engine has none.
     */
    RichMediaContainer bottomBar;

    /**
     * This constructor must set the type and version
     * @param type engine type
     * @param version engine version
     */
    MsgEngine(final String type,
              final String version) {
        // Stored as given. createEngine passes only non-empty values, but other callers are not
        // checked.
        mType = type;
        mVersion = version;
    }

    public RichMediaContainer getActionsBar() {
        return actionsBar;
    }

    RichMediaContainer getBottomBar() {
        return bottomBar;
    }

    /**
     * This is a factory method to create message engine from xml attributes.
     * <p/>
     * @param parser xml parser
     * @return the engine, or null if the type is unknown
     */
    static MsgEngine createEngine(final XmlPullParser parser) {
        if (parser == null) {
            return null;
        }

        // Returns null when t or v is absent or empty, or when t names no known type.
        final String type = parser.getAttributeValue(null, "t");
        final String ver = parser.getAttributeValue(null, "v");

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(ver)) {
            return null;
        }

        MsgEngine msgEngine = null;
        // Type strings must match exactly, including case.
        switch (type) {
            case "voice" :
                msgEngine = new VoiceEngine(type, ver);
                break;
            case "linear" :
                msgEngine = new ListCard(type, ver);
                break;
            case "hi-rm" :
                msgEngine = new CardNode(type, ver);
                break;
            case "hi-rm-2" :
                msgEngine = new MultiPartNode(type, ver);
                break;
            case "file" :
                msgEngine = new FileNode(type, ver);
                break;
            case "location" :
                msgEngine = new LocationEngine(type, ver);
                break;

            default:
                break;
        }

        if (msgEngine != null) {
            LogUtil.d("MsgEngine", "getEngine:" + msgEngine.getType());

        } else {
            LogUtil.d("MsgEngine", "Engine is null");
        }

        return msgEngine;
    }
    /**
     * get engine type
     * @return engine type
     */
    public String getType() {
        return mType;
    }

    /**
     * get engine version
     * @return engine version
     */
    public String getVersion() {
        return mVersion;
    }

    private String apns;

    /**
     * get apns value
     * @return apns
     */
    public String getApns() {
        return apns;
    }

    /**
     * set apns value
     * @param value apns
     */
    void setApns(final String value) {
        apns = value;
    }

    /**
     * parse special tag,
     * some types of message have special tags,
     * such as "list card".
     * <p/>
     * the base engine grants support for common tags,
     * like "bottom_bar" and "actions_bar"
     * @param parser xml parser
     * @param tagName tag name
     */
    public void parseTag(final XmlPullParser parser, final String tagName) {
        // The container is created before forwarding, so the opening tag itself reaches it. After
        // that, every later tag of this engine, whatever its name, goes to each existing bar. A
        // second actions_bar replaces the first container.
        if ("actions_bar".equals(tagName)) {
            actionsBar = new RichMediaContainer();
        }

        if ("bottom_bar".equals(tagName)) {
            bottomBar = new RichMediaContainer();
        }

        if (actionsBar != null) {
            actionsBar.parseElement(parser, tagName);
        }
        if (bottomBar != null) {
            bottomBar.parseElement(parser, tagName);
        }
    }

    /**
     * get item by index
     * @param index index of item
     * @return item
     */
    public BaseItem getItem(final int index) {
        // A negative index is not checked and makes items.get throw IndexOutOfBoundsException. An
        // index past the end gives null.
        if (!items.isEmpty() && index < items.size()) {
            return items.get(index);
        }

        return null;
    }

    /**
     * get the count of items
     * @return items count
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * resolve items, replace values of items with real values
     * @param items real items array
     */
    public void resolveItems(final List<BaseItem> items) {
        // Each placeholder is replaced by the first real item with the same id, and unmatched
        // placeholders stay. getId().equals is called on the placeholder, so every placeholder
        // needs a non-null id.
        for (int i = 0; i < this.items.size(); i++) {
            BaseItem thisItem = this.items.get(i);
            for (BaseItem item : items) {
                if (thisItem.getId().equals(item.getId())) {
                    this.items.set(i, item);

                    break;
                }
            }
        }

        // The bars resolve against the same list, so their placeholders use the same content
        // items.
        if (actionsBar != null) {
            actionsBar.resolveItems(items);
        }

        if (bottomBar != null) {
            bottomBar.resolveItems(items);
        }
    }

    /**
     * add item, it is used in xml parser
     * @param item item
     */
    void addItem(final BaseItem item) {
        items.add(item);
    }

    /**
     * check whether the version of this engine is supported,
     * derived class may override this method.
     * @return true if supported
     */
    public boolean supportsVersion() {
        // The base engine supports no version, so the parser selects only subclasses that override
        // this.
        return false;
    }

    /**
     * callback listener for click the bar items
     */
    public interface BarListener {
        /**
         * call back when urlItem has been attached
         * to the rich media view
         *
         * @param item urlItem
         */
        void onUrlAttached(final UrlItem item);

        /**
         * call back when the bar has been attached to
         * the rich media
         *
         * @param bar the container attached to the rich media
         */
        void onBarAttached(final RichMediaContainer bar);

        /**
         * call back when imageItem has been attached
         * to the rich media view
         *
         * @param item imageItem
         */
        void onImageAttached(final ImageItem item);

        /**
         * call back when appinfomessage has been attached
         * to the rich media view
         *
         * @param am appinfomessage
         */
        void onCardAttached(final AppInfoMessage am);

        /**
         * call back when a text has been attached
         * @param item the textItem
         */
        void onTextAttached(final TextItem item);

        /**
         * call back when a text has been removed
         * @param item the textItem
         */
        void onTextRemoved(final TextItem item);

        /**
         * set the listener to null
         */
        void clearListener();
    }

    /**
     * callback listener for changes of xml items
     */
    public interface ContentListener {
        /**
         * call back when textItem has been changed
         *
         * @param item
         */
        void onTextChanged(final TextItem item);

        /**
         * call back when linkItem has been changed
         *
         * @param item
         */
        void onLinkChanged(final LinkItem item);

        /**
         * call back when imageItem has been changed
         *
         * @param item
         */
        void onImageChanged(final ImageItem item);
        /**
         * call back when urlItem has been changed
         *
         * @param item
         */
        void onUrlChanged(final UrlItem item);
        /**
         * call back when image list has been changed
         *
         * @param list image items
         */
        void onImageListChanged(final List<ImageItem> list);

        /**
         * call back when text list has been changed
         *
         * @param list group text items
         */
        void onTextListChanged(final List<TextItem> list);

        /**
         * call back when card bar has been changed
         *
         * @param bar rich media container
         *
         */
        void onBarChanged(final RichMediaContainer bar);

        /**
         * call back when group card has been removed
         */
        void onGroupRemoved(final AppInfoMessage am);

        /**
         * call back when group card has been changed
         */
        void onGroupChanged(final AppInfoMessage am);

        /**
         * call back when a text item has been added
         */
        void onTextAdded(final TextItem item);

        /**
         * set the listener to null
         */
        void clearListener();
    }

    /**
     * callback listener for the items of a location engine
     */
    public interface LocationListener {
        /**
         * call back with the title item
         */
        void onTitle(final TextItem titleItem);

        /**
         * call back with the address item
         */
        void onAddress(final TextItem addrItem);

        /**
         * call back with the location item
         */
        void onLocation(final LocationItem locationItem);

        /**
         * call back when title, address and location are all present
         */
        void onAll(final TextItem titleItem, final TextItem addrItem, final LocationItem locationItem);
    }

    /**
     * check if the engine is a linearLayout
     */
    public boolean isLinear() {
        return "linear".equals(getType());
    }

    public boolean isHiRm() { return "hi-rm".equals(getType());}

    public boolean isHiRm2() { return "hi-rm-2".equals(getType());}

    public boolean isLocation() { return "location".equals(getType());}

    /**
     * remove url items without a selector
     */
    void pruneEmptyUrls() {
        // Walks from the end so that a removal never shifts an index still to be visited. A url is
        // removed when getSelector gives null: either it has no selectors, or it has several and
        // none meets either of its rules.
        for (int i = items.size() - 1; i >= 0; i--) {
            BaseItem item = items.get(i);

            if (!(item instanceof UrlItem)) {
                continue;
            }

            if (((UrlItem) item).getSelector() == null) {
                items.remove(i);
            }

        }

        if (actionsBar != null) {
            actionsBar.removeEmptyActions();
        }
    }

}
