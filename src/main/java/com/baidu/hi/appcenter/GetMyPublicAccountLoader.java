/*
 * Loader that POSTs to get_my_public_account by default, keeping the inherited base URL.
 */
package com.baidu.hi.appcenter;

import android.content.Context;

import com.baidu.hi.common.RequestMethod;

import org.json.JSONObject;

/**
 * 获取自己的关注的公众号列表
 */
public class GetMyPublicAccountLoader extends BaseInfoLoader {
    public GetMyPublicAccountLoader() {
        relativeUrl = "get_my_public_account";
        method = RequestMethod.POST;
    }

    /**
     * setParams ignores null, so a null argument keeps the earlier params. The new path also stays
     * in effect for any later load.
     */
    public void loadWithPath(Context context, String path, JSONObject params) {
        setParams(params);
        this.relativeUrl = path;
        load(context);
    }
}
