package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.activities.QrCodeEntrance;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.openapis.caller.QrScanBitmapResult;
import com.baidu.hi.openapis.entity.OpenApiEntity;
import com.baidu.hi.utils.BitmapInfo;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * The QR codes of the app: the link that a contact's, group's or public account's code carries
 * (built for QrCodeGen, read back when such a code is scanned), the decoding of a code in an
 * image, and the handling of a scan result.
 */
public class QrCodeLogic {

    private static final String TAG = "QrCodeLogic";

    /** Path and parameter of the app's own QR link on the API server. */
    static final String QR_PATH = "/api/qr?p=";

    /** Result types of a decoded code (OpenApiEntity.type, the "type" extra of QrCodeEntrance). */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_URL = 1;
    public static final int TYPE_PHONE = 2;

    /** Kinds of code (OpenApiEntity.codeType). */
    public static final int CODE_TYPE_QR = 0;
    public static final int CODE_TYPE_BAR = 1;

    /** Results of handleScanUrl, as QrCodeEntrance reads them. */
    public static final int SCAN_NEED_LOGIN = 0;
    public static final int SCAN_DONE = 1;
    public static final int SCAN_WAITING = 2;
    public static final int SCAN_SHORT_URL = 3;
    public static final int SCAN_UNHANDLED = -1;

    /** The longest side an image from a file is decoded at. */
    private static final int MAX_DECODE_SIDE = 1024;

    private static volatile QrCodeLogic instance;

    private QrCodeLogic() {
    }

    public static QrCodeLogic getInstance() {
        if (instance == null) {
            synchronized (QrCodeLogic.class) {
                if (instance == null) {
                    instance = new QrCodeLogic();
                }
            }
        }
        return instance;
    }

    /**
     * The link that the QR code of a chat target carries: chat type, imid and name, Base64 in the
     * "p" parameter of the server's QR path.
     */
    public String buildQrUrl(int chatType, long imid, String name) {
        String payload = chatType + "|" + imid + "|" + (name == null ? "" : name);
        String p = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return Constant.apiServer + QR_PATH + p;
    }

    /**
     * 0 when QrCodeEntrance was opened by an outside link (an intent with a scheme whose data
     * carries the "url" parameter), -1 when it was started from inside the app (no scheme).
     */
    public int getUrlSchemeType(String scheme) {
        return TextUtils.isEmpty(scheme) ? -1 : 0;
    }

    /**
     * Opens what a scanned link points at. The app's own QR link opens the contact, group or
     * public account it names (login is needed first); a short link is to be expanded first; any
     * other link is left to the caller.
     *
     * @return SCAN_DONE, SCAN_NEED_LOGIN, SCAN_SHORT_URL or SCAN_UNHANDLED
     */
    public int handleScanUrl(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return SCAN_UNHANDLED;
        }
        String[] target = parseQrUrl(url);
        if (target == null) {
            return StringUtil.isShortLink(url) ? SCAN_SHORT_URL : SCAN_UNHANDLED;
        }
        if (LoginLogic.getInstance().needLogin(false)) {
            return SCAN_NEED_LOGIN;
        }
        int chatType;
        long imid;
        try {
            chatType = Integer.parseInt(target[0]);
            imid = Long.parseLong(target[1]);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "bad qr link: " + url);
            return SCAN_UNHANDLED;
        }
        Intent intent;
        switch (chatType) {
            case 1:
                intent = new Intent(activity, FriendData.class);
                intent.putExtra(FriendData.INFO_TYPE_KEY, 1);
                intent.putExtra(FriendData.IMID_TAG, imid);
                break;
            case 2:
                intent = new Intent(activity, GroupInfo.class);
                intent.putExtra("chat_intent_chatId", imid);
                break;
            case 7:
                PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(imid);
                if (account == null) {
                    return SCAN_UNHANDLED;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("account", account);
                intent = new Intent(activity, PublicAccountDetail.class);
                intent.putExtras(bundle);
                break;
            default:
                return SCAN_UNHANDLED;
        }
        activity.startActivity(intent);
        return SCAN_DONE;
    }

    /**
     * The chat type, imid and name that the app's own QR link carries, or null when url is no
     * such link.
     */
    String[] parseQrUrl(String url) {
        int at = url.indexOf(QR_PATH);
        if (at < 0) {
            return null;
        }
        String p = Uri.parse(url).getQueryParameter("p");
        if (TextUtils.isEmpty(p)) {
            return null;
        }
        String payload;
        try {
            payload = new String(Base64.decode(p, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] parts = payload.split("\\|", 3);
        return parts.length == 3 ? parts : null;
    }

    /**
     * Hands a scan result on: the app's own link is opened at once; anything else goes to
     * QrCodeEntrance, which asks whether to open the link or dial the number.
     */
    public void handleQrResult(Context context, OpenApiEntity result) {
        if (context == null || result == null || TextUtils.isEmpty(result.displayResult)) {
            return;
        }
        LogUtil.d(TAG, "QR_DEV::handleQrResult: " + result.type + "|" + result.codeType + "|" + result.displayResult);
        if (context instanceof Activity && parseQrUrl(result.displayResult) != null
                && handleScanUrl((Activity) context, result.displayResult) == SCAN_DONE) {
            return;
        }
        if (result.type != TYPE_URL && result.type != TYPE_PHONE) {
            CommonUtils.showToast(result.displayResult);
            return;
        }
        Intent intent = new Intent(context, QrCodeEntrance.class);
        intent.putExtra("isShownDialog", true);
        intent.putExtra("type", result.type);
        intent.putExtra("content", result.displayResult);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void decodeQrFromInfo(BitmapInfo info, QrScanBitmapResult callback) {
        decodeQrFromBitmap(info == null ? null : info.bitmap, callback);
    }

    public void decodeQrFromPath(String path, QrScanBitmapResult callback) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        decodeQrFromBitmap(bitmap, callback);
    }

    /**
     * Decodes the code in bitmap and hands the result to callback; null when there is none.
     */
    public void decodeQrFromBitmap(Bitmap bitmap, QrScanBitmapResult callback) {
        OpenApiEntity entity = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            try {
                Result result = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
                entity = new OpenApiEntity();
                entity.displayResult = result.getText();
                BarcodeFormat format = result.getBarcodeFormat();
                boolean productCode = format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8
                        || format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E;
                entity.type = productCode ? TYPE_TEXT : typeOf(result.getText());
                entity.codeType = format == BarcodeFormat.QR_CODE ? CODE_TYPE_QR : CODE_TYPE_BAR;
            } catch (ReaderException e) {
                LogUtil.d(TAG, "no code found in image");
            }
        }
        if (callback != null) {
            callback.onResult(entity);
        }
    }

    /**
     * TYPE_URL for a web link, TYPE_PHONE for a phone number, TYPE_TEXT for anything else.
     */
    int typeOf(String text) {
        if (text == null) {
            return TYPE_TEXT;
        }
        String t = text.trim();
        if (t.startsWith("tel:") || (t.length() >= 3 && t.matches("\\+?[0-9][0-9 \\-]*"))) {
            return TYPE_PHONE;
        }
        if (t.startsWith("http://") || t.startsWith("https://") || Patterns.WEB_URL.matcher(t).matches()) {
            return TYPE_URL;
        }
        return TYPE_TEXT;
    }
}
