/*
 * Singleton that turns the enterprise proxy plugin on or off for web pages. applyProxyFor decides
 * per URL: a whitelisted URL with a beep-authenticated user leads to setProxy, which on first use
 * runs the plugin's init with its callbacks and then hands the plugin a local port; a URL that is
 * not whitelisted clears the proxy. The plugin calls back into onExecute with space-separated
 * commands to fetch user credentials, signatures and whitelist answers, or to trigger
 * re-authentication and WebView refreshes. The chosen port is kept in the port field and shared
 * with the host verifier, which accepts only the loopback address and a session built from that
 * same port.
 */
package com.baidu.hi.proxy.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.plugin.ApsPluginCallback;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.plugin.PluginInstalledCallback;
import com.baidu.hi.proxy.event.WebErrorEvent;
import com.baidu.hi.proxy.event.WebFocusRefreshEvent;
import com.baidu.hi.proxy.event.WebRefreshEvent;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.QueryParser;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Random;

/**
 * @brief 代理库调用管理
 * @detail 该类是对代理库调用逻辑的统一封装，对外提供开启、关闭代理的接口
 */
public class ProxyManager {

    /**
     * Published only after the instance is fully configured in getInstance; volatile makes that
     * write visible to threads that skip the lock.
     */
    private static volatile ProxyManager instance;
    // 用来校验本地代理服务
    private ProxyHostVerifier proxyVerifier;

    /** 代理是否可用 */
    private boolean proxyUsable = true;

    /**
     * Local proxy port, 0 until findAvailablePort picks one; after that setProxy reuses it and the
     * verifier compares against it.
     */
    int port;
    /**
     * Guards the one-time plugin init; it goes back to false only when init reports error code -2,
     * so the next setProxy runs init again.
     */
    boolean isInit;
    private final Random random;

    private ProxyManager() {
        // Seeded with the current time and used only to draw candidate ports.
        random = new Random(System.currentTimeMillis());
    }

    public boolean isUsable() {
        return proxyUsable;
    }

    public void setUsable(boolean isOpen) {
        proxyUsable = isOpen;
    }

    public static ProxyManager getInstance() {
        if (instance == null) {
            synchronized (ProxyManager.class) {
                if (instance == null) {
                    ProxyManager temp = new ProxyManager();
                    // The usable flag starts from the stored enterprise agent preference;
                    // setUsable later changes only this in-memory field.
                    temp.proxyUsable = PreferenceUtil.isEnterpriseAgentEnabled();
                    temp.initProxyVerifier();
                    // Assigned last so the unlocked read above never returns an instance whose
                    // flag or verifier is still unset.
                    instance = temp;
                }
            }
        }
        return instance;
    }

    public ProxyHostVerifier getProxyVerifier() {
        return proxyVerifier;
    }

    private void initProxyVerifier() {
        proxyVerifier = new ProxyHostVerifier() {
            @Override
            public boolean matchesProxy(String serverName, String session) {
                // The session must be the package name followed directly by the port, e.g. port
                // 23456 gives the package name plus "23456". The port is read at call time, so a
                // port chosen after this verifier was built is still honored.
                boolean isOK = session.equals(HiApplication.context.getPackageName() + port);
                if (serverName.contains(":")) {
                    isOK &= serverName.equals("127.0.0.1" + ":" + port);
                } else {
                    isOK &= serverName.equals("127.0.0.1");
                }
                return isOK;
            }
        };
    }

    private void setProxy() {
        // 代理初始化
        if (!isInit) {
            // Marked before init runs so repeated calls do not start init again while it is
            // pending; the init callback clears it on -2.
            isInit = true;
            initProxyPlugin();
        }
        // 开启代理库
        HiPluginImpl.getInstance().proxyPlugin(HiApplication.context, "setProxy", (port == 0 ? findAvailablePort() : port) + "", null, null);
    }


    public void clearProxy() {
        // Sent unconditionally, even if setProxy was never called.
        HiPluginImpl.getInstance().proxyPlugin(HiApplication.context, "clearProxy", null, null, null);
    }

    /**
     * 尝试对所使用的Web请求的页面应用代理库 动态开启企业版代理
     * @param context : Activity or ApplicationContext
     * @param url : Web URL
     * @param isBeepAndCorpAuthNeedShow : 需要弹出beep二次认证
     */
    public void applyProxyFor(final Context context, final String url, boolean isBeepAndCorpAuthNeedShow) {
        // With no logged-in user nothing changes: the proxy is neither set nor cleared.
        UserAccount nowUser = AccountUtil.getInstance().getNowUser();
        if(nowUser==null){
            return;
        }
        LogUtil.e("ProxyManager","--inProxy--"+url+"|beep认证："+nowUser.isBeepAuthed()+
                "|二次认证："+nowUser.isCorpAuthed()+"|代理开关："+ ProxyManager.getInstance().isUsable()+"|白名单："+
                ((WhiteListManager.getInstance().getWhiteList()==null)?0:WhiteListManager.getInstance().getWhiteList().size()));
        // 是否需要开启代理
        if (WhiteListManager.getInstance().isInWhiteList(url)) {
            // 是否已通过beep认证
            if (nowUser.isBeepAuthed()) {
                // 开启beep企业代理
                setProxy();
            } else {
                // beep二次认证
                if (isBeepAndCorpAuthNeedShow) {
                    // 激活beep二次认证
                    BeepLogic.getInstance().onTgtInvalid(context);
                }
            }
        } else {
            // 关闭beep企业代理
            clearProxy();
        }
    }


    private void initProxyPlugin() {
        // Plugin descriptor handed to ApsPluginCallback together with the top activity, the init
        // result callback and the install callback.
        ApsPluginEntity plugin = new ApsPluginEntity();
        plugin.setMethodName("init");
        plugin.setInstalledFinish(false);
        plugin.setCancelFinish(false);
        plugin.setPackageName("com.baidu.hi.proxyplugin");

        HiPluginImpl.getInstance().proxyPlugin(HiApplication.context, "init", null, new ApsPluginCallback(BaseActivity.getTopActivity(), plugin, new ResultCallback<Integer>() {

            @Override
            public void call(Integer errorCode) {
                // 返回-2时重置初始化状态
                if (errorCode == -2) {
                    isInit = false;
                }
            }

        }, new PluginInstalledCallback() {
            @Override
            public void installedSuccess() {
                // 插件安装成功 刷新WebView
                Handler mHandler = new Handler(Looper.getMainLooper());
                // Posts the focus-refresh event on the main thread 500 ms after installation is
                // reported, instead of posting it from the calling thread.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        HiApplication.getInstance().postBusEvent(new WebFocusRefreshEvent());
                    }
                }, 500);
            }
        }), new InvokeListener() {

            @Override
            public String onExecute(String method) {
                UserAccount user = AccountUtil.getInstance().getNowUser();
                String methodStr[] = method.split(" ");
                switch (methodStr[0]) {
                    // 获取imid
                    case "getImid":
                        if (user != null) {
                            return user.imid + "";
                        }
                        break;

                    // 获取设备ID
                    case "getDeviceId":
                        if (user != null) {
                            return PreferenceUtil.getDeviceId();
                        }
                        break;

                    // 获取beep TGT
                    case "getTGT":
                        if (user != null) {
                            return user.getBeepTgt();
                        }
                        break;

                    // 获取bduss
                    case "getBDUSS":
                        if (user != null) {
                            // 用户类型为4时返回HIUSS，否则返回BDUSS
                            Map cookies = QueryParser.parsePairs(user.getCookieString());
                            return user.getUserType() != 4 ? (String) cookies.get("BDUSS")
                                       : (String)cookies.get("HIUSS");

                        }
                        break;

                    // 获取hisign
                    case "getHisign":
                        // Without an argument there is nothing to sign, so the command falls
                        // through to the empty answer.
                        if (methodStr.length > 1) {
                            return HiSignUtil.getHiSign(methodStr[1]);
                        }
                        break;

                    // 是否是BDUSS用户
                    case "userIsBduss": {
                        if (user != null) {
                            // Answered as the text "true" or "false"; inWhiteList and isCorpAuthed
                            // answer the same way.
                            return (user.getUserType() != 4) + "";
                        }
                        break;
                    }

                    // 当前请求的地址是否在白名单里
                    case "inWhiteList":
                        if (methodStr.length > 1) {
                            return WhiteListManager.getInstance().isInWhiteList(methodStr[1]) + "";
                        }
                        break;
                    // 是否已二次认证
                    case "isCorpAuthed":
                        if (user != null) {
                            return user.isCorpAuthed() + "";
                        }
                        break;

                    case "proxy_url":
                        // Needs no user, so it is answered even when nobody is logged in.
                        return Constant.PROXY_URL;
                    case "updateTGT":
                        // 将所有线程关于BeepLogic的操作进行加锁
                        synchronized (ProxyManager.class) {
                            // The class lock is the same one getInstance uses, so concurrent
                            // updateTGT commands trigger re-authentication one at a time.
                            Activity activity = BaseActivity.getTopActivity();
                            boolean isFinish;
                            // 只在未结束的HiAppActivity或CommonWebView上重新认证
                            if (activity instanceof HiAppActivity || activity instanceof CommonWebView) {
                                isFinish = activity.isFinishing();
                            } else {
                                // Any other top activity, or none at all, counts as finished, so
                                // no prompt is shown.
                                isFinish = true;
                            }
                            if (!isFinish) {
                                BeepLogic.getInstance().onTgtInvalid(activity);
                            }
                        }
                        // updateTGT, refreshWebView and ottoWebError all reply with the empty
                        // string.
                        break;
                    // 刷新WebView
                    case "refreshWebView":
                        WebRefreshEvent webRefreshEvent = new WebRefreshEvent(false);
                        HiApplication.getInstance().postBusEvent(webRefreshEvent);
                        break;
                    // 通知WebView出错
                    case "ottoWebError":
                        if (methodStr.length > 1) {
                            WebErrorEvent webErrorEvent = new WebErrorEvent(methodStr[1]);
                            HiApplication.getInstance().postBusEvent(webErrorEvent);
                        }
                        break;
                    default:
                        break;
                }
                // Fallback answer for unknown commands and for commands whose user or argument is
                // missing.
                return "";
            }
        });
    }

    /**
     * 寻找一个没被使用的可用端口
     * @return : 端口号
     */
    private int findAvailablePort() {
        while (true) {
            // nextFloat is in [0, 1), so candidates fall in 10000 to 49999, e.g. 0.5 gives 30000.
            // The value is stored in the port field as well as returned.
            port = (int) (random.nextFloat() * 40000 + 10000);
            try {
                // Binding succeeds only if the port is free at this moment; the socket is closed
                // at once so the plugin can use the port. A busy port throws and the loop draws
                // another candidate, with no limit on attempts.
                ServerSocket serverSocket = new ServerSocket(port);
                serverSocket.close();
                LogUtil.e("ProxyManager", "---getNextAvailablePort---" + port);
                return port;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
