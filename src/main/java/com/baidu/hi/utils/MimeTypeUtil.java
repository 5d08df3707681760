package com.baidu.hi.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * 扩展名和 MIME 类型之间的转换。
 */
public final class MimeTypeUtil {

    private static final String DEFAULT_MIME = "*/*";

    private MimeTypeUtil() {
    }

    /**
     * 扩展名（不含点，大小写均可）对应的 MIME 类型；未知时为 "*&#47;*"
     */
    public static String getMimeTypeByExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return DEFAULT_MIME;
        }
        // Lowercasing with Locale.US makes "JPG" and "jpg" look up the same entry whatever the
        // device language is.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return mime == null ? DEFAULT_MIME : mime;
    }

    /**
     * MIME 类型对应的扩展名（不含点）；未知时为 null
     */
    public static String getExtensionFromMimeType(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.toLowerCase(Locale.US));
    }
}
