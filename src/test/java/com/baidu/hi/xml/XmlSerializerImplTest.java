/*
 * Checks XmlSerializerImpl through the XmlPullParser XmlSerializer interface. The tests cover
 * escaping in attribute values and text, empty elements written as " />", end tags checked against
 * the open element, endDocument closing whatever is still open, and attributes refused once an
 * element has content. No startDocument call is made, so the expected output has no XML
 * declaration.
 */
package com.baidu.hi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializerImplTest {

    @Test
    public void writesACommandBodyWithEscapedAttributes() throws Exception {
        XmlSerializer serializer = new XmlSerializerImpl();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startTag(null, "create_group");
        serializer.startTag(null, "group_info");
        // The value holds &, <, " and >. The expected output has them as &amp;, &lt;, &quot; and
        // &gt;.
        serializer.attribute(null, "name", "R&D <\"team\">");
        serializer.endTag(null, "group_info");
        serializer.startTag(null, "note");
        serializer.text("a < b & c");
        serializer.endTag(null, "note");
        serializer.endTag(null, "create_group");
        serializer.endDocument();

        // group_info has an attribute and no content, so it is written self-closed with a space
        // before "/>".
        assertEquals("<create_group><group_info name=\"R&amp;D &lt;&quot;team&quot;&gt;\" />"
                + "<note>a &lt; b &amp; c</note></create_group>", writer.toString());
    }

    @Test
    public void endDocumentClosesOpenElementsAndMismatchedEndTagFails() throws Exception {
        XmlSerializer serializer = new XmlSerializerImpl();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startTag(null, "data");
        serializer.startTag(null, "phone");
        try {
            // phone is still the innermost open element, so closing data is refused with
            // IllegalArgumentException.
            serializer.endTag(null, "data");
            fail("phone is still open");
        } catch (IllegalArgumentException expected) {
            // elements close in order
        }
        // After the refused end tag, endDocument closes phone and then data. phone has no content,
        // so it comes out as "<phone />".
        serializer.endDocument();
        assertEquals("<data><phone /></data>", writer.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void attributeAfterContentIsRejected() throws Exception {
        XmlSerializer serializer = new XmlSerializerImpl();
        serializer.setOutput(new StringWriter());
        // The text call ends data's start tag, so a later attribute must throw
        // IllegalStateException.
        serializer.startTag(null, "data");
        serializer.text("x");
        serializer.attribute(null, "late", "1");
    }
}
