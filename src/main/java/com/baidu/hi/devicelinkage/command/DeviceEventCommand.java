/*
 * Builds the device event command that carries one device event to the server as an XML body. The
 * constructor fixes the command's three protocol values and copies the entity's auth token into
 * the auth_token header. buildContent turns the entity into a single device element. getEventName
 * and getNotifyName give the "device:event" and "device:event_notify" keys that receivers register
 * for.
 */
package com.baidu.hi.devicelinkage.command;

import android.util.Xml;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * @desc   智能硬件转移设备事件命令
 */
public class DeviceEventCommand extends ProtocolCommand {

    private final DeviceEventEntity entity;

    public DeviceEventCommand(DeviceEventEntity entity) {
        super("device", "event", "2.0");
        this.entity = entity;
        putHeader("auth_token", entity.getAuthToken());
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            //---starts the device tag
            serializer.startTag(null, "device");

            //---attributes
            serializer.attribute(null, "type", String.valueOf(entity.getDeviceType().getType()));
            serializer.attribute(null, "func_id", String.valueOf(entity.getFuncId()));
            // func_type is always written as 1, whatever the entity holds.
            serializer.attribute(null, "func_type", String.valueOf(1));
            // Blank or null data leaves the data attribute out entirely rather than writing an
            // empty value.
            if (StringUtil.hasNonBlankText(entity.getData())) {
                serializer.attribute(null, "data", entity.getData());
            }

            //---end the document
            serializer.endTag(null, "device");
            serializer.endDocument();
        } catch (IOException e) {
            // On a serializer error, whatever was already written to the writer is still returned,
            // so the body may be cut short.
            LogUtil.e("DeviceEventCommand",  "", e);
        }
        return writer.toString(); //return the string version back
    }

    public static String getEventName() {
        return "device:event";
    }

    public static String getNotifyName() {
        return getEventName() + "_notify";
    }

}
