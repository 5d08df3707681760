package com.baidu.hi.openapis.caller;

/**
 * Receives the text of a scanned QR code.
 */
public interface QrScanResult {
    void onResult(String result);
}
