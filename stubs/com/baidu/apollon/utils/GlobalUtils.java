// Stand-in for com.baidu.apollon.utils.GlobalUtils, the maker's payment SDK: shows a short message.
package com.baidu.apollon.utils;

import android.content.Context;
import android.widget.Toast;

public class GlobalUtils {
    public static void toast(Context context, CharSequence text) {
        if (context != null && text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
