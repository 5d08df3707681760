package com.baidu.hi.openapis.caller;

import com.baidu.hi.openapis.entity.OpenApiEntity;

/**
 * Receives what a QR code read from a picture says.
 */
public interface QrScanBitmapResult {
    void onResult(OpenApiEntity entity);
}
