package com.baidu.hi.notes.util;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.notes.message.FaceImageEncoder;

/**
 * Face (emoticon) helpers for the note editor page.
 */
public final class FaceUtil {

    private FaceUtil() {
    }

    /**
     * Builds the face entries for the given face ids; FaceImageEncoder does the encoding.
     */
    public static JSONArray buildFaces(JSONArray faceIds) {
        return FaceImageEncoder.buildFaceData(faceIds);
    }
}
