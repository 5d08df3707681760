/*
 * Wraps a native messaging session library that is loaded from "hicore-jni". init must run first:
 * it creates the env and a session from the asset config rewritten by SessionConfigBuilder, then
 * registers the notify and login callbacks. login either rebroadcasts the stored login state
 * through LoginStateHolder or builds a LoginInfo_T with extension and risk data and passes it to
 * the session. Sends encode text as UTF-8 and post it with a destination type. dumpSelf,
 * encryptOrDecrypt, doLogin, cancel, sendMessage, sendBatchMessage and sendKeepAlive use the
 * session without a null check. The other session calls return a fallback value when no session
 * exists.
 */
package com.baidu.hi.push.hicore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreEnv;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.LoginInfoExtension_T;
import com.baidu.hi.hicore.LoginInfo_T;
import com.baidu.hi.hicore.MessageDestinationType;
import com.baidu.hi.hicore.NetworkChange_T;
import com.baidu.hi.hicore.VerifyCode_T;
import com.baidu.hi.hicore.risk_params;
import com.baidu.hi.push.hicore.a.LogCallback;
import com.baidu.hi.push.hicore.a.LoginCallback;
import com.baidu.hi.push.hicore.a.NotifyCallback;
import com.baidu.hi.push.hicore.local.LocalLoginInfo;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.push.util.NetworkUtil;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.HostReplacement;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class HiCoreManager {

    static {
        // Runs when the class is first initialized; if the library cannot be loaded, none of the
        // HiCore* native types can be used.
        System.loadLibrary("hicore-jni");
    }


    /**
     * Set by init and read later for the asset config, the network check in doLogin and the
     * signature hash.
     */
    private CoreService coreService = null;

    private NotifyCallback notifyCallback;
    private LoginCallback stateCallback;
    private HiCoreEnv hiCoreEnv = null;
    private HiCoreSession hiCoreSession = null;
    private LogCallback logCallback = new LogCallback();
    LoginInfo_T loginInfo;
    LoginInfoExtension_T loginInfoExtension;
    risk_params riskParams;
    /**
     * When true, sendMessage reports success without posting anything.
     */
    public boolean forceSendTimeout = false;
    /**
     * The DNS server that resolves the chat host on 3gwap. A setting ("hi.dns.server"); this
     * machine unless set.
     */
    static String dnsServer = System.getProperty("hi.dns.server", "127.0.0.1");
    /**
     * Passed to HiCoreEnv.enableLog during the first init only; changing it later has no effect on
     * an existing env.
     */
    public int logLevel = 1;

    /**
     * Ignores null and swallows every exception thrown by close, so it can be called in cleanup
     * paths without its own try block.
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // do nothing
        }
    }


    public void dumpSelf() {
        hiCoreSession.dumpSelf();
    }


    /**
     * When is_encrypt is 0, encryptData is called; any other value calls decryptData. Both always
     * use the public-account destination. The result is the native length, and a negative value is
     * logged and passed back unchanged.
     */
    public int encryptOrDecrypt(byte[] plain, byte[] encrypt, int is_encrypt, int encrypt_buf_size) {
        MessageDestinationType type = MessageDestinationType.Destination_PUBLIC_ACCOUNT;
        int len = 0;
        if (0 == is_encrypt) {
            len = hiCoreSession.encryptData(plain, plain.length, type, encrypt, encrypt_buf_size);
        } else {
            len = hiCoreSession.decryptData(plain, plain.length, type, encrypt, encrypt_buf_size);
        }
        if (len < 0) {
            LogUtil.e("HiCoreManager", "encryptData: encrypt error: " + len, null);
        }
        return len;
    }

    /***
     * 主要是创建Env::init, Session::init, 设置各种状态回调.
     */
    public void init(
            CoreService hicService,
            KeepAliveManager keepAliveManager,
            HostReplacement replacement) {
        LogUtil.d("HiCoreManager", "initHicore ");
        // The service is replaced on every call, but the env and session are built only while no
        // session exists, so repeated calls keep the first session.
        coreService = hicService;
        // 第一次初始化connector必做的
        if (hiCoreSession == null) {
            hiCoreEnv = new HiCoreEnv();
            hiCoreEnv.set_log_callback(logCallback);
            // The env must be initialized before a session can be created from it.
            hiCoreEnv.initEnv("");
            hiCoreEnv.enableLog(logLevel);

            String assetConfig = readAssetConfig();
            LogUtil.e("HiCoreManager", "get assetConfig " + assetConfig);
            String config = new SessionConfigBuilder().buildSessionConfig(coreService, assetConfig, replacement);
            // Both a failed asset read (giving "") and a failed build (giving null) land in the
            // else branch, which tears the env down so a later init can retry from scratch.
            if (!TextUtils.isEmpty(config)) {
                LogUtil.e("HiCoreManager", "get config " + config);
                HiCoreSession hiCoreSession = hiCoreEnv.createSession(config);
                // The callbacks are registered after initSession and before the field is assigned,
                // so other methods see the session only once it is fully wired.
                hiCoreSession.initSession();

                notifyCallback = new NotifyCallback(coreService, keepAliveManager);
                stateCallback = new LoginCallback(coreService, keepAliveManager);
                hiCoreSession.set_notify_callback(notifyCallback);
                hiCoreSession.set_state_callback(stateCallback);
                this.hiCoreSession = hiCoreSession;
            } else {
                LogUtil.e("HiCoreManager", "get config error", null);
                hiCoreEnv.deinitEnv();
                hiCoreEnv = null;
            }
        }
    }

    /**
     * Reads the "core.cfg" asset as UTF-8, sizing the buffer from available() and filling it with
     * a single read. Any exception is logged and yields "".
     */
    private String readAssetConfig() {
        String config = "";
        try {
            InputStream is = coreService.getApplicationContext().getResources().getAssets().open("core.cfg");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            config = new String(buffer, "UTF-8");
            is.close();
        } catch (Exception e) {
            LogUtil.e("HiCoreManager", "getFromAssets", e);
        }
        return config;
    }

    /**
     * Queries the configured DNS server on port 53 for A records. Returns the first A address, the
     * hostname itself when the lookup fails, or "" when an exception is thrown.
     */
    private String resolveIp(String hostname) {
        String result = "";
        try {
            // 通过指定的DNS服务器解析域名
            SimpleResolver resolver = new SimpleResolver();
            resolver.setAddress(new InetSocketAddress(dnsServer, 53));
            Lookup lookup = new Lookup(hostname, Type.A);
            lookup.setResolver(resolver);
            lookup.run();
            if (lookup.getResult() != Lookup.SUCCESSFUL) {
                LogUtil.w("HiCoreManager", "DNS查找失败：" + hostname);
                result = hostname;
            } else {
                // If the lookup succeeds but returns no A record, result stays "" and that empty
                // string becomes the backup IP.
                for (Record record : lookup.getAnswers()) {
                    if (record instanceof ARecord) {
                        ARecord ara = (ARecord) record;
                        LogUtil.i("HiCoreManager", "连接地址X：" + ara.getAddress());
                        result = ara.getAddress().getHostAddress();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("HiCoreManager", "getInetSocketAddress", e);
        }
        return result;
    }

    /**
     * Returns false only when all of these hold: auto-login is requested, the holder has both an
     * info and a result, the stored info equals the new one, and the state is LS_LOGGEDIN. In
     * every other case the new info is stored and true is returned, meaning a real login should
     * proceed.
     */
    boolean isLoginUnchanged(LocalLoginInfo info) {
        boolean result = true;
        if (info.autoLogin && LoginStateHolder.getInstance().getLoginInfo() != null &&
                LoginStateHolder.getInstance().getLoginResult() != null) {
            if (!LoginStateHolder.getInstance().getLoginInfo().equals(info)) {
                LoginStateHolder.getInstance().setLoginInfo(info);
            } else if (LoginStateHolder.getInstance().getLoginState().getState() == LocalLoginState.state_enum.LS_LOGGEDIN) {
                // 否则看一下当前登陆态，如果是已经登陆就不登陆
                result = false;
            } else {
                LoginStateHolder.getInstance().setLoginInfo(info);
            }
        } else {
            LoginStateHolder.getInstance().setLoginInfo(info);
        }

        return result;
    }

    public void login(LocalLoginInfo info) {
        if (!isLoginUnchanged(info)) {
            LogUtil.d("HiCoreManager", "noooo neeeeeed to login");
            // On the skip path, detail.code is set to 0 before the stored state, time and result
            // are rebroadcast, so listeners see the existing login as a fresh result.
            if (LoginStateHolder.getInstance().getLoginResult() != null &&
                    LoginStateHolder.getInstance().getLoginResult().detail != null) {
                LoginStateHolder.getInstance().getLoginResult().detail.code = 0;
            }
            stateCallback.broadcastState(LoginStateHolder.getInstance().getLoginState(), LoginStateHolder.getInstance().getLoginTime(), LoginStateHolder.getInstance().getLoginResult());
        } else {
            doLogin(info);
        }
    }

    /**
     * Copies LocalLoginInfo into the native LoginInfo_T, LoginInfoExtension_T and risk_params
     * objects, then calls the session's login. The results are kept in fields, so each call
     * replaces the previous ones.
     */
    public void doLogin(LocalLoginInfo info) {
        loginInfo = new LoginInfo_T();
        loginInfo.setAccount(info.account);
        loginInfo.setAuto_login(info.autoLogin);
        loginInfo.setNewUserName(info.newUserName);
        loginInfo.setPassword(info.password);
        loginInfo.setBind_device_id(info.bindDeviceId);
        // A verify code is attached only when its code text is present; otherwise null is set
        // explicitly so that no earlier code carries over.
        if (info.verifyCode != null && (info.verifyCode.code != null)) {
            VerifyCode_T code = new VerifyCode_T();
            code.setV_code(info.verifyCode.code);
            code.setV_period(info.verifyCode.period);
            code.setV_time(info.verifyCode.time);
            code.setV_url(info.verifyCode.url);
            loginInfo.setV_code(code);
        } else {
            loginInfo.setV_code(null);
        }

        loginInfo.setDevice(info.device);
        // On 3gwap the backup IP comes from resolveIp, which may be a dotted address, the host
        // name itself, or "". Elsewhere it is always "".
        if (is3gWap(coreService)) {
            //3gwap状态下使用ip进行登录。
            String ip = resolveIp("g1.im.example");
            LogUtil.d("HiCoreManager", "3gwap, use ip=" + ip);
            loginInfo.setBackup_ip(ip);
        } else {
            loginInfo.setBackup_ip("");
            LogUtil.d("HiCoreManager", "use default ip");
        }
        // Stays 0 whenever the signature cannot be read.
        int hash = getAppSignHash();
        loginInfoExtension = new LoginInfoExtension_T();
        LogUtil.d("HiCoreManager", "cacheip=" + info.cacheIp + " cachePort=" + info.cachePort + " hash=" + hash + " lidtype=" + info.lidType);
        loginInfoExtension.setCache_ip(info.cacheIp);
        loginInfoExtension.setCache_port(info.cachePort);
        loginInfoExtension.setSign_hash(hash);
        loginInfoExtension.setLidtype(info.lidType);
        loginInfoExtension.setBduss_login(info.bdussLogin);
        loginInfoExtension.setPtoken(info.ptoken);
        loginInfoExtension.setStoken(info.stoken);
        loginInfoExtension.setType(info.type);
        loginInfoExtension.setUid(info.uid);
        loginInfoExtension.setHitoken(info.hitoken);
        loginInfoExtension.setIs_dpass(info.isDpass);
        loginInfoExtension.setDevice_id(info.deviceId);
        loginInfoExtension.setDevice_id_type(info.deviceType);
        loginInfoExtension.setPc_code(info.pcCode);
        loginInfoExtension.setHiuss(info.hiuss);

        riskParams = new risk_params();
        riskParams.setCpu(info.cpu);
        riskParams.setDisk_size(info.diskSize);
        riskParams.setFile_system(info.fileSystem);
        riskParams.setIp(info.ipAddress);
        riskParams.setMac(info.macAddress);
        riskParams.setMem_size(info.memorySize);
        riskParams.setOs_version(info.osVersion);
        riskParams.setWifi(info.wifi);
        riskParams.setModel(info.model);
        riskParams.setImei(info.imei);
        riskParams.setDevice_sn(info.serialNumber);
        riskParams.setSdk_version(info.sdkVersion);
        riskParams.setApp_version(info.appVersion);
        loginInfoExtension.setRiskparms(riskParams);
        loginInfoExtension.setVerify_info(info.securityData);

        loginInfo.setExt(loginInfoExtension);
        loginInfo.setAppid(info.appId);

        hiCoreSession.login(loginInfo, stateCallback);
    }

    /**
     * Compares without regard to case; this would throw if NetworkUtil returned null.
     */
    public static boolean is3gWap(Context context) {
        String connectType = NetworkUtil.getNetworkType(context);
        return (connectType.equalsIgnoreCase("3gwap"));
    }

    public void cancel() {
        hiCoreSession.cancelLogin();
    }

    /**
     * Returns false only when the text cannot be encoded as UTF-8; otherwise it returns the
     * session's post result. The type mapping is 1 to public account, 0 to default, 2 to batch
     * default, and any other value to Destination_ILLEGAL.
     */
    public boolean sendMessage(String jsonString, int type, long logid) {
        if (forceSendTimeout) {
            LogUtil.d("HiCoreManager", "forcesendtimeout");
            return true;
        }
        DirectMessage_T message = new DirectMessage_T();
        Charset utf8 = Charset.forName("UTF-8");
        // 1.先检测字符串是否编码错误
        CharsetEncoder encoder = utf8.newEncoder();
        if (encoder.canEncode(jsonString)) {
            // 2.编码
            ByteBuffer encodeBuffer = utf8.encode(CharBuffer.wrap(jsonString));
            // The encoded buffer's limit is the exact UTF-8 byte count, so ba holds just the
            // message bytes.
            byte[] ba = new byte[encodeBuffer.limit()];
            encodeBuffer.get(ba, 0, ba.length);
            message.setBuf(ba);
            message.setUlen(ba.length);
            MessageDestinationType destination_type;
            if (1 == type) {
                destination_type = MessageDestinationType.Destination_PUBLIC_ACCOUNT;
            } else if (0 == type) {
                destination_type = MessageDestinationType.Destination_DEFAULT;
            } else if (2 == type) {
                destination_type = MessageDestinationType.Destination_BATCH_DEFAULT;
            } else {
                destination_type = MessageDestinationType.Destination_ILLEGAL;
            }
            // A logid of 0 selects the overload without a log id.
            if (0 != logid) {
                return hiCoreSession.postMessageWithType(message, destination_type, logid);
            } else {
                return hiCoreSession.postMessageWithType(message, destination_type);
            }
        }
        return false;
    }



    /**
     * Empty lists return false. A single string goes through sendMessage as type 0 with no logid,
     * and true is returned whatever that send reports. Larger lists are packed into one buffer: a
     * count, then each string's length and UTF-8 bytes, each number produced by
     * ByteUtil.intToByteArray.
     */
    public boolean sendBatchMessage(List<String> jsonStringList, long logid) {
        if (jsonStringList.size() <= 0) {
            return false;
        } else if (jsonStringList.size() == 1) {
            sendMessage(jsonStringList.get(0), 0, 0);
            return true;
        }
        Charset utf8 = Charset.forName("UTF-8");
        CharsetEncoder encoder = utf8.newEncoder();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            List<String> encodable = new ArrayList<>(jsonStringList.size());
            // Strings that cannot be encoded are logged and left out before the count is written,
            // so the count always matches the number of entries that follow.
            for (String str : jsonStringList) {
                if (encoder.canEncode(str)) {
                    encodable.add(str);
                } else {
                    LogUtil.e("HiCoreManager", "encode error:" + str, null);
                }
            }
            dos.write(ByteUtil.intToByteArray(encodable.size()));
            for (String str : encodable) {
                ByteBuffer encodeBuffer = utf8.encode(CharBuffer.wrap(str));
                byte[] ba = new byte[encodeBuffer.limit()];
                encodeBuffer.get(ba, 0, ba.length);
                dos.write(ByteUtil.intToByteArray(ba.length));
                dos.write(ba);
            }
        } catch (IOException e) {
            LogUtil.e("HiCoreManager", "", e);
        }
        byte[] sendBytes = baos.toByteArray();
        HiCoreManager.closeQuietly(baos);
        HiCoreManager.closeQuietly(dos);
        if (0 != logid) {
            return hiCoreSession.postBatchMessage(sendBytes, sendBytes.length, logid);
        }
        return hiCoreSession.postBatchMessage(sendBytes, sendBytes.length);
    }

    /**
     * 发送心跳包
     */
    public void sendKeepAlive() {
        LogUtil.i("HiCoreManager", "sendKeepAlive");
        hiCoreSession.sendKeepAlive();
    }

    /**
     * Tears down only when a session exists: the session is deinitialized first, then destroyed
     * through its env, and then the env is deinitialized. Both fields are cleared so init can
     * rebuild them.
     */
    void deinit() {
        LogUtil.d("HiCoreManager", "initHicore ");
        if (hiCoreSession != null) {
            hiCoreSession.deinitSession();
            if (hiCoreEnv != null) {
                hiCoreEnv.destroySession(hiCoreSession);
                hiCoreEnv.deinitEnv();
            }
            hiCoreSession = null;
            hiCoreEnv = null;
        }
    }

    public int getSeq() {
        // Narrows the native sequence value to int, and returns 0 when there is no session.
        return hiCoreSession != null ? (int) hiCoreSession.seq() : 0;
    }

    public void logout() {
        if (hiCoreSession != null) {
            hiCoreSession.logout();
        }
    }

    /**
     * The bytes come from the platform default charset and are encoded twice, once for the data
     * and once for the length.
     */
    public void loginPublicAccount(String logstr, long logid) {
        if (hiCoreSession != null) {
            if (0 != logid) {
                hiCoreSession.loginToPublicAccount(logstr.getBytes(), logstr.getBytes().length, logid);
            } else {
                hiCoreSession.loginToPublicAccount(logstr.getBytes(), logstr.getBytes().length);
            }
        }
    }

    public long nextLogId() {
        // -1 stands for "no session", as it does in relocateIp.
        return hiCoreSession != null ? hiCoreSession.next_logid() : -1L;
    }

    public long relocateIp(String ip) {
        return hiCoreSession != null ? hiCoreSession.relocate_ip(ip) : -1L;
    }

    public String getConnectionStat() {
        return hiCoreSession != null ? hiCoreSession.get_connection_stat() : null;
    }

    /**
     * Only 0 means connected; every other code is reported as disconnected.
     */
    public void networkChanged(int type) {
        if (hiCoreSession != null) {
            switch (type) {
                case 0:
                    hiCoreSession.networkChanged(NetworkChange_T.NW_CONNECTED);
                    break;

                default:
                    hiCoreSession.networkChanged(NetworkChange_T.NW_DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * Returns the hashCode of the first signing certificate, which doLogin sends as sign_hash. A
     * missing service or context, or any exception (including an empty signature array), leaves 0.
     */
    int getAppSignHash() {
        int hash = 0;

        if (coreService != null) {
            Context context = coreService.getApplicationContext();
            if (context != null) {
                PackageManager pkgManager = context.getPackageManager();
                int flags = PackageManager.GET_SIGNATURES;
                PackageInfo packageInfo = null;
                try {
                    packageInfo = pkgManager.getPackageInfo(context.getPackageName(), flags);
                    Signature[] signatures = packageInfo.signatures;
                    hash = signatures[0].hashCode();
                } catch (Exception ex) {
                    // ignore, hash stays 0
                }
            }
        }

        return hash;
    }
}
