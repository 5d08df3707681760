// Stand-in for the QR code plugin's service (its implementation of
// com.baidu.hi.openapis.caller.QrService, which the plugin registers with MdcManager's protocol
// interpreter), a plugin that isn't here. Encoding is handed on to the served zxing (a QR code of
// the content, dimension pixels square, black on white, high error correction as the card draws a
// head over its middle); the plugin's scanner screen (a camera) isn't here, so the scan calls open
// nothing.
package com.baidu.hi.qrplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.hi.openapis.caller.QrBitmapResult;
import com.baidu.hi.openapis.caller.QrScanResult;
import com.baidu.hi.openapis.caller.QrService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrServiceStandIn implements QrService {

    @Override
    public void encodeAsBitmap(Context context, String content, int dimension, float scale, QrBitmapResult result) {
        Bitmap bitmap = null;
        if (content != null && content.length() > 0 && dimension > 0) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            try {
                BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, dimension, dimension, hints);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                    }
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } catch (WriterException | IllegalArgumentException e) {
                bitmap = null;
            }
        }
        if (result != null) {
            result.onResult(bitmap);
        }
    }

    @Override
    public void startQrScanActivity(Activity activity) {
    }

    @Override
    public void startQrScanActivityForResult(Activity activity, QrScanResult result) {
    }
}
