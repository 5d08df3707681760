/*
 * Wraps one application message given as XML and turns it into display text and a payload at
 * construction time. The constructor stores the raw XML and reads every engine declaration inside
 * it. It then picks the first declaration that a built-in engine can handle and lets that engine
 * fill displayMsg and payload. The chosen engine and its declaration are kept so that process can
 * later render the same raw XML again. Construction throws IllegalArgumentException when no engine
 * matches or the chosen engine fails.
 */
package com.baidu.hi.xpmsg;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.Closeable;
import java.io.Serializable;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 应用消息用户名词
 *
 */

public class AppMessage implements Serializable {

    /**
     * Shared by all messages and built once when the class loads, so each engine's templates are
     * read only once. Array order decides ties: for a given declaration, the first engine here
     * with the same type and a high enough version is used.
     */
    private static final AppMessageEngine[] ENGINES = new AppMessageEngine[] {
        new RichMediaEngine(),
        new TextEngine(),
        new ToDoAppMsgEngine(),
        new EmailEngine(),
        new LuckyMoneyEngine()
    };
    private Object payload;
    private String rawXml;

    /**
     * Stays empty unless the chosen engine sets it, for example when the rich-media output has no
     * second segment.
     */
    private String displayMsg = "";

    /**
     * Replaced by the chosen engine's type in selectEngine; if nothing is chosen, construction
     * throws, so no built message keeps this value.
     */
    private String engineType = AppMessageEngine.TYPE_NONE;


    private AppMessageEngineInfo engineInfo;
    private AppMessageEngine engine;

    public AppMessage(final String xml) {
        initFromXml(xml);
    }

    /**
     * Order matters: engineInfo and engineType are only set inside selectEngine, and apply needs
     * that declaration, so the engine is applied last.
     */
    private void parse() {
        List<AppMessageEngineInfo> engineInfoList = parseEngineInfos();
        engine = selectEngine(engineInfoList);
        if (engine == null) {
            throw new IllegalArgumentException("not supported engine");
        }

        engine.apply(this, engineInfo);
    }

    /**
     * Walks declarations in document order and, for each one, the engines in ENGINES order; the
     * first match wins and also records its declaration and type in the fields. Example:
     * declarations text v=2 then richmedia v=1 first meet TextEngine version 1, which fails 1 >=
     * 2, so RichMediaEngine with version 4 is chosen.
     */
    private AppMessageEngine selectEngine(final List<AppMessageEngineInfo> infos) {
        for (AppMessageEngineInfo e : infos) {
            for (AppMessageEngine engine : ENGINES) {
                if (engine.getType().equals(e.type) && engine.getVersion() >= e.version) {
                    engineInfo = e;
                    engineType = engine.getEngineType();
                    return engine;
                }
            }
        }
        return null;
    }

    private List<AppMessageEngineInfo> parseEngineInfos() {
        List<AppMessageEngineInfo> result = new LinkedList<AppMessageEngineInfo>();
        // This local shadows the field of the same name; it holds the declaration being read until
        // its end tag.
        AppMessageEngineInfo engineInfo = null;
        StringReader reader = null;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            reader = new StringReader(rawXml);
            parser.setInput(reader);

            int eventType = parser.getEventType();
            boolean done = false;
            // Reading stops at the closing engines tag, so engine elements after it are ignored.
            while (!done && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (AppMessageEngine.ENGINE_TAG.equals(parser.getName())) {
                            engineInfo = new AppMessageEngineInfo();
                            engineInfo.type = parser.getAttributeValue(null, AppMessageEngine.TYPE_ATTR);
                            // A missing or non-numeric v attribute throws here, which drops every
                            // declaration read so far.
                            engineInfo.version = Integer.valueOf(parser.getAttributeValue(null, AppMessageEngine.VERSION_ATTR));
                            engineInfo.tpl = parser.getAttributeValue(null, AppMessageEngine.TEMPLATE_ATTR);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String name = parser.getName();
                        if (AppMessageEngine.ENGINE_TAG.equals(name)) {
                            // Only declarations opened by a start tag are added, and the local is
                            // reset so one declaration is never added twice.
                            if (engineInfo != null) {
                                result.add(engineInfo);
                                engineInfo = null;
                            }
                        } else if (AppMessageEngine.ENGINES_TAG.equals(name)) {
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.d("AppMsg", e.getMessage(), e);
            result.clear();
        } finally {
            closeQuietly(reader);
        }
        return result;
    }

    private void closeQuietly(final Closeable io) {
        try {
            if (io != null) {
                io.close();
            }
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }

    public String getRawXml() {
        return rawXml;
    }

    private void initFromXml(final String rawXml) {
        this.rawXml = rawXml;
        // extract
        parse();
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(final Object payload) {
        this.payload = payload;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(final String displayMsg) {
        this.displayMsg = displayMsg;
    }

    public String getEngineType() {
        return engineType;
    }

    /**
     * Renders the raw XML again with the engine and declaration chosen at construction; what comes
     * back and which options type is expected depend on that engine, and TextEngine returns null.
     */
    public Object process(Object options) {
        return engine.render(this, engineInfo, options);
    }

}
