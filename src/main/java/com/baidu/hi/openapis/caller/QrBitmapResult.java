package com.baidu.hi.openapis.caller;

import android.graphics.Bitmap;

/**
 * Receives the QR code image that QrService.encodeAsBitmap made (null when it could not).
 */
public interface QrBitmapResult {
    void onResult(Bitmap bitmap);
}
