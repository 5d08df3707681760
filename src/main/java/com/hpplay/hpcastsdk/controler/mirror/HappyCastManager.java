/*
 * Drives a screen-casting client. It gates the search, start and permission paths on a static
 * app-key check and a connected Wi-Fi link, then queries a map server over HTTPS, either for a
 * page of nearby receivers or for one receiver by its screen code, and starts mirroring to that
 * receiver. The shared mHappyCastDevice carries the local settings from setServiceIp and
 * initializeScreenShareManager into the worker threads and the capture session: map server
 * address, screen code, stream size, rate, bitrate and listener. The usual order is verifyAppkey,
 * setServiceIp, startHPOfficeCastService, then forwarding the Activity result to
 * startScreenShareResult, and finally stopHPOfficeCastService or releaseHPOfficeCastResources.
 * Most outcomes reach the caller as listener events rather than return values, because the network
 * work runs on new threads.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.hpplay.hpcastsdk.controler.mirror.https.MAPServerHTTPSUtils;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;
import com.hpplay.hpcastsdk.module.mirror.ScreenShareSession;
import com.hpplay.hpcastsdk.utils.mirror.AppSignUtils;
import com.hpplay.hpcastsdk.utils.mirror.ExecuteResultCallBack;
import com.hpplay.hpcastsdk.utils.mirror.HappyLog;
import com.hpplay.hpcastsdk.utils.mirror.NetUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own cast state; getInstance hands out a lazily created shared one, and
 * the worker threads started here read and write its fields.
 */
public class HappyCastManager
{
    /**
     * Request code passed to startActivityForResult for the capture prompt; startScreenShareResult
     * only forwards results that carry this same value (1).
     */
    private static final int SCREENSHARE_PERMISSION_REQUEST_CODE=0x01;
    private static HappyCastManager mHappyCastManagerInstance = null;
    /**
     * Static, so one successful verifyAppkey call unlocks every instance; nothing in this class
     * sets it back to false.
     */
    private static boolean bSDKAuthCheckFlag = false;
    /**
     * Set by SearchRemoteDeviceByKey, startHPOfficeCastService and initializeScreenShareManager;
     * the permission request casts it to Activity, so the context given must be an Activity for
     * that step to work.
     */
    private Context mContext = null;
    /**
     * Local-side settings shared between calls: setServiceIp stores the map server address and
     * screen code here, initializeScreenShareManager adds the target and local identity, and
     * requestScreenSharePermission adds stream size, rate and bitrate before handing it to the
     * capture session.
     */
    private HappyCastDevice mHappyCastDevice = null;
    //Helper to share screen
    private ScreenShareSession mScreenShareSessionUtils=null;
    /**
     * Filled by the search worker thread and returned as-is by getRemoteDeviceList, so callers see
     * the same list object that each new search clears and refills.
     */
    private final List<HappyCastDevice> lstRemoteDevice=new ArrayList<HappyCastDevice>();

    //The total number of nearby hardware devices on the current network.
    private int mAllCount=0;
    //Total page number.
    private int mAllPage=0;
    private final String TAG=HappyCastManager.class.getSimpleName();

    /**
     * Assigned by the start worker once the server answers with a device, and set back to null by
     * stopHPOfficeCastService; add/removeRemoteDevice only forward while it is non-null.
     */
    private LelinkControlManager mLelinkControlManager=null;

    //Remote device currently being cast to
    private HappyCastDevice mCurrCastDevice=null;

    /**
     * Both device holders start non-null so setServiceIp and the start worker can call their
     * setters before any other setup.
     */
    public HappyCastManager()
    {
        mHappyCastDevice=new HappyCastDevice();
        mCurrCastDevice=new HappyCastDevice();
    }

    /**
     * Formats each byte as two upper-case hex digits joined by colons, e.g. {0x0A,0x1B,0xFF} gives
     * "0A:1B:FF"; an empty array gives an empty string.
     */
    private String byteMacToStr(byte[] mac)
    {
        String macStrPacket="";
        for(int i=0;i<mac.length;i++)
        {
            // The separator goes before every byte except the first, which is detected by the
            // result still being empty.
            if (!macStrPacket.equals("")) {
                macStrPacket += ":";
            }
            // %X on a byte formats its unsigned value, so a byte of -1 becomes "FF" rather than a
            // sign-extended value.
            macStrPacket+=String.format("%02X",mac[i]);

        }
        return macStrPacket;
    }

    /**
     * Classifies the Wi-Fi link into codes read by both permission paths: -1001 Wi-Fi off, -1002
     * no connection info or unrecognised band, 3 phone without 5 GHz support, 1 a 2.4 GHz link, 2
     * a 5 GHz link.
     */
    @SuppressLint("NewApi")
    private int getCurConnWirelessNetworkType()
    {
        WifiManager wm=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled())
        {
            return -1001;
        }

        // The WifiInfo is null-checked here because the band test below reads its frequency.
        WifiInfo wiInfo=wm.getConnectionInfo();
        if(wiInfo==null)
        {
            HappyLog.log(TAG,"current network check failed!!");
            return -1002;
        }

        //A phone without 5GHz band support can only be on a 2.4G Wi-Fi
        if (!wm.is5GHzBandSupported()){
            HappyLog.log(TAG,"current phone only support 2.4G!!");
            return 3;
        }
        //5G does not necessarily mean it is connected to a 5G Wi-Fi.
        HappyLog.log(TAG,"current device suppport 5G device,so need to check wifi connection!!");
        // getFrequency is in MHz and only the first digit is tested: 2437 gives "2437" and code 1,
        // 5180 gives code 2, and any other leading digit gives -1002.
        String frequency=String.valueOf(wiInfo.getFrequency());
        if(frequency.startsWith("2"))
        {
            HappyLog.log(TAG,"current network: 2.4G!!");
            return 1;
        }
        else if(frequency.startsWith("5"))
        {
            HappyLog.log(TAG,"current network: 5G!!");
            return 2;
        }
        else
        {
            HappyLog.log(TAG,"current network: unknown!!");
            return -1002;
        }

    }

    /**
     * Walks every network interface and takes the hardware address of one carrying a non-loopback
     * LAN address; the loop does not stop at a match, so the last such interface in enumeration
     * order wins. Returns null when nothing matches, when that interface reports no hardware
     * address, or when enumeration throws before a match.
     */
    @SuppressLint("NewApi")
    private String getCurDeviceMacAddress()
    {
        String curDeviceMac=null;

        byte[]curDeviceMacBytes=null;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()&&NetUtils.isLanAddress(inetAddress.getHostAddress())) {
                        curDeviceMacBytes=intf.getHardwareAddress();
                    }
                }
            }

         }
         catch (Exception ex)
         {
             // Enumeration errors are only printed; any address found before the failure is still
             // used below.
             ex.printStackTrace();
        }

        if(curDeviceMacBytes!=null)
        {
            curDeviceMac=byteMacToStr(curDeviceMacBytes);
        }

        return curDeviceMac;

    }
    /**
     * Returns null without a context or with Wi-Fi off; otherwise renders WifiInfo's int address
     * as a dotted quad.
     */
    private String getCurrentDeciveIpAddress()
    {
        if(mContext==null)
        {
            return null;
        }
        WifiManager wifiSer=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo  wifiInfo=null;
        if(wifiSer.isWifiEnabled())
        {
            wifiInfo=wifiSer.getConnectionInfo();
        }
        else
        {
            return null;
        }
        int  ipAddress=wifiInfo.getIpAddress();
        String deviceIPAddress=null;
        String ipAddressStr=String.valueOf((ipAddress&0xff))+"."+
                (ipAddress >>8 &0xff)+"."+
                (ipAddress >>16 &0xff)+"."+
                (ipAddress >>24 &0xff);
        deviceIPAddress=ipAddressStr;

        return deviceIPAddress;
    }


    /**
     * Checked at the start of both worker threads; screen capture needs API level 21 (Lollipop) or
     * later, and older devices get EVENT_ERROR_UNSUPPORTED_DEVICE.
     */
    public static boolean isDeviceSupportHappyOfficeCast(){
        boolean checkStatus=false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            checkStatus=true;
        }
        return checkStatus;
    }

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static HappyCastManager getInstance()
    {
        if(null==mHappyCastManagerInstance)
        {
            mHappyCastManagerInstance=new HappyCastManager();
        }
        return mHappyCastManagerInstance;
    }


    /**
     * Chooses stream size and bitrate from the Wi-Fi band and the real screen size, and stores
     * them on mHappyCastDevice with a fixed 60 fps and key-frame interval 5. It then initialises
     * the capture session with that device and launches the system capture prompt. It always
     * returns true; the outcome arrives later through the host Activity's onActivityResult, which
     * must pass it to startScreenShareResult.
     */
    @SuppressLint("NewApi")
    private boolean requestScreenSharePermission()
    {
        // The session is created lazily and kept across stop and release, so later requests reuse
        // it.
        if(mScreenShareSessionUtils==null)
        {
            mScreenShareSessionUtils=ScreenShareSession.createInstance();
        }

        // getRealMetrics includes the system bar areas, and width and height follow the current
        // orientation.
        DisplayMetrics metrics=new DisplayMetrics();
        ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

        int phoneWidth=metrics.widthPixels;
        int phoneHeight=metrics.heightPixels;

        // Defaults used unless a branch below overrides them: 1280x720 with bitrate 3*1024*1024 =
        // 3145728.
        int videoWidth = 1280;
        int videoHeight = 720;
        int videoBitrate = 3 * 1024 * 1024;
        int videoFrameRate = 60;

        int connWirelessNetworkType=getCurConnWirelessNetworkType();
        if(1==connWirelessNetworkType)
        {
            //当前连接的2.4G网络
            if (phoneWidth > phoneHeight ? phoneWidth <= 1280 : phoneHeight <= 1280) {
                // On 2.4 GHz the native resolution is kept only when its longer side is at most
                // 1280, e.g. a 720x1280 screen streams as 720x1280, while 1080x2340 stays at
                // 1280x720.
                videoWidth=phoneWidth;
                videoHeight=phoneHeight;
            }
        }
        else if(2==connWirelessNetworkType)
        {
            //当前连接的5G网络
            if (phoneWidth > phoneHeight ? phoneWidth > 1920 : phoneHeight > 1920) {
                // On 5 GHz a longer side above 1920 is capped to 1920x1080, otherwise the native
                // size is used; 1080x2340 gives 1920x1080, and the bitrate rises to 4194304.
                videoWidth = 1920;
                videoHeight = 1080;
            } else {
                videoWidth=phoneWidth;
                videoHeight=phoneHeight;
            }

            videoBitrate=4 * 1024 * 1024;

        }
        else if(3==connWirelessNetworkType)
        {
            //当前无线网络不是5G网络，因此依然使用2.4G网络的策略
            if (phoneWidth > phoneHeight ? phoneWidth <= 1280 : phoneHeight <= 1280) {
                // Code 3 (phone without 5 GHz support) follows the same 1280 rule and keeps the
                // 3145728 bitrate.
                videoWidth=phoneWidth;
                videoHeight=phoneHeight;
            }
        }
        else
        {
            //其它非常规网络情况处理策略，使用保守的2.4G网络的策略
            if (phoneWidth > phoneHeight ? phoneWidth <= 1280 : phoneHeight <= 1280) {
                // Codes -1001 and -1002 land here: they use the 1280 size rule but the 4194304
                // bitrate.
                videoWidth=phoneWidth;
                videoHeight=phoneHeight;
            }

            videoBitrate=4 * 1024 * 1024;

        }

        // All request values are written before init below, which receives mHappyCastDevice.
        mHappyCastDevice.setRequestBitRate(videoBitrate);
        mHappyCastDevice.setRequestFrameRate(videoFrameRate);
        mHappyCastDevice.setRequestWidth(videoWidth);
        mHappyCastDevice.setRequestHeight(videoHeight);
        mHappyCastDevice.setIFRAME_INTERVAL(5);

        mScreenShareSessionUtils.init(mContext,mHappyCastDevice);
        // The capture intent is launched with SCREENSHARE_PERMISSION_REQUEST_CODE, which
        // startScreenShareResult later requires; mContext must be an Activity or the cast throws
        // ClassCastException.
        Intent captureIntent=mScreenShareSessionUtils.getProjectionManager().createScreenCaptureIntent();
        ((Activity)mContext).startActivityForResult(captureIntent,SCREENSHARE_PERMISSION_REQUEST_CODE);
        return true;
    }

    /**
     * Variant that takes stream settings from the caller and repairs invalid ones. A non-positive
     * width or height is replaced by the real screen size, a frame rate outside 1..60 (0x3C)
     * becomes 30 (0x1E), and a non-positive bitrate becomes 4194304. It leaves the key-frame
     * interval as already stored. e.g. (0,0,120,0) on a 1080x2340 screen gives 1080x2340 at 30 fps
     * with 4194304.
     */
    @SuppressLint("NewApi")
    private boolean requestScreenSharePermission(int videoWidth,int videoHeight,int videoFrameRate,int videoBitrate)
    {
        if(mScreenShareSessionUtils==null)
        {
            mScreenShareSessionUtils=ScreenShareSession.createInstance();
        }

        if((videoWidth<=0)||(videoHeight<=0))
        {
            DisplayMetrics metrics=new DisplayMetrics();
            ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            videoWidth=metrics.widthPixels;
            videoHeight=metrics.heightPixels;
        }


        if((videoFrameRate<=0)||(videoFrameRate>0x3C))
        {
            videoFrameRate=0x1E;
        }

        if((videoBitrate<=0)||(videoFrameRate<=0))
        {
            videoBitrate=4 * 1024 * 1024;
        }

        mHappyCastDevice.setRequestBitRate(videoBitrate);
        mHappyCastDevice.setRequestFrameRate(videoFrameRate);
        mHappyCastDevice.setRequestWidth(videoWidth);
        mHappyCastDevice.setRequestHeight(videoHeight);

        mScreenShareSessionUtils.init(mContext,mHappyCastDevice);
        Intent captureIntent=mScreenShareSessionUtils.getProjectionManager().createScreenCaptureIntent();
        ((Activity)mContext).startActivityForResult(captureIntent,SCREENSHARE_PERMISSION_REQUEST_CODE);
        return true;
    }


    /**
     * Derives a key from the calling app's package name with AppSignUtils.computeAppKey and
     * compares it case-insensitively to authorityStr. A match sets the static bSDKAuthCheckFlag
     * that the search, start, permission and result paths check first. A null or empty package
     * name, a null computed key or a mismatch returns false and leaves the flag as it was.
     */
    public static boolean verifyAppkey(Context context,String authorityStr)
    {
        boolean checkStatus=false;
        String appIdentifier=context.getPackageName();
        if((appIdentifier==null)||(appIdentifier.length()==0))
        {
           return checkStatus;
        }

        String appCertFp= AppSignUtils.computeAppKey(appIdentifier);
        if((appCertFp!=null)&&appCertFp.equalsIgnoreCase(authorityStr))
        {
            checkStatus=true;
            HappyCastManager.bSDKAuthCheckFlag=true;
        }

        return  checkStatus;

    }



    /**
     * Asks the map server for one page of receivers matching filterStr and reports them through
     * onUpdateRemoteDeviceList. A null context or listener returns silently; a failed key check or
     * no Wi-Fi reports an event and returns before any thread starts. The HTTPS call and parsing
     * run on a new thread, so events arrive off the caller's thread. setServiceIp must run first,
     * since the server address and port come from mHappyCastDevice.
     */
    public void SearchRemoteDeviceByKey(Context appContext,IHappyCastEventListener happyCastListener,String filterStr,int pageNo,int pageSize)
    {
        if(appContext==null)
        {
            return;
        }
        if(null==happyCastListener)
        {
            return;
        }
        mContext=appContext;
        //SDK密钥效验未通过的话，不允许使用SDK
        final IHappyCastEventListener listener=happyCastListener;
        if(!HappyCastManager.bSDKAuthCheckFlag)
        {
            if(null!=listener)
            {
                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_HAPPYCAST_SDK_AUTH_CHECK_FAILED);
            }
            return;
        }

        if(!checkCurDeviceNetWorkConnStatus())
        {
            if(null!=listener)
            {
                System.out.println("current device network can't connect with wifi!!");
                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_NETWORK_CONN_WITHOUT_WIFI);
            }
            return;
        }


        // Copied into finals so the anonymous Runnable can capture them.
        final String filterKey=filterStr;
        final int pageIndex=pageNo;
        final int pageItemSize=pageSize;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!HappyCastManager.isDeviceSupportHappyOfficeCast())
                {
                    if(null!=listener)
                    {
                        listener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_UNSUPPORTED_DEVICE);
                    }
                    return;
                }


                if(null!=listener)
                {
                    listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_SEARCH_PREPARE_BEGIN_REQSTART_ANIMATION);
                }

                // A null response ends the thread with no event from this class; any reporting for
                // that case is up to MAPServerHTTPSUtils, which was given the listener.
                MAPServerHTTPSUtils mapServerHTTPSUtils=new MAPServerHTTPSUtils(listener);
                JSONObject mapServerResponse=mapServerHTTPSUtils.getHttpsRemoteDeviceResponse(mHappyCastDevice.getMapServerIPAddress(),mHappyCastDevice.getMapServerListenPort(),filterKey,pageIndex,pageItemSize);
                if(null==mapServerResponse)
                {
                    return;
                }

                try{
                    // Status values 201-203 and 220-223 map to distinct listener events below; any
                    // other non-200 value is reported as an unknown-response error.
                    int jsonStatusCode=mapServerResponse.getInt("status");
                    if(200==jsonStatusCode)
                    {
                        // org.json's getJSONObject throws JSONException for a missing or
                        // non-object key rather than returning null, so a missing "data" ends in
                        // the catch block's format-error event.
                        JSONObject mDataJsonOb = mapServerResponse.getJSONObject("data");
                        if(null==mDataJsonOb)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_FORMAT_EXCEPTION);
                            }
                            return;
                        }
                        List<HappyCastDevice> lstDevices=new ArrayList<HappyCastDevice>();
                        JSONObject mEqInfoJsonObject = mDataJsonOb.getJSONObject("eqinfo");
                        if(null!=mEqInfoJsonObject){
                            // Both lists are cleared only once "eqinfo" is present, so the
                            // previous page stays in lstRemoteDevice until a new page starts
                            // parsing.
                            lstDevices.clear();
                            lstRemoteDevice.clear();
                            // Totals are stored for getDeviceCount and getPageCount even when the
                            // list turns out empty.
                            mAllCount=mEqInfoJsonObject.getInt("totalcount"); // 设备总数
                            mAllPage=mEqInfoJsonObject.getInt("totalPage"); //页码总数
                            // "list" is read as text and reparsed, so its value must be a JSON
                            // array or the text of one; anything else throws and reports a format
                            // error.
                            String mEqListInfoJson = mEqInfoJsonObject.getString("list");
                            JSONArray jsonArrayLst=new JSONArray(mEqListInfoJson);
                            if(jsonArrayLst!=null&&jsonArrayLst.length()>0)
                            {
                                // Each element must carry every key read below; one missing or
                                // mistyped key throws, leaving lstRemoteDevice with the devices
                                // parsed before it while onUpdateRemoteDeviceList is not called.
                                for(int idx=0;idx<jsonArrayLst.length();idx++)
                                {
                                    JSONObject  obj=jsonArrayLst.getJSONObject(idx);
                                    HappyCastDevice info=new HappyCastDevice();
                                    info.setRemoteIPAddress(obj.getString("ip"));
                                    info.setRaopServicePort(obj.getInt("raop_port"));
                                    info.setAirplayPort(obj.getInt("airplay_port"));
                                    info.setMirrorServicePort(obj.getInt("mirror_port"));
                                    info.setLelinkPort(obj.getInt("link_port"));
                                    info.setRemotePort(obj.getInt("remote_port"));
                                    info.setExtendStr(obj.getString("extendStr"));
                                    info.setDomain(obj.getString("domain"));
                                    info.setDeviceName(obj.getString("name"));
                                    info.setMac(obj.getString("mac"));
                                    info.setState(obj.getInt("state"));
                                    info.setPinCode(obj.getString("code"));
                                    info.setAreaName(obj.getString("areaname"));
                                    info.setCityName(obj.getString("cityname"));

                                    lstDevices.add(info);
                                    lstRemoteDevice.add(info);


                                    HappyLog.log(TAG,"deviceIPAddress:"+info.getRemoteIPAddress()+",deviceRaopPort:"+info.getRaopServicePort());
                                }
                            }

                            if(null!=listener)
                            {
                                // The listener receives the local list while lstRemoteDevice holds
                                // the same entries; an empty "list" still triggers the callback,
                                // with an empty list.
                                listener.onUpdateRemoteDeviceList(lstDevices);
                            }
                        }
                    }
                    else
                    {
                        //对于返回码非200情况的特殊处理

                        if(201==jsonStatusCode)
                        {
                            //从mapServer获取JSON过程中发送超时情况
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_DATA_TIMEOUT_EXCEPTION);
                            }
                            return;
                        }
                        else if(202==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_CACHE_TIMEOUT_EXCEPTION);
                            }
                            return;
                        }
                        else if(203==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_UNKNOWN_EXCEPTION);
                            }
                            return;
                        }
                        else if(220==jsonStatusCode)
                        {
                            //输入的参数数字错误
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_INPUT_PARAMETER_ERROR);
                            }
                            return;
                        }
                        else if(221==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_INPUT_SCREENCODE_ERROR);
                            }
                            return;
                        }
                        else if(222==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_AUTHED_NUMBER_IS_FULL);
                            }
                            return;
                        }
                        else if(223==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_UNAUTHED_DEVICE);
                            }
                            return;
                        }
                        else
                        {
                            //未知的返回码
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_UNKNOWN_EXCEPTION);
                            }
                            return;
                        }
                    }
                }
                catch (JSONException jsonEx)
                {
                    // Any JSONException in the try block ends here, including a missing or
                    // non-numeric "status".
                    jsonEx.printStackTrace();

                    if(null!=listener)
                    {
                        listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_FORMAT_EXCEPTION);
                    }
                    return;
                }
            }
        }).start();
    }

    /**
     * Stores the map server address, screen code, user id and smooth flag that the search and
     * start paths read. It stores nothing and returns false unless ipAddress and deviceCode are
     * non-empty, port is zero or more and userID is non-null; an empty userID is accepted. No
     * connection is made here.
     */
    public boolean setServiceIp(String ipAddress,int port,String deviceCode,String userID,boolean bSmooth)
    {
        boolean returnStatus=false;
        if((null!=ipAddress)&&(ipAddress.length()!=0)&&(null!=deviceCode)&&(deviceCode.length()!=0)&&(port>=0)&&(null!=userID))
        {
            mHappyCastDevice.setMapServerIPAddress(ipAddress);
            mHappyCastDevice.setMapServerListenPort(port);

            mHappyCastDevice.setUserID(userID);

            mHappyCastDevice.setScreenCode(deviceCode);


            mHappyCastDevice.setbRequireSmoothFlag(bSmooth);

            returnStatus=true;
        }
        return returnStatus;
    }

    /**
     * Values from the last search whose response contained "eqinfo"; 0 before any search.
     */
    public int getDeviceCount(){
        return mAllCount;
    }

    public int getPageCount(){
        return  mAllPage;
    }

    public List<HappyCastDevice> getRemoteDeviceList(){
        return lstRemoteDevice;
    }

    public int getCastState()
    {
        return 0;
    }

    public HappyCastDevice getCurrCastDevice()
    {
        return mCurrCastDevice;
    }

    /**
     * Forwards only after a start has created the control manager; true means the request was
     * passed on, and its result is delivered through callback. Returns false before a start and
     * after a stop.
     */
    public boolean addRemoteDevice(ExecuteResultCallBack callback, int castStatus, HappyCastDevice mDevice) {
        if(null!= mLelinkControlManager){
            mLelinkControlManager.addRemoteDevice(callback,castStatus, mDevice);
            return  true;
        }
        return  false;
    }

    /**
     * Follows the same forwarding rule as addRemoteDevice.
     */
    public boolean removeRemoteDevice(ExecuteResultCallBack callback, int castStatus, HappyCastDevice mDevice) {
        if(null!= mLelinkControlManager){
            mLelinkControlManager.removeRemoteDevice(callback,castStatus, mDevice);
            return  true;
        }
        return  false;
    }


    /**
     * True only when the Wi-Fi NetworkInfo reports connected, so mobile data alone counts as not
     * connected. mContext must already be set; the public callers set it before calling this.
     */
    public boolean checkCurDeviceNetWorkConnStatus()
    {
        boolean networkStatus=false;
        ConnectivityManager connectivityMgr=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni=connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(null!=ni)
        {
            networkStatus=ni.isConnected();
        }
        return networkStatus;
    }

    /**
     * Records the target receiver (address, RAOP port, name, reverse-control port, listener) and
     * the local identity (MAC in three forms, manufacturer plus model as name) on
     * mHappyCastDevice. Returns false and stores nothing when the context, address or listener is
     * missing or the RAOP port is not positive; deviceName and deviceLinkPort are not checked.
     */
    public boolean initializeScreenShareManager(Context appContext,String deviceIpAddress,int deviceRaopPort,String deviceName,
                                                int deviceLinkPort,IHappyCastEventListener listener) {
        if((null==appContext)||(null==deviceIpAddress)||(0==deviceIpAddress.length())||(deviceRaopPort<=0)||(null==listener))
        {
            return false;
        }

        mContext=appContext;
        mHappyCastDevice.setContext(appContext);
        mHappyCastDevice.setRemoteIPAddress(deviceIpAddress);
        mHappyCastDevice.setRaopServicePort(deviceRaopPort);
        mHappyCastDevice.setHappyLinkName(deviceName);
        mHappyCastDevice.setReverseControlListenPort(deviceLinkPort);
        mHappyCastDevice.setHappyCastEventListener(listener);

        // MAC lookup falls back from network interfaces to WifiInfo, then to an empty string, so
        // the parsing below never sees null.
        String deviceMac=getCurDeviceMacAddress();
        if(deviceMac==null)
        {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            deviceMac=wm.getConnectionInfo().getMacAddress();
            if(deviceMac==null)
            {
                deviceMac="";
            }
        }
        //Converted to hexadecimal mode.
        String hexMac="0x"+deviceMac.replace(":","");
        long mac = deviceMac.length()==0 ? 0 : Long.parseLong(deviceMac.replace(":",""), 16);
        String modelName = Build.MANUFACTURER + " " + Build.MODEL;
        mHappyCastDevice.setDeviceHexID(hexMac);
        mHappyCastDevice.setDeviceID(mac);
        mHappyCastDevice.setDeviceMacAddress(deviceMac);
        // setDeviceName gets the local model name, while the target's name went to
        // setHappyLinkName above.
        mHappyCastDevice.setDeviceName(modelName);


        return true;

    }

    /**
     * Checks the app key and Wi-Fi and classifies the band, then starts the capture prompt through
     * the no-argument requestScreenSharePermission, which picks size and bitrate from the band and
     * screen. A 2.4 GHz link only raises a warning event and continues; codes 2 and 3 continue
     * silently; Wi-Fi off or an unknown band reports an error and returns false. True means the
     * prompt was launched, not that capture was granted.
     */
    public boolean reqScreenSharePermission(int w,int h,int f,int b)
    {
        // The listener comes from mHappyCastDevice, so initializeScreenShareManager must have run
        // for events to be delivered; with none set, failures show only in the return value.
        final IHappyCastEventListener listener=mHappyCastDevice.getHappyCastEventListener();
        if(!HappyCastManager.bSDKAuthCheckFlag)
        {
            if(null!=listener)
            {
                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_HAPPYCAST_SDK_AUTH_CHECK_FAILED);
            }
            return false;
        }



        if(!checkCurDeviceNetWorkConnStatus())
        {
            if(null!=listener)
            {
                listener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_NETWORKCONN_CHECK_FAILED);
            }
            return false;
        }

        int connWirelessNetworkType=getCurConnWirelessNetworkType();
        if(1==connWirelessNetworkType)
        {
            //当前为2.4G网络，给出警告信息
            if(null!=listener)
            {
                listener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_WARN_NETWORK_SHOULD_CONN_5G);
            }
        }
        else if((2==connWirelessNetworkType)||(3==connWirelessNetworkType))
        {
            //nothing to do
        }
        else
        {
            //根本没有处于5G网络或2.4G网络的环境中
            if(null!=listener)
            {
                listener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_NETWORK_CONN_WITHOUT_WIFI);
            }
            return false;
        }

        boolean startFlag=requestScreenSharePermission();
        if(startFlag)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Must receive the host Activity's onActivityResult arguments after a permission request.
     * Request code 1 with RESULT_OK is passed to the capture session and returns true. Any other
     * pair, such as the user cancelling, reports EVENT_ERROR_SCREEN_SHARE_PERMISSION_DENY and
     * returns false. With no session yet it returns false without an event. Synchronized on this
     * instance.
     */
    public synchronized boolean startScreenShareResult(int reqCode,int resultCode,Intent data)
    {
        final IHappyCastEventListener listener=mHappyCastDevice.getHappyCastEventListener();
        if(!HappyCastManager.bSDKAuthCheckFlag)
        {
            if(null!=listener)
            {
                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_HAPPYCAST_SDK_AUTH_CHECK_FAILED);
            }
            return false;
        }
        if(SCREENSHARE_PERMISSION_REQUEST_CODE == reqCode && resultCode == Activity.RESULT_OK) {
            if (mScreenShareSessionUtils!=null) {
                mScreenShareSessionUtils.onActivityResult(reqCode, resultCode, data);
                return true;
            }
            else
            {
                return false;
            }
        }else {
            if(null!=listener)
            {
                listener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_SCREEN_SHARE_PERMISSION_DENY);
            }
            return false;
        }
    }

    /**
     *
     * @param appContext 应用上下文
     * @param happyCastEventListener 闪播服务事件回调接口
     */

    public boolean startHPOfficeCastService(Context appContext, IHappyCastEventListener happyCastEventListener)
    {
        // Returns false only for a null argument or a failed key or Wi-Fi check; true means the
        // worker thread was started, and everything after that, including the server lookup and
        // the capture prompt, is reported through the listener.
        if((null==appContext)||(null==happyCastEventListener))
        {
            return false;
        }

        mContext=appContext;

        //SDK密钥效验未通过的话，不允许使用SDK服务
        final IHappyCastEventListener listener=happyCastEventListener;
        if(!HappyCastManager.bSDKAuthCheckFlag)
        {
            if(null!=listener)
            {
                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_HAPPYCAST_SDK_AUTH_CHECK_FAILED);
            }
            return false;
        }

        if(!checkCurDeviceNetWorkConnStatus())
        {
            if(null!=listener)
            {
                System.out.println("current device network can't connect with wifi!!");
                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_NETWORK_CONN_WITHOUT_WIFI);
            }
            return false;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!HappyCastManager.isDeviceSupportHappyOfficeCast())
                {
                    if(null!=listener)
                    {
                        listener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_UNSUPPORTED_DEVICE);
                    }
                    return;
                }



                if(null!=listener)
                {
                    listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_STREAM_PREPARE_BEGIN_REQSTART_ANIMATION);
                }

                MAPServerHTTPSUtils mapServerHTTPSUtils=new MAPServerHTTPSUtils(listener);
                // Looks the receiver up by the screen code stored by setServiceIp, at the map
                // server address from the same call.
                JSONObject mapServerResponse=mapServerHTTPSUtils.getHttpsUrlConnectionResponse(mHappyCastDevice.getMapServerIPAddress(),mHappyCastDevice.getMapServerListenPort(),mHappyCastDevice.getScreenCode());
                if(null==mapServerResponse)
                {
                    return;
                }

                try{
                    int jsonStatusCode=mapServerResponse.getInt("status");
                    if(200==jsonStatusCode)
                    {
                        JSONObject mDataJsonOb = mapServerResponse.getJSONObject("data");
                        System.out.println("mDataJsonOb="+mDataJsonOb.toString());
                        if(null==mDataJsonOb)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_FORMAT_EXCEPTION);
                            }
                            return;
                        }
                        // These nine keys are required, and a missing one throws into the
                        // format-error event; airplay_port, link_port and extendStr below are
                        // optional.
                        String deviceIPAddress=mDataJsonOb.getString("ip");
                        int deviceRaopPort=mDataJsonOb.getInt("raop_port");
                        int deviceMirrorPort=mDataJsonOb.getInt("mirror_port");
                        int deviceRemotePort=mDataJsonOb.getInt("remote_port");
                        String deviceDomainName=mDataJsonOb.getString("domain");
                        String deviceMacAddress=mDataJsonOb.getString("mac");
                        String deviceName=mDataJsonOb.getString("name");
                        String deviceAreaName=mDataJsonOb.getString("areaname");
                        String deviceCityName=mDataJsonOb.getString("cityname");


                        // mCurrCastDevice is null after stopHPOfficeCastService, so a restart
                        // creates a fresh holder here.
                        HappyCastDevice currCastDevice=mCurrCastDevice;
                        if(null==currCastDevice)
                        {
                            currCastDevice=new HappyCastDevice();
                            mCurrCastDevice=currCastDevice;
                        }

                        currCastDevice.setRemoteIPAddress(deviceIPAddress);
                        currCastDevice.setRaopServicePort(deviceRaopPort);
                        currCastDevice.setMirrorServicePort(deviceMirrorPort);
                        currCastDevice.setRemotePort(deviceRemotePort);
                        currCastDevice.setDomain(deviceDomainName);
                        currCastDevice.setDeviceMacAddress(deviceMacAddress);
                        currCastDevice.setDeviceName(deviceName);
                        currCastDevice.setAreaName(deviceAreaName);
                        currCastDevice.setCityName(deviceCityName);
                        // The pin code recorded is the screen code this lookup used.
                        currCastDevice.setPinCode(mHappyCastDevice.getScreenCode());


                        int deviceAirplayPort=0;
                        if(mDataJsonOb.has("airplay_port"))
                        {
                            deviceAirplayPort=mDataJsonOb.getInt("airplay_port");
                            currCastDevice.setAirplayPort(deviceAirplayPort);
                        }

                        // Without link_port the port stays 0, and that 0 is still passed to
                        // createLelinkControlSocket below.
                        int deviceLinkPort=0;
                        if(mDataJsonOb.has("link_port"))
                        {
                            deviceLinkPort=mDataJsonOb.getInt("link_port");
                            currCastDevice.setLelinkPort(deviceLinkPort);
                        }

                        String deviceExtendStr=null;
                        if(mDataJsonOb.has("extendStr"))
                        {
                            deviceExtendStr=mDataJsonOb.getString("extendStr");
                            currCastDevice.setExtendStr(deviceExtendStr);
                        }

                        HappyLog.log(TAG,"DeviceName:"+currCastDevice.getDeviceName()+",ip="+currCastDevice.getRemoteIPAddress());
                        HappyLog.log(TAG,"mac="+currCastDevice.getDeviceMacAddress()+",pincode="+currCastDevice.getPinCode());
                        HappyLog.log(TAG,"deviceIPAddress:"+deviceIPAddress+",deviceRaopPort:"+deviceRaopPort);
                        HappyLog.log(TAG,"deviceMirrorPort:"+deviceMirrorPort+",deviceRemotePort:"+deviceRemotePort+",deviceDomainName:"+deviceDomainName);
                        HappyLog.log(TAG,"deviceAirplayPort:"+deviceAirplayPort+",deviceLinkPort:"+deviceLinkPort+",deviceExtendStr:"+deviceExtendStr);


                        //Start the monitoring service for mirror
                        MirrorPortListener mirrorPortController= MirrorPortListener.getInstance();
                        // The mirror listener starts before the screen-share setup because its
                        // returned port is passed on as the reverse-control port in
                        // initializeScreenShareManager.
                        int portListener=mirrorPortController.startListening(listener);
                        mirrorPortController.startOccupyListener();

                        // Kept in the field so add/removeRemoteDevice can forward to it and
                        // stopHPOfficeCastService can stop it.
                        mLelinkControlManager =LelinkControlManager.getInstance();
                        mLelinkControlManager.createLelinkControlSocket(deviceIPAddress,deviceLinkPort,listener);
                        mLelinkControlManager.startListenLelinkControlConnection();

                        // appContext is captured from the enclosing call; the server's address and
                        // RAOP port, a fixed display name and the listening port are recorded
                        // before the permission request, which reads the listener set here.
                        HappyCastManager.this.initializeScreenShareManager(appContext, deviceIPAddress, deviceRaopPort, "乐投P7", portListener, listener);
                        // Called on this worker thread, so startActivityForResult for the capture
                        // prompt is issued from it as well.
                        boolean requestMirrorPermission=HappyCastManager.this.reqScreenSharePermission(1920, 1080, 60,4*1024*1024);
                        if(requestMirrorPermission)
                        {
                            HappyLog.log(TAG,"开始请求申请投屏共享权限!!");
                        }

                    }
                    else
                    {
                        //对于返回码非200情况的特殊处理

                        if(201==jsonStatusCode)
                        {
                            //从mapServer获取JSON过程中发送超时情况
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_DATA_TIMEOUT_EXCEPTION);
                            }
                            return;
                        }
                        else if(202==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_CACHE_TIMEOUT_EXCEPTION);
                            }
                            return;
                        }
                        else if(203==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_UNKNOWN_EXCEPTION);
                            }
                            return;
                        }
                        else if(220==jsonStatusCode)
                        {
                            //输入的参数数字错误
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_INPUT_PARAMETER_ERROR);
                            }
                            return;
                        }
                        else if(221==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_INPUT_SCREENCODE_ERROR);
                            }
                            return;
                        }
                        else if(222==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_AUTHED_NUMBER_IS_FULL);
                            }
                            return;
                        }
                        else if(223==jsonStatusCode)
                        {
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_UNAUTHED_DEVICE);
                            }
                            return;
                        }
                        else
                        {
                            //未知的返回码
                            if(null!=listener)
                            {
                                listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_UNKNOWN_EXCEPTION);
                            }
                            return;
                        }
                    }
                }
                catch (JSONException jsonEx)
                {
                    jsonEx.printStackTrace();

                    if(null!=listener)
                    {
                        listener.onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_RESPONSE_JSON_FORMAT_EXCEPTION);
                    }
                    return;
                }
            }
        }).start();

        return true;
    }

    /**
     * Clears the current receiver, stops the control connection and drops its manager so
     * add/removeRemoteDevice return false, and releases the capture session. The session object
     * itself is kept and re-initialised by the next permission request. The mirror port listener
     * is not stopped here.
     */
    public void stopHPOfficeCastService()
    {
        if(null!=mCurrCastDevice)
        {
            mCurrCastDevice=null;
        }


        if(null!= mLelinkControlManager){
            mLelinkControlManager.stopListenLelinkControlConnection();
            mLelinkControlManager =null;
        }

        if(null!=mScreenShareSessionUtils)
        {
            mScreenShareSessionUtils.release();
        }

    }

    /**
     * Stops the mirror port listener first, then runs stopHPOfficeCastService for the rest of the
     * teardown.
     */
    public void releaseHPOfficeCastResources()
    {
        //停止权限申请之后的投屏异步服务
        MirrorPortListener.getInstance().stopListening();
        //停止镜像服务本身
        stopHPOfficeCastService();

    }


}
