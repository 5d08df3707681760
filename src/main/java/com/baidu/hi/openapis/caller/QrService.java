package com.baidu.hi.openapis.caller;

import android.app.Activity;
import android.content.Context;

/**
 * The QR code module as the other modules call it through MdcManager's protocol interpreter; the
 * module registers its implementation there.
 */
public interface QrService {

    /**
     * Makes a QR code image of the content, dimension pixels wide, scaled by scale.
     */
    void encodeAsBitmap(Context context, String content, int dimension, float scale, QrBitmapResult result);

    void startQrScanActivity(Activity activity);

    /**
     * Opens the scanner; the result hears the text of the scanned code.
     */
    void startQrScanActivityForResult(Activity activity, QrScanResult result);
}
