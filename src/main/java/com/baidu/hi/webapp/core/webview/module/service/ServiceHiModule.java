/*
 * Exposes contact and chat navigation to web pages through the JS bridge, plus a local pinyin
 * search. detail and open parse the page's data string into a HiEntityFastJson. They hand it, with
 * the current context cast to Activity, to hiDetail or hiOpen, which switch on the entity type and
 * start the matching screen. The page gets "1" when a jump was started or scheduled and "0" when
 * nothing was opened. For contacts the identifier is tried in a fixed order: numeric id, then bdid
 * (with a fetch and a delayed retry), then userId (resolved in jumpToChatWithUserId). pinyinSearch
 * builds name, email and key lists from the data, lets GroupNotifyManager fill a SparseArray of
 * matches, and reshapes that into a JSON array for the page.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.group.notify.GroupNotifyManager;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ThreadUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.webapp.core.webview.presenters.HiEntityFastJson;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 跳转module
 *
 */
public class ServiceHiModule extends HiModule {
    private static final String TAG = "ServiceHiModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "hi"};
    }

    /**
     * 打开联系人资料页
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void detail(JBMap params) {
        // The helper wraps params and is used both to read the data string and to send the reply
        // back to the page.
        JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        try {
            // If the context is not an Activity, the cast throws and the page gets "data fail".
            // The same happens for parse errors and for any exception thrown while starting an
            // activity inside hiDetail. A null entity does not throw: hiDetail returns false and
            // the reply is "0".
            if (hiDetail(JSON.parseObject(hiJBMap.getDataString(), HiEntityFastJson.class), (Activity) getContext())) {
                // "1" only means a jump was started or scheduled. For the bdid retry and the
                // userId lookup the screen may still fail to open later, and the page is not told.
                hiJBMap.callSuccess("1");
            } else {
                hiJBMap.callSuccess("0");
            }
        } catch (Exception e) {
            hiJBMap.callFail("data fail");
        }
    }

    /**
     * 打开聊天页，对话沟通
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void open(JBMap params) {
        JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        try {
            if (hiOpen(JSON.parseObject(hiJBMap.getDataString(), HiEntityFastJson.class), (Activity) getContext())) {
                hiJBMap.callSuccess("1");
            } else {
                hiJBMap.callSuccess("0");
            }
        } catch (Exception e) {
            hiJBMap.callFail("data fail");
        }
    }

    /**
     * 打开联系人资料页
     *
     * @param entity 跳转数据
     * @param activity 跳转的activty
     * @return 是否已处理跳转
     */
    private boolean hiDetail(final HiEntityFastJson entity, final Activity activity) {
        // Stays false for unknown types, for a contact with no usable id, bdid or userId, and for
        // a topic that getTopicOrFetch cannot return.
        boolean result = false;
        if (entity != null) {
            switch (entity.getType()) {
                // Contact case. The self test matches either a positive id equal to the own imid,
                // or a non-positive id whose bdid equals the own uid. For example, with own imid
                // 1001, id 1001 opens SelfData. With id 0 and bdid equal to the own uid, SelfData
                // also opens. Requiring id > 0 keeps an id of 0 from matching an own imid of 0.
                case 1:
                    //联系人
                    if ((entity.getId() == AccountUtil.getInstance().getImid()
                            && entity.getId() > 0)
                            || (entity.getId() <= 0 && !TextUtils.isEmpty(entity.getBdid())
                            && entity.getBdid().equals(AccountUtil.getInstance().getUid()))) {
                        Intent intent = new Intent(activity, SelfData.class);
                        intent.putExtra("info_type", 0);
                        activity.startActivity(intent);
                        result = true;
                        break;
                    }

                    // Any other positive id opens FriendData straight away, without first checking
                    // that the contact is known locally.
                    if (entity.getId() > 0) {
                        Intent intent = new Intent();
                        intent.setClass(activity, FriendData.class);
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", entity.getId());
                        activity.startActivity(intent);
                        result = true;
                        break;
                    }

                    // bdid is used only when id is not positive. A locally known contact opens at
                    // once under its imId.
                    if (!TextUtils.isEmpty(entity.getBdid())) {
                        Friend qContact = ContactManager.getInstance().getContactByBdid(entity.getBdid());
                        if (qContact != null) {
                            Intent intent = new Intent();
                            intent.setClass(activity, FriendData.class);
                            intent.putExtra("info_type", 1);
                            intent.putExtra("im_id", qContact.imId);
                            activity.startActivity(intent);
                            result = true;
                            break;
                        }
                        // For an unknown bdid, a fetch is requested and a "finding" toast is
                        // shown. result is set to true even though the profile may never open.
                        ContactManager.getInstance().fetchContact(entity.getBdid(), 1);
                        Toast.makeText(activity, R.string.do_find_friend, Toast.LENGTH_SHORT).show();
                        // The retry runs once, 1000 ms later, and reads the local contact again.
                        // It does nothing if the activity is gone or finishing. If the contact is
                        // still missing, it shows the failure toast.
                        ThreadUtil.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    Friend qContact = ContactManager.getInstance().getContactByBdid(entity.getBdid());
                                    if (qContact != null) {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, FriendData.class);
                                        intent.putExtra("info_type", 1);
                                        intent.putExtra("im_id", qContact.imId);
                                        activity.startActivity(intent);
                                    } else {
                                        Toast.makeText(activity, R.string.find_friend_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                        result = true;
                        break;
                    }

                    // Last fallback. userId is resolved asynchronously with action 1, so the
                    // profile screen rather than a chat opens.
                    if (!TextUtils.isEmpty(entity.getUserId())) {
                        jumpToChatWithUserId(activity, entity.getUserId(), 1);
                        result = true;
                        break;
                    }

                    break;
                // Group case. GroupInfo opens with the id as chat_intent_chatId, and no check is
                // made that the group exists.
                case 2:
                    //群组
                    Intent groupinfo = new Intent(activity, GroupInfo.class);
                    groupinfo.putExtra("chat_intent_chatId", entity.getId());
                    activity.startActivity(groupinfo);
                    result = true;
                    break;
                // Topic case. TopicData opens only when getTopicOrFetch returns a topic. Otherwise
                // nothing opens and result stays false.
                case 3:
                    //话题
                    if (TopicLogic.getInstance().getTopicOrFetch(entity.getId()) != null) {
                        Intent topicIntent = new Intent(activity, TopicData.class);
                        topicIntent.putExtra("im_id", entity.getId());
                        activity.startActivity(topicIntent);
                        result = true;
                        break;
                    }
                    break;
                // Public account case. It always opens the detail screen. When the account is not
                // found, a new PublicAccount carrying only the id is sent as the serialized
                // "account" extra.
                case 4:
                    //官方帐号
                    PublicAccount account = PublicAccountLogic.getInstance().findPublicAccount(entity.getId());
                    if (account == null) {
                        account = new PublicAccount();
                        account.setId(entity.getId());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("account", account);
                    Intent accountIntent = new Intent();
                    accountIntent.putExtras(bundle);
                    accountIntent.setClass(activity, PublicAccountDetail.class);
                    activity.startActivity(accountIntent);
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 打开聊天页，对话沟通
     * type:int,1联系人，2群组，3话题，4官方帐号
     * 联系人id3条件优先级：1、Id>0；2、BDId不为空；3、xUserId不为空
     *
     * @param entity 跳转数据
     * @param activity 跳转的activty
     * @return 是否已处理跳转
     */
    private boolean hiOpen(final HiEntityFastJson entity, final Activity activity) {
        // Uses the same contact resolution order and self check as hiDetail, but opens Chat with
        // the imid in the long extra chatUserImid. Unlike hiDetail, the group and public account
        // cases here open only when a local lookup returns the entity.
        boolean result = false;
        if (entity != null) {
            switch (entity.getType()) {
                case 1:
                    //联系人
                    if ((entity.getId() == AccountUtil.getInstance().getImid()
                            && entity.getId() > 0)
                            || (entity.getId() <= 0 && !TextUtils.isEmpty(entity.getBdid())
                            && entity.getBdid().equals(AccountUtil.getInstance().getUid()))) {
                        Intent intent = new Intent(activity, SelfData.class);
                        intent.putExtra("info_type", 0);
                        activity.startActivity(intent);
                        result = true;
                        break;
                    }
                    // A positive id that is not the own imid opens the chat directly, without a
                    // local contact lookup.
                    if (entity.getId() > 0) {
                        ActivityNavigator.startActivityWithLongExtra(activity, Chat.class, "chatUserImid", entity.getId());
                        result = true;
                        break;
                    }

                    if (!TextUtils.isEmpty(entity.getBdid())) {
                        Friend qContact = ContactManager.getInstance().getContactByBdid(entity.getBdid());
                        if (qContact != null) {
                            ActivityNavigator.startActivityWithLongExtra(activity, Chat.class, "chatUserImid", qContact.imId);
                            result = true;
                            break;
                        }
                        // Same fetch, toast and single 1000 ms retry as in hiDetail. The retry
                        // opens Chat instead of FriendData, and true is returned before the retry
                        // runs.
                        ContactManager.getInstance().fetchContact(entity.getBdid(), 1);
                        Toast.makeText(activity, R.string.do_find_friend, Toast.LENGTH_SHORT).show();
                        ThreadUtil.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    Friend qContact = ContactManager.getInstance().getContactByBdid(entity.getBdid());
                                    if (qContact != null) {
                                        ActivityNavigator.startActivityWithLongExtra(activity, Chat.class, "chatUserImid", qContact.imId);
                                    } else {
                                        Toast.makeText(activity, R.string.find_friend_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                        result = true;
                        break;
                    }

                    if (!TextUtils.isEmpty(entity.getUserId())) {
                        // Action 0 makes the userId lookup open a chat rather than the profile.
                        jumpToChatWithUserId(activity, entity.getUserId(), 0);
                        result = true;
                        break;
                    }
                    break;
                case 2:
                    //群组
                    if (GroupLogic.getInstance().getGroup(entity.getId()) != null) {
                        // Group, topic and public account chats are started with chat_intent_type
                        // 2, 6 and 7 respectively, which differ from the entity type codes 2, 3
                        // and 4 used in this switch.
                        ActivityNavigator.startActivityWithLongAndIntExtras(activity, Chat.class, "chatUserImid",
                                entity.getId(), "chat_intent_type", 2);
                        result = true;
                        break;
                    }
                    break;
                case 3:
                    //话题
                    if (TopicLogic.getInstance().getTopicOrFetch(entity.getId()) != null) {
                        ActivityNavigator.startActivityWithLongAndIntExtras(activity, Chat.class, "chatUserImid",
                                entity.getId(), "chat_intent_type", 6);
                        result = true;
                        break;
                    }
                    break;
                case 4:
                    //官方帐号
                    if (PublicAccountLogic.getInstance().getPublicAccount(entity.getId()) != null) {
                        ActivityNavigator.startActivityWithLongAndIntExtras(activity, Chat.class, "chatUserImid",
                                entity.getId(), "chat_intent_type", 7);
                        result = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 通过userId查询联系人，并且跳转到联系人对话/资料
     *
     * @param activity 当前Activity
     * @param userId  用户ID
     * @param action  操作，0联系人对话，1联系人资料
     */
    private void jumpToChatWithUserId(final Activity activity, final String userId, final int action) {
        // The lookup runs in a Runnable handed to ThreadUtil.execute, so hiDetail and hiOpen
        // return true before the contact is known. Unlike the bdid retry, the activity is not
        // checked for finishing before it is used.
        ThreadUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Friend qContact = EmployeeLogic.getInstance().findContactByUserId(userId);
                if (qContact != null) {
                    // A userId that resolves to the own imid always opens SelfData, whatever
                    // action was asked for.
                    if (qContact.getImid() == AccountUtil.getInstance().getImid()) {
                        Intent intent = new Intent(activity, SelfData.class);
                        intent.putExtra("info_type", 0);
                        activity.startActivity(intent);
                    } else {
                        // Action 0 opens the chat and action 1 opens FriendData. Any other value
                        // does nothing.
                        switch (action) {
                            case 0:
                                ActivityNavigator.startActivityWithLongExtra(activity, Chat.class, "chatUserImid", qContact.imId);
                                break;
                            case 1:
                                Intent intent = new Intent();
                                intent.setClass(activity, FriendData.class);
                                intent.putExtra("info_type", 1);
                                intent.putExtra("im_id", qContact.imId);
                                activity.startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // When the userId is not found, only a toast is shown; the page has already
                    // received "1".
                    CommonUtils.showToast(R.string.find_friend_fail);
                }
            }
        });
    }

    /**
     *  本地pinyin检索
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void pinyinSearch(JBMap params) {
        JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        String json = hiJBMap.getDataString();
        // Empty or missing data, or data that parses to null, ends the call without any reply to
        // the page.
        if (null != json && json.length() > 0) {
            JSONObject jsonObject = JSON.parseObject(json);
            if (null != jsonObject) {
                String keyword = jsonObject.getString("keyword");
                // Each item of "list" adds its name and email at the same position, so the two
                // lists stay parallel. When "list" is empty, both lists stay null.
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                List<String> dataSource = null;
                List<String> emailsSource = null;
                if (jsonArray.size() > 0) {
                    dataSource = new ArrayList<String>();
                    emailsSource = new ArrayList<String>();
                    for (int i = 0 ; i < jsonArray.size(); i++) {
                        dataSource.add(jsonArray.getJSONObject(i).getString("name"));
                        emailsSource.add(jsonArray.getJSONObject(i).getString("email"));
                    }
                }
                // "searchKeys" is optional. When it is missing or empty, null is passed to the
                // search.
                JSONArray skeyArray = jsonObject.getJSONArray("searchKeys");
                List<String> searchKeys = null;
                if (skeyArray != null && skeyArray.size() > 0) {
                    searchKeys = new ArrayList<String>();
                    for (int i = 0 ; i < skeyArray.size(); i++) {
                        searchKeys.add(skeyArray.getString(i));
                    }
                }
                // getIntValue gives 0 when "limit" is absent, and 0 is passed to the search
                // unchanged.
                int limit = jsonObject.getIntValue("limit");
                LogUtil.i(TAG, "pinyinSearch: " + keyword + ":" + jsonArray.size() + ":"
                        + (searchKeys == null ? 0 : searchKeys.size()) + ":" + limit);
                // search fills this SparseArray as an output parameter. Its int keys are echoed
                // back to the page as "index".
                SparseArray<Map<String, String>> result = new SparseArray<Map<String, String>>();
                GroupNotifyManager.getInstance().search(keyword, dataSource, emailsSource, searchKeys, result, limit);
                LogUtil.i(TAG, "pinyinSearch: matchResult " + result.size());
                if (result.size() > 0) {
                    JSONArray res = new JSONArray();
                    // Each match becomes {index, result:{key, site:[[...]]}}. "key" holds
                    // match_fields. "match_indexs" is split on "-" into integers, so "0-3-5"
                    // becomes site [[0,3,5]], always wrapped in a one-element outer array.
                    for (int i = 0; i < result.size(); i++) {
                        int index = result.keyAt(i);
                        JSONObject content = new JSONObject();
                        content.put("index", index);
                        Map<String, String> tValue = result.get(index);
                        JSONObject val = new JSONObject();
                        val.put("key", tValue.get("match_fields"));
                        String[] sites = tValue.get("match_indexs").split("-");
                        JSONArray sArray = new JSONArray();
                        for (String site : sites) {
                            sArray.add(Integer.valueOf(site));
                        }
                        JSONArray sites_arr = new JSONArray();
                        sites_arr.add(sArray);
                        val.put("site", sites_arr);
                        content.put("result", val);
                        res.add(content);
                    }
                    hiJBMap.callSuccess(res);
                    LogUtil.i(TAG, "pinyinSearch: res: " + res.toString());
                } else {
                    // No match still counts as success, and the page receives an empty array.
                    JSONArray res = new JSONArray();
                    hiJBMap.callSuccess(res);
                    LogUtil.i(TAG, "pinyinSearch: res: " + res.toString());
                }
            }
        }
    }
}
