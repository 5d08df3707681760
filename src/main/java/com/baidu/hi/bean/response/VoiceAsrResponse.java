package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Carries a text read from the result attribute of an asr element in the XML body, along with the
 * md5 and fid headers of the base response.
 */
public class VoiceAsrResponse extends BaseResponse {

    public String md5;
    public String text;
    public long fid;

    public VoiceAsrResponse(BaseResponse base) {
        super(base);

        this.setLogId(base.getLogId());
        this.xml = base.getXml();
        // getString and getLong remove these headers from base; fid is 0 when absent or
        // unparsable.
        this.md5 = base.getString("md5");
        this.fid = base.getLong("fid");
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
                        if ("asr".equals(parser.getName())) {
                            // A blank or absent result attribute gives null text.
                            this.text = getAttrNonBlank(parser, "result");
                        } else {
                            // Every start tag other than asr is logged with the whole XML, but
                            // parsing goes on; for example, a wrapping root element is logged
                            // once.
                            LogUtil.e("VoiceAsrReponse", "asr protocol format error: " + this.xml);
                        }
                        break;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

        } catch (final XmlPullParserException | IOException e) {
            LogUtil.e("VoiceAsrReponse", "", e);
            return;
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
