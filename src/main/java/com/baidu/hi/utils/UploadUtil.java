/*
 * Builds the JSON parameters for a log upload, signed with SHA-1 over a token, a seconds timestamp
 * and a random nonce, and turns millisecond times into hour keys.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtil {

    public static String buildUploadParams(String logToken, String msgId, long uid, String hiVersion) {
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String nonce = randomString(16);
        String[] nativeParams = new String[]{"YOUR_LOG_UPLOAD_TOKEN", timestamp, nonce};
        // Sorting orders the three strings lexicographically before concatenation, so the signed
        // text follows their sort order rather than the array order.
        Arrays.sort(nativeParams);

        String paramsResult = null;
        try {
            String signature = StringUtil.sha1(nativeParams[0] + nativeParams[1] + nativeParams[2]);

            JSONObject params = new JSONObject();
            params.put("signature", signature);
            params.put("timestamp", timestamp);
            params.put("nonce", nonce);
            params.put("trace_id", logToken);
            params.put("plat", 8);
            // uid is added only when positive, version only when non-empty, and type only when
            // msgId is non-empty; a JSONException makes the method return null.
            if (uid > 0) {
                params.put("uid", uid);
            }
            if (hiVersion != null && hiVersion.length() > 0) {
                params.put("version", hiVersion);
            }
            if (!TextUtils.isEmpty(msgId)) {
                params.put("type", msgId);
            }

            paramsResult = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramsResult;
    }

    private static String randomString(int length) {
        String allChar = "0123456789qwertyuiopasdfghjklzxcvbnm";
        int size = allChar.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Draws each of the length characters uniformly from 36 digits and lowercase letters,
            // so 16 iterations give a 16-character nonce.
            int pos = new Random().nextInt(size);
            if (size > pos) {
                builder.append(allChar.charAt(pos));
            }
        }
        return builder.toString();
    }


    public static int getHourKey(long timeMs) {
        int hourKey = 0;

        // Non-positive times, and key text that does not parse as an int, give 0.
        if (timeMs > 0) {
            String hourKeyString = formatHourKey(timeMs);

            try {
                hourKey = Integer.parseInt(hourKeyString);
            } catch (NumberFormatException e) {
            }
        }

        return hourKey;
    }

    private static String formatHourKey(long timeMs) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        Date date = new Date(timeMs);
        return simpleDateFormat.format(date);
    }

}
