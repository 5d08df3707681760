/*
 * Turns a server device-event notification into a DeviceEventEntity: the auth token comes from the
 * base response, and the XML body fills the event fields and the function list. Parsing walks the
 * whole document once. A device element sets the event fields, and each func element adds one
 * EventFuncEntity.
 */
package com.baidu.hi.devicelinkage.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.devicelinkage.DeviceConstant;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.entity.EventFuncEntity;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * device事件通知的response
 */
public class DeviceEventNotifyResponse extends BaseResponse {
    /**
     * Always non-null. When the body is absent or fails to parse, it holds the auth token plus
     * whatever fields were read before the error.
     */
    public final DeviceEventEntity deviceEvent;
    private final List<EventFuncEntity> funcs;

    //创建实例
    public DeviceEventNotifyResponse(BaseResponse response) {
        super(response);

        // Copies the body into the inherited xml field, which create reads; with null XML, parsing
        // is skipped entirely.
        xml = response.getXml();
        deviceEvent = new DeviceEventEntity();
        deviceEvent.setAuthToken(response.getString("auth_token"));
        funcs = new ArrayList<>();
        if (xml != null) {
            create();
        }
    }

    //生成实例
    private void create() {
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
            int event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // If several device elements appear, each overwrites the same fields, so
                        // the last one wins.
                        if (pullParser.getName().equals("device")) {
                            int deviceInt = getIntAttr(pullParser, "type");
                            deviceEvent.setDeviceType(DeviceConstant.DEVICE_TYPE.value(deviceInt));

                            deviceEvent.setFuncId(getIntAttr(pullParser, "func_id"));
                            deviceEvent.setFuncType(getIntAttr(pullParser, "func_type"));
                            deviceEvent.setData(getAttrNonBlank(pullParser, "data"));
                            deviceEvent.setResCode(getIntAttr(pullParser, "res_code"));
                            deviceEvent.setResMsg(getAttrNonBlank(pullParser, "res_msg"));
                            deviceEvent.setResI18nMsg(getAttrNonBlank(pullParser, "res_i18n_msg"));
                        }

                        if (pullParser.getName().equals("func")) {
                            final EventFuncEntity entity = new EventFuncEntity();
                            entity.setFuncId(getIntAttr(pullParser, "func_id"));
                            entity.setFuncName(getAttrNonBlank(pullParser, "func_name"));
                            entity.setFuncI18nName(getAttrNonBlank(pullParser, "func_i18n_name"));
                            // The same list object is set on the event each time, so funcs grows
                            // in document order; for example, two func elements give a two-item
                            // list.
                            funcs.add(entity);
                            deviceEvent.setFuncs(funcs);
                        }
                        break;
                    default:
                }
                event = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            LogUtil.e("DeviceEventNotifyResponse", "", e);
        } catch (IOException e) {
            LogUtil.e("DeviceEventNotifyResponse", "", e);
        } finally {
            // Runs on both the success and error paths, so the reader is closed either way.
            IoUtils.closeQuietly(stringReader);
        }
    }
}
