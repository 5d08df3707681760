/*
 * Fetches public accounts from the server, turns their JSON into PublicAccount objects, and keeps
 * them in the local database and cache, along with helpers for sorted lists, links, click commands
 * and a temporary validation flag. Server data arrives by two routes: a loader called with a path
 * name (getPublicAccountInfo, putSetting) and direct HTTP posts to URLs built on the
 * public-account base (requestPublicAccountInfo, addPublicAccount). Both routes hand each contact
 * object to parsePublicAccount. Results come back asynchronously through PublicAccountCallback,
 * and syncPublicAccounts and refreshPublicAccount nest these callbacks so that fetching finishes
 * before saveAccount writes a row. Reads go either through PublicAccountCache or straight to
 * PublicAccountDBUtil.
 */
package com.baidu.hi.logic;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.bean.command.EventClickCommand;
import com.baidu.hi.cache.PublicAccountCache;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.appcenter.GetMyPublicAccountLoader;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众账号信息查询与配置
 */
public class PublicAccountLogic implements ResultListener {
    /**
     * Written only inside getInstance's synchronized block; volatile keeps the published reference
     * visible to every thread that reads it.
     */
    private static volatile PublicAccountLogic instance = null;

    /**
     * Takes the class lock on every call, so at most one instance is created even when several
     * threads call at once.
     */
    public static PublicAccountLogic getInstance() {
        synchronized (PublicAccountLogic.class) {
            if (instance == null) {
                instance = new PublicAccountLogic();
            }
        }
        return instance;
    }

    /**
     * Copies one server contact object into a new PublicAccount. A missing key falls back to the
     * opt default: 0 for numbers, an empty string for text, 1 for ability and true for followed,
     * so an account sent without a followed flag counts as followed. Source is set to 1 for every
     * parsed account, and pic_url goes into the status text field.
     */
    public PublicAccount parsePublicAccount(JSONObject contact) {
        PublicAccount account = new PublicAccount();
        account.setId(contact.optLong("puid"));
        account.setCorpId(contact.optLong("corp_id"));
        account.setAgentId(contact.optLong("agent_id"));
        account.setName(contact.optString("name", ""));
        account.setSource(1);
        account.setOrder(contact.optInt("order"));
        account.setDescription(contact.optString("description", ""));
        account.setVerifyInfo(contact.optString("verify_info", ""));
        account.setBlock(contact.optInt("block"));
        account.setStatusText(contact.optString("pic_url", ""));
        account.setUpdateTime(contact.optLong("last_update_time"));
        account.setAbility(contact.optInt("ability", 1));
        account.setFollowed(contact.optBoolean("followed", true));
        account.setLm(contact.optLong("lm"));
        // optJSONObject gives null when menu is present but is not an object, for example an
        // array, so only an object is stored, as its JSON text.
        if (contact.has("menu")) {
            JSONObject menu = contact.optJSONObject("menu");
            if (menu != null) {
                account.setMenuJson(menu.toString());
            }
        }
        // profile is read as an array, unlike menu, and stored as JSON text in the actions field;
        // a value that is not an array leaves that field unset.
        if (contact.has("profile")) {
            // 特别注意,此处为profile而非menu
            JSONArray pites = contact.optJSONArray("profile");
            if (pites != null) {
                account.setActionsJson(pites.toString());
            }
        }
        return account;
    }

    /**
     * Sends one key/value setting for account puid through the loader path
     * put_setting_of_public_account. The callback runs only from onFailure, with null; the success
     * branch does not call it. A JSONException while building params is printed, and nothing is
     * sent.
     */
    public void putSetting(long puid, String key, boolean value, final PublicAccountCallback callback) {
        GetMyPublicAccountLoader accountLoader = new GetMyPublicAccountLoader();
        try {
            JSONObject params = new JSONObject();
            params.put("puid", puid);
            params.put("key", key);
            params.put("value", value);
            params.put("client_type", "android");
            accountLoader.addListener(new ResultListener() {
                @Override
                public void onSuccess(Token token, String jsonToken) {

                }

                @Override
                public void onFailure(Token token, String jsonToken) {
                    callback.doInEnd(null);
                }
            });
            accountLoader.loadWithPath(HiApplication.context, "put_setting_of_public_account", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Full URLs for the direct HTTP route used by requestPublicAccountInfo and addPublicAccount;
     * the loader calls pass path names instead.
     */
    private static final String getMyPublicAccountUrl = Constant.PUBLIC_ACCOUNT_BASE_URL + "get_my_public_account";
    private static final String addPublicAccountUrl = Constant.PUBLIC_ACCOUNT_BASE_URL + "add_public_account";
    private static final Long[] EMPTY_PUIDS = new Long[0];


    /**
     * 获取公众账号的基本信息
     *
     * @param puids    公众号id数组
     * @param callback 结果回调
     */
    public void getPublicAccountInfo(Long[] puids, final PublicAccountCallback callback) {
        LogUtil.D("PublicAccountLogic", "XPLogin === getPublicAccountInfo");
        // The request body is {"puids":[...],"client_type":"android"}. puids must be non-null,
        // because the loop would throw a NullPointerException that the JSONException catch does
        // not take. Null elements are not filtered here, unlike in requestPublicAccountInfo.
        GetMyPublicAccountLoader accountLoader = new GetMyPublicAccountLoader();
        try {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            for (Long id : puids) {
                array.put(id);
            }
            params.put("puids", array);
            params.put("client_type", "android");
            accountLoader.addListener(new ResultListener() {
                // callback is called without a null check in both branches, so it must be
                // non-null. A parsed, non-empty reply passes its list to doInEnd; an empty list,
                // bad JSON or a failed request passes null.
                @Override
                public void onSuccess(Token token, String jsonToken) {
                    try {
                        List<PublicAccount> accountList = new ArrayList<PublicAccount>();
                        JSONObject jsonObject = new JSONObject(jsonToken);
                        // optString returns "" for a missing key, never null. new JSONArray("")
                        // then throws, and the catch logs it and reports null. An empty array also
                        // reports null; only a non-empty list is passed to the callback.
                        String contacts = jsonObject.optString("contacts");
                        if (contacts != null) {
                            JSONArray publicAccounts = new JSONArray(contacts);
                            if (publicAccounts.length() > 0) {
                                LogUtil.d("PublicAccountLogic", "get getPublicAccountInfo success");
                                for (int i = 0; i < publicAccounts.length(); i++) {
                                    // getJSONObject throws when an element is not an object, which
                                    // sends the whole reply to the catch and drops any accounts
                                    // already parsed.
                                    JSONObject account = publicAccounts.getJSONObject(i);
                                    PublicAccount publicAccount = parsePublicAccount(account);
                                    accountList.add(publicAccount);
                                }
                            }
                        }
                        callback.doInEnd(accountList.isEmpty() ? null : accountList);
                    } catch (JSONException e) {
                        LogUtil.e("PublicAccountLogic", "getPublicAccountInfo onSuccess", e);
                        callback.doInEnd(null);
                    }
                }

                @Override
                public void onFailure(Token token, String jsonToken) {
                    callback.doInEnd(null);
                }
            });
            accountLoader.loadWithPath(HiApplication.context, "get_public_account_info", params);
        } catch (JSONException e) {
            LogUtil.e("PublicAccountLogic", "getPublicAccountInfo params", e);
        }
    }

    /**
     * Looks the account up by imid, inserts it when nothing is found, and otherwise updates the
     * row keyed by the imid as text. A null argument is ignored.
     */
    public void saveAccount(PublicAccount publicAccount) {
        if (publicAccount != null) {
            PublicAccount pa = getInstance().findPublicAccount(publicAccount.getImid());
            if (pa == null) {
                PublicAccountDBUtil.getInstance().insertEntity(publicAccount);
                LogUtil.d("PublicAccountLogic","insert data to PublicAccountDB success" );
            } else {
                PublicAccountDBUtil.getInstance().updateEntityByKey(publicAccount, String.valueOf(publicAccount.getImid()));
            }
        }
    }

    /**
     * 添加或者更新用户相应的公众号 XPLogin
     * @param publicAccounts 获取到并组装好的公众号列表
     */
    public void addOrUpdate(List<PublicAccount> publicAccounts) {
        LogUtil.I("PublicAccountLogic","addOrUpdate:: update public account after XPLogin");

        // A null or empty list writes nothing, so the stored accounts stay as they are instead of
        // being replaced by an empty set.
        if (publicAccounts!=null && publicAccounts.size() > 0) {
            for (PublicAccount pa:publicAccounts) {
                if (pa != null) {
                    // The stored row is looked up by id, not by imid as in saveAccount. Its last
                    // message seq and id are copied onto the new object because parsePublicAccount
                    // never sets them, so the objects handed to replaceAll carry the stored
                    // values.
                    PublicAccount paDB = findPublicAccount(pa.getId());
                    if (paDB != null) {
                        pa.setLastMessageSeq(paDB.getLastMessageSeq());
                        pa.setLastMessageId(paDB.getLastMessageId());
                    }
                }
            }

            PublicAccountDBUtil.getInstance().replaceAll(publicAccounts);
        }
    }

    /**
     * Fetches info for puids through getPublicAccountInfo and saves each returned account with
     * saveAccount, one at a time. The caller's callback may be null and receives null, not the
     * list; finally makes it run even when a save throws.
     */
    public void syncPublicAccounts(Long[] puids, final PublicAccountCallback callback) {
        getPublicAccountInfo(puids, new PublicAccountCallback() {
            @Override
            public void doInEnd(Object object) {
                try {
                    // Unchecked cast: getPublicAccountInfo hands over either null or a List of
                    // PublicAccount.
                    List<PublicAccount> pas = (List<PublicAccount>) object;
                    if (pas != null) {
                        for (int i = 0; i < pas.size(); i++) {
                            PublicAccount publicAccount = pas.get(i);
                            saveAccount(publicAccount);
                        }
                    }
                } finally {

                    if (callback != null) {
                        callback.doInEnd(null);
                    }

                }
            }
        });
    }

    /**
     * Fetches one account over the direct HTTP route and calls callback once for each account in
     * the reply. A failed request gives a null list and no call; an empty or unparsable reply
     * gives no call at all, because requestPublicAccountInfo reports nothing then.
     */
    private void getPublicAccount(long puid, final PublicAccountCallback callback) {
        requestPublicAccountInfo(new Long[]{puid}, new PublicAccountCallback() {
            @Override
            public void doInEnd(Object object) {
                List<PublicAccount> pas = (List<PublicAccount>) object;
                if (pas != null) {
                    for (int i = 0; i < pas.size(); i++) {
                        PublicAccount publicAccount = pas.get(i);
                        if (callback != null) {
                            callback.doInEnd(publicAccount);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts {"puids":[...],"client_type":"android"} to the get_my_public_account URL. Null ids are
     * dropped and the others are unboxed to long. doInEnd gets the list only for a non-empty
     * contacts array. An empty response, an empty array or a parse error calls nothing, while fail
     * reports null.
     */
    private void requestPublicAccountInfo(Long[] ids, final PublicAccountCallback callback) {
        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (Long id : ids) {
                if (id != null) {
                    array.put(id.longValue());
                }
            }
            params.put("puids", array);
            params.put("client_type", "android");
            HttpClientManager.getInstance().postJsonObject(getMyPublicAccountUrl, params, null,
                    new HttpCallback() {
                        @Override
                        public void receive(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    List<PublicAccount> accountList = new ArrayList<PublicAccount>();
                                    JSONObject jsonObject = new JSONObject(response);
                                    String contacts = jsonObject.optString("contacts");
                                    if (contacts != null) {
                                        JSONArray publicAccounts = new JSONArray(contacts);
                                        if (publicAccounts.length() > 0) {
                                            LogUtil.d("PublicAccountLogic", "get getPublicAccountInfo success");
                                            for (int i = 0; i < publicAccounts.length(); i++) {
                                                JSONObject account = publicAccounts.getJSONObject(i);
                                                PublicAccount publicAccount = parsePublicAccount(account);
                                                accountList.add(publicAccount);
                                            }
                                            // This call sits inside the length check, so an empty
                                            // contacts array ends with no callback at all;
                                            // callback must be non-null on this path.
                                            callback.doInEnd(accountList);
                                        }
                                    }

                                } catch (Exception e) {
                                    // Catches every exception, including one thrown by the
                                    // callback itself, and only logs it.
                                    LogUtil.e("", "Exception", e);
                                }
                            }
                        }

                        @Override
                        public void fail(int code, String errorMsg) {
                            if (callback != null) {
                                callback.doInEnd(null);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }

    /**
     * Asks the server to add account puid and parses the contact object from the reply. callback
     * gets the parsed account when the reply has a contact, and null when the request fails. It
     * gets nothing when the reply is empty, lacks contact or cannot be parsed, and an exception
     * thrown by the callback is caught and printed.
     */
    void addPublicAccount(long puid, final PublicAccountCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("puid", puid);
            params.put("client_type", "android");
            HttpClientManager.getInstance().postJsonObject(addPublicAccountUrl, params, null,
                    new HttpCallback() {
                        @Override
                        public void receive(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.has("contact")) {
                                        JSONObject contact = jsonObject.getJSONObject("contact");
                                        PublicAccount publicAccount = PublicAccountLogic.getInstance()
                                                .parsePublicAccount(contact);
                                        if (callback != null) {
                                            callback.doInEnd(publicAccount);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void fail(int code, String errorMsg) {

                            if (callback != null) {
                                callback.doInEnd(null);
                            }
                        }
                    }

            );
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }

    /**
     * Fetches puid's info, then adds the account again by the returned imid, then saves the add
     * reply and passes it on. callback gets the saved account, or null when the add fails. If the
     * first fetch fails or returns nothing, callback is never reached. Each account in the fetch
     * reply starts its own add.
     */
    public void refreshPublicAccount(long puid, final PublicAccountCallback callback) {
        getPublicAccount(puid, new PublicAccountCallback() {
            @Override
            public void doInEnd(Object object) {
                PublicAccount pa = (PublicAccount) object;
                if (pa != null) {
                    addPublicAccount(pa.getImid(), new PublicAccountCallback() {
                        @Override
                        public void doInEnd(Object object) {
                            PublicAccount publicAccount = (PublicAccount) object;
                            if (publicAccount != null) {
                                saveAccount(publicAccount);
                            }
                            if (callback != null) {
                                callback.doInEnd(publicAccount);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    @Deprecated
    public void onSuccess(Token token, String jsonToken) {
    }

    /**
     * Logs only when the token's runtime class is exactly GetMyPublicAccountLoader, since a
     * getClass() comparison does not match subclasses; other tokens pass silently. token must be
     * non-null.
     */
    @Override
    public void onFailure(Token token, String jsonToken) {
        if (token.getClass() == GetMyPublicAccountLoader.class) {
            LogUtil.e("PublicAccountLogic", "get public account list error!!");
        }
    }

    /**
     * Same cache call that getPublicAccount(long) and getFollowedPublicAccount use;
     * getStoredPublicAccount calls loadPublicAccount on the cache instead.
     */
    public PublicAccount getCachedPublicAccount(long aid) {
        return PublicAccountCache.getInstance().getPublicAccount(aid);
    }

    /**
     * The account as the device holds it (the cache, which reads the database on a miss); null
     * when it is held nowhere (the caller then asks the server).
     */
    public PublicAccount getPublicAccount(long aid) {
        return getCachedPublicAccount(aid);
    }

    public PublicAccount getStoredPublicAccount(long aid) {
        return PublicAccountCache.getInstance().loadPublicAccount(aid);
    }

    /**
     * 获取单个公众号
     *
     * @param aid 公众号的aid标识
     * @return 已关注状态的公众号
     */
    public PublicAccount getFollowedPublicAccount(long aid) {
        // An account that is present but not followed comes back as null, the same as a missing
        // one.
        PublicAccount account = PublicAccountCache.getInstance().getPublicAccount(aid);

        return account != null && account.isFollowed() ? account : null;
    }

    /**
     * 获取所有关注的公众账号，并将其排序
     *
     * @return 公众账号的列表
     */
    public List<PublicAccount> getFollowedAccounts() {
        // Selects rows with followed = 1 and passes sort_pinyin as the ordering column, so
        // accounts with followed = 0 are left out.
        List<PublicAccount> publicAccountList = PublicAccountDBUtil.getInstance().findListBy(" followed=? ", new String[]{"1"}, "sort_pinyin");
        return publicAccountList;
    }

    /**
     * 获取corp_id为0的已关注公众账号，并将其排序
     *
     * @return 公众账号的列表
     */
    public List<PublicAccount> getCorpFollowedAccounts() {
        // Like getFollowedAccounts but also requires corp_id = 0; both values are bound as
        // strings.
        List<PublicAccount> publicAccountList = PublicAccountDBUtil.getInstance().findListBy(
                " corp_id=? and followed=?",
                new String[]{"0", "1"},
                "sort_pinyin");
        return publicAccountList;
    }

    /**
     * 按greeting字段排序
     */
    private static final Comparator<PublicAccount> accountsComparator = new Comparator<PublicAccount>() {

        // Plain String.compareTo, so order follows UTF-16 code units: a space (32) comes before
        // '#' (35), which comes before digits and letters, and upper-case letters come before
        // lower-case ones. Both greetings must be non-null; groupAndSortAccounts ensures this for
        // every account it prepares.
        public int compare(PublicAccount o1, PublicAccount o2) {
            return o1.getGreeting().compareTo(o2.getGreeting());
        }
    };

    /**
     * 将账号列表排序
     *
     * @param publicAccounts 公众号列表
     * @param strangerList   排在最前的公众号id集合
     * @return 排序好的列表
     */
    public List<PublicAccount> groupAndSortAccounts(List<PublicAccount> publicAccounts, Set<Long> strangerList) {
        // Null or empty input returns null, not an empty list.
        if (null == publicAccounts || 0 == publicAccounts.size()) {
            return null;
        }

        // Rewrites the greeting on each account object. Strangers get a leading space so they sort
        // first, an empty greeting becomes "#", and one that starts with anything but an ASCII
        // letter gets a "#" prefix. Example: greetings "beta", "1x" and "", plus the stranger
        // "zed", become "beta", "#1x", "#" and " zed", and sort to " zed", "#", "#1x", "beta".
        for (PublicAccount pa : publicAccounts) {
            if (pa == null) {
                continue;
            }
            String greeting = pa.getGreeting();
            if (strangerList != null && strangerList.contains(pa.getId())) {
                pa.setGreeting(" " + (greeting == null ? "" : greeting));
            } else if (TextUtils.isEmpty(greeting)) {
                pa.setGreeting("#");
            } else if (!"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(greeting.substring(0, 1))) {
                pa.setGreeting("#" + greeting);
            }
        }
        // Sorts the caller's list in place and returns the same object, so the list must be
        // modifiable.
        Collections.sort(publicAccounts, accountsComparator);
        return publicAccounts;
    }

    /**
     * Reads straight from the database and bypasses the cache, returning whatever get returns for
     * the key. When the helper is unavailable it logs and returns null.
     */
    public PublicAccount findPublicAccount(long aid) {
        PublicAccount publicAccount;
        PublicAccountDBUtil dbUtil = PublicAccountDBUtil.getInstance();
        // 添加空指针保护
        if (dbUtil == null) {
            publicAccount = null;
            LogUtil.E("PublicAccountLogic", "Get DB helper fail.");
        } else {
            publicAccount = (PublicAccount) dbUtil.get(aid);
        }
        return publicAccount;

    }

    /**
     * Loads the row by aid and writes it back, keyed by its imid, with the new corpId. Nothing
     * happens when no row is loaded.
     */
    public void setAccountCorpId(long aid, long corpId) {
        PublicAccount model = (PublicAccount) PublicAccountDBUtil.getInstance().get(aid);
        if (model != null) {
            model.setCorpId(corpId);
            PublicAccountDBUtil.getInstance().updateEntityByKey(model, String.valueOf(model.getImid()));
        }
    }

    /**
     * 发送公众号点击事件命令
     */
    public void sendAccountCommand(String serverId, long puid, long corpId) {
        // Wraps the ids in an EventClickCommand and hands it to NetManager; no result is reported
        // to the caller.
        NetManager.getInstance().sendCommand(new EventClickCommand(serverId, puid, corpId));
    }

    /**
     * Opens url, a link that a public account sent to the user imid, in the app's web view on
     * behalf of that account (puid), so that the page can act in the account's name. Nothing is
     * opened without a signed-in user or a link.
     */
    public void openPublicAccountLink(String url, long imid, long puid) {
        if (TextUtils.isEmpty(url) || imid <= 0) {
            LogUtil.w("PublicAccountLogic", "openPublicAccountLink: no link or no user");
            return;
        }
        Intent intent = new Intent(HiApplication.context, CommonWebView.class);
        intent.putExtra(CommonWebView.COMMON_WEBVIEW_INTENT_URL, url);
        intent.putExtra(CommonWebView.COMMON_WEBVIEW_INTENT_MODE, CommonWebView.MODE_NORMAL);
        // puid is stored as a long extra under this literal key, so the web view must read it with
        // the same key and type.
        intent.putExtra("common_webview_intent_public_account", puid);
        // Required because the activity is started from the application context, which has no task
        // of its own; Android rejects such a start without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HiApplication.context.startActivity(intent);
    }

    /**
     * A null where clause updates every row in the table. clearTempValidate later deletes the rows
     * still at 1, so rows reset with setTempValidate in between are kept.
     */
    public void setAllTempValidated() {
        ContentValues cv = new ContentValues();
        cv.put("temp_validate", 1);
        PublicAccountDBUtil.getInstance().updateWhere(cv, null, new String[0]);
    }

    public void clearTempValidate() {
        // Deletes every row whose temp_validate is 1, whether setAllTempValidated or
        // setTempValidate(id, 1) set it.
        PublicAccountDBUtil.getInstance().deleteWhere(" temp_validate=? ", new String[]{String.valueOf(1)});
    }

    /**
     * Sets the flag on the row whose _id equals contactImid; passing 0 after setAllTempValidated
     * keeps that row from being removed by clearTempValidate.
     */
    public void setTempValidate(long contactImid, int validate) {
        ContentValues cv = new ContentValues();
        cv.put("temp_validate", validate);
        PublicAccountDBUtil.getInstance().updateWhere(cv, " _id=? ", new String[]{String.valueOf(contactImid)});
    }

    /**
     * Single-method result hook whose argument depends on the caller: a List of PublicAccount, a
     * single PublicAccount, or null.
     */
    public interface PublicAccountCallback {
        void doInEnd(Object object);
    }

}
