/*
 * Wraps a base response, carrying over its start-line fields, decoded XML body and log id. create
 * binds a pull parser to the XML and closes the reader without reading any element.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PersonInfoUpdateResponse extends BaseResponse {

    @Override
    public String toString() {
        // Unlike the base toString, this leaves out the header map and prints the XML with its
        // line breaks.
        return "PersonInfoUpdateResponse [superCommand=" + superCommand
                + ", command=" + command + ", type=" + type + ", version="
                + version + ", seq=" + seq + ", contentLength="
                + contentLength + ", contentType=" + contentType + ", code="
                + code + ", xml=" + xml + "]";
    }

    public PersonInfoUpdateResponse(BaseResponse base) {
        super(base);
        this.xml = base.getXml();
        this.setLogId(base.getLogId());
        if (this.xml != null) {
            this.create();
        }
    }

    private void create() {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader stringReader = new StringReader(this.xml);
        try {
            parser.setInput(stringReader);
        } catch (final XmlPullParserException e) {
            // A setInput failure is logged, and the finally block closes the reader either way.
            LogUtil.e("LoginResponse", "", e);
            return;
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

}
