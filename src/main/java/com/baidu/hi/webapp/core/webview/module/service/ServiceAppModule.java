/*
 * Exposes native features to web pages through a JS bridge that is reachable under two module
 * names. The features include plugin launch, beep gesture checks, decryption, clipboard copy,
 * message choosing, related messages, contact selection, share dialogs and an ability list.
 * Listener-style methods first register a callback under a constant key with registerJsFunction,
 * then start the native work, and report success at once; later results arrive through that
 * callback. Contact selection runs from selectContact to showShareTargetSelect, which hooks a
 * SelectCallback into a SelectActivity. When the user finishes choosing, selectFinish turns the
 * chosen ids into CharacterContacts and may show a confirm dialog. tryGetSessionIds then may
 * request one session id per person and waits for every reply before reporting the contacts and
 * closing the selection pages.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.beep.entity.BeepEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.entity.CharacterContacts;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.jsbridge.module.WritableJBArray;
import com.baidu.hi.jsbridge.module.WritableJBMap;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CopyableSparseArray;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Each bridge method wraps the incoming JBMap in a JsCallbackHelper and answers the page through
 * it, with success, failure or a listener call.
 */
public class ServiceAppModule extends HiModule {

    private static final String TAG = "ServiceAppModule";

    /**
     * Key that startBeepGesture passes to registerJsFunction for its status listener.
     */
    public static final String LISTENER_BEEP_GESTURE = "LISTENER_BEEP_GESTURE";

    /**
     * Key that gestureAuth passes to registerJsFunction for the verification result listener.
     */
    public static final String LISTENER_BEEP_GESTURE_VERIFY = "LISTENER_BEEP_GESTURE_VERIFY";

    /**
     * Key under which startMessageChooser registers its JsCallbackHelper, so chosen messages are
     * answered through that same helper.
     */
    public static final String LISTENER_MESSAGE_CHOOSER = "LISTENER_MESSAGE_CHOOSER";

    /**
     * Key under which getRelateMsgs registers the listener that forwards results to the page's
     * onComplete callback.
     */
    public static final String LISTENER_GETRELATEMSGS = "LISTENER_GETRELATEMSGS";

    @Override
    public String[] getMultiModule() {
        // Both names are returned, so the same methods can be called under "service" or under
        // "app".
        return new String[]{"service", "app"};
    }

    @JSBridgeMethod
    public void startApsPlugin(JBMap data) {
        // Parses the data string into an ApsPluginEntity and hands it to the plugin layer. Error
        // code 0 means success; any other code is sent as a failure text, for example 3 becomes
        // "Error 3".
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            String json = hiMap.getDataString();
            ApsPluginEntity entity = JSONObject.parseObject(json, ApsPluginEntity.class);
            HiPluginImpl.getInstance().commonPlugin(getContext(), entity, new ResultCallback<Integer>() {
                @Override
                public void call(Integer errorCode) {
                    if (errorCode == 0) {
                        hiMap.notifySuccess();
                    } else {
                        hiMap.callFail("Error " + errorCode);
                    }
                }
            });
        } catch (Exception e) {
            // A parse error or a launch exception is reported with the exception message, so the
            // page always gets some answer.
            hiMap.callFail(e.getMessage());
            e.printStackTrace();
        }
    }

    @JSBridgeMethod
    public void startBeepGesture(JBMap data) {
        // The listener is registered before verifyBeepCode runs, so a status produced by
        // verification has a receiver. notifySuccess only means verification was started.
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            registerJsFunction(LISTENER_BEEP_GESTURE, new ResultCallback<Integer>() {
                @Override
                public void call(Integer retcode) {
                    // The status is built by string concatenation, for example retcode 1 gives
                    // {"status":1}; a null retcode gives {"status":null}.
                    String data = "{\"status\":" + retcode +"}";
                    hiMap.callListener(data);
                }
            });
            BeepEntity beepEntity = JSON.parseObject(hiMap.getDataString(), BeepEntity.class);
            getWebSupport().verifyBeepCode(beepEntity);
            hiMap.notifySuccess();
        } catch (Exception e) {
            e.printStackTrace();
            hiMap.callFail("failed");
        }
    }

    @JSBridgeMethod
    public void gestureAuth(JBMap data) {
        // The verification result comes later through the registered listener as
        // {"success":true|false}, separate from the immediate notifySuccess that only confirms the
        // prompt was started.
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            registerJsFunction(LISTENER_BEEP_GESTURE_VERIFY, new ResultCallback<Boolean>() {
                @Override
                public void call(Boolean success) {
                    WritableJBMap result = new WritableJBMap.Create();
                    result.putBoolean("success", success);
                    hiMap.callSuccess(result);
                }
            });
            JSONObject jsonObject = JSON.parseObject(hiMap.getDataString());
            String appName = ApplicationInfoUtil.getAppName(HiApplication.context);
            // The title defaults to the app name and is replaced only when the page sends a
            // "title" key. A key with a null value yields a null title.
            String title = appName;
            if (jsonObject.containsKey("title")) {
                title = jsonObject.getString("title");
            }
            // If the data string parses to null, the containsKey call above throws first, and the
            // catch reports the exception message instead.
            BeepLogic.getInstance().beepGestureJsVerify(mContext, title);
            hiMap.notifySuccess();
        } catch (Exception e) {
            e.printStackTrace();
            hiMap.callFail(e.getMessage());
        }
    }

    @JSBridgeMethod(methodName = "checkupdate")
    public void checkUpdate(JBMap data) {
        // Exposed to pages as "checkupdate". Success only means checkUpdate returned without
        // throwing, not that an update exists.
        final JsCallbackHelper helper = new JsCallbackHelper(data);
        try {
            getWebSupport().checkUpdate();
            helper.notifySuccess();
        } catch (Exception e) {
            helper.callFail(e.getMessage());
        }
    }

    /**
     * 解密前端参数
     * @param data json串
     */
    @JSBridgeMethod
    public void decryptText(JBMap data) {
        final JsCallbackHelper helper = new JsCallbackHelper(data);
        String value = helper.getDataString();
        LogUtil.i(TAG, "==========---------- data data= " + value);
        // Empty or missing data fails with "data fail" and never calls the decryption.
        if (!TextUtils.isEmpty(value)) {
            String r = getWebSupport().decrptText(value);
            // A null decryption result is sent as an empty string with success, so the page cannot
            // tell it apart from an empty plaintext.
            if (r == null) {
                r = "";
            }
            LogUtil.i(TAG, "==========---------- data r length= " + r.length());
            helper.callSuccess(r);
        } else {
            helper.callFail("data fail");
        }

    }

    /**
     * 复制文本内容到剪切板
     * @param text 传入文本
     */
    @JSBridgeMethod
    public void copyText(String text) {
        // This method takes the raw string rather than a JBMap and sends no reply. With no context
        // or empty text it does nothing, and the toast appears only after a copy.
        if (getContext() != null && !TextUtils.isEmpty(text)) {
            StringUtil.copyToClipboard(getContext(), text);
            CommonUtils.showToast(R.string.qr_diaplay_copy_success);
        }
    }

    @JSBridgeMethod
    public void startMessageChooser(JBMap data) {
        final JsCallbackHelper helper = new JsCallbackHelper(data);
        try {
            // A null parse result goes to the failure branch. A missing "imid" makes the Long
            // unboxing throw, which the catch also reports as "failed".
            JSONObject jsonobj = JSON.parseObject(helper.getDataString());
            if (jsonobj != null) {
                long imid = jsonobj.getLong("imid");
                // getIntValue returns 0 for absent keys, so a missing type or count is passed on
                // as 0.
                int imtype = jsonobj.getIntValue("type");
                int usecount = jsonobj.getIntValue("count");
                // The helper itself is registered, so messages chosen later are delivered through
                // the same page callbacks as this call.
                registerJsFunction(LISTENER_MESSAGE_CHOOSER,helper);
                getWebSupport().startMessageChooser(imid, imtype, usecount);
                helper.notifySuccess();
            } else {
                helper.callFail("failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            helper.callFail("failed");
        }
    }

    /**
     * 获取关联消息，结果通过 onComplete 回调返回
     */
    @JSBridgeMethod
    public void getRelateMsgs(JBMap data) {
        final JsCallbackHelper helper = new JsCallbackHelper(data);
        try {
            // onComplete is optional; the listener below forwards strings to it only when the page
            // supplied one.
            final JBCallback completeCallBack = data.getCallback("onComplete");
            registerJsFunction(LISTENER_GETRELATEMSGS, new ResultCallback<String>() {
                @Override
                public void call(String s) {
                    if (completeCallBack != null) {
                        completeCallBack.apply(s);
                    }
                }
            });
            // Code 0 gives success with {"message":"success"}; any other code gives failure with
            // {"message":"params error"}. Exceptions end in callDataError.
            int responseCode = getWebSupport().getRelateMsgs();
            if (responseCode == 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "success");
                helper.callSuccess(jsonObject.toString());
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "params error");
                helper.callFail(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            helper.callDataError();
        }
    }

    /**
     * 返回选择的联系人结果
     * @param helper JsCallbackHelper
     * @param list 选择列表
     */
    static void callSelectsSuccess(final JsCallbackHelper helper, final List<CharacterContacts> list) {
        // The list is serialized and re-parsed as a JSONArray so that it nests as a real array.
        // The page receives {"contacts":[...]}.
        JSONArray array = JSONArray.parseArray(JSON.toJSONString(list));
        JSONObject finalResult = new JSONObject();
        finalResult.put("contacts", array);
        helper.callSuccess(finalResult.toJSONString());
    }

    ////////////////////////////////////////////// erp apis /////////////////////////////////////////////////////

    /**
     *  选择完成回调
     * @param activities Activity Array
     * @param ids 选中的id
     */
    static void selectFinish(final Activity[] activities, final SparseArray<List<Long>> ids, final JsCallbackHelper helper) {
        // A null helper only closes the pages, and a null choose list fails with "4". An empty
        // list, or a person without a local friend or employee record, fails with "5" and closes
        // the pages.
        if (helper != null) {
            List<Map<String, Object>> chooseList = ShareToOtherPlatformUtil.buildChooseList(ids);
            if (chooseList != null) {
                if (chooseList.size() == 0) {
                    helper.callFail(String.valueOf(5));
                    ShareToOtherPlatformUtil.finishActivities(activities);

                } else {
                    List<CharacterContacts> list = new ArrayList<>();
                    List<Friend> friendsList = new ArrayList<>();
                    Friend friend;
                    EmployeeEntity entity;
                    StringBuilder tipsStr = new StringBuilder();
                    // list and friendsList always grow together: a non-person entry adds a contact
                    // and a null friend slot. A person entry adds its friend and then its contact,
                    // or returns early. So index i refers to the same choice in both lists, which
                    // tryGetSessionIds relies on.
                    for (Map<String, Object> chosen : chooseList) {
                        String type = (String) chosen.get("chooseType");
                        String name = (String) chosen.get("chooseName");
                        // Names are joined with "、"; choosing A and B builds "A、B、", and the
                        // trailing mark is removed before display.
                        tipsStr.append(name).append("、");
                        // chooseId must be a non-null Long here; the cast unboxes it.
                        long id = (Long) chosen.get("chooseId");
                        if (!"person".equals(type)) {
                            list.add(new CharacterContacts(type, name, Long.valueOf(id)));
                            friendsList.add(null);
                        } else {
                            friend = ContactManager.getInstance().getFriend(id);
                            if (friend != null) {
                                friendsList.add(friend);
                                entity = EmployeeLogic.getInstance().getEmployeeById(friend.getImid());
                                if (entity != null) {
                                    list.add(new CharacterContacts(type, name, friend.baiduId, entity.getUserId()));
                                } else {
                                    helper.callFail(String.valueOf(5));
                                    ShareToOtherPlatformUtil.finishActivities(activities);
                                    return;
                                }
                            } else {

                                helper.callFail(String.valueOf(5));
                                ShareToOtherPlatformUtil.finishActivities(activities);
                                return;
                            }
                        }
                    }

                    String params = helper.getDataString();
                    JSONObject feParams = null;
                    boolean canGetSessionId = false;
                    boolean needConfirm;
                    try {
                        // Session ids are fetched only when timestamp, nonce and sign are all
                        // present. If the params fail to parse, the NPE lands in the catch,
                        // canGetSessionId stays false and confirmation is required.
                        feParams = JSON.parseObject(params);
                        if (feParams.containsKey("timestamp")
                                && feParams.containsKey("nonce")
                                && feParams.containsKey("sign")) {
                            canGetSessionId = true;
                        } else {
                            canGetSessionId = false;
                        }
                        needConfirm = true;
                        if (feParams.containsKey("alertToConfirm")) {
                            // A present but null alertToConfirm unboxes to an NPE, so the catch
                            // falls back to confirming. Only an explicit false skips the dialog.
                            needConfirm = feParams.getBoolean("alertToConfirm");
                        }
                    } catch (Exception e) {
                        needConfirm = true;
                        e.printStackTrace();
                    }
                    if (needConfirm) {
                        String tips = HiApplication.context.getString(R.string.confirm_choose);
                        String nameStr = tipsStr.toString();
                        // Strips the single trailing separator, for example "A、B、" becomes "A、B".
                        if (tipsStr.length() > 0 && tipsStr.toString().contains("、")) {
                            nameStr = tipsStr.toString().substring(0, tipsStr.length() - 1);
                        }
                        // The dialog is anchored on the first selection activity. Only the right
                        // button continues to tryGetSessionIds.
                        DialogLogic.getInstance().showFourFieldDialog(activities[0], tips, nameStr, HiApplication.context.getString(R.string.forward_dialog_leftbtn),
                                HiApplication.context.getString(R.string.forward_dialog_rightbtn), new ErpDialogConfirmListener(helper, list, friendsList, canGetSessionId, feParams, activities));
                    } else {
                        tryGetSessionIds(helper, list, friendsList, canGetSessionId, feParams, activities);
                    }
                }
            } else {
                helper.callFail(String.valueOf(4));
                ShareToOtherPlatformUtil.finishActivities(activities);
            }
        } else {
            ShareToOtherPlatformUtil.finishActivities(activities);
        }
    }
    /**
     * Carries everything tryGetSessionIds needs, so the confirm button can resume the flow after
     * the dialog.
     */
    private static class ErpDialogConfirmListener implements DialogLogic.DialogCallback {

        final JsCallbackHelper result;
        final List<CharacterContacts> list;
        final List<Friend> friendsList;
        final boolean canGetSessionId;
        final JSONObject feParams;
        final Activity[] selectActivitys;

        ErpDialogConfirmListener(JsCallbackHelper result, List<CharacterContacts> list, List<Friend> friendsList, boolean canGetSessionId, JSONObject feParams, Activity[] selectActivitys) {
            this.result = result;
            this.list = list;
            this.friendsList = friendsList;
            this.canGetSessionId = canGetSessionId;
            this.feParams = feParams;
            this.selectActivitys = selectActivitys;
        }

        @Override
        public boolean leftLogic() {
            // The left button only dismisses the dialog; no result is sent and the selection pages
            // stay open.
            return true;
        }

        @Override
        public boolean rightLogic() {

            tryGetSessionIds(result, list, friendsList, canGetSessionId, feParams, selectActivitys);
            return true;
        }

    }

    /**
     * Without the signing fields, the contacts are reported at once and the selection pages close.
     */
    static void tryGetSessionIds(final JsCallbackHelper result, final List<CharacterContacts> list, final List<Friend> friendsList, boolean canGetSessionId, final JSONObject feParams, final Activity[] selectActivitys) {
        if (canGetSessionId) {
            // 主动发起会话
            long timestamp = feParams.getLongValue("timestamp");
            long now = ServerTimeLogic.getInstance().getServerTime();
            // 10*60*1000 is 600000 ms, ten minutes of server time. For example, now = 1,000,000
            // and timestamp = 300,000 differ by 700,000, which is more than 600,000, so the call
            // fails as expired.
            if (now - timestamp > 10*60*1000) {
                result.callFail("timestamp expired");
            } else {
                // 请求session
                List<HttpCallback> callbackList = new ArrayList<>();
                // A one-element array lets the anonymous callbacks increment a shared counter.
                final int[] callbackTimes = {0};
                int requestCount = 0;
                // Only non-null slots, which are persons, need a request. With groups only the
                // count is 0 and the result is sent immediately.
                for (Friend friend : friendsList) {
                    if (friend != null) {
                        requestCount++;
                    }
                }
                final int finalRequestCount = requestCount;
                if (finalRequestCount == 0) {
                    callSelectsSuccess(result, list);
                    //关闭选人页面
                    ShareToOtherPlatformUtil.finishActivities(selectActivitys);
                    return;
                }

                // A callback is made for every index, including null slots, so callbackList.get(i)
                // lines up with friendsList.get(i); callbacks for null slots are never used.
                for (int i = 0; i < friendsList.size(); i++) {
                    final int finalI = i;
                    callbackList.add(new HttpCallback() {
                        @Override
                        public void receive(String s) {
                            JSONObject jsonObject = JSONObject.parseObject(s);
                            LogUtil.D(TAG, "---getSessionReceive--" + jsonObject.toString());
                            int code = jsonObject.getIntValue("code");
                            // Only code 200 with a non-empty session_id sets the id on the contact
                            // at the same index; otherwise that contact is reported without one.
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data != null) {
                                    String sessionId = data.getString("session_id");
                                    if(!TextUtils.isEmpty(sessionId)){
                                        list.get(finalI).setSessionid(sessionId);
                                    }
                                }
                            }
                            callbackTimes[0]++;
                            // The result is sent once the replies, successes and failures alike,
                            // reach the request count. For example, with 3 persons where 2 succeed
                            // and 1 fails, the third reply sends all 3 contacts, 2 of them with
                            // session ids.
                            if(callbackTimes[0]==finalRequestCount){
                                callSelectsSuccess(result, list);
                                //关闭选人页面
                                ShareToOtherPlatformUtil.finishActivities(selectActivitys);
                            }

                        }

                        @Override
                        public void fail(int i, String s) {
                            LogUtil.E(TAG, "---getSelectContactSessionFaile---" + i + "   url:" + s);
                            callbackTimes[0]++;
                            if(callbackTimes[0]==finalRequestCount){
                                callSelectsSuccess(result, list);
                                //关闭选人页面
                                ShareToOtherPlatformUtil.finishActivities(selectActivitys);
                            }
                        }
                    });
                }

                try {
                    for (int i = 0; i < friendsList.size(); i++) {
                        if (friendsList.get(i) != null) {
                            // Each request gets a fresh org.json copy of the page params, because
                            // erpGetSessionId adds agent_id, chat_id and chat_type to the object
                            // it receives.
                            erpGetSessionId(new org.json.JSONObject(feParams.toJSONString()), EappLogic.getInstance().getLastAgentId(), friendsList.get(i).getImid(), friendsList.get(i).getChatType(), callbackList.get(i));
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "tryGetSessionIds :: " + e);
                    // A failed conversion still reports the contacts, without session ids, and
                    // closes the selection pages.
                    callSelectsSuccess(result, list);
                    //关闭选人页面
                    ShareToOtherPlatformUtil.finishActivities(selectActivitys);
                }
            }
        } else {
            // 不会发起会话
            callSelectsSuccess(result, list);
            //关闭选人页面
            ShareToOtherPlatformUtil.finishActivities(selectActivitys);
        }
    }

    private static void erpGetSessionId(org.json.JSONObject feParams, long agentId, long chatId, int chatType, HttpCallback callback) {
        // An error while adding a field is only logged, and the request is still posted with
        // whatever fields were set.
        LogUtil.D(TAG, "--entity--" + feParams.toString());
        try {
            feParams.put("agent_id", agentId);
            feParams.put("chat_id", chatId);
            feParams.put("chat_type", chatType);
        } catch (JSONException e) {
            LogUtil.E(TAG, "---putJSON error--" + e.getMessage());
        }

        HttpClientManager.getInstance().postJsonObject(EnterpriseCloudLogic.SESSION_CONTEXT_URL, feParams, null, callback);
    }

    static void showShareTargetSelect(final JsCallbackHelper result, int type, boolean defaultSelected, final List<String> selectedUserids, boolean multiSelect, String title, List<Long> allowUids, Map<Long, String> namesForIds, final Context context) {
        // The picker is set up as VIP-only with mode 1, limit 1 and single select, and it shows
        // only allowUids with names from namesForIds.
        final SelectParameters param = new SelectParameters();
        param.setMode(1);
        param.setSelectType(type);
        param.setLimit(1);
        param.setSingleSelect(true);
        param.setVipOnly(true);
        param.setMultiSelect(multiSelect);
        param.setNotice(title);
        param.setVipIds(allowUids);
        param.setVipPersonName(namesForIds);
        param.setTitle(HiApplication.context.getString(R.string.choose));
        // The finish callback is attached only when the context is a SelectActivity; otherwise
        // nothing here calls selectFinish.
        if (context instanceof SelectActivity) {
            SelectCallback callback = new SelectCallback<Long>() {

                @Override
                public void onSelectFinish(final Activity[] activities, SparseArray<List<Long>> ids) {
                    selectFinish(activities, ids, result);
                }

                // Parcelable
                @Override
                public int describeContents() {
                    // These Parcelable methods write nothing, so the callback's captured helper is
                    // not carried in a parcel.
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel parcel, int i) {

                }
            };
            ((SelectActivity) context).setSelectCallback(callback);
        }
        // selectedUserids is read only when defaultSelected is true, which is why selectContact
        // can pass null with false.
        if (defaultSelected) {
            if (selectedUserids.isEmpty()) {
                ActivityNavigator.startShareMultiTargetSelect(context, param, null);
            } else {
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        // User ids are resolved to imids off the main thread, and ids without a
                        // matching contact are dropped.
                        List<List<Long>> data = new ArrayList<>();
                        data.add(new ArrayList<Long>());
                        for (String uid : selectedUserids) {
                            Friend f = EmployeeLogic.getInstance().findContactByUserId(uid);
                            if (f != null) {
                                data.get(0).add(f.getImid());
                            }
                        }


                        CopyableSparseArray<List<Long>> selectedSparse = new CopyableSparseArray<>(data.size());
                        for (int i = 0; i < data.size(); i++) {
                            // Keys start at 1, so the one list sits under key 1. For example, two
                            // resolved ids give {1: [imidA, imidB]} under "multi_select_id_key".
                            selectedSparse.put(i + 1, data.get(i));
                        }
                        Bundle intentExtras = new Bundle();
                        intentExtras.putSerializable("multi_select_id_key", selectedSparse);
                        ActivityNavigator.startShareMultiTargetSelect(context, param, intentExtras);
                    }
                });
            }
        } else {
            ActivityNavigator.startShareTargetSelect(context, param, null);
        }
    }

    @JSBridgeMethod
    public void selectContact(JBMap data) {

        final JsCallbackHelper result = new JsCallbackHelper(data);
        String jsonStr = data.getString("data");
        try {
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            // A type of -1 stops here, and this method sends nothing more itself.
            int type = ServiceCharacterModule.analysisType("types", jsonObject, result);
            if (type == -1) {
                return;
            }
            showShareTargetSelect(result, type, false, null, false, "", null, null, getContext());
        } catch (Exception e) {
            // Any parse or launch exception is reported as failure "3".
            result.callFail(String.valueOf(3));
        }
    }

    @JSBridgeMethod
    public void sendAppEvent(final JBMap data) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        String jsonStr = data.getString("data");
        try {
            LogUtil.d(TAG, "sendAppEvent data :: " + jsonStr);
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            // Title, detail, placeholder and confirm start from resource or empty defaults and are
            // replaced only by keys the page sends.
            String title = getContext().getString(R.string.share_to);
            if (jsonObject.containsKey("title")) {
                title = jsonObject.getString("title");
            }
            String detail = "";
            if (jsonObject.containsKey("detail")) {
                detail = jsonObject.getString("detail");
            }
            String placeholder = getContext().getString(R.string.leave_msg_for_friend);
            if (jsonObject.containsKey("placeholder")) {
                placeholder = jsonObject.getString("placeholder");
            }
            String confirm = getContext().getString(R.string.share_btn);
            if (jsonObject.containsKey("confirm")) {
                confirm = jsonObject.getString("confirm");
            }
            List<String> selectedUserids;
            if (jsonObject.containsKey("selectedUserids")) {
                selectedUserids = JSONArray.parseArray(jsonObject.getString("selectedUserids"), String.class);
                // A non-empty selectedUserids list takes the multi-user dialog path; an absent or
                // empty list falls through to the single-user dialog below.
                if (selectedUserids.size() > 0){

                    final String finalTitle = title;
                    final String finalDetail = detail;
                    final String finalPlaceholder = placeholder;
                    final String finalConfirm = confirm;
                    // Contact lookups run on a pool thread, and the dialog is built back on the
                    // main thread.
                    ThreadPoolManager.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            final List<Long> selectedFriendIds = new ArrayList<>();
                            for (String uid : selectedUserids) {
                                Friend f = EmployeeLogic.getInstance().findContactByUserId(uid);
                                if (f != null) {
                                    selectedFriendIds.add(f.getImid());
                                }
                            }

                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    final View view = ShareMultiDialogLogic.getInstance().buildHeaderDialogView(getContext(), selectedFriendIds, finalDetail);
                                    final EditText editText = view.findViewById(R.id.leave_msg);
                                    editText.setHint(finalPlaceholder);
                                    Dialog dialog = DialogLogic.getInstance().showCenteredViewDialog(getContext(), finalTitle, view, getContext().getString(R.string.forward_dialog_leftbtn), finalConfirm, new DialogLogic.DialogCallback() {

                                        @Override
                                        public boolean leftLogic() {
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            // Confirm sends {"message": typed text}; cancel sends
                                            // nothing to the page.
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("message", editText.getEditableText().toString());
                                            hiMap.callSuccess(jsonObject.toJSONString());
                                            return true;
                                        }
                                    });
                                    dialog.show();
                                    // The click handler is added only when the dialog has a
                                    // window.
                                    if (dialog.getWindow() != null) {
                                        dialog.getWindow().findViewById(R.id.dialog_multi_share_users).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // One resolved user opens that target directly, and
                                                // several open the header detail under key 1. A list
                                                // with no resolved users ignores the click.
                                                if (selectedFriendIds.size() == 1) {
                                                    ShareMultiDialogLogic.openShareTarget(1, selectedFriendIds.get(0), getContext());
                                                } else if (!selectedFriendIds.isEmpty()) {
                                                    CopyableSparseArray<List<Long>> selectedSparse = new CopyableSparseArray<>(1);
                                                    selectedSparse.put(1, selectedFriendIds);
                                                    ShareMultiDialogLogic.openHeadersDetail(getContext(), selectedSparse);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                    // Returning here keeps the single-user dialog below from also being built.
                    return;
                }else{
                    LogUtil.d(TAG, "sendAppEvent :: selectedUserids' count is 0.");
                }
            }else{
                LogUtil.d(TAG, "sendAppEvent :: no selectedUserids");
            }
            // Single-user path: a "userid" key is required, and without it the call fails with "no
            // userid" before any dialog appears.
            final View view = View.inflate(getContext(), R.layout.dialog_shenpi_share, null);
            final TextView usernameTxt = view.findViewById(R.id.username);
            final TextView depamentTxt = view.findViewById(R.id.department_name);
            final TextView detailTxt = view.findViewById(R.id.detail);
            final EditText leaveMsgETxt = view.findViewById(R.id.leave_msg);
            final ImageView imageView = view.findViewById(R.id.usericon);
            String userid = "";
            if (jsonObject.containsKey("userid")) {
                userid = jsonObject.getString("userid");
                final String userid2 = userid;
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        final Friend friends = EmployeeLogic.getInstance().findContactByUserId(userid2);
                        if (friends != null) {
                            // The lookup may finish after the dialog is shown; view.post updates
                            // the fields on the UI thread, replacing the raw userid set below.
                            view.post(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    String username = friends.getDisplayName();
                                    usernameTxt.setText(username);
                                    String department = friends.getDepartment();
                                    if (!TextUtils.isEmpty(department)) {
                                        depamentTxt.setText("(" + department + ")");
                                    } else {
                                        depamentTxt.setVisibility(View.GONE);
                                    }
                                    ImageLoader2.getInstance().loadImage(friends.avatarUrl, R.drawable.default_headicon_online, imageView, friends.imId, true, TAG);
                                }
                            });
                        }
                    }
                });
            } else {
                hiMap.callFail("no userid");
                return;
            }
            leaveMsgETxt.setHint(placeholder);
            // Until the lookup completes, the name field shows the raw userid; it stays that way
            // if no contact is found.
            usernameTxt.setText(userid);
            if(TextUtils.isEmpty(detail)){
                detailTxt.setVisibility(View.GONE);
            }else{
                detailTxt.setText(detail);
            }
            // This dialog cannot be cancelled by touching outside it. Confirm sends {"message":
            // typed text}, and cancel sends nothing.
            DialogLogic.getInstance().showViewDialogNonCancelable(getContext(), title, view, HiApplication.context.getString(R.string.forward_dialog_leftbtn), confirm, new DialogLogic.DialogCallback() {

                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", leaveMsgETxt.getEditableText().toString());
                    hiMap.callSuccess(jsonObject.toJSONString());
                    return true;
                }
            });

        } catch (Exception e) {
            LogUtil.e(TAG, "sendAppEvent:: " + e);
            hiMap.callFail(e.getLocalizedMessage());
        }

    }

    @JSBridgeMethod
    public void abilities(JBMap data) {
        final JsCallbackHelper helper = new JsCallbackHelper(data);
        WritableJBMap writableJBMap = new WritableJBMap.Create();
        WritableJBArray abilities = new WritableJBArray.Create();
        writableJBMap.putArray("abilities", abilities);
        // Each ability is added only when its permission check passes, for example
        // {"abilities":["moments","watermark"]} when those two checks pass.
        if (SharePermissionLogic.getInstance().isAgentAllowed(SharePermissionLogic.getInstance().getCcurl())) {
            abilities.pushString("moments");
        }
        if (SharePermissionLogic.getInstance().hasShareUrl()) {
            abilities.pushString("enterpriseCloud");
        }
        if (SharePermissionLogic.getInstance().isWmEnabled()) {
            abilities.pushString("watermark");
        }
        helper.callSuccess(writableJBMap);
    }

}
