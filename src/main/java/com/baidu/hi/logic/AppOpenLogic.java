/*
 * Routes links and agent ids to a group app, an eapp, or a plain page in CommonWebView. The URL
 * entry points read _bdAppAgentId, _bdGroupId and data from the query string. A positive group id
 * selects the GroupAppLogic lookup; otherwise EappLogic loads the app by agent id. Each lookup
 * callback checks the link's host against the app's comma-separated domain list through
 * isDomainAllowed. It then starts the app with the link, or with its own entry URL plus the
 * decoded data, or falls back to openInWebView. Callers reach everything through one shared
 * instance, and hideSoftInput is a stand-alone keyboard helper.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.CloseAllHiAppEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EappLogic.EappDetailCallback;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.api.GroupAppLogic.AppDetailCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.widget.ChatListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 打开app类
 */
public class AppOpenLogic {

    /**
     * 实例单例
     */
    private volatile static AppOpenLogic instance = null;

    /**
     * 获取实例
     *
     * @return AppOpenLogic 实例
     */
    public static AppOpenLogic getInstance() {
        // Creates the instance on the first call and returns that same object on later calls.
        if (instance == null) {
            instance = new AppOpenLogic();
        }
        return instance;
    }

    private static final String TAG = "OpenAppLogic";

    /**
     * The chat list whose message link is being opened; set by the chat item before it opens a
     * link.
     */
    private ChatListView chatListView;

    public void setChatListView(ChatListView chatListView) {
        this.chatListView = chatListView;
    }

    /**
     * 尝试打开应用
     */
    public boolean tryOpenAgentUrl(final Context context, final String url) {
        // 解析url参数，进行判断，如果符合规则则走应用
        Uri uri = Uri.parse(url);
        // Only a non-blank _bdAppAgentId marks the link as an app link; otherwise the method
        // returns false without opening anything.
        String bdAppId = uri.getQueryParameter("_bdAppAgentId");
        if (StringUtil.isNotBlank(bdAppId)) {
            try {
                // Parsing can throw NumberFormatException here or for _bdGroupId below, so
                // _bdAppAgentId=abc ends in the catch with a false return. Any parsed value,
                // including 0 or a negative one, goes on to openApp, whereas openAppFromUrl
                // requires a positive id.
                int agentId = Integer.valueOf(uri.getQueryParameter("_bdAppAgentId"));

                // Group id 0 means no group, which makes openApp take the eapp path.
                long bdGroupId = 0;
                if (StringUtil.isNotBlank(uri.getQueryParameter("_bdGroupId"))) {
                    bdGroupId = Long.valueOf(uri.getQueryParameter("_bdGroupId"));
                }
                String data = uri.getQueryParameter("data");

                AppOpenLogic.getInstance().openApp(context, url, agentId, bdGroupId, data);
                // True only means that openApp was invoked; whether an app actually opens is
                // decided later in its lookup callbacks. For ?_bdAppAgentId=12&_bdGroupId=34 this
                // calls openApp with 12 and 34.
                return true;
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "", e);
            }
        }

        return false;
    }

    /**
     * 打开eapp或工作圈应用
     */
    public void openApp(final Context context, final String url, final int agentId,
                        final long groupId, final String data) {
        UIEvent.getInstance().send(16405);
        // Apps open only when the current corp is authorised; otherwise the user sees the
        // group_app_notify toast and no lookup is made.
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
            Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // A positive group id selects the group app lookup; 0 or below loads an eapp by agent
            // id instead.
            if (groupId > 0) {
                GroupAppLogic.getInstance().requestGroupApp(agentId, groupId, new AppDetailCallback() {
                    @Override
                    public void onSuccess(GroupApp app) {
                        // A null app ends the callback with nothing opened and no message shown.
                        if (app != null) {
                            // First choice is the given link itself, when it is non-blank and its
                            // host lies within the app's domains. An empty domain list allows
                            // every host, so then any non-blank link is taken.
                            if (StringUtil.hasNonBlankText(url) && isDomainAllowed(url, app.getDomain())) {
                                // 关闭所有应用
                                HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                // The close event is posted before the start call, so it always
                                // goes out ahead of the new launch.
                                GroupAppLogic.getInstance().startGroupAppByUrl(context, url, app);
                            } else if (isDomainAllowed(app.getGroup_frame_url(), app.getDomain())) {
                                String newUrl = appendDecodedData(app.getGroup_frame_url(), data);
                                // The appended data can change what Uri parses as the host, so the
                                // combined URL is checked again. If it fails, the original link
                                // goes to the web view instead.
                                if (!isDomainAllowed(newUrl, app.getDomain())) {
                                    openInWebView(context, url);
                                    return;
                                }
                                // 关闭所有应用
                                HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                GroupAppLogic.getInstance().startGroupAppByUrl(context, newUrl, app);
                            } else {
                                // Neither the link nor the frame URL lies within the app's
                                // domains, so the link opens as an ordinary page.
                                openInWebView(context, url);
                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        // A failed lookup shows the same toast as an unauthorised corp and does
                        // not fall back to the web view.
                        Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The eapp branch makes the same three-way choice as the group branch, using the
                // eapp's app URL in place of the group frame URL.
                EappLogic.getInstance().loadEappByAgentId(agentId, new EappDetailCallback() {
                    @Override
                    public void onEappLoaded(EappEntity entity) {
                        if (entity != null) {
                            if (StringUtil.hasNonBlankText(url) && isDomainAllowed(url, entity.getDomain())) {
                                // 关闭所有应用
                                HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                EappLogic.getInstance().startEappByType(context, url, entity);
                            } else if (isDomainAllowed(entity.getAppUrl(), entity.getDomain())) {
                                String newUrl = appendDecodedData(entity.getAppUrl(), data);
                                if (!isDomainAllowed(newUrl, entity.getDomain())) {
                                    openInWebView(context, url);
                                    return;
                                }
                                // 关闭所有应用
                                HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                EappLogic.getInstance().startEappByType(context, newUrl, entity);
                            } else {
                                openInWebView(context, url);
                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions raised while issuing the request are only logged, and nothing is opened.
            LogUtil.e(TAG, "", e);
        }

    }

    /**
     * 从url打开应用
     */
    public void openAppFromUrl(final Context context, final String url) {
        // 解析url参数，进行判断，如果符合规则则走应用，否则用webview
        Uri uri = Uri.parse(url);
        // A link without _bdAppAgentId goes straight to the web view through the final else; a
        // link with one is treated as an app link.
        String bdAppId = uri.getQueryParameter("_bdAppAgentId");
        if (StringUtil.isNotBlank(bdAppId)) {
            try {
                int agentId = Integer.valueOf(uri.getQueryParameter("_bdAppAgentId"));
                // A zero or negative agent id opens nothing at all, not even the web view.
                if (agentId > 0) {
                    long bdGroupId = 0;
                    if (StringUtil.isNotBlank(uri.getQueryParameter("_bdGroupId"))) {
                        bdGroupId = Long.valueOf(uri.getQueryParameter("_bdGroupId"));
                    }
                    final String data = uri.getQueryParameter("data");
                    // Unlike openApp, this path neither sends the UI event nor checks corp
                    // authorisation before the lookup.
                    if (bdGroupId > 0) {
                        // From here on, the callbacks repeat openApp's choice between the link,
                        // the entry URL plus data, and the web view fallback.
                        GroupAppLogic.getInstance().requestGroupApp(agentId, bdGroupId, new AppDetailCallback() {
                            @Override
                            public void onSuccess(GroupApp app) {
                                if (app != null) {
                                    if (StringUtil.hasNonBlankText(url) && isDomainAllowed(url, app.getDomain())) {
                                        // 关闭所有应用
                                        HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                        GroupAppLogic.getInstance().startGroupAppByUrl(context, url, app);
                                    } else if (isDomainAllowed(app.getGroup_frame_url(), app.getDomain())) {
                                        String newUrl = appendDecodedData(app.getGroup_frame_url(), data);
                                        if (!isDomainAllowed(newUrl, app.getDomain())) {
                                            openInWebView(context, url);
                                            return;
                                        }
                                        // 关闭所有应用
                                        HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                        GroupAppLogic.getInstance().startGroupAppByUrl(context, newUrl, app);
                                    } else {
                                        openInWebView(context, url);
                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        EappLogic.getInstance().loadEappByAgentId(agentId, new EappDetailCallback() {
                            @Override
                            public void onEappLoaded(EappEntity entity) {
                                if (entity != null) {
                                    if (StringUtil.hasNonBlankText(url) && isDomainAllowed(url, entity.getDomain())) {
                                        // 关闭所有应用
                                        HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                        EappLogic.getInstance().startEappByType(context, url, entity);
                                    } else if (isDomainAllowed(entity.getAppUrl(), entity.getDomain())) {
                                        String newUrl = appendDecodedData(entity.getAppUrl(), data);
                                        if (!isDomainAllowed(newUrl, entity.getDomain())) {
                                            openInWebView(context, url);
                                            return;
                                        }
                                        // 关闭所有应用
                                        HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
                                        EappLogic.getInstance().startEappByType(context, newUrl, entity);
                                    } else {
                                        openInWebView(context, url);
                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // A parse failure for either id lands here and is logged, and the link stays
                // unopened.
                LogUtil.e(TAG, "", e);
            }
        } else {
            openInWebView(context, url);
        }
    }

    /**
     * 根据agentId打开eapp
     */
    public void openAppById(final Context context, final String url, final String agentId, long groupId) {
        // A blank agent id skips any lookup and opens the link as a page.
        if (StringUtil.isNotBlank(agentId)) {
            if (groupId > 0) {
                try {
                    // Here agentId is parsed as a long, so values beyond int range are accepted. A
                    // non-numeric value throws before any request is made and is logged below.
                    GroupAppLogic.getInstance().getGroupAppAsync(Long.valueOf(agentId), groupId, new AppDetailCallback() {
                        @Override
                        public void onSuccess(GroupApp app) {
                            // Only the link is checked against the app's domains. There is no
                            // entry URL fallback, and a link outside the domains opens nothing.
                            if (isDomainAllowed(url, app.getDomain())) {
                                // Inside a HiAppActivity the link opens in a new web view of that
                                // activity; from any other context the group app is started with
                                // the link.
                                if (context instanceof HiAppActivity) {
                                    ((HiAppActivity) context).startNewWebview(context, url);
                                } else {
                                    GroupAppLogic.getInstance().startGroupAppByUrl(context, url, app);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            // Unlike openApp, a failed lookup here still shows the link in the
                            // plain web view.
                            openInWebView(context, url);
                        }
                    });
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "", e);
                }
            } else {
                try {
                    // The eapp branch mirrors the group branch, with the same domain check, the
                    // same HiAppActivity special case and the same web view fallback on failure.
                    EappLogic.getInstance().loadEappByAgentId(Long.valueOf(agentId), new EappDetailCallback() {
                        @Override
                        public void onEappLoaded(EappEntity entity) {
                            if (isDomainAllowed(url, entity.getDomain())) {
                                if (context instanceof HiAppActivity) {
                                    ((HiAppActivity) context).startNewWebview(context, url);
                                } else {
                                    EappLogic.getInstance().startEappByType(context, url, entity);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            openInWebView(context, url);
                        }
                    });
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "", e);
                }
            }
        } else {
            openInWebView(context, url);
        }
    }

    /**
     * Appends data, URL-decoded once, as is. For example, "%3Fa%3D1" adds "?a=1" after the base
     * URL. Blank data or a decode failure leaves the base URL unchanged.
     */
    private String appendDecodedData(String baseUrl, String data) {
        // data comes from Uri.getQueryParameter, which already decodes it, so this is a further
        // decode pass. A query value of %253F arrives as %3F and is appended as ?, and a plus sign
        // becomes a space.
        if (StringUtil.hasNonBlankText(data)) {
            try {
                return baseUrl + URLDecoder.decode(data, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                LogUtil.e(TAG, "", e);
            }
        }
        return baseUrl;
    }

    /**
     * 判断域名是否是应用的合法域名
     */
    boolean isDomainAllowed(String url, String domains) {
        // Starts as allowed, because a null or blank domain list places no limit: any URL passes,
        // even a null one.
        boolean flag = true;
        if (StringUtil.isNotBlank(domains)) {
            String[] domainArray = domains.split(",");
            // Once a list is present, the answer defaults to false and becomes true only on a
            // match.
            flag = false;
            String host = getUrlHost(url);
            // A URL without a parseable host never matches. String.split drops trailing empty
            // strings, so a list made only of commas gives an empty array and also ends false.
            if (host != null && domainArray.length > 0) {
                for (String item : domainArray) {
                    // Entries are trimmed, lowercased and stripped of leading dots, so "
                    // .Example.COM" becomes "example.com"; entries left empty are skipped.
                    String domain = item.trim().toLowerCase();
                    while (domain.startsWith(".")) {
                        domain = domain.substring(1);
                    }
                    if (domain.length() == 0) {
                        continue;
                    }
                    // Matches the domain itself or any subdomain on a dot boundary: for
                    // example.com, the host a.example.com passes but notexample.com does not.
                    if (host.equals(domain) || host.endsWith("." + domain)) {
                        flag = true;
                        break;
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Returns the lowercase host of url, or null when url is null or has no host.
     */
    private String getUrlHost(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim();
        if (!value.contains("://")) {
            value = "http://" + value;
        }
        String host = Uri.parse(value).getHost();
        return host == null ? null : host.toLowerCase();
    }

    /**
     * Shows url in CommonWebView; a blank url does nothing beyond sending the UI event.
     */
    public void openInWebView(final Context context, String url) {
        UIEvent.getInstance().send(16405);
        if (StringUtil.hasNonBlankText(url)) {
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
                url = "http://" + url;
            }
            Intent commonIntent = new Intent();

            PackageManager packageManager = context.getPackageManager();
            commonIntent.putExtra("common_webview_intent_url", url);
            commonIntent.putExtra("common_webview_intent_mode", 0);
            commonIntent.setClass(context, CommonWebView.class);

            // The activity starts only when the intent resolves to one, which avoids
            // ActivityNotFoundException; otherwise nothing happens.
            if (commonIntent.resolveActivity(packageManager) != null) {
                context.startActivity(commonIntent);
            }
        }
    }

    /**
     * Hides the keyboard shown for the window of v; a null view or a missing InputMethodManager is
     * ignored.
     */
    public void hideSoftInput(View v) {
        if (v != null) {
            InputMethodManager imm =
                    (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
