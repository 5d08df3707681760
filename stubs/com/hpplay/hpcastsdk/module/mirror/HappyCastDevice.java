// Stand-in for com.hpplay.hpcastsdk.module.mirror.HappyCastDevice, of the screen-cast SDK: what
// is known of one cast receiver and of the cast to it (addresses, ports, codes, requested and real
// picture sizes, the event listener), as the SDK's classes set it.
package com.hpplay.hpcastsdk.module.mirror;

import android.content.Context;
import android.util.DisplayMetrics;

import com.hpplay.hpcastsdk.controler.mirror.IHappyCastEventListener;
import com.hpplay.hpcastsdk.utils.mirror.ScreenAuthUtils;

public class HappyCastDevice {
    private String deviceName;
    private String remoteIPAddress;
    private int realWitdh;
    private int realHeight;
    private String pinCode;
    private int state;
    private int raopServicePort;
    private int mirrorServicePort;
    private String cityName;
    private String areaName;
    private int requestWidth;
    private int requestHeight;
    private int requestFrameRate;
    private int requestBitRate;
    private int remotePort;
    private int lelinkPort;
    private String extendStr;
    private String domain;
    private String deviceMacAddress;
    private int airplayPort;
    private String screenCode;
    private int mapServerListenPort;
    private String mapServerIPAddress;
    private String mac;
    private String happyLinkName;
    private long deviceID;
    private String deviceHexID;
    private String userID;
    private int reverseControlListenPort;
    private int receiverWidth;
    private int receiverHeight;
    private int iframeinterval;
    private boolean bRequireSmoothFlag;
    private boolean streamEncryptFlag;
    private IHappyCastEventListener happyCastEventListener;
    private Context context;
    private final ScreenAuthUtils screenAuthUtils = new ScreenAuthUtils();

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getRemoteIPAddress() {
        return remoteIPAddress;
    }

    public void setRemoteIPAddress(String remoteIPAddress) {
        this.remoteIPAddress = remoteIPAddress;
    }

    public int getRealWitdh() {
        return realWitdh;
    }

    public void setRealWitdh(int realWitdh) {
        this.realWitdh = realWitdh;
    }

    public int getRealHeight() {
        return realHeight;
    }

    public void setRealHeight(int realHeight) {
        this.realHeight = realHeight;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRaopServicePort() {
        return raopServicePort;
    }

    public void setRaopServicePort(int raopServicePort) {
        this.raopServicePort = raopServicePort;
    }

    public int getMirrorServicePort() {
        return mirrorServicePort;
    }

    public void setMirrorServicePort(int mirrorServicePort) {
        this.mirrorServicePort = mirrorServicePort;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getRequestWidth() {
        return requestWidth;
    }

    public void setRequestWidth(int requestWidth) {
        this.requestWidth = requestWidth;
    }

    public int getRequestHeight() {
        return requestHeight;
    }

    public void setRequestHeight(int requestHeight) {
        this.requestHeight = requestHeight;
    }

    public int getRequestFrameRate() {
        return requestFrameRate;
    }

    public void setRequestFrameRate(int requestFrameRate) {
        this.requestFrameRate = requestFrameRate;
    }

    public int getRequestBitRate() {
        return requestBitRate;
    }

    public void setRequestBitRate(int requestBitRate) {
        this.requestBitRate = requestBitRate;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getLelinkPort() {
        return lelinkPort;
    }

    public void setLelinkPort(int lelinkPort) {
        this.lelinkPort = lelinkPort;
    }

    public String getExtendStr() {
        return extendStr;
    }

    public void setExtendStr(String extendStr) {
        this.extendStr = extendStr;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public int getAirplayPort() {
        return airplayPort;
    }

    public void setAirplayPort(int airplayPort) {
        this.airplayPort = airplayPort;
    }

    public String getScreenCode() {
        return screenCode;
    }

    public void setScreenCode(String screenCode) {
        this.screenCode = screenCode;
    }

    public int getMapServerListenPort() {
        return mapServerListenPort;
    }

    public void setMapServerListenPort(int mapServerListenPort) {
        this.mapServerListenPort = mapServerListenPort;
    }

    public String getMapServerIPAddress() {
        return mapServerIPAddress;
    }

    public void setMapServerIPAddress(String mapServerIPAddress) {
        this.mapServerIPAddress = mapServerIPAddress;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHappyLinkName() {
        return happyLinkName;
    }

    public void setHappyLinkName(String happyLinkName) {
        this.happyLinkName = happyLinkName;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceHexID() {
        return deviceHexID;
    }

    public void setDeviceHexID(String deviceHexID) {
        this.deviceHexID = deviceHexID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getReverseControlListenPort() {
        return reverseControlListenPort;
    }

    public void setReverseControlListenPort(int reverseControlListenPort) {
        this.reverseControlListenPort = reverseControlListenPort;
    }

    public int getReceiverWidth() {
        return receiverWidth;
    }

    public void setReceiverWidth(int receiverWidth) {
        this.receiverWidth = receiverWidth;
    }

    public int getReceiverHeight() {
        return receiverHeight;
    }

    public void setReceiverHeight(int receiverHeight) {
        this.receiverHeight = receiverHeight;
    }

    public int getIFRAME_INTERVAL() {
        return iframeinterval;
    }

    public void setIFRAME_INTERVAL(int iframeinterval) {
        this.iframeinterval = iframeinterval;
    }

    public boolean isbRequireSmoothFlag() {
        return bRequireSmoothFlag;
    }

    public void setbRequireSmoothFlag(boolean bRequireSmoothFlag) {
        this.bRequireSmoothFlag = bRequireSmoothFlag;
    }

    public boolean isStreamEncryptedFlag() {
        return streamEncryptFlag;
    }

    public void setStreamEncryptFlag(boolean streamEncryptFlag) {
        this.streamEncryptFlag = streamEncryptFlag;
    }

    public IHappyCastEventListener getHappyCastEventListener() {
        return happyCastEventListener;
    }

    public void setHappyCastEventListener(IHappyCastEventListener listener) {
        this.happyCastEventListener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The screen density of the context's display; the default density without a context. */
    public int getScreenDPI() {
        if (context == null) {
            return DisplayMetrics.DENSITY_DEFAULT;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public ScreenAuthUtils getScreenAuthUtils() {
        return screenAuthUtils;
    }

    @Override
    public String toString() {
        return "HappyCastDevice{" + deviceName + " " + remoteIPAddress + " pin=" + pinCode + " state=" + state + "}";
    }
}
