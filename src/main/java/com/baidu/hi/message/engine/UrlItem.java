/*
 * Url content item with display text and a list of selectors, each carrying a platform bit set, a
 * ref, an open type and optional app container sizing. The parser creates the item from a url
 * element, then calls parseSelector for each following selector element. parseAppContainer fills
 * the most recently added selector, and getSelector later picks one selector for display.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class represents a url item used in message engine
 */
public class UrlItem extends BaseItem {
    /**
     * Selectors of this url
     */
    private final List<Selector> selectors = new ArrayList<>();

    /**
     * The value of current tag
     */
    private String mContent;

    public UrlItem() {
        super();
    }

    public UrlItem(final String id) {
        super(id);
    }

    /**
     * Get the value of current item
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Set the content value
     */
    public void setContent(final String content) {
        mContent = content;
    }
    /**
     * Get a single Selector
     */
    public Selector getSelector() {
        // A single selector is returned whatever its platform. Among several, the first with bit 8
        // set wins, otherwise the first whose platform is 0; for example, platforms [1, 9] give
        // the 9, [1, 0] give the 0, and [1, 2] give null.
        if (selectors.isEmpty()) {
            return null;
        }

        if (selectors.size() == 1) {
            return selectors.get(0);
        }

        Selector result = findByPlatformMask(8);
        if (result != null) {
            return result;
        }

        result = findByPlatformSubset(0);

        return result;
    }

    @Override
    public BaseItem parseXml(final XmlPullParser parser) {
        if (super.parseXml(parser) == null) {
            return null;
        }

        mContent = parser.getAttributeValue(null, "c");

        return this;
    }

    /**
     * Parses a selector element and adds it to the selectors
     *
     * @param parser The instance of parser, belongs to caller
     *               and will not be closed in this method
     */
    public void parseSelector(final XmlPullParser parser) {
        if (parser == null) {
            return;
        }

        final Selector selector = new Selector();
        String platform = parser.getAttributeValue(null, "platform");
        // A missing or empty platform attribute leaves the default 0. Text that fails to parse
        // becomes -1, whose bits are all set, so it matches findByPlatformMask(8).
        if (!TextUtils.isEmpty(platform)) {
            try {
                selector.platform = Integer.parseInt(platform);
            } catch (Exception e) {
                selector.platform = -1;
            }
        }

        selector.ref = parser.getAttributeValue(null, "ref");
        selector.openType = parser.getAttributeValue(null, "open_type");

        selectors.add(selector);
    }

    /**
     * Add a new selector
     */
    public void addSelector(Selector selector) {
        if (selector != null) {
            selectors.add(selector);
        }
    }

    /**
     * Parses sub element {@code app_container}
     *
     * @param parser The instance of parser, belongs to caller
     *               and will not be closed in this method
     */
    public void parseAppContainer(final XmlPullParser parser) {
        // An app_container seen before any selector is dropped, since there is no selector to
        // attach it to.
        if (selectors.isEmpty() || parser == null) {
            return;
        }

        final AppContainer container = new AppContainer();
        container.type = parser.getAttributeValue(null, "w_type");

        // Only the exact string "true" sets the flag; the sizes stay as raw attribute strings.
        container.maxFlag = "true".equals(parser.getAttributeValue(null, "w_max"));
        container.minWidth = parser.getAttributeValue(null, "w_min_w");
        container.minHeight = parser.getAttributeValue(null, "w_min_h");

        container.width = parser.getAttributeValue(null, "w_w");
        container.height = parser.getAttributeValue(null, "w_h");

        Selector selector = selectors.get(selectors.size() - 1);
        selector.appContainer = container;
    }

    @Override
    public String toString() {
        return "UrlItem{" +
                "mContent='" + mContent + '\'' +
                ", mSelectors=" + selectors +
                '}';
    }


    static class AppContainer {
        String type;
        boolean maxFlag;
        String minWidth;
        String minHeight;
        String width;
        String height;
    }

    /**
     * platform and ref are public so the parser can build a selector directly for trailing url
     * elements.
     */
    public static class Selector {
        public int platform;
        public String ref;

        String openType;
        AppContainer appContainer;

        @Override
        public String toString() {
            return "Selector{" +
                    "mPlatform='" + platform + '\'' +
                    ", mRef='" + ref + '\'' +
                    ", mOpenType='" + openType + '\'' +
                    ", mAppContainer=" + appContainer +
                    '}';
        }
    }

    private Selector findByPlatformMask(int mask) {
        for (Selector selector : selectors) {
            // Matches when every bit of mask is set; for example, platform 12 matches mask 8
            // because 12 & 8 is 8.
            if ((selector.platform & mask) == mask) {
                return selector;
            }
        }

        return null;
    }

    private Selector findByPlatformSubset(int subset) {
        for (Selector selector : selectors) {
            // Matches when platform has no bit outside subset, so with subset 0 the platform must
            // be exactly 0.
            if ((selector.platform | subset) == subset) {
                return selector;
            }
        }

        return null;
    }
}
