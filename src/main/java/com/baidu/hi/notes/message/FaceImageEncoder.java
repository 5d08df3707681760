/*
 * Turns a JSON array of face ids into a JSON array of objects, each holding the id and its image
 * as a PNG data URI. buildFaceData picks a lookup table by the id's first letter and loads the
 * drawable resource at the matching index. It passes that drawable to encodeDrawableToBase64,
 * which draws it onto a bitmap at its intrinsic size, compresses it to PNG and Base64-encodes the
 * bytes. Empty ids, and ids missing from their table, are dropped, so the result keeps input order
 * but can be shorter.
 */
package com.baidu.hi.notes.message;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.security.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FaceImageEncoder {

    /**
     * Each id array is read as parallel to its resource array: an id starting with "b" found at
     * index 3 of B_FACE_IDS loads B_FACE_RES[3]. Ids starting with neither "o" nor "b" use the
     * default table.
     */
    public static JSONArray buildFaceData(JSONArray faceIds) {
        JSONArray result = new JSONArray();
        Drawable drawable = null;
        for (int i = 0; i < faceIds.size(); i++) {
            String faceId = faceIds.getString(i);
            if (TextUtils.isEmpty(faceId)) continue;
            // Reset for each id so that a drawable left from an earlier match is not encoded again
            // for an id that is not found.
            drawable = null;
            if (faceId.startsWith("o")) {
                int idx = Arrays.asList(EmojiTable.O_FACE_IDS).indexOf(faceId);
                if (idx != -1) {
                    drawable = HiApplication.context.getResources().getDrawable(EmojiTable.O_FACE_RES[idx]);
                }
            } else if (faceId.startsWith("b")) {
                int idx = Arrays.asList(EmojiTable.B_FACE_IDS).indexOf(faceId);
                if (idx != -1) {
                    drawable = HiApplication.context.getResources().getDrawable(EmojiTable.B_FACE_RES[idx]);
                }
            } else {
                int idx = Arrays.asList(EmojiTable.FACE_IDS).indexOf(faceId);
                if (idx != -1) {
                    drawable = HiApplication.context.getResources().getDrawable(EmojiTable.FACE_RES[idx]);
                }
            }
            if (drawable != null) {
                String faceBase64 = encodeDrawableToBase64(drawable);
                JSONObject faceData = new JSONObject();
                faceData.put("faceId", faceId);
                faceData.put("data", "data:image/png;base64," + faceBase64);
                result.add(faceData);
            }
        }
        return result;
    }

    /**
     * A null drawable yields a single space instead of Base64. The method is synchronized on the
     * class, so encodings run one at a time.
     */
    private static synchronized String encodeDrawableToBase64(Drawable drawable) {
        String imageContent;
        if (drawable != null) {
            // 取 Drawable 真实的内在大小信息
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            // 取 Drawable 的颜色格式
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_8888;
            // 建立对应的 Bitmap
            Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, config);
            // 建立对应 bitmap 的画布
            Canvas canvas = new Canvas(bitmap);
            // The bounds are set to the bitmap's full size so that the drawable fills it when
            // drawn.
            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            // 把 drawable 内容画到画布中
            drawable.draw(canvas);
            // Initial buffer capacity is four bytes per pixel, e.g. 1600 for a 20 by 20 image; the
            // stream grows if the PNG needs more.
            int size = bitmap.getWidth() * bitmap.getHeight() * 4;
            // 创建一个字节数组输出流,流的大小为size
            ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
            // 设置位图的压缩格式，质量为100%，并放入字节数组输出流中
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // 将字节数组输出流转化为字节数组byte[]
            byte[] imageBytes = baos.toByteArray();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            imageContent = Base64Util.encode(imageBytes);
        } else {
            imageContent = " ";
        }
        return imageContent;
    }


}
