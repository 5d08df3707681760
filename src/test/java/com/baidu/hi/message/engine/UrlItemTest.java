/*
 * Robolectric tests of how UrlItem reads a url element and which of its selectors it keeps. The
 * parse helper walks the XML with a pull parser and builds the item from the url start tag. It
 * then hands each later selector and app_container start tag to that same item. The url tag must
 * therefore come first, because the later tags call methods on the item it created.
 */
package com.baidu.hi.message.engine;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlItemTest {

    /** Parses the url element and its selectors the way a rich message's items are read. */
    private static UrlItem parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        UrlItem item = null;
        // Runs until END_DOCUMENT and reacts only to START_TAG events, so end tags and text are
        // skipped.
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            if ("url".equals(parser.getName())) {
                // parseXml's result is cast back to UrlItem so that later tags can reach its
                // selector methods.
                item = (UrlItem) new UrlItem().parseXml(parser);
            } else if ("selector".equals(parser.getName())) {
                item.parseSelector(parser);
            } else if ("app_container".equals(parser.getName())) {
                item.parseAppContainer(parser);
            }
        }
        return item;
    }

    @Test
    public void messageLinkPicksTheMobileSelector() throws Exception {
        UrlItem item = parse("<url id=\"u1\" c=\"Open\">"
                + "<selector platform=\"4\" ref=\"https://desk.example/12\"/>"
                + "<selector platform=\"12\" ref=\"https://m.example/12345\"/>"
                + "<app_container w_type=\"half\" w_max=\"true\"/></url>");

        assertEquals("u1", item.getId());
        assertEquals("Open", item.getContent());
        // Of the platform 4 and platform 12 selectors, the test expects the platform 12 ref to be
        // chosen, and the app_container carried on that selector.
        assertEquals("https://m.example/12345", item.getSelector().ref);
        assertTrue(item.getSelector().appContainer.maxFlag);
    }

    @Test
    public void selectorRulesForPlatforms() throws Exception {
        // With platforms 4 and 0, the 0 ref is expected. A lone platform 4 is still kept. With
        // platforms 1 and "zz", the non-numeric one wins. A url with no selector gives null.
        assertEquals("b", parse("<url><selector platform=\"4\" ref=\"a\"/><selector platform=\"0\" ref=\"b\"/></url>")
                .getSelector().ref);
        assertEquals("x", parse("<url><selector platform=\"4\" ref=\"x\"/></url>").getSelector().ref);
        assertEquals("bad", parse("<url><selector platform=\"1\" ref=\"a\"/><selector platform=\"zz\" ref=\"bad\"/></url>")
                .getSelector().ref);
        assertNull(parse("<url/>").getSelector());
    }
}
