/*
 * Carries one device event in both directions. The same object describes the function the device
 * asks to run (type, function id and data). Once filled from a reply, it also holds the result
 * code and messages, plus any function list the device reports. It is plain mutable state with no
 * checks, and toString builds a one-line log form of the main fields.
 */
package com.baidu.hi.devicelinkage.entity;

import com.baidu.hi.devicelinkage.DeviceConstant;

import java.util.List;

/**
 * 设备事件实体。
 */
public class DeviceEventEntity {

    //认证 token。
    private String authToken;

    //设备类型。
    private DeviceConstant.DEVICE_TYPE deviceType;

    //功能类型。
    private int funcType;

    //功能Id，标识设备功能列表中功能Id
    private int funcId;

    //功能参数。
    private String data;

    //事件执行结果，200 表示成功。
    private int resCode;

    //事件执行结果消息。
    private String resMsg = "";

    //事件执行结果本地化消息。
    private String resI18nMsg = "";

    //功能列表。
    private List<EventFuncEntity> funcs;


    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public DeviceConstant.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceConstant.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
    }

    public int getFuncType() {
        return funcType;
    }

    public void setFuncType(int funcType) {
        this.funcType = funcType;
    }

    public int getFuncId() {
        return funcId;
    }

    public void setFuncId(int funcId) {
        this.funcId = funcId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    public void setResMsg(String resMsg) {
        this.resMsg = resMsg;
    }

    /**
     * Shown instead of resMsg when the app locale is not Chinese. Like resMsg it starts as an
     * empty string, so a fresh entity reads empty text, not null, until a setter changes it.
     */
    public String getResI18nMsg() {
        return resI18nMsg;
    }

    public void setResI18nMsg(String resI18nMsg) {
        this.resI18nMsg = resI18nMsg;
    }

    /**
     * Stays null until a list is set; the notify parser sets it only when at least one func
     * element is present.
     */
    public List<EventFuncEntity> getFuncs() {
        return funcs;
    }

    public void setFuncs(List<EventFuncEntity> funcs) {
        this.funcs = funcs;
    }

    @Override
    public String toString() {
        // Used for the debug logs written when an event is sent or received; the text covers
        // authToken, deviceType, funcId, data, resCode and resMsg.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("authToken--> ").append(authToken).
                append(" deviceType--> ").append(deviceType)
                .append(" funcId--> ").append(funcId)
                .append(" data--> ").append(data)
                .append(" rescode--> ").append(resCode)
                .append(" resMsg--> ").append(resMsg);

        return stringBuilder.toString();
    }
}
