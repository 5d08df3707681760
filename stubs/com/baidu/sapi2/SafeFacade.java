// Stand-in for com.baidu.sapi2.SafeFacade, the maker's sign-in SDK: the device's risk id (zid). There is no risk service here: the id is empty.
package com.baidu.sapi2;

import android.content.Context;

public class SafeFacade {
    public String getZidAndCheckSafe(Context context, String uid, int eventType) {
        return "";
    }
}
