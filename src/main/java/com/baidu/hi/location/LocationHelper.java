/*
 * Wraps a location SDK LocationClient in a process-wide singleton. requestLocation recreates the
 * client, applies fixed options, adds a one-shot callback and starts locating. LocationReceiver
 * sorts each result by its loc type. Types 61, 65, 66, 68 and 161 count as success:
 * fillLocationData stores the fix and builds a readable summary, then notifySuccess informs
 * persistent and one-shot callbacks and clears the one-shot list. Every other type goes to
 * notifyFailed, which informs and clears both lists and stops the client. After a success the
 * client is stopped only once no callbacks remain.
 */
package com.baidu.hi.location;

import android.content.Context;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

public class LocationHelper {

    /**
     * Volatile so double-checked locking in getInstance publishes a fully constructed helper.
     */
    private static volatile LocationHelper instance;

    /**
     * log标识
     */
    private static final String TAG = LocationHelper.class.getSimpleName();
    private NotifyListener notifyListener = null;
    // 定位相关
    //定位SDK的核心类
    private LocationClient locationClient = null;
    //定位结果监听函数
    private LocationReceiver locationReceiver = new LocationReceiver();
    /**
     * Readable summary of the latest successful fix, rebuilt by fillLocationData each time.
     */
    private String locationInfo = null;
    //方向
    private float direction;
    //经纬度
    private double mLatitude;
    /**
     * Latitude and longitude of the latest successful fix; they keep their old values after a
     * failure.
     */
    private double mLongitude;
    //定位类型
    private int locType;
    //省份
    private String mProvince = null;
    //城市
    private String mCity = null;
    //区县
    private String mDistrict = null;
    //地址信息
    private String mAddress = null;
    //定位完成的Callback结果
    private ArrayList<LocationCallback> registrants = new ArrayList<LocationCallback>();
    //定位完成的Callback缓存，回调完清空
    private ArrayList<LocationCallback> temporaryRegistrants = new ArrayList<LocationCallback>();

    /**
     * This lock guards temporaryRegistrants: the add in registerTemporary and the notify-and-clear.
     */
    private Object mObject = new Object();
    /**
     * Application context, so the singleton keeps no Activity alive; it is used for string
     * resources and for the client created in requestLocation.
     */
    private Context mContext;

    /**
     * Only the first caller's context is used; later calls ignore their argument.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }

    private LocationHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 百度地图初始化
     */
    public void init(Context context) {
        LogUtil.d(TAG, "LBS::init");
        // The previous client is stopped before being replaced so that it stops delivering
        // results; the same receiver is registered on the new one.
        if (locationClient != null) {
            locationClient.stop();
        }
        //声明LoationClient类
        locationClient = new LocationClient(context);
        //注册监听函数
        locationClient.registerLocationListener(locationReceiver);
    }

    /**
     * 注册定位完成Callback，回调后clear
     */
    public void registerTemporary(LocationCallback locationCallback) {
        LogUtil.d(TAG, "LBS::registerForLocationChangedTemporary");

        // Locked so an add cannot interleave with the notify-and-clear loops in notifySuccess and
        // notifyFailed.
        synchronized (mObject) {
            temporaryRegistrants.add(locationCallback);
        }
    }

    /**
     * Does nothing unless index is one of the success types, so results arrive here only through
     * the matching branches of LocationReceiver.
     */
    private void notifySuccess(int index, BDLocation data) {
        LogUtil.d(TAG, "LBS::notifyRegistrantsSuccessed " + index
                + " Longitude: " + data.getLongitude()
                + " Latitude: " + data.getLatitude());
        if (index == 61 || index == 65 || index == 66
                || index == 68 || index == 161) {
            // Persistent callbacks are notified outside the lock and stay registered; only the
            // one-shot list is cleared.
            for (int i = 0; i < registrants.size(); i++) {
                registrants.get(i).onSuccessLocation(data);
            }
            synchronized (mObject) {
                for (int i = 0; i < temporaryRegistrants.size(); i++) {
                    temporaryRegistrants.get(i).onSuccessLocation(data);
                }
                temporaryRegistrants.clear();
            }
            LogUtil.d(TAG, "LBS::notifyRegistrantsSuccessed "
                    + registrants.size() + "|" + temporaryRegistrants.size());
            // The one-shot list was just cleared, so whether the client stops depends only on the
            // persistent list being empty.
            if (registrants.size() == 0 && temporaryRegistrants.size() == 0) {
                stop();
            }
        }
    }

    /**
     * Unlike success, failure clears the persistent callbacks too and always stops the client.
     */
    private void notifyFailed(int index) {
        LogUtil.d(TAG, "LBS::notifyRegistrantsFailed " + index);
        for (int i = 0; i < registrants.size(); i++) {
            registrants.get(i).onFailLocation(index);
        }
        registrants.clear();
        synchronized (mObject) {
            for (int i = 0; i < temporaryRegistrants.size(); i++) {
                temporaryRegistrants.get(i).onFailLocation(index);
            }
            temporaryRegistrants.clear();
        }
        LogUtil.d(TAG, "LBS::notifyRegistrantsFailed "
                + registrants.size() + "|" + temporaryRegistrants.size());
        stop();
    }

    /**
     * 设置相关参数
     */
    public void configureOption() {
        //声明LocationClientOption对象
        LocationClientOption option = new LocationClientOption();
        //设置返回定位结果包含地址信息
        option.setIsNeedAddress(true);
        //设置定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设定定位的间隔时间
        option.setScanSpan(5 * 1000);
        //设置是否使用 Gps
        option.setOpenGps(true);
        //设置是否发起GPS定位通知
        option.setLocationNotify(false);
        //设置 LocationClientOption 的 IgnoreKillProcess 项
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        //设置坐标类型
        option.setCoorType("bd09ll");
        // A 10 s time-out with the 5 s scan span set above means the client keeps reporting until
        // stop is called; notifySuccess stops it once no callback is left, so a one-shot request
        // gets one fix.
        option.setTimeOut(10 * 1000);
        //设置locationClientOption
        locationClient.setLocOption(option);
    }

    /**
     * The order is required: init creates the client that configureOption and start use, and the
     * callback is registered before start so the first result finds it. A null callback does
     * nothing. Each call replaces the client, and callbacks still waiting from an earlier call
     * receive the new client's result.
     */
    public void requestLocation(LocationCallback callBack) {
        if (callBack != null) {
            init(mContext);
            configureOption();
            registerTemporary(callBack);
            start();
        }
    }

    /**
     * 百度地图定位开始
     */
    public void start() {
        LogUtil.d(TAG, "LBS::start");
        // Requires init to have run; before that locationClient is null.
        locationClient.start();
    }

    /**
     * 百度地图定位结束
     */
    public void stop() {
        LogUtil.d(TAG, "LBS::stop");
        locationClient.stop();
    }

    /**
     * 实现定位SDK接口BDLocationListener来处理定位结果
     */
    private class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null location is only logged, so pending callbacks keep waiting for a later
            // result.
            if (location == null) {
                LogUtil.e(TAG, "LBS::onReceiveLocation location is null.");
            } else {
                LogUtil.d(TAG, "LBS::onReceiveLocation BDLocation = " + location.toString());
                // A local variable that hides the field of the same name; the field is set in
                // fillLocationData.
                int locType = location.getLocType();
                LogUtil.d(TAG, "LBS::onReceiveLocation type: " + locType);
                switch (locType) {
                    case 61:
                        //GPS定位成功
                        fillLocationData(location);
                        notifySuccess(61, location);
                        break;
                    case 62:
                        //定位失败,请求数据无效
                        notifyFailed(62);
                        break;
                    case 63:
                        //定位失败,网络错误
                        notifyFailed(63);
                        break;
                    case 65:
                        //缓存定位成功
                        fillLocationData(location);
                        notifySuccess(65, location);
                        break;
                    case 66:
                        //离线定位成功
                        fillLocationData(location);
                        notifySuccess(66, location);
                        break;
                    case 67:
                        //离线定位失败
                        notifyFailed(67);
                        break;
                    case 68:
                        //网络断开时的离线定位
                        fillLocationData(location);
                        notifySuccess(68, location);
                        break;
                    case 161:
                        //网络定位成功
                        fillLocationData(location);
                        notifySuccess(161, location);
                        break;
                    default:
                        //162~167为服务器错误
                        if (locType >= 162 && locType <= 167) {
                            notifyFailed(162);
                        } else {
                            notifyFailed(locType);
                        }
                        break;
                }
            }
        }
    }

    /**
     * 获取定位信息
     */
    public void fillLocationData(BDLocation location) {
        // Overwrites all stored fields with this fix; province, city, district and address may be
        // whatever the SDK returns when no address is available.
        locType = location.getLocType();
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mProvince = location.getProvince();
        mCity = location.getCity();
        mDistrict = location.getDistrict();
        mAddress = location.getAddrStr();
        direction = location.getDirection();

        StringBuilder sb = new StringBuilder();
        // Each line is a localized label followed by its value; speed and satellite count are
        // added only for type 61.
        sb.append(mContext.getString(R.string.location_time)).append(location.getTime()).append("\n");
        sb.append(mContext.getString(R.string.location_type)).append(getLocTypeDescription(locType)).append("\n");
        sb.append(mContext.getString(R.string.latitude)).append(mLatitude).append("\n");
        sb.append(mContext.getString(R.string.lontitude)).append(mLongitude).append("\n");
        sb.append(mContext.getString(R.string.radius_location)).append(location.getRadius());
        if (location.getLocType() == 61) {
            sb.append("\n");
            sb.append(mContext.getString(R.string.speed));
            sb.append(location.getSpeed());
            sb.append("\n");
            sb.append(mContext.getString(R.string.satellite_number));
            sb.append(location.getSatelliteNumber());
        } else if (location.getLocType() == 161) {
            //网络定位无附加信息
        }
        sb.append("\n");
        sb.append(mContext.getString(R.string.province)).append(mProvince).append("\n");
        sb.append(mContext.getString(R.string.city)).append(mCity).append("\n");
        sb.append(mContext.getString(R.string.district)).append(mDistrict).append("\n");
        sb.append(mContext.getString(R.string.address)).append(mAddress).append("\n");
        sb.append(mContext.getString(R.string.cell_changed));
        sb.append(location.isCellChangeFlag() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
        sb.append("\n");
        sb.append(mContext.getString(R.string.baidu_sdk_version)).append(locationClient.getVersion());

        locationInfo = sb.toString();
        LogUtil.d(TAG, "LBS::fillLocationData = " + sb.toString());
    }

    /**
     * 获取返回码的解析信息
     *
     * @param errorCode 返回码
     * @return 返回码的解析信息
     */
    public String getLocTypeDescription(int errorCode) {
        // Every branch assigns a resource string, so the empty initial value is never returned.
        String des = "";
        switch (errorCode) {
            case 61:
                des = mContext.getString(R.string.get_gps_location);
                break;
            case 62:
                des = mContext.getString(R.string.request_data_invaild);
                break;
            case 63:
                des = mContext.getString(R.string.network_invaild);
                break;
            case 65:
                des = mContext.getString(R.string.cached_location);
                break;
            case 66:
                des = mContext.getString(R.string.offline_location);
                break;
            case 67:
                des = mContext.getString(R.string.offline_location_fail);
                break;
            case 68:
                des = mContext.getString(R.string.network_disconnected_offline_location);
                break;
            case 161:
                des = mContext.getString(R.string.get_cell_location);
                break;
            default:
                // Uses the same 162 to 167 server-error range as LocationReceiver; any other
                // unknown code gets the generic unknown-error text.
                if (errorCode >= 162 && errorCode <= 167) {
                    des = mContext.getString(R.string.server_error);
                } else {
                    des = mContext.getString(R.string.unkown_error);
                }
                break;
        }
        return des;
    }

    /**
     * 实现实时位置回调监听
     */
    private class NotifyListener extends BDNotifyListener {
        //位置提醒相关代码
        @Override
        public void onNotify(BDLocation location, float distance) {
            // Calls the superclass and then only logs the location and distance.
            super.onNotify(location, distance);
            if (location == null) {
                LogUtil.e(TAG, "LBS::onNotify location is null.");
            } else {
                LogUtil.d(TAG, "LBS::onNotify BDLocation = " + location.toString() + " distance: " + distance);
            }
        }
    }

    /**
     * 定位完成的监听Callback
     */
    public interface LocationCallback {
        /**
         * 成功
         *
         * @param data 位置信息
         */
        public void onSuccessLocation(BDLocation data);

        /**
         * 失败
         *
         * @param type 错误类型
         */
        public void onFailLocation(int type);
    }

}
