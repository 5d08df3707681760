/*
 * Parses a message XML string into one MsgEngine. A single pull-parser pass tracks the current
 * section with an int state. Children of contents become content items, and children of engines
 * build engines whose placeholders are resolved against those items as each engine element closes.
 * Text or url elements marked cfn 999 after the engines or tags sections are gathered as fallback
 * content. selectEngine then returns the first engine with a supported version, or builds a
 * fallback engine of a matching type from the gathered text and first link.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.mail.utils.LogUtils;

import java.io.Closeable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class helps the client to parse the message
 * engine tag
 * <p/>
 * <message>
 * <contents>
 * <text id="1" c="hello world!"/>
 * <url id="2" c="hello world!"/>
 * <img id="3"/>
 * </contents>
 * <engines>
 * <engine t="hi-rm" v="2">
 * <actions_bar>
 * </actions_bar>
 * </engine>
 * </engines>
 * <tags>
 * <text id="5" cfn="999" c="hello world!"/>
 * </tags>
 * </message>
 */
public class MsgEngineParser {
    private static final String TAG = MsgEngineParser.class.getSimpleName();

    /**
     * Collects the leading apns text plus the trailing cfn 999 text and url items.
     * createCompatibleEngine builds its content from these, and both it and selectEngine read apns
     * from index 0.
     */
    private final List<BaseItem> resultItems = new ArrayList<>();

    private List<MsgEngine> engines;
    private List<BaseItem> contentItems;
    private List<Object> tags;

    /**
     * parse the message engine xml
     * @param xml
     */
    public MsgEngine parseEngine(final String xml) {
        LogUtil.d(TAG, "parseMsgEngine:" + xml);

        // Resetting these per call means a null field later shows the section was absent from this
        // xml; for example, engines stays null without an engines element, and selectEngine then
        // returns null.
        contentItems = null;
        engines = null;
        tags = null;
        StringReader reader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            reader = new StringReader(xml);
            parser.setInput(reader);
            int eventType = parser.getEventType();

            // State values: 0 before contents, 1 inside contents, 2 after contents, 3 inside
            // engines, 4 after engines, 5 inside tags, 6 after tags. Section start tags are
            // matched before the state switch, so they set the state and create a fresh list
            // wherever they appear.
            int state = 0;
            String tagName;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        LogUtils.d(TAG, "tag:" + tagName);
                        switch (tagName) {
                            case "contents":
                                contentItems = new ArrayList<>();
                                state = 1;
                                break;
                            case "engines":
                                engines = new ArrayList<>();
                                state = 3;
                                break;
                            case "tags":
                                tags = new ArrayList<>();
                                state = 5;
                                break;
                            default:
                                switch (state) {
                                    case 0:
                                        // The item is added to resultItems before the cfn check.
                                        // Returning null skips selectEngine, though the finally
                                        // block still closes the reader.
                                        if ("text".equals(tagName)) {
                                            TextItem ti = new TextItem();
                                            ti.setContent(parser.getAttributeValue(null, "c"));
                                            resultItems.add(ti);
                                            // a leading text without the apns flag aborts parsing
                                            if (!"8".equals(parser.getAttributeValue(null, "cfn"))) {
                                                return null;
                                            }
                                            ti.setApnsValue(parser.getAttributeValue(null, "apns"));
                                        }
                                        break;
                                    case 1:
                                        parseContentTag(parser, tagName);
                                        break;
                                    case 3:
                                        parseEngineTag(parser, tagName);
                                        break;
                                    case 5:
                                        parseTags(parser, tagName);
                                        break;
                                    // State 2 is not listed, so elements between contents and
                                    // engines fall to default and are ignored.
                                    case 4:
                                    case 6:
                                        // after engines or tags, only collect text and url elements marked with cfn 999
                                        if ("text".equals(tagName)) {
                                            if ("999".equals(parser.getAttributeValue(null, "cfn"))) {
                                                TextItem ti = new TextItem();
                                                ti.setContent(parser.getAttributeValue(null, "c"));
                                                resultItems.add(ti);

                                            }
                                        }

                                        else if ("url".equals(tagName)) {
                                            if ("999".equals(parser.getAttributeValue(null, "cfn"))) {
                                                UrlItem ui = new UrlItem();
                                                ui.setContent(parser.getAttributeValue(null, "c"));

                                                // Platform 8 satisfies getSelector's bit-8 rule, and
                                                // this ref is what createCompatibleEngine uses as
                                                // the link target.
                                                UrlItem.Selector s = new UrlItem.Selector();
                                                s.platform = 8;
                                                s.ref = parser.getAttributeValue(null, "ref");
                                                ui.addSelector(s);

                                                resultItems.add(ui);
                                            }
                                        }

                                        break;
                                    default:
                                        break;

                                }
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        switch (tagName) {
                            case "contents":
                                state = 2;
                                break;
                            case "engine":
                                // resolve content items immediately
                                if (!engines.isEmpty()) {
                                    // The last engine in the list is the newest one built.
                                    // Resolving here, before later engines are read, lets it
                                    // replace its placeholders by id from contentItems, which must
                                    // already be parsed.
                                    int index = engines.size() - 1;
                                    MsgEngine topEngine = engines.get(index);
                                    topEngine.resolveItems(contentItems);
                                }
                                break;
                            case "engines":
                                state = 4;
                                break;
                            case "tags":
                                state = 6;
                                break;
                            default:
                                break;
                        }

                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any parse failure stops the loop and is logged; selectEngine still runs on whatever
            // was built up to that point.
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(reader);
        }

        return selectEngine();
    }

    /**
     * select a engine from parsed engines.
     * The first engine with a supported version is used,
     * otherwise a compatible engine is created.
     *
     * @return A highly compatible sub-class of {@link MsgEngine}
     */
    private MsgEngine selectEngine() {
        MsgEngine msgEngine;

        if (engines == null) {
            return null;
        }

        // Engine order in the XML decides priority: the first engine whose supportsVersion is true
        // wins, and only that engine has its selector-less url items pruned.
        for (MsgEngine engine : engines) {
            if (engine.supportsVersion()) {
                engine.pruneEmptyUrls();
                msgEngine = engine;

                // apns is copied only from a leading TextItem whose apns value is a String; a
                // missing apns attribute leaves it null, so nothing is set.
                if (resultItems.isEmpty() || !(resultItems.get(0) instanceof TextItem)) {
                    return msgEngine;
                }

                // check the apns
                TextItem ti = (TextItem) resultItems.get(0);
                Object obj = ti.getApnsValue();

                if (obj instanceof String) {
                    msgEngine.setApns((String)obj);
                }

                return msgEngine;
            }
        }

        // If the engines element held no known engine type, the fallback is linear. Otherwise it
        // follows the first engine's type, so an unsupported "hi-rm" version still yields a card.
        msgEngine = createCompatibleEngine(engines.isEmpty() ? "linear" : engines.get(0).getType());

        return msgEngine;
    }

    /**
     * Create an broadly-compatible mEngine
     *
     * @param type Type of the first parsed {@link MsgEngine}
     * @return an broadly-compatible mEngine sub-class
     */
    private MsgEngine createCompatibleEngine(final String type) {
        LogUtil.d(TAG, "createCompatibleEngine:" + type);

        MsgEngine existEngine;
        // Each fallback type is built with a fixed version string, and any type other than the two
        // rich-media ones becomes a linear list.
        switch (type) {
            case "hi-rm-2" :
                existEngine = new MultiPartNode("hi-rm-2", "2");
                break;
            case "hi-rm" :
                existEngine = new CardNode("hi-rm", "5");

                break;
            default:
                existEngine = new ListCard("linear", "3");
                break;
        }

        if (!resultItems.isEmpty() && resultItems.get(0) instanceof TextItem) {
            TextItem ti = (TextItem) resultItems.get(0);
            Object obj = ti.getApnsValue();

            if (obj instanceof String) {
                existEngine.setApns((String) obj);
            }
        } // apns

        // the compatible engine just contains the text and URL
        int contentStart = -1;
        int contentEnd = -1;

        StringBuilder mid = new StringBuilder();
        String linkRef = null;

        // Example: [text "see ", url "docs" with ref r, text "!"] gives mid "see docs!",
        // contentStart 4 and contentEnd 8. A second url is skipped entirely, neither appended nor
        // linked.
        for (BaseItem item : resultItems) {
            // just adopt the first link to avoiding consecutive pure link
            if (item instanceof TextItem) {
                mid.append(((TextItem) item).getContent());
            } else if (item instanceof UrlItem && contentStart == -1) {
                contentStart = mid.length();
                UrlItem urlItem1 = (UrlItem) item;
                mid.append(urlItem1.getContent());
                contentEnd = mid.length();
                // Every UrlItem in resultItems was given exactly one selector when it was
                // collected, so getSelector returns that selector here.
                linkRef = urlItem1.getSelector().ref;
            }
        }

        LogUtil.d(TAG, "createCompatibleEngine mid:" + mid);

        // Without a url, or when its ref is empty, the whole text becomes one plain TextItem and
        // no link is made.
        if (contentStart == -1 || TextUtils.isEmpty(linkRef)) {
            TextItem ti = new TextItem();
            ti.setContent(mid.toString());

            // A CardNode takes the text through setContent, while MultiPartNode and ListCard
            // receive it as an ordinary item.
            if (existEngine instanceof CardNode) {
                ((CardNode) existEngine).setContent(ti);
            } else {
                existEngine.addItem(ti);
            }

            LogUtil.d(TAG, "createCompatibleEngine end:" + ti.getContent());
        } else {
            LinkItem li = new LinkItem();
            li.setLinkSpan(mid.toString(), contentStart, contentEnd, linkRef);

            // For a link, CardNode uses setContent, MultiPartNode uses setExtra, and the linear
            // list gets an ordinary item.
            if (existEngine instanceof CardNode) {
                ((CardNode) existEngine).setContent(li);
            } else if (existEngine instanceof MultiPartNode) {
                ((MultiPartNode) existEngine).setExtra(li);
            } else {
                existEngine.addItem(li);
            }

            LogUtil.d(TAG, "createCompatibleEngine end:" + li.getContent());
        }

        return existEngine;

    }

    /**
     * Close failures are only logged at debug level, so they never replace the parse result.
     */
    private void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception", e);
        }
    }

    /**
     * Parses child elements of {@code <contents>}
     *
     * @param parser  xml parser instance
     * @param tagName tag name
     */
    private void parseContentTag(final XmlPullParser parser, final String tagName) {
        BaseItem item;
        // Each element becomes a new item parsed from its attributes and appended in document
        // order. selector and app_container instead extend the last item when it is a UrlItem and
        // are dropped otherwise, so they must follow their url element.
        switch (tagName) {
            case "text":
                item = new TextItem();
                item.parseXml(parser);
                contentItems.add(item);

                break;
            case "url":
                item = new UrlItem();
                item.parseXml(parser);
                contentItems.add(item);

                break;
            case "selector":
                if (contentItems != null && !contentItems.isEmpty()
                        && contentItems.get(contentItems.size() - 1) instanceof UrlItem) {
                    item = contentItems.get(contentItems.size() - 1);
                    ((UrlItem) item).parseSelector(parser);
                }

                break;
            case "app_container":
                if (contentItems != null && !contentItems.isEmpty()
                        && contentItems.get(contentItems.size() - 1) instanceof UrlItem) {
                    item = contentItems.get(contentItems.size() - 1);
                    ((UrlItem) item).parseAppContainer(parser);
                }

                break;
            case "img":
                item = new ImageItem();
                item.parseXml(parser);
                contentItems.add(item);

                break;
            case "file":
                item = new FileItem();
                item.parseXml(parser);
                contentItems.add(item);

                break;
            case "voice":
                item = new VoiceItem();
                item.parseXml(parser);
                contentItems.add(item);
                break;
            case "at":
                item = new AtItem();
                item.parseXml(parser);
                contentItems.add(item);

                break;
            case "atall":
                item = new SimpleItem();
                item.parseXml(parser);
                contentItems.add(item);
                break;
            case "app_info":
                item = new AppInfoItem();
                item.parseXml(parser);
                contentItems.add(item);

                break;
            case "func_info":
                item = new FuncInfoItem();
                item.parseXml(parser);
                contentItems.add(item);
                break;
            case "location":
                item = new LocationItem();
                item.parseXml(parser);
                contentItems.add(item);
                break;
            default:
                break;
        }
    }

    /**
     * Parses child elements of {@code <engines>}
     *
     * @param parser  xml parser
     * @param tagName sub tag name
     */
    private void parseEngineTag(final XmlPullParser parser, final String tagName) {
        MsgEngine engine;

        // The engine element itself creates the engine through the type factory and is also passed
        // to that engine's parseTag; later child tags go to the newest engine in the list.
        if ("engine".equals(tagName)) {
            // may return null if type is unknown
            engine = MsgEngine.createEngine(parser);

            if (engine != null) {
                engines.add(engine);
            }
        } else if (engines == null || engines.isEmpty()) {
            // Child tags that arrive before any engine has been added are ignored.
            return;
        } else {
            engine = engines.get(engines.size() - 1);
        }

        if (engine != null) {
            engine.parseTag(parser, tagName);
        }
    }

    /**
     * Parses the child elements of {@code <tags>}
     *
     * @param parser  xml parser
     * @param tagName tag name
     */
    private void parseTags(final XmlPullParser parser, final String tagName) {
    }
}
