package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the four attributes of a verify element in the XML body into public fields as raw strings,
 * leaving absent attributes null. A later verify element overwrites an earlier one, and requestGid
 * is never set in this class.
 */
public class VerifyResponse extends BaseResponse {

    public String verifyUrl;
    public String verifyTime;
    public String verifyPeriod;
    public String verifyCode;
    /** The group (as text) whose request this verification answers; set by the logic that sent it. */
    public String requestGid;

    public VerifyResponse(final BaseResponse base) {
        super(base);
        // The fields are reset before parsing, so a body without a verify element leaves all four
        // null.
        this.verifyUrl = null;
        this.verifyTime = null;
        this.verifyPeriod = null;
        this.verifyCode = null;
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

            int eventType = parser.getEventType();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("verify".equals(parser.getName())) {
                            // Unlike getAttrNonBlank, getAttributeValue keeps empty and blank
                            // values as they are.
                            this.verifyUrl = parser.getAttributeValue(null, "v_url");
                            this.verifyTime = parser.getAttributeValue(null, "v_time");
                            this.verifyPeriod = parser.getAttributeValue(null, "v_period");
                            this.verifyCode = parser.getAttributeValue(null, "v_code");
                        }
                        break;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

        } catch (final XmlPullParserException | IOException e) {
            // Parse or read errors are logged, and the fields keep what was set before the error.
            LogUtil.e("VerifyResponse", "", e);
            return;
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

    @Override
    public String toString() {
        // Lists the verify fields and the start-line fields, leaves out requestGid and the header
        // map, and keeps line breaks in the XML.
        return "VerifyResponse [v_url=" + this.verifyUrl + ", v_time="
                + this.verifyTime + ", v_period=" + this.verifyPeriod
                + ", v_code=" + this.verifyCode + ", superCommand="
                + this.superCommand + ", command=" + this.command + ", type="
                + this.type + ", version=" + this.version + ", seq="
                + this.seq + ", contentLength=" + this.contentLength
                + ", contentType=" + this.contentType + ", code=" + this.code
                + ", xml=" + this.xml + "]";
    }

}
