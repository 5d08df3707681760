/*
 * Reads a list of numeric ids from a response's XML. A both_list element starts the list, and each
 * following list element contributes ids from its comma-separated id_list attribute. getData
 * returns null when no both_list element was seen.
 */
package com.baidu.hi.bean.response;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryBothListResponse extends BaseResponse {

    private static final String TAG = "QueryBothListResponse";
    /**
     * Null until a both_list start tag appears, and each such tag replaces it with a fresh empty
     * list.
     */
    private List<Long> data;

    public QueryBothListResponse(BaseResponse response) {
        super(response);
        this.xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    /**
     * Returns early on empty XML. Parse errors are logged, and the ids read before the error are
     * kept.
     */
    private void create() {
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("both_list".equals(parser.getName())) {
                            data = new ArrayList<>();
                        } else if ("list".equals(parser.getName())) {
                            // A list element that comes before any both_list stops parsing at
                            // once; the finally block still closes the reader.
                            if (data == null) {
                                return;
                            }
                            String s = parser.getAttributeValue(null, "id_list");
                            if (!TextUtils.isEmpty(s)) {
                                // Empty and non-digit tokens are dropped, so id_list "12,,a3,45"
                                // adds 12 and 45.
                                String[] arrays = s.split(",");
                                for (String b : arrays) {
                                    if (!TextUtils.isEmpty(b) && TextUtils.isDigitsOnly(b)) {
                                        data.add(Long.parseLong(b));
                                    }
                                }
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    @Nullable
    public List<Long> getData() {
        return data;
    }
}
