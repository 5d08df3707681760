/*
 * Sends web pages to WeChat and reports the reply through a ShareCallback. The constructor
 * registers the app with the WeChat SDK and registers a local broadcast receiver for replies.
 * shareWebpage tags each request with a fresh transaction id, and the receiver acts only on
 * broadcasts carrying that id, mapping the reply code to success or to a failure code. Callers
 * must call onDestroy to unregister both, since the receiver is registered with the application
 * context and otherwise stays registered.
 */
package com.baidu.hi.share;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WXShare implements ShareBuilder {

    private final IWXAPI api;
    private final int shareType;
    /**
     * Read when a reply arrives, not when the request is sent, so setting it after shareWebpage
     * still works. While it is null, replies are dropped.
     */
    ShareCallback callback;
    /**
     * Replaced by each shareWebpage call, so a reply to an earlier request from this instance no
     * longer matches and is ignored.
     */
    String transactionId = "";
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (callback == null || intent == null || intent.getExtras() == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            // A broadcast without the transaction extra compares against null and is ignored.
            if (!transactionId.equals(extras.getString("_wxapi_baseresp_transaction"))) {
                return;
            }
            final int result = extras.getInt("_wxapi_baseresp_errcode");
            final String msg = extras.getString("_wxapi_baseresp_errstr");
            LogUtil.w("WXShare", "result:" + result + ", msg=" + msg);
            // Translates SDK reply codes to the codes listed on ShareCallback.onFailure. A raw
            // code of -6 becomes -5, and any unrecognised code becomes -6; onFinish follows either
            // outcome.
            switch (result) {
                case BaseResp.ErrCode.ERR_OK:
                    callback.onSuccess(null);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    callback.onFailure(-1, msg);
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    callback.onFailure(-2, msg);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    callback.onFailure(-3, msg);
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    callback.onFailure(-4, msg);
                    break;
                case -6:
                    callback.onFailure(-5, msg);
                    break;
                default:
                    callback.onFailure(-6, msg);
            }
            callback.onFinish();
        }
    };

    @Retention(RetentionPolicy.SOURCE)
    @interface WXShareType {
    }

    WXShare(final int shareType, String appId) {
        this.shareType = shareType;
        api = WXAPIFactory.createWXAPI(HiApplication.getInstance(), appId, true);
        api.registerApp(appId);
        IntentFilter filter = new IntentFilter("com.baidu.hi.share.wx");
        LocalBroadcastManager.getInstance(HiApplication.getInstance()).registerReceiver(receiver, filter);
    }

    @Override
    public ShareBuilder shareWebpage(@NonNull final String url, @NonNull final String title,
                                     @NonNull final String message, @Nullable final Object thumb) {
        // Without WeChat installed, a toast is shown and nothing is sent, so the callback never
        // fires.
        if (isWXAppInstalled()) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = message;
            // A thumbnail that is neither a byte array nor a Bitmap is dropped without error.
            if (null != thumb) {
                if (thumb instanceof byte[]) {
                    msg.thumbData = (byte[]) thumb;
                } else if (thumb instanceof Bitmap) {
                    msg.setThumbImage((Bitmap) thumb);
                }
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The id is set before sendReq so that a reply arriving afterwards can be matched by
            // the receiver.
            transactionId = "web:" + System.currentTimeMillis();
            req.transaction = transactionId;
            req.message = msg;
            req.scene = getWXScene();
            api.sendReq(req);
        }
        return this;
    }

    private boolean isWXAppInstalled() {
        boolean installed = true;
        if (!api.isWXAppInstalled()) {
            CommonUtils.showToast(R.string.wx_not_installed);
            installed = false;
        }
        return installed;
    }

    @SuppressLint("SwitchIntDef")
    private int getWXScene() {
        int scene = SendMessageToWX.Req.WXSceneSession;
        // Type 2 shares to the timeline and 3 to favourites; any other value goes to a chat
        // session.
        switch (shareType) {
            case 2:
                scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 3:
                scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
        }
        return scene;
    }

    @Override
    public ShareBuilder setCallback(@Nullable final ShareCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver instance. After this, replies to pending requests are no
        // longer delivered.
        LocalBroadcastManager.getInstance(HiApplication.getInstance()).unregisterReceiver(receiver);
        if (null != api) {
            api.unregisterApp();
        }
    }

}
