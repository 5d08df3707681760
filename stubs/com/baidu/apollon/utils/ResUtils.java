// Stand-in for com.baidu.apollon.utils.ResUtils, the maker's payment SDK: a string resource looked up by name in the app's resources; "" when there is none.
package com.baidu.apollon.utils;

import android.content.Context;

public class ResUtils {
    public static String getString(Context context, String name) {
        if (context == null || name == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
