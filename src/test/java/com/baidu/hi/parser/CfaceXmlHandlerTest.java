/*
 * Parses a cface config with SAX into CfaceXmlHandler. It checks that every face element becomes a
 * CustomEmotion in document order, while the title element adds no entry.
 */
package com.baidu.hi.parser;

import static org.junit.Assert.assertEquals;


import com.baidu.hi.entity.CustomEmotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class CfaceXmlHandlerTest {

    @Test
    public void emotionPackageConfigListsEachFaceWithAnMd5() throws Exception {
        // The second face has the non-numeric id "x" and only an md5.
        String xml = "<cface><title name=\"pack\"/>"
                + "<face id=\"3\" name=\"smile\" type=\"gif\" md5=\"aa\" order=\"2\"/>"
                + "<face id=\"x\" md5=\"bb\"/></cface>";
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        CfaceXmlHandler handler = new CfaceXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));

        List<CustomEmotion> emotions = handler.getEmotionList();
        // Two entries, one per face. The title is not counted.
        assertEquals(2, emotions.size());
        assertEquals(3, emotions.get(0).getId());
        assertEquals("smile", emotions.get(0).getName());
        assertEquals(2, emotions.get(0).getOrder());
        // The non-numeric id "x" comes back as 0, while the md5 is still kept.
        assertEquals(0, emotions.get(1).getId());
        assertEquals("bb", emotions.get(1).getMd5());
    }
}
