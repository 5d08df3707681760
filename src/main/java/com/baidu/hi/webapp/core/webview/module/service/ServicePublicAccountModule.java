/*
 * Lets a web page open the native detail screen of a public account through the JS bridge. open
 * turns the page's id and name into an account. It uses the locally known PublicAccount when
 * PublicAccountLogic finds one; otherwise it builds a placeholder holding just the id and name.
 * The account is passed to PublicAccountDetail as a serializable extra under "account".
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiModule;

public class ServicePublicAccountModule extends HiModule {

    private static final String TAG = "ServicePublicAccountMod";

    @Override
    public String[] getMultiModule() {
        // The "publicaccount" literal equals ServicePlatform.MODULE_PUBLICACCOUNT.
        return new String[]{"service", "publicaccount"};
    }

    /**
     * The id arrives as a string and is parsed with Long.parseLong. A missing or non-numeric id
     * throws, which is only logged, so no screen opens and the page gets no reply.
     */
    @JSBridgeMethod
    public void open(JBMap data) {
        try {
            String paId = data.getString("id");
            String name = data.getString("name");
            showPublicAccount(getContext(), Long.parseLong(paId), name);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Both branches start the same activity. When no stored account is found, a placeholder is
     * sent carrying only the id and, if given, the name, so the detail screen still opens.
     */
    private void showPublicAccount(Context context, long paId, String paName) {
        PublicAccount pa = PublicAccountLogic.getInstance().findPublicAccount(paId);
        if (pa != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", pa);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, PublicAccountDetail.class);
            context.startActivity(intent);
        } else {
            PublicAccount account = new PublicAccount();
            account.setId(paId);
            if (paName != null) {
                account.setName(paName);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", account);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, PublicAccountDetail.class);
            context.startActivity(intent);
        }

    }
}
