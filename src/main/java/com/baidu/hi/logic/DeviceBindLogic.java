/*
 * Queries the server for whether this device is bound to the current account, then turns the
 * numeric result into a stored status and Handler messages. One shared instance holds the Handler
 * given to startBindQuery, and both query paths read and write the static bindStatus.
 * startBindQuery resets the status to 1 and passes the response to handleBindResponse.
 * queryBindStatus repeats the same mapping inline and also reports to a callback. In both paths
 * parseErrCode picks the branch, and parseBindInfo fills the message bundle for code 1.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.exception.HiException;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceBindLogic {
    /**
     * Shared status: 1 initially and after startBindQuery resets it, 2 after code 0 or -1, and 3
     * after code 1. It is static, so it survives between queries and every path that answers a
     * query writes it.
     */
    static int bindStatus = 1;
    private static final String bindStatusUrl = Constant.DEVICE_BIND_STATUS_URL;

    private static DeviceBindLogic instance;
    /**
     * Target for result messages. Only startBindQuery sets it, so queryBindStatus posts to the
     * Handler from the last startBindQuery call, or to none.
     */
    Handler mHandler;

    private  DeviceBindLogic() {

    }

    public void setBindStatus(int status) {
        bindStatus = status;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    /**
     * Reports the outcome of queryBindStatus. onSuccess receives the raw code (0, 1 or -1), and
     * onFail is only reached when the account check stops the request.
     */
    public interface BindStatusCallback {

        void onSuccess(int bindStatusCode);

        void onFail();

    }

    /**
     * Sends the same request as startBindQuery but keeps the current bindStatus and mHandler, and
     * also reports codes 0, 1 and -1 to the callback. Code 40004, other codes, parse errors and
     * HTTP failures reach neither callback method.
     */
    public void queryBindStatus(final BindStatusCallback callback) {
        UserAccount account = AccountUtil.getInstance().getNowUser();
        // the query is only made when device binding is switched on for the current user
        if (account == null || account.deviceBindFlag != 1) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        try{
            UserAccount userAccount = AccountUtil.getInstance().getNowUser();
            AccountLogic.getInstance().prepareRequest(HiApplication.context, userAccount);
            HttpClientManager.getInstance().get(bindStatusUrl, null, new HttpCallback(){
                @Override
                public void receive(String response) {
                    try{
                        // Throws on malformed JSON or a missing code. The catch below only logs,
                        // so then no message is sent, no status is set and the callback is not
                        // called.
                        int code = parseErrCode(response);

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // The bundle is attached before it is filled. The Message keeps the same
                        // Bundle object, so the entry added for code 1 still reaches the Handler.
                        message.setData(bundle);
                        switch (code) {
                            case 0:
                                message.what = 2;
                                if (mHandler != null) {
                                    mHandler.sendMessage(message);
                                }
                                bindStatus = 2;

                                if (callback != null) {
                                    callback.onSuccess(code);
                                }
                                break;
                            case 1:
                                message.what = 3;
                                bundle.putSerializable("response", parseBindInfo(response));
                                if (mHandler != null) {
                                    mHandler.sendMessage(message);
                                }
                                setBindStatus(3);
                                if (callback != null) {
                                    callback.onSuccess(code);
                                }
                                break;
                            case -1:
                                // As in handleBindResponse: what 5 and status 2.
                                message.what = 5;
                                if (mHandler != null) {
                                    mHandler.sendMessage(message);
                                }
                                bindStatus = 2;
                                if (callback != null) {
                                    callback.onSuccess(code);
                                }
                                break;
                            // Code 40004 leaves the status, the Handler and the callback
                            // untouched.
                            case 40004:
                                break;
                            default:
                                LogUtil.e("SecurityAndPrivacyLogic","must login before query device bind status");
                                break;
                        }
                    }catch (Exception e1){
                        LogUtil.e("SecurityAndPrivacyLogic","an error happend when parse response errcode");
                    }
                }

                @Override
                public void fail(int i, String s) {
                    if(mHandler != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, "获取绑定状态失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } );
        } catch (HiException e) {
            LogUtil.e("SecurityAndPrivacyLogic",e.getErrName());
        }catch (Exception e){
            LogUtil.e("SecurityAndPrivacyLogic",e.getMessage());
        }
    }

    /**
     * Lazily creates the single instance. It is synchronized, so concurrent first calls cannot
     * create two instances.
     */
    public static synchronized  DeviceBindLogic getInstance(){
        if(instance == null){
            instance = new DeviceBindLogic();
        }
        return instance;
    }


    /**
     * Keeps handler for all later result messages and sets bindStatus to 1 before the request.
     * getBindStatus therefore reports 1 until a response with code 0, 1 or -1 arrives.
     */
    public void startBindQuery(Handler handler){
        mHandler = handler;

        bindStatus = 1;
        try{
            UserAccount userAccount = AccountUtil.getInstance().getNowUser();

            AccountLogic.getInstance().prepareRequest(HiApplication.context, userAccount);
            HttpClientManager.getInstance().get(bindStatusUrl, null, new HttpCallback(){
                @Override
                public void receive(String response) {
                    handleBindResponse(response);
                }

                @Override
                public void fail(int i, String s) {
                    if(mHandler != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, "获取绑定状态失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } );


        } catch (HiException e) {
            LogUtil.e("SecurityAndPrivacyLogic",e.getErrName());
        }catch (Exception e){
            LogUtil.e("SecurityAndPrivacyLogic",e.getMessage());
        }
    }

    /**
     * Maps the response code to a Handler message and a status. Code 0 gives what 2 and status 2.
     * Code 1 gives what 3, with the parsed bind info under "response", and status 3. Code -1 gives
     * what 5 and status 2. Codes with no branch only log.
     */
    void handleBindResponse(String response){
        try{
            int code = parseErrCode(response);

            Message message = new Message();
            Bundle bundle = new Bundle();
            message.setData(bundle);
            switch (code) {
                case 0:
                    message.what = 2;
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                    }
                    bindStatus = 2;

                    break;
                case 1:
                    message.what = 3;
                    bundle.putSerializable("response", parseBindInfo(response));
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                    }
                    setBindStatus(3);
                    break;
                case -1:
                    message.what = 5;
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                    }
                    bindStatus = 2;

                    break;
                case 40004:
                    break;
                default:
                    LogUtil.e("SecurityAndPrivacyLogic","must login before query device bind status");
                    break;
            }
        }catch (Exception e){
            LogUtil.e("SecurityAndPrivacyLogic","an error happend when parse response errcode");
        }
    }

    /**
     * Strips a byte-order mark before parsing. The top-level value must be a JSON object, or the
     * cast throws, and it must hold an integer "code", or JSONException is thrown. Both callers
     * catch these and only log.
     */
    int parseErrCode(String response) throws Exception{
        String responseString = StringUtil.removeBom(response);
        JSONObject jsonObject = (JSONObject)new JSONTokener(responseString).nextValue();
        int code = jsonObject.getInt("code");
        return code;
    }

    /**
     * Reads the first element of the "result" array and copies seven string fields into the map
     * under the same key names.
     */
    HashMap<String, String> parseBindInfo(String response){
        HashMap<String, String> bindInfo = new HashMap<String, String>();
        try{
            String responseString = StringUtil.removeBom(response);
            JSONObject jsonObject = (JSONObject)new JSONTokener(responseString).nextValue();
            // The return value is discarded. The call still throws JSONException when "errcode" is
            // missing or not numeric, and that skips every put below.
            jsonObject.getInt("errcode");
            JSONObject resultObject = jsonObject.getJSONArray("result").getJSONObject(0);

            bindInfo.put("device_id",resultObject.getString("device_id"));
            bindInfo.put("device_name",resultObject.getString("device_name"));
            bindInfo.put("uid",resultObject.getString("uid"));
            bindInfo.put("uuap",resultObject.getString("uuap"));
            bindInfo.put("due_time",resultObject.getString("due_time"));
            bindInfo.put("bind_md5",resultObject.getString("bind_md5"));
            bindInfo.put("bind_status",resultObject.getString("bind_status"));
        }catch (JSONException e){
            LogUtil.e("","Exception", e);
        }

        return bindInfo;
    }

}
