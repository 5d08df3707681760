/*
 * Implements the wallet SDK's host callbacks. It reports the login token, opens pages in the SDK's
 * WebViewActivity, forwards share requests to the app's share flow, serves location requests and
 * answers one light-app method. Location uses a static LocationClient and receiver built on the
 * first request. Callbacks wait in a concurrent set. The client starts when a callback is added
 * and stops once a fix has served the set and left it empty. Share success comes back through a
 * main-looper Handler that shows a toast.
 */
package com.baidu.hi.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.wallet.api.ILightappInvokerCallback;
import com.baidu.wallet.api.ILocationCallback;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.lightapp.base.datamodel.LightAppLocationModel;
import com.baidu.wallet.paysdk.ui.WebViewActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

class BaiduWalletListener implements IWalletListener {

    @SuppressLint("StaticFieldLeak")
    static LocationClient locationClient;
    private static LocationReceiver locationReceiver;
    /**
     * Pending location requests. Copy-on-write lets the receiver remove entries while it iterates.
     * A callback added twice before a fix arrives is kept once.
     */
    final CopyOnWriteArraySet<ILocationCallback> locationCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Passed to ShareLogic in callShare. Only message what 200 shows the toast, and it shows it on
     * the main thread.
     */
    private final Handler shareSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                if (mContext != null) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.sendok), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    };
    final Context mContext;

    public BaiduWalletListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void login(ILoginBackListener listener) {
        String bduss = WalletManager.getUserBduss();
        // The token reaches the listener only when no login is needed and bduss is non-empty.
        // Otherwise the outcome is only logged and the listener is never called.
        if (LoginLogic.getInstance().needLogin(false) || TextUtils.isEmpty(bduss)) {
            WalletLog.logd("IWalletListener--- login failed");
        } else {
            try {
                WalletLog.logd("IWalletListener--- login success");
                listener.onSuccess(0, bduss);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean startPage(String url) {
        WalletLog.logd("IWalletListener--- startPage: " + url);
        // Returns false only when there is no context. FLAG_ACTIVITY_NEW_TASK lets the start work
        // when mContext is not an Activity.
        if (mContext == null) {
            return false;
        }
        //进入到web容器，展示轻应用的H5页面
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("jump_url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    @Override
    public boolean callShare(Activity activity, Map<String, String> params, ILightappInvokerCallback callback) {
        // The passed activity is only null-checked, because the share opens from the current top
        // activity.
        if (activity == null || params == null) {
            return false;
        }
        String title = params.get("key_share_title");
        String content = params.get("key_share_content");
        String linkUrl = params.get("key_share_link");
        String iconUrl = params.get("key_share_icon");

        // Sharing happens only with a non-empty link. A blank title falls back to a string
        // resource, null content to "", and a blank icon to the literal "null".
        if (!TextUtils.isEmpty(linkUrl)) {
            ShareMessage share = new ShareMessage();
            share.setSource("android");
            if (title == null || title.length() == 0) {
                title = HiApplication.context.getResources().getString(R.string.share_link);
            }
            share.setTitle(title);
            if (content == null) {
                content = "";
            }
            share.setDigest(content);
            if (iconUrl == null || iconUrl.length() == 0) {
                iconUrl = "null";
            }
            share.setThumbUrl(iconUrl);
            if (linkUrl.length() == 0) {
                linkUrl = "null";
            }
            share.setContentUrl(linkUrl);
            share.setContentType(ContentType.WEB);
            // The public account id is attached only when it is not -1.
            if (PublicAccountDetail.publicAccountId != -1) {
                share.setPubId(String.valueOf(PublicAccountDetail.publicAccountId));
            }

            // Returns true only when a top activity exists to host the share.
            if (BaseActivity.getTopActivity() != null) {
                ShareLogic.getInstance().shareToTargets(BaseActivity.getTopActivity(), share, shareSuccessHandler,
                        null, false);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getCurrentLocation(ILocationCallback callback) {
        // Returns false only for a null callback. If either static is missing, both are rebuilt
        // with bd09ll coordinates, high accuracy with GPS, an address lookup, a 5000 ms scan span
        // and a 10000 ms timeout.
        if (callback == null) {
            return false;
        }
        if (locationClient == null || locationReceiver == null) {
            locationClient = new LocationClient(HiApplication.context);
            locationReceiver = new LocationReceiver();
            locationClient.registerLocationListener(locationReceiver);

            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.SetIgnoreCacheException(false);
            option.setIgnoreKillProcess(false);
            option.setIsNeedAddress(true);
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setLocationNotify(false);
            option.setOpenGps(true);
            option.setScanSpan(5000);
            option.setTimeOut(10000);
            locationClient.setLocOption(option);
        }
        // Adding and starting under the set's lock pairs with the receiver's locked
        // empty-check-and-stop. A request is never left waiting on a stopped client: either the
        // receiver sees it and does not stop, or the client is already stopped when the request
        // arrives and it starts again.
        synchronized (locationCallbacks) {
            locationCallbacks.add(callback);
            if (!locationClient.isStarted()) {
                locationClient.start();
            }
        }
        return true;
    }

    @Override
    public Set<String> getMethodList() {
        // Advertises only "toast", the one method lightappInvoke answers.
        Set<String> set = new HashSet<>();
        set.add("toast");
        return set;
    }

    @Override
    public void lightappInvoke(Context context, String s, ILightappInvokerCallback iLightappInvokerCallback) {
        // Only a method_name of "toast" gets a callback, with result 0 and "1". Any other name
        // gets none. A parse error or a missing key is caught and printed.
        if (!TextUtils.isEmpty(s)) {
            try {
                JSONObject json = new JSONObject(s);
                String method_name = json.getString("method_name");
                if (!TextUtils.isEmpty(method_name) && "toast".equals(method_name)) {
                    iLightappInvokerCallback.onResult(0, "1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored. The model reports result 0, with the fix radius as its
            // accuracy.
            if (location != null) {
                LightAppLocationModel locationModel;
                LogUtil.d("WalletLoginListener", "WebApp::onSuccessLocation Longitude: " + location.getLongitude()
                        + " Latitude: " + location.getLatitude());
                locationModel = new LightAppLocationModel();
                locationModel.result = 0;
                locationModel.coords = new LightAppLocationModel.Coords();
                locationModel.coords.accuracy = location.getRadius();
                locationModel.coords.latitude = location.getLatitude();
                locationModel.coords.longitude = location.getLongitude();

                // One fix serves every pending request. Each served request leaves the set and the
                // client is stopped once none remain, so the next request starts it again.
                if (!locationCallbacks.isEmpty()) {
                    for (ILocationCallback callback : locationCallbacks) {
                        if (callback != null) {
                            callback.onReceiveLocation(locationModel);
                        }
                        locationCallbacks.remove(callback);
                    }
                    synchronized (locationCallbacks) {
                        if (locationCallbacks.isEmpty()) {
                            locationClient.stop();
                        }
                    }
                }
            }
        }
    }
}
