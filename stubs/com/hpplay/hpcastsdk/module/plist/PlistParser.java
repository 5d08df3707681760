// Stand-in for com.hpplay.hpcastsdk.module.plist.PlistParser, of the screen-cast SDK: reads a
// property list, binary (bplist00) or XML.
package com.hpplay.hpcastsdk.module.plist;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlistParser {
    public static PlistObject parse(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (bytes.length >= 8 && new String(bytes, 0, 6, "US-ASCII").equals("bplist")) {
            return BinaryPlist.read(bytes);
        }
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new ByteArrayInputStream(bytes), null);
            int ev = p.next();
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG && !"plist".equals(p.getName())) {
                    return readValue(p);
                }
                ev = p.next();
            }
            return null;
        } catch (XmlPullParserException e) {
            throw new IOException("not a property list", e);
        }
    }

    /** Reads the value whose start tag the parser is on, leaving it on the end tag. */
    private static PlistObject readValue(XmlPullParser p) throws XmlPullParserException, IOException {
        String tag = p.getName();
        switch (tag) {
            case "dict": {
                PlistDictionary d = new PlistDictionary();
                String key = null;
                while (p.nextTag() == XmlPullParser.START_TAG) {
                    if ("key".equals(p.getName())) {
                        key = p.nextText();
                    } else {
                        d.put(key, readValue(p));
                    }
                }
                return d;
            }
            case "array": {
                List<PlistObject> items = new ArrayList<>();
                while (p.nextTag() == XmlPullParser.START_TAG) {
                    items.add(readValue(p));
                }
                return new PlistArray(items.toArray(new PlistObject[0]));
            }
            case "true":
            case "false":
                p.nextTag();
                return new PlistBoolean("true".equals(tag));
            case "integer":
                return new PlistNumber(Long.parseLong(p.nextText().trim()));
            case "real":
                return new PlistNumber(Double.parseDouble(p.nextText().trim()));
            case "data":
                return new PlistData(Base64.decode(p.nextText().trim(), Base64.DEFAULT));
            default:
                return new PlistString(p.nextText());
        }
    }
}
