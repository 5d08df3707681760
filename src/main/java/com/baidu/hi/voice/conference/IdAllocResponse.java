/*
 * Parses an id_alloc reply into a map from phone number to PhoneUser, with one entry per <phone>
 * element. The map is filled only when the reply code is 200 and a body is present.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.PhoneUser;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IdAllocResponse extends BaseResponse {
    /**
     * Keyed by the value attribute, so a repeated phone value overwrites the earlier entry. The
     * map is null when the code is not 200 or there is no body.
     */
    public Map<String, PhoneUser> phoneMap;
    public IdAllocResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        if(code == 200){
            phoneMap = new HashMap<>();
            XmlPullParser parser = Xml.newPullParser();
            StringReader stringReader = new StringReader(xml);
            try {
                parser.setInput(stringReader);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if("phone".equals(tag)){
                                PhoneUser user = new PhoneUser();
                                String phone = getAttrNonBlank(parser,"value");
                                // The id attribute is parsed with Long.parseLong. A
                                // NumberFormatException is not among the caught exceptions below,
                                // so it leaves the constructor.
                                user.setUid(Long.parseLong(getAttrNonBlank(parser,"id")));
                                user.setName(getAttrNonBlank(parser,"name"));
                                user.setFlag(getIntAttr(parser,"flag"));
                                user.setWholeValue(getAttrNonBlank(parser,"whole_value"));
                                phoneMap.put(phone,user);
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("MultimediaIdAllocResponse", "", e);
            } finally {
                IoUtils.closeQuietly(stringReader);
            }
        }
    }

}
