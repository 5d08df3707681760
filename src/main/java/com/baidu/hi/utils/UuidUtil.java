/*
 * Derives device identifiers and builds UUID strings from them. generateUuid combines a device id
 * with the account name; that id is hashed from the IMEI/MEID, or else taken from the
 * getMacAddressMd5 result or from model plus serial. The WithSimSerial and WithDeviceId pair use a
 * looser fallback id and also mix in the SIM serial. An empty account is replaced by the current
 * user's login name, and HiException is thrown when that name is also missing.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.message.MsgGetDiffRequest;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.exception.HiException;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.util.UUID;

public class UuidUtil {
    /**
     * 获得设备的型号
     *
     * @return 设备的型号
     */
    public static String getDeviceName() {
        if (StringUtil.hasNonBlankText(Build.MODEL)) {
            return Build.MODEL;
        }
        return "";
    }

    /**
     * 产生UUID
     *
     * @param account  String
     * @param suffix   String
     * @param deviceId String
     * @return String
     * @throws HiException 账号为空
     */
    public static String generateUuid(Context context, String account, String suffix, String deviceId)
            throws HiException {

        // account must not be null here, because trim is called before the empty check.
        if (TextUtils.isEmpty(account.trim())) {
            UserAccount nowUser = AccountUtil.getInstance().getNowUser();
            if (nowUser == null || TextUtils.isEmpty(nowUser.getLoginName())) {
                throw new HiException("帐号为空");
            }
            account = nowUser.getLoginName();
        }
        // A newly derived id is saved through PreferenceUtil.setDeviceId before
        // MsgGetDiffRequest.loadDeviceId is called.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getFixedDeviceId(context);
            PreferenceUtil.setDeviceId(deviceId);
            MsgGetDiffRequest.loadDeviceId();
        }
        String combineId = account + (suffix == null ? "" : suffix);
        // Each int hash is sign-extended to a long, so a hash of 97 gives a first half of
        // 00000000-0000-0061, while a negative one starts with ffffffff-ffff. Equal inputs always
        // give the same UUID.
        UUID uuid = new UUID(deviceId.hashCode(), combineId.hashCode());
        return uuid.toString();
    }

    /**
     * Throws HiException when the telephony service or the phone-state permission is missing, or
     * when no source yields an id; otherwise returns the MD5 hex of the chosen source.
     */
    @SuppressLint({"HardwareIds"})
    public static String getFixedDeviceId(Context context) throws HiException {
        String deviceFixId = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            throw new HiException("TelephonyManager is null");
        }
        if (!PermissionRequester.hasPhoneStatePermission(context)) {
            throw new HiException("lose read phone state permission");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0+
            int numberOfSims = tm.getPhoneCount();
            String realDeviceId = "";
            // Each slot's IMEI is tried first, then each slot's MEID. If none is valid,
            // realDeviceId keeps the last slot's value (or "" when there are no slots), and the
            // check further down sends it to the MAC fallback.
            for (int i = 0; i < numberOfSims; ++i) {
                realDeviceId = tm.getImei(i);
                if (isValidImei(realDeviceId)) {
                    break;
                }
            }
            if (!isValidImei(realDeviceId)) {
                for (int i = 0; i < numberOfSims; ++i) {
                    realDeviceId = tm.getMeid(i);
                    if (isValidImei(realDeviceId)) {
                        break;
                    }
                }
            }

            deviceFixId = realDeviceId;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0+，判断多卡
            int phoneCount = tm.getPhoneCount();
            String realDeviceId = "";
            for (int i = 0; i < phoneCount; i++) {
                realDeviceId = tm.getDeviceId(i);
                if (isValidImei(realDeviceId)) {
                    break;
                }
            }

            deviceFixId = realDeviceId;
        } else {
            deviceFixId = tm.getDeviceId();
        }

        if (isValidImei(deviceFixId)) {
            LogUtil.w("UuidLogic-NewDeviceId", "use new fixed-deviceId: " + deviceFixId + "' md5");
            deviceFixId = Md5Util.md5(deviceFixId);
        } else {
            deviceFixId = DeviceInfo.MacAddress.getMacAddressMd5(context);
            // 该摘要值视为无效，改用型号和序列号
            if (!StringUtil.hasNonBlankText(deviceFixId)
                    || deviceFixId.equals("0f607264fc6318a92b9e13c65db7cd3c")) {
                String buildData = Build.MODEL + DeviceInfo.SerialNumber.getSerial(context);
                if (StringUtil.hasNonBlankText(buildData)) {
                    deviceFixId = Md5Util.md5(buildData);
                } else {
                    deviceFixId = "";
                }
            }
            // Reached empty only when both the MAC digest and the model-plus-serial text gave
            // nothing usable.
            if (TextUtils.isEmpty(deviceFixId)) {
                throw new HiException("String \"deviceFixId\" is still empty");
            }
            LogUtil.w("UuidLogic-NewDeviceId", "use new fixed-deviceId: " + deviceFixId);
        }
        return deviceFixId;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getFallbackDeviceId(Context context) {
        String deviceId = null;
        // getDeviceId can throw, for example SecurityException without the phone-state permission.
        // Any exception leaves deviceId null, so the MAC and then the model-plus-serial digests
        // are used.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception error) {
            LogUtil.e("UuidGenerator", "Error in TelephonyManager.getDeviceId(): " + error.getMessage());
        }

        String deviceFixId;
        // Unlike getFixedDeviceId, any id passing hasNonBlankText is hashed without the zero-run
        // check, the MAC digest is not compared with a rejected value, and the result can be "".
        if (StringUtil.hasNonBlankText(deviceId)) {
            deviceFixId = Md5Util.md5(deviceId);
        } else {
            deviceFixId = DeviceInfo.MacAddress.getMacAddressMd5(context);
            if (!StringUtil.hasNonBlankText(deviceFixId)) {
                String buildData = Build.MODEL + DeviceInfo.SerialNumber.getSerial(context);
                if (StringUtil.hasNonBlankText(buildData)) {
                    deviceFixId = Md5Util.md5(buildData);
                } else {
                    deviceFixId = "";
                }
            }
        }

        return deviceFixId;
    }

    public static String generateUuidWithDeviceId(
            Context context, String simSerialNumber, String account, String suffix) throws HiException {

        // A null account is handled here as well as a blank one.
        if (account == null || account.trim().length() == 0) {
            UserAccount nowUser = AccountUtil.getInstance().getNowUser();
            if (nowUser == null || TextUtils.isEmpty(nowUser.getLoginName())) {
                throw new HiException("帐号为空");
            }

            account = nowUser.getLoginName();
        }

        String deviceId = getFallbackDeviceId(context);
        // String concatenation turns a null simSerialNumber into the text "null", so a missing
        // serial still changes the hash.
        String combineId = simSerialNumber + account + (suffix == null ? "" : suffix);
        UUID uuid = new UUID(deviceId.hashCode(), combineId.hashCode());
        return uuid.toString();
    }

    /**
     * 产生UUID
     *
     * @param account          String
     * @param suffix           String
     * @return String
     * @throws HiException 账号为空
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String generateUuidWithSimSerial(Context context, String account, String suffix)
            throws HiException {

        String simSerialNumber;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                // getSimSerialNumber may return null, and that null is passed on as is.
                simSerialNumber = telephonyManager.getSimSerialNumber();
            } else {
                simSerialNumber = "";
            }
        } catch (Exception error) {
            simSerialNumber = "";
            LogUtil.d("UuidGenerator", "Error in TelephonyManager.getSimSerialNumber(): " + error.getMessage());
        }

        return generateUuidWithDeviceId(context, simSerialNumber, account, suffix);
    }

    /**
     * An id is valid when it is non-empty and has no run of ten zeros, so "1230000000000" is
     * rejected.
     */
    private static boolean isValidImei(String imei) {
        return !TextUtils.isEmpty(imei) && !imei.contains("0000000000");
    }
}
