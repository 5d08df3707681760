/*
 * Tracks whether the device's current connection counts as free data by asking a remote identity
 * service and caching the answer. scheduleQuery hands queryRunnable to the thread pool only when
 * NetworkUtil.getWifiFlag returns "1"; otherwise it clears the status at once. The runnable stamps
 * lastQueryTime, picks the carrier from the IMSI and starts an asynchronous GET. Its QueryCallback
 * keeps that stamp, so only the newest reply reaches handleResponse. Replies update the in-memory
 * flag, notify InCallPresenter and the UI, and are saved to preferences as "ip_userKey_flag"; the
 * constructor reads that record back when its IP matches the current client IP.
 */
package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.DeviceInfo.Cuid;
import com.baidu.hi.utils.DeviceInfo.Imsi;
import com.baidu.hi.utils.DeviceInfo.IpAddress;
import com.baidu.hi.utils.DeviceInfo.NetworkType;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询流量卡状态Logic
 */
public class HolyCardLogic {

    private static final String TAG = "HolyCardLogic";

    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully built object.
     */
    private static volatile HolyCardLogic sInstance;

    // 地址
    private static final String API = "https://userident.example/userident/find";
    // 参数 appid
    private static final String APP_ID = "0011";

    // 参数名
    private static final String[] PARAM_KEYS = {"localip", "appid", "cuid", "network", "signature", "clientip"};

    /**
     * Current free-data flag, read by isFreeStatus and written by init and updateFreeStatus; stays
     * false until a saved or queried value replaces it.
     */
    private final AtomicBoolean freeStatus = new AtomicBoolean(false);

    /**
     * 单例Logic
     */
    public static HolyCardLogic getInstance() {
        if (sInstance == null) {
            synchronized (HolyCardLogic.class) {
                if (sInstance == null) {
                    sInstance = new HolyCardLogic();
                }
            }
        }
        return sInstance;
    }

    private HolyCardLogic() {
        init();
    }

    private void init() {
        // Restores the flag only when the saved record's first part equals the current client IP,
        // so a status cached under another address is ignored; with nothing saved the flag stays
        // false.
        String dataFreeStatus = PreferenceUtil.getDataFreeStatus();
        if (dataFreeStatus != null) {
            String[] items = dataFreeStatus.split("_");
            if (items[0].equals(getClientIp())) {
                // Part 2 is the saved flag; Boolean.parseBoolean gives false for anything but
                // "true" in any letter case.
                freeStatus.set(Boolean.parseBoolean(items[2]));
            }
        }
        LogUtil.d(TAG, "init() :: Status in Preference is " + freeStatus.get());
    }

    /**
     * Stamp of the latest queryRunnable run, -1 until the first one; each request carries its own
     * copy so replies to older requests can be dropped.
     */
    long lastQueryTime = -1;
    /**
     * Result of the last change check in handleResponse, passed on to updateFreeStatus as the
     * changed flag.
     */
    public boolean isFree = false;
    /**
     * 查询流量状态 协议
     */
    private final Runnable queryRunnable = new Runnable() {

        @Override
        public void run() {
            // The stamp is set before query runs, so the callback built inside query holds this
            // same value.
            lastQueryTime = System.currentTimeMillis();
            query(getOperator());
        }
    };

    private class QueryCallback implements HttpCallback {

        final Operator operator;
        final long queryTime;
        final String clientIp;

        QueryCallback(Operator operator, long queryTime, String clientIp) {
            this.operator = operator;
            this.queryTime = queryTime;
            this.clientIp = clientIp;
        }

        @Override
        public void receive(String result) {
            // Differing stamps mean a newer run has replaced lastQueryTime, so this reply is stale
            // and ignored.
            if (queryTime == lastQueryTime) {
                handleResponse(result, operator, clientIp);
            }
        }

        @Override
        public void fail(int statusCode, String url) {
            // HTTP failures are only logged; the flag keeps its last value and no retry is
            // scheduled from here.
            LogUtil.w(TAG, "Query Failed :: http code = "
                    + statusCode + ", http url = " + url);
        }
    }

    /**
     * delay is in milliseconds: zero submits at once, any other value goes through the pool's
     * delayed queue.
     */
    public synchronized void scheduleQuery(long delay) {
        final boolean onWifi = NetworkUtil.getWifiFlag(HiApplication.context).equals("1");
        if (onWifi) {
            if (delay == 0) {
                ThreadPoolManager.getInstance().submitTask(queryRunnable);
            } else {
                ThreadPoolManager.getInstance().addDelayTask(queryRunnable, delay);
            }
        } else {
            // When the flag is not "1", no request is made and the status drops to false, with no
            // change reported.
            updateFreeStatus(false, false);
        }
    }

    /**
     * 开始查询
     *
     * @param operator 运营商
     */
    void query(Operator operator) {
        Map<String, String> params = new HashMap<>();
        String localIp = IpAddress.getIpAddress(NetworkType.getNetworkType(HiApplication.context), true);
        String cuid = Cuid.getCUID(HiApplication.context);
        String clientIp = getClientIp();

        // Keys are taken from PARAM_KEYS by position, so that array's order must stay in step with
        // these indexes.
        params.put(PARAM_KEYS[0], localIp);
        params.put(PARAM_KEYS[1], APP_ID);
        params.put(PARAM_KEYS[2], cuid);
        // network carries the Operator's own text, for example "UNICOM".
        params.put(PARAM_KEYS[3], operator.toString());
        params.put(PARAM_KEYS[5], clientIp);

        LogUtil.d(TAG, "start query :: params are " + params.toString());
        HttpClientManager.getInstance().getAsync(API, params, null,
                new QueryCallback(operator, lastQueryTime, clientIp));
    }

    /**
     * 处理查询流量状态的网络返回
     *
     * @param result   执行结果
     * @param operator 运营商
     * @param clientIp 客户端ip
     */
    void handleResponse(String result, Operator operator, String clientIp) {
        LogUtil.d(TAG, "Query Success :: response = " + result);
        // Only UNICOM and TELECOM replies are parsed; for CMNET and UNKNOWN the reply is logged
        // and the state is left as it was.
        switch (operator) {
            case UNICOM:
            case TELECOM:
                try {
                    JSONObject response = new JSONObject(result);
                    int status = response.getInt("status");
                    if (status == API_RESPONSE_OK) {
                        final JSONObject data = response.getJSONObject("data");
                        String product = data.getString("product");
                        String userKey = data.getString("userkey");
                        // A nonzero product means free data, and that is saved together with this
                        // IP and user key.
                        if (Integer.parseInt(product) != 0) {
                            updateFreeStatus(true, false);
                            saveFreeStatus(true, clientIp, userKey);
                        } else {
                            isFree = !userKey.equals(getSavedStatusParts()[1]);
                            updateFreeStatus(false, isFree);
                            saveFreeStatus(false, clientIp, userKey);
                        }
                    } else {
                        // On a non-OK status the changed flag is true unless the saved user key is
                        // exactly one space; a null saved key also gives true.
                        isFree = !" ".equals(getSavedStatusParts()[1]);
                        updateFreeStatus(false, isFree);
                        handleError(status, response.getString("message"), result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures use the local code 101, which handleError only logs.
                    handleError(RESPONSE_CODE_JSON_EXCEPTION, "Json Parse Exception！", result);
                }
                break;
            case UNKNOWN:
            case CMNET:
            default:

                break;
        }
    }

    private void handleError(int errorCode, String errorMsg, String response) {
        switch (errorCode) {
            // Status 4 requests a new query after 30 seconds. scheduleQuery checks the wifi flag
            // again, so off that network the retry clears the status instead.
            case API_RESPONSE_RETRY_LATER:
                scheduleQuery(UPDATE_INTERVAL);
                break;
            default:
                break;
        }
        LogUtil.w(TAG, "Free Data Response Error :: message = "
                + errorMsg + ", response = " + response);
    }

    // Api返回码
    // 需稍后重新查询
    private static final int API_RESPONSE_RETRY_LATER = 4;
    // 成功
    private static final int API_RESPONSE_OK = 0;

    // 本地返回错误码
    private static final int RESPONSE_CODE_JSON_EXCEPTION = 101;

    private static final long UPDATE_INTERVAL = 30 * 1000L;

    /**
     * 查询运营商
     */
    Operator getOperator() {
        String imsi = Imsi.getImsi(HiApplication.context, true);
        // A blank or missing IMSI gives no carrier, so the result is UNKNOWN.
        if (!StringUtil.hasNonBlankText(imsi)) {
            return Operator.UNKNOWN;
        }

        // The carrier comes from the first five IMSI digits; any prefix not listed maps to
        // UNKNOWN.
        if (imsi.startsWith("46000") || imsi.startsWith("46002")
                || imsi.startsWith("46007")) {
            return Operator.CMNET;
        } else if (imsi.startsWith("46001")) {
            return Operator.UNICOM;
        } else if (imsi.startsWith("46003")) {
            return Operator.TELECOM;
        } else {
            return Operator.UNKNOWN;
        }
    }

    public boolean isFreeStatus() {
        return freeStatus.get();
    }

    /**
     * Each constant's text is what query sends as the network parameter.
     */
    private enum Operator {
        CMNET("CMNET"),
        UNICOM("UNICOM"),
        TELECOM("TELECOM"),
        UNKNOWN("UNKNOWN");

        private Operator(String name) {
            operatorName = name;
        }

        private final String operatorName;

        @Override
        public String toString() {
            return operatorName;
        }
    }

    private void saveFreeStatus(boolean free, String ip, String userKey) {
        String freeStatus = String.format(Locale.getDefault(), "%s_%s_%s", ip, userKey, Boolean.toString(free));
        PreferenceUtil.setDataFreeStatus(freeStatus);

        LogUtil.d(TAG, "set free status to " + free);
    }

    /**
     * 更新流量包状态
     *
     * @param isFreeStatus 流量状态
     */
    private void updateFreeStatus(boolean isFreeStatus, boolean changedFreeStatus) {
        freeStatus.set(isFreeStatus);
        // The second argument is always false here, while changedFreeStatus is passed through as
        // the third.
        InCallPresenter.getInstance().notifyFreeDataStatus(isFreeStatus,
                false, changedFreeStatus);
        UIEvent.getInstance().sendWithObject(131128, isFreeStatus);
    }

    private String[] getSavedStatusParts() {
        String status = PreferenceUtil.getDataFreeStatus();
        // With nothing saved, a three-slot array of nulls comes back, so index 1 is null rather
        // than out of range.
        return status != null ? status.split("_") : new String[3];
    }

    private String getClientIp() {
        int ip = (int) LocalLog.getVisibleIp();
        byte[] address = ByteUtil.intToByteArray(ip);
        final String clientIp = String.format(Locale.getDefault(),
                "%d.%d.%d.%d",
                address[3] & 0xff,
                address[2] & 0xff,
                address[1] & 0xff,
                address[0] & 0xff);
        LogUtil.d(TAG, "setClientIp :: clientIp = " + clientIp);
        return clientIp;
    }

}
