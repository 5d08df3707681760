/*
 * A transient page that resolves an Eapp and then either opens its detail screen or shows a
 * no-permission dialog. initParam picks the path: with a logged-in user and the beep flag it posts
 * an empty UrlLoadedEvent at once; with an agent_id it posts a JSON request for the app. A
 * non-empty response is parsed and posted as a UrlLoadedEvent on the app bus, which
 * onGetUrlLoadedEvent handles. Empty responses and network errors toast and close the page
 * instead. The bus subscription runs from onCreate to onDestroy.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappAndPublicComplexJsonEntity;
import com.baidu.hi.eapp.event.UrlLoadedEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eapp url跳转提示页面
 */
public class UrlLoading extends BaseActivity {
    /**
     * The error number that the fail callback treats as not authorised.
     */
    private static final int CODE_NOT_AUTHORISED = 413;
    static final String TAG = UrlLoading.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the subscriber is in place before the base class
        // setup runs.
        HiApplication.getInstance().registerBus(this);
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");
        setSwipeBackEnable(false);
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.url_loading;
    }

    @Override
    protected void initView(Context context) {}

    @Override
    protected void initParam(Context context) {
        // -1 means no app id was given; without the beep path no request is made and the page just
        // stays open.
        long appId = getIntent().getLongExtra("agent_id", -1L);
        // The beep path sends no request; the null event leads straight to the no-permission
        // dialog.
        if (AccountUtil.getInstance().getNowUser() != null && getIntent().getBooleanExtra("beep", false)) {
            HiApplication.getInstance().postBusEvent(new UrlLoadedEvent(null));
        } else if(appId != -1L){
            // 主动触发Eapp请求
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            try {
                object.put("agent_id", appId);
                object.put("ims", 0L);
                jsonArray.put(object);
                json.put("param", jsonArray);
                json.put("client_ver", DeviceInfo.AppVersion.getAppVersion(HiApplication.context));
            } catch (JSONException e) {
                // A JSON failure is only printed; the request is still sent with whatever fields
                // were already added.
                e.printStackTrace();
            }

            HttpClientManager.getInstance().postJsonObject(EappLogic.GET_APP_URL, json, null, new HttpCallback() {
                @Override
                public void receive(String result) {
                    // An empty body posts no event; a toast is shown and the page closes on the
                    // main thread.
                    if (TextUtils.isEmpty(result)) {
                        // 请求返回值为空时给界面一个默认回应
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, R.string.eapp_get_detail_fail, Toast.LENGTH_LONG).show();
                                UrlLoading.this.finish();
                            }
                        });
                        return;
                    }
                    // 通过返回值查询Eapp信息
                    processEappFromResponse(result);
                }

                @Override
                public void fail(int errorNo, String message) {
                    // Not authorised: if the auth page was opened, this page closes; otherwise a
                    // null event on the main thread brings up the dialog. Any other error shows a
                    // toast and closes the page.
                    if (errorNo == CODE_NOT_AUTHORISED) {
                        LogUtil.e(TAG,"fail--->unauthorized");
                        if (CorpLogic.getInstance().gotoAuthPage(UrlLoading.this)) {
                            UrlLoading.this.finish();
                        } else {
                            // 在主线程发送空事件，显示无权限弹窗
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    HiApplication.getInstance().postBusEvent(new UrlLoadedEvent(null));
                                }
                            });
                        }
                    } else {
                        CommonUtils.showToast(R.string.url_start_eapp_network_error);
                        UrlLoading.this.finish();
                    }
                }
            });
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {}

    @Override
    protected void checkFling(int fingFlag) {}

    /**
     * Only the first app in "apps" is used. A null list or a null first element posts a null
     * event, and so does any exception, including get(0) on an empty list.
     */
    void processEappFromResponse(String result) {
        try {
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
            String apps = jsonObject.getString("apps");
            List<EappAndPublicComplexJsonEntity> eappJsonList = JSON.parseArray(apps, EappAndPublicComplexJsonEntity.class);
            if (eappJsonList == null || eappJsonList.get(0) == null) {
                HiApplication.getInstance().postBusEvent(new UrlLoadedEvent(null));
                return;
            }
            EappEntity eappEntity = EappLogic.getInstance().toEappEntity(eappJsonList.get(0));
            HiApplication.getInstance().postBusEvent(new UrlLoadedEvent(eappEntity));
        } catch (Exception e) {
            HiApplication.getInstance().postBusEvent(new UrlLoadedEvent(null));
        }
    }

    @Subscribe
    public void onGetUrlLoadedEvent(UrlLoadedEvent e) {
        EappEntity appEnt = e.eappEntity;
        if (appEnt != null) {
            ActiveEappManager.getInstance().setCurrentEapp(appEnt);
            Intent intent = new Intent(this, EappDetailActivity.class);
            startActivity(intent);
            finish();
        } else {
            LogUtil.e("urlloading", "dialog");
            // 显示无权限弹窗
            DialogLogic.DialogCallback mCallback = new DialogLogic.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    return false;
                }

                @Override
                public boolean leftLogic() {
                    UrlLoading.this.finish();
                    return true;
                }

            };
            DialogLogic.getInstance().showTopStringResDialog(R.string.url_start_eapp_no_permission_dialog_title,
                    R.string.url_start_eapp_no_permission_dialog_content, R.string.url_start_eapp_no_permission_dialog_button_txt, mCallback).show();
        }
    }
}
