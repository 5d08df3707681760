/*
 * Bridges account calls from web pages under the names "service" and "account": sending the user
 * to login, picking a country code, reading the logged-in account, starting a passport login,
 * requesting a session id, and loading a user's or public account's name and avatar. Each bridge
 * method wraps its JBMap in a JsCallbackHelper for its replies. Calls whose answer comes later
 * register that helper under a listener key before starting work and reply at once. The real
 * result follows through the helper's listener or through the web support. loadUserInfo does its
 * lookups on a worker thread and may wait on an image download or a server fetch.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.activities.CountrySelectActivity;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.image.ImageLoader;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.callback.ImageResponseListener;
import com.baidu.hi.imageloader.request.LoadBitmapRequest;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadUtil;
import com.baidu.hi.webapp.core.webview.presenters.AccountInfo;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

import java.io.File;

import org.json.JSONObject;

/**
 * 应用框架->用户登录等账户逻辑
 */
public class ServiceAccountModule extends HiModule {

    /**
     * Listener key for the country picker result; selectCountryCode registers under it before the
     * picker opens.
     */
    public static final String LISTENER_SELECT_COUNTRY = "LISTENER_SELECT_COUNTRY";
    /**
     * Listener key for loadUserInfo; the helper stored under it receives the user or
     * public-account result after the method has already replied.
     */
    public static final String LISTENER_LOAD_USER_INFO = "LISTENER_LOAD_USER_INFO";
    private static final String TAG = "ServiceAccountModule";

    public ServiceAccountModule() {
    }

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "account"};
    }

    /**
     * 跳转到登录页面
     */
    @JSBridgeMethod
    public void gotoLogin(JBMap map) {
        JsCallbackHelper hiMap = new JsCallbackHelper(map);
        // Parsing yields null when the data is not a JSON object or a required field is missing or
        // empty, and that is reported as an invalid parameter.
        LoginLogic.LoginInputData inputData = paraseLoginInputData(hiMap.getDataString());
        if (inputData == null) {
            hiMap.callFail("invalid parameter");
            return;
        }

        // Only a true result reports success; false is reported to the page as already logged in.
        if (getWebSupport().gotoLogin(inputData)) {
            hiMap.notifySuccess();
        } else {
            hiMap.callFail("already logined");
        }
    }

    @JSBridgeMethod
    public void selectCountryCode(JBMap map) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(map);
        // Without a context the picker cannot be started, so the call fails before any listener is
        // registered.
        if (getContext() == null) {
            hiMap.callFail("Context Error");
            return;
        }
        // The helper is registered before the picker starts, because the choice is delivered later
        // through the web support and not through this call's return.
        registerJsFunction(LISTENER_SELECT_COUNTRY, hiMap);
        CountrySelectActivity.selectCountryCode(getContext(), new CountrySelectActivity.SelectCallback2() {
            @Override
            public void onSuccess(String countryCode) {
                LogUtil.d(TAG, "WebApp::selectCountryCode:" + countryCode);
                // 调用js回调方法，参数是一个json字符串
                String msg = "{\"countryCode\"" + ":" + countryCode + "}";
                getWebSupport().selectCountryCode(msg);
            }

            public void onFail() {
                LogUtil.d(TAG, "WebApp::selectCountryCode: error");
                // Cancel goes through the same web support call as a chosen code, with an onfail
                // marker in place of the country code.
                getWebSupport().selectCountryCode("{'onfail':1,'err':cancel}");
            }
        });
        // Replies before the user has chosen: "getting" only says the picker is open, and the
        // chosen code or the cancel follows later.
        hiMap.callSuccess("getting");
    }


    /**
     * 获取当前已登录用户的信息
     */
    @JSBridgeMethod
    public void get(JBMap map) {
        JsCallbackHelper hiMap = new JsCallbackHelper(map);
        // imid and corpId are always filled; name and Baidu id are filled only when a current user
        // object exists, otherwise they stay unset in the JSON.
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setImid(AccountUtil.getInstance().getImid());
        accountInfo.setCorpId(AccountUtil.getInstance().getCorpId());
        com.baidu.hi.entity.UserAccount account = AccountUtil.getInstance().getNowUser();
        if (account != null) {
            accountInfo.setName(account.getDisplayName());
            accountInfo.setBaiduId(account.account);
        }
        hiMap.callSuccess(JSON.toJSONString(accountInfo));
    }

    @JSBridgeMethod
    public void login(JBMap map) {
        JsCallbackHelper hiMap = new JsCallbackHelper(map);
        try {
            // Any exception from this call becomes a failure reply carrying its message; success
            // is sent as soon as the call returns.
            getWebSupport().loginPassportNormal();
            hiMap.notifySuccess();
        } catch (Exception e) {
            hiMap.callFail(e.getMessage());
        }
    }

    @JSBridgeMethod
    public void getSessionId(JBMap map) {
        JsCallbackHelper hiMap = new JsCallbackHelper(map);
        try {
            // Registered before parsing, so the listener is in place even when the data then fails
            // to parse and the call fails.
            registerJsFunction("LISTENER_EE_SESSION_GET", hiMap);
            // Text that is not a JSON object throws here and lands in the catch below.
            JSONObject infoObj = new JSONObject(hiMap.getDataString());
            getWebSupport().getSessionId(infoObj);
            hiMap.notifySuccess();

        } catch (Exception e) {
            LogUtil.E(TAG, "---ee.session.get  无法转成jsonObject--" + e.getMessage());
            hiMap.callFail("ee session get exceptionexception: " + e.getMessage());
        }
    }

    /**
     * 加载用户信息
     */
    @JSBridgeMethod
    public void loadUserInfo(JBMap map) {
        JsCallbackHelper hiMap = new JsCallbackHelper(map);
        try {
            registerJsFunction(LISTENER_LOAD_USER_INFO, hiMap);
            // userId and userType must both be present as numeric strings; a missing key makes
            // parseLong throw, and the catch reports it. For example
            // {"userId":"1001","userType":"1"} gives userId 1001 and userType 1.
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(hiMap.getDataString());
            long userId = Long.parseLong(jsonObject.getString("userId"));
            long userType = Long.parseLong(jsonObject.getString("userType"));

            // The lookup runs on ThreadUtil's executor; the reply sent after scheduling only
            // confirms the request, and the lookup's results go through hiMap's listener or, for
            // an unknown type, callFail.
            ThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // 1: 用户, 4: 公众号
                    if (userType == 1L) {
                        com.baidu.hi.entity.UserAccount myAccount = AccountUtil.getInstance().getNowUser();
                        if (myAccount == null) {
                            // With no logged-in account the listener gets code 400 carrying only
                            // the requested id.
                            hiMap.callListener(createResultJSONObj(400, userId, null, null).toJSONString());
                            return;
                        }
                        String headUrl;
                        String displayName;
                        if (myAccount.imid == userId) {
                            //如果用户uid为自己，则直接返回自己的头像与昵称
                            headUrl = myAccount.head;
                            displayName = myAccount.getDisplayName();
                        } else {
                            Friend contact = ContactManager.getInstance().getContact(userId);
                            if (contact == null) {
                                // 不是好友，直接返回
                                return;
                            } else {
                                headUrl = contact.getHeadImage();
                                displayName = contact.getDisplayName();
                            }
                        }

                        // An empty head URL skips both the file check and the download and reports
                        // the user with a null picture.
                        if (!TextUtils.isEmpty(headUrl)) {
                            // The local file name is the head URL appended to the head image
                            // directory; for headUrl "abc" the path is HEAD_IMAGE_PATH + "abc".
                            final String headLocalPath = Constant.HEAD_IMAGE_PATH + headUrl;
                            File headFile = new File(headLocalPath);
                            if (!headFile.exists()) {
                                // 下载头像
                                final String showName = displayName;
                                final LoadBitmapRequest loadBitmapApi =
                                        new LoadBitmapRequest(headUrl, true,
                                                4,
                                                userId);
                                // Once the load answers, the page gets code 200 on success and 400
                                // otherwise, both with the local path where the image is expected.
                                ImageLoader.getInstance().load(loadBitmapApi,
                                        new ImageResponseListener() {
                                            @Override
                                            public void onImageResponse(ImageResponse response) {
                                                com.alibaba.fastjson.JSONObject returnObj;
                                                if (response != null && response.isSuccess()) {
                                                    returnObj = createResultJSONObj(200, userId, showName, headLocalPath);
                                                } else {
                                                    returnObj = createResultJSONObj(400, userId, showName, headLocalPath);
                                                }
                                                // Doubles every backslash in the JSON text (one \
                                                // becomes \\) before handing it to the listener, as
                                                // the two other code 200 replies in this branch also
                                                // do.
                                                hiMap.callListener(returnObj.toJSONString().replaceAll("\\\\", "\\\\\\\\"));
                                            }
                                        });

                            } else {
                                // The head file is already on disk, so the reply is sent without
                                // loading anything.
                                hiMap.callListener(createResultJSONObj(200, userId, displayName, headLocalPath).toJSONString().replaceAll("\\\\", "\\\\\\\\"));
                            }
                        } else {
                            //此时是没有头像的，所以返回null
                            hiMap.callListener(createResultJSONObj(200, userId, displayName, null).toJSONString().replaceAll("\\\\", "\\\\\\\\"));
                        }

                    } else if (userType == 4L) {
                        // Public accounts are looked up locally first; the server fetch below is
                        // used only for ids not found locally.
                        PublicAccount publicAccount = PublicAccountLogic.getInstance().getPublicAccount(userId);
                        if (publicAccount == null) {// 本地不存在,从服务器获取
                            // The fetch replies on its own through this callback, so the return
                            // that follows keeps the local reply below from being sent as well.
                            EappLogic.getInstance().fetchPublicAccountById(userId, new EappLogic.PublicAccountCallback() {
                                @Override
                                public void onsuccess(PublicAccount acc) {
                                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                                    addPublicAccountInfo(jsonObject, acc);
                                    hiMap.callListener(jsonObject);
                                }

                                @Override
                                public void onFail() {
                                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                                    // A failed fetch sends only code 400, without the id.
                                    jsonObject.put("code", 400);
                                    hiMap.callListener(jsonObject);
                                }
                            });
                            return;
                        }

                        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                        addPublicAccountInfo(jsonObject, publicAccount);
                        hiMap.callListener(jsonObject);

                    } else {
                        // callFail runs here on the worker thread, apart from the notifySuccess
                        // sent on the calling thread.
                        hiMap.callFail("Invalid user type");
                    }
                }
            });

            hiMap.notifySuccess();
        } catch (Exception e) {
            LogUtil.E(TAG, "loadUserInfo  无法转成jsonObject" + e.getMessage());
            hiMap.callFail("loadUserInfo exception: " + e.getMessage());
        }
    }

    /**
     * Builds a loadUserInfo reply. Code 200 carries user_id as a string plus user_name and
     * user_pic; any other code carries only user_id as a number. For example (400, 42, "a", "/p")
     * gives {"code":400,"user_id":42}.
     */
    com.alibaba.fastjson.JSONObject createResultJSONObj(int code, long userId, String userName, String path) {
        com.alibaba.fastjson.JSONObject returnObj = new com.alibaba.fastjson.JSONObject();

        returnObj.put("code", code);
        if (code == 200) {
            returnObj.put("user_id", String.valueOf(userId));
            returnObj.put("user_name", userName);
            returnObj.put("user_pic", path);
        } else {
            returnObj.put("user_id", userId);
        }
        return returnObj;
    }

    /**
     * Fills a public-account reply. A null account gives only code 400; otherwise the code is 200
     * with id, name and picture when getPubAccountHeadPath finds a local icon file, and 400 when
     * it returns null.
     */
    void addPublicAccountInfo(com.alibaba.fastjson.JSONObject jsonObject, PublicAccount publicAccount) {
        if (publicAccount != null) {
            String iconUrl = publicAccount.getIconUrl();
            // May request a download of the icon, and yields a local path only when the icon file
            // exists at its check.
            iconUrl = getPubAccountHeadPath(iconUrl, publicAccount.getPubId());

            if (iconUrl != null) {
                jsonObject.put("code", 200);
                jsonObject.put("user_id", publicAccount.getPubId());
                jsonObject.put("user_name", publicAccount.getDisplayName());
                jsonObject.put("user_pic", iconUrl);
            } else {
                jsonObject.put("code", 400);
            }

            jsonObject.put("user_pic", publicAccount.getIconUrl());
        } else {
            //public account data is null.
            jsonObject.put("code", 400);
        }
    }

    /**
     * Returns null unless accountType, inputType, inputDetail and inputDetail.data are all present
     * and non-empty. For inputType "tel" a missing countryCode becomes "+86"; other input types
     * leave it unset. Example: {"accountType":"a","inputType":"tel","inputDetail":{"data":"138"}}
     * yields data "138" with country code "+86".
     */
    private LoginLogic.LoginInputData paraseLoginInputData(String data) {
        com.alibaba.fastjson.JSONObject dataJson = JSON.parseObject(data);
        if (dataJson == null) {
            return null;
        }

        LoginLogic.LoginInputData inputData = new LoginLogic.LoginInputData();
        inputData.setAccountType(dataJson.getString("accountType"));
        if (TextUtils.isEmpty(inputData.getAccountType())) {
            return null;
        }
        inputData.setInputType(dataJson.getString("inputType"));
        if (TextUtils.isEmpty(inputData.getInputType())) {// 没有 inputType
            return null;
        }

        com.alibaba.fastjson.JSONObject inputDetail = dataJson.getJSONObject("inputDetail");
        if (inputDetail != null) {
            inputData.setData(inputDetail.getString("data"));
            if (TextUtils.isEmpty(inputData.getData())) {
                return null;
            }

            // 国家号码， 默认为+86, 即中国
            if (inputData.getInputType().equals("tel")) {
                inputData.setCountryCode(inputDetail.getString("countryCode"));
                if (TextUtils.isEmpty(inputData.getCountryCode())) {
                    inputData.setCountryCode("+86");
                }
            }
        } else {
            return null;
        }
        return inputData;
    }

    /**
     * The cached icon path is the public-account head directory plus "<pubId>.jpg", so pubId 7
     * gives PUBLIC_ACCOUNT_HEAD_PATH + "7.jpg". A download is requested only when an icon URL
     * exists and the file does not.
     */
    private String getPubAccountHeadPath(String iconUrl, long pubId) {
        String str = null;
        String path = Constant.PUBLIC_ACCOUNT_HEAD_PATH + pubId + ".jpg";
        File file = new File(path);
        if (iconUrl != null && !file.exists()) {
            com.baidu.hi.http.HttpClientManager.getInstance().download(iconUrl, Constant.PUBLIC_ACCOUNT_HEAD_PATH, pubId + ".jpg", null, null);
        }
        // The file is checked again after the download call returns; if it is still absent the
        // result is null.
        if (file.exists()) {
            str = path;
        }
        return str;
    }
}
