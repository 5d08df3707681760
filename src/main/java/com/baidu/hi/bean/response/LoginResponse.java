/*
 * Wraps a login reply, copying its XML body and log id from the base response. create() attaches
 * the body to a pull parser and closes the reader. It reads no elements and sets no fields, so the
 * object carries only the base response data.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 登录回复 .
 */
public class LoginResponse extends BaseResponse {
    @Override
    public String toString() {
        return "LoginResponse [imid=" + ", =" + superCommand + ", command="
                + command + ", type=" + type + ", version=" + version
                + ", seq=" + seq + ", contentLength=" + contentLength
                + ", contentType=" + contentType + ", code=" + code + ", xml="
                + xml + "]";
    }

    public LoginResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        this.setLogId(resp.getLogId());
        if (xml != null) {
            create();
        }
    }

    private void create() {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xmlPullParser.setInput(sr);
        } catch (XmlPullParserException e) {
            LogUtil.e("LoginResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }
    }
}
