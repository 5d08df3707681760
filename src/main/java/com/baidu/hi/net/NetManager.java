/*
 * Routes the app's network traffic through a separately bound core service. Commands are
 * serialized, registered for timeout tracking and handed to the service over IPC, while packets,
 * events and login-state changes come back through a registered callback and are processed on the
 * receive task pool. One shared instance holds the service handle, the bound flag and the
 * connection state. Every call into the service is made while holding the instance lock, and when
 * the handle is missing it triggers a rebind instead of failing. Login and heartbeat requests are
 * throttled by timestamps kept here, and native helpers created on first use provide pinyin
 * conversion, AES and network detection.
 */
package com.baidu.hi.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.hicore.IHiCoreNetDetectCallback;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.XPLoginLogic;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.push.hicore.ipc.CoreCallback;
import com.baidu.hi.push.hicore.ipc.CoreService2;
import com.baidu.hi.push.hicore.local.LocalLoginInfo;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.security.SecurityUtil;
import com.baidu.hi.utils.AppStateUtil;
import com.baidu.hi.utils.HostReplacer;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginOpt;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.DeviceInfo.AppVersion;
import com.baidu.hi.utils.DeviceInfo.CpuInfo;
import com.baidu.hi.utils.DeviceInfo.DiskSize;
import com.baidu.hi.utils.DeviceInfo.Imei;
import com.baidu.hi.utils.DeviceInfo.IpAddress;
import com.baidu.hi.utils.DeviceInfo.MacAddress;
import com.baidu.hi.utils.DeviceInfo.MemorySize;
import com.baidu.hi.utils.DeviceInfo.Model;
import com.baidu.hi.utils.DeviceInfo.NetworkType;
import com.baidu.hi.utils.DeviceInfo.OsVersion;
import com.baidu.hi.utils.DeviceInfo.SdkVersion;
import com.baidu.hi.utils.DeviceInfo.SerialNumber;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络通讯管理器
 *
 */
public class NetManager implements NetHost, SendHost, SendCallback {
    /**
     * Core服务与Hi建立连接
     */
    boolean bound = false;

    /**
     * 客户端连接状态
     */
    int connectionState = 0;

    /**
     * 上次请求登录的时间
     */
    private long lastLoginRequestMillis = 0;

    /**
     * Wall-clock time of the last heartbeat actually sent; sendHeartbeat compares against it to
     * keep a 20-second gap. It starts at 0, so the first heartbeat goes out.
     */
    private long lastHeartbeatMillis;

    /**
     * Created on the first setNetStatusListener call and reused afterwards; later calls only swap
     * its listener.
     */
    private NetDetectCallback netDetectCallback = null;

    /**
     * IPC handle to the core service: set in onServiceConnected, cleared on disconnect or unbind,
     * and read and written under the instance lock. While it is null, every service wrapper below
     * rebinds instead of calling.
     */
    CoreService2 coreService = null;

    /**
     * Static, so one counter is shared by all threads; it starts at 1, and after Integer.MAX_VALUE
     * the increment wraps to negative ids.
     */
    private static final AtomicInteger sequence = new AtomicInteger(1);

    /**
     * Volatile, which the unlocked first check in getInstance relies on to see a fully built
     * instance.
     */
    private static volatile NetManager instance = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private NetManager() {
    }

    /**
     * Native bridge created lazily by getHiCoreNative and shared by the pinyin, AES, user-key and
     * net-detect calls; none of these calls need the service binding.
     */
    private transient HiCoreNative hiCoreNative;

    /**
     * 请求超时管理
     */
    transient CommandTimeoutManager commandTimeoutManager;

    /**
     * 发送失败后重试管理
     */
    transient FailRetryManager failRetryManager;

    /**
     * 应答处理代理者
     */
    transient ResponseRouter responseRouter;

    /**
     * 重试控制
     */
    private transient RetryControl retryControl;

    /**
     * Only the value 1 counts as connected. It is set only when the core reports a logged-in state
     * with err 200, and it is reset to 0 on offline, unlogin, disconnect or unbind.
     */
    public boolean isConnected() {
        return connectionState == 1;
    }

    /**
     * Lazily creates the retry manager with this instance as its host. The second null check
     * inside the lock stops a caller that waited on the lock from replacing an instance another
     * caller just created; the next four getters use the same pattern.
     */
    FailRetryManager getFailRetryManager() {
        if (null == failRetryManager) {
            synchronized (FailRetryManager.class) {
                if (null == failRetryManager) {
                    failRetryManager = new FailRetryManager(this);
                }
            }
        }

        return failRetryManager;
    }

    /**
     * The timeout manager is handed this instance, which it can call back through the host
     * interfaces implemented here.
     */
    CommandTimeoutManager getCommandTimeoutManager() {
        if (null == commandTimeoutManager) {
            synchronized (CommandTimeoutManager.class) {
                if (null == commandTimeoutManager) {
                    commandTimeoutManager = new CommandTimeoutManager(this);
                }
            }
        }

        return commandTimeoutManager;
    }

    public RetryControl getRetryControl() {
        if (null == retryControl) {
            synchronized (RetryControl.class) {
                if (null == retryControl) {
                    retryControl = new RetryControl(this);
                }
            }
        }

        return retryControl;
    }

    /**
     * The router is built without a back-reference; onPacketReceived uses it to turn a parsed
     * response and its matched command into the result that is dispatched.
     */
    public ResponseRouter getResponseRouter() {
        if (null == responseRouter) {
            synchronized (ResponseRouter.class) {
                if (null == responseRouter) {
                    responseRouter = new ResponseRouter();
                }
            }
        }

        return responseRouter;
    }

    /**
     * Private: callers reach the native helpers only through the wrapper methods below.
     */
    private HiCoreNative getHiCoreNative() {
        if (null == hiCoreNative) {
            synchronized (HiCoreNative.class) {
                if (null == hiCoreNative) {
                    hiCoreNative = new HiCoreNative();
                }
            }
        }

        return hiCoreNative;
    }

    @Override
    public void post(Runnable runnable) {
        // Queues the task on the same receive pool that processes incoming packets, not on the
        // caller's thread.
        ThreadPoolManager.getInstance().addReceiveCommandTask(runnable);
    }

    @Override
    public int sendCommand(ProtocolCommand command) {
        // Goes through dispatchCommand with a null receiver, so the command is still tracked by
        // the timeout manager.
        return send(command);
    }

    @Override
    public void onTimeoutHandled() {
        // Runs on the general pool, and the heartbeat is still throttled by sendHeartbeat, so
        // repeated timeouts within 20 seconds send at most one.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat(HiApplication.getAppStatus2().name());
            }
        });
    }

    @Override
    public void logInfo(String msg) {
        // The timeout-manager and retry-control log callbacks differ only by tag; logDebug also
        // logs at info level.
        LogUtil.i("NetManager:CommandTimeout", msg);
    }

    @Override
    public void logTimeoutError(String msg, Exception e) {
        LogUtil.e("NetManager:CommandTimeout", msg, e);
    }

    @Override
    public void logDebug(String msg) {
        LogUtil.i("NetManager:RetryControl", msg);
    }

    @Override
    public void logError(String msg, Exception e) {
        LogUtil.e("NetManager:RetryControl", msg, e);
    }

    @Override
    public void onLoginRequired() {
        // Goes through refreshLogin, so logins requested this way are limited to one per 10
        // seconds.
        refreshLogin();
    }

    @Override
    public int sendMessage(int xpType, String request, int seq) {
        // Only xpType 1 maps to destination type 1; every other value is sent as type 0, with
        // logId 0. The caller's seq is returned unchanged whether or not the packet reached the
        // service.
        if (xpType == 1) {
            sendPacket(request, 1, 0);
        } else {
            sendPacket(request, 0, 0);
        }

        return seq;
    }

    @Override
    public int nextSeqId() {
        // Draws from the same static counter as allocateSeqId, so ids from both paths come from
        // one sequence.
        return allocateSeqId();
    }

    /**
     * 绑定Core服务
     */
    public boolean bindCoreService() {
        // When already bound with a live handle, there is nothing to do. When bound but with no
        // handle, everything is torn down first: unbindCoreService stops the service and clears
        // bound, and binding then starts over below.
        if (bound) {
            if (coreService != null) {
                LogUtil.w("NetManager", "CoreOpt::already bind");
                return true;
            } else {
                LogUtil.w("NetManager", "CoreOpt::unbind service for restart");
                unbindCoreService();
            }
        }

        if (null != HiApplication.context) {
            // 如果android系统版本大于8 在后台跑不能通过startService()启动service
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !AppStateUtil.isAppBackground()) {
                // Starting the service keeps it running beyond the binding. On Android O and later
                // this step is skipped while the app is in the background, and the bind below with
                // BIND_AUTO_CREATE still creates the service.
                Intent core = new Intent(HiApplication.context, CoreService.class);
                try {
                    HiApplication.context.startService(core);
                } catch (SecurityException ex) {
                    LogUtil.w("NetManager", "CoreOpt::startService Exception", ex);
                } catch (IllegalStateException ex) {
                    LogUtil.e("NetManager", "CoreOpt::startService Exception", ex);
                }
            }

            Intent intent = new Intent(HiApplication.context, CoreService.class);

            try {
                // Binding is asynchronous: the handle arrives later in onServiceConnected, which
                // also sets bound. A false result or a SecurityException is only logged.
                boolean result = HiApplication.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                LogUtil.w("NetManager", "CoreOpt::Bind Core Service: " + result);
            } catch (SecurityException ex) {
                LogUtil.w("NetManager", "CoreOpt::bindService Exception", ex);
            }
        }
        LoginLogger.log(LoginLogger.LogTypeEnum.init, "startAndBindCoreService end");

        // Reports bound as it is right now. After a fresh bind call it stays false until
        // onServiceConnected runs, so callers can't read false as failure.
        return bound;
    }

    /**
     * 解除Core服务的绑定
     */
    public void unbindCoreService() {
        // stopService only asks the service to stop; it stays alive while the binding below still
        // holds it.
        if (null != HiApplication.context) {
            Intent core = new Intent(HiApplication.context, CoreService.class);
            boolean result = HiApplication.context.stopService(core);
            LogUtil.d("NetManager", "Stop Core Service: " + result);
        }

        if (bound) {
            synchronized (this) {
                if (coreService != null) {
                    try {
                        // The callback is unregistered before the handle is dropped, so the core
                        // stops calling into this instance. A RemoteException is logged and the
                        // handle is cleared anyway.
                        coreService.unregisterCallback(coreCallback);
                    } catch (RemoteException e) {
                        LogUtil.e("NetManager", "unregister callback exception.", e);
                    }
                    coreService = null;
                }
            }

            try {
                // Any exception from unbinding, such as a connection that is not registered, is
                // swallowed, so bound is still reset.
                HiApplication.context.unbindService(serviceConnection);
            } catch (Exception e) {
                LogUtil.e("NetManager", "unbind service exception.");
            }
            bound = false;
        }
        // The core is stopped and its callback dropped: no state change will report the loss.
        connectionState = 0;
    }

    public static NetManager getInstance() {
        if (instance == null) {
            synchronized (NetManager.class) {
                if (instance == null) {
                    instance = new NetManager();
                }
            }
        }

        return instance;
    }

    /**
     * 生成seq
     *
     * @return seq
     */
    public static int allocateSeqId() {
        // Returns the value before the increment: the first caller gets 1, the next 2, and no two
        // concurrent callers get the same value.
        return sequence.getAndIncrement();
    }

    public void close(String userName) {
        // Writes the given name to the warning log and does nothing else.
        LogUtil.w("NetManager", userName);
    }

    /**
     * 用户登录。<br/>
     *
     * @param info 登录信息
     * @return true 请求登录成功；false 请求登录失败
     */
    public boolean login(LocalLoginInfo info) {
        LoginOpt loginOpt = new LoginOpt();
        // Starts a LoginOpt measurement tagged with the current network type. onLoginStateChanged
        // finishes it when the core reports logged in with err 200 and a non-null loginOptInfo,
        // and resets it on err 100001.
        loginOpt.start(NetworkUtil.getNetTypeAndSubtype(HiApplication.context));

        // prepare runs before the device fields below are filled in, so it sees only what the
        // caller set.
        LoginOpt.prepare(info);

        // 登录前暂时先置为未踢出
        CipherDbLogic.setKickedOut(false);

        // Device details are gathered synchronously and written into info, overwriting any caller
        // values, before the whole object goes to the core service.
        info.cpu = CpuInfo.getCpuInfo();
        info.diskSize = DiskSize.getDiskSize();
        info.networkType = NetworkType.getNetworkType(HiApplication.context);
        info.ipAddress = IpAddress.getIpAddress(info.networkType, false);
        info.macAddress = MacAddress.getMacAddressMd5(HiApplication.context);

        info.memorySize = MemorySize.getMemorySize();
        info.osVersion = OsVersion.getVersion();
        info.model = Model.getModel();
        info.imei = Imei.getIMEI(HiApplication.context);
        info.serialNumber = SerialNumber.getSerial(HiApplication.context);
        info.sdkVersion = SdkVersion.getSDKVersion();
        info.appVersion = AppVersion.getAppVersion(HiApplication.context);
        info.securityData = SecurityUtil.getSecurityData(HiApplication.context);

        // True only means the request was handed to the service; the outcome arrives later through
        // onLoginStateChanged.
        return loginInternal(info);
    }

    /**
     * 刷新登录
     */
    void refreshLogin() {
        // Uses elapsedRealtime, which ignores wall-clock changes. The timestamp is updated before
        // the network check, so an offline attempt still blocks the next one: a call at 5,000 ms
        // with no network followed by one at 12,000 ms is ignored, since only 7,000 ms passed.
        // Because the field starts at 0, calls within 10 seconds of device boot are ignored too.
        long now = SystemClock.elapsedRealtime();
        if (now - lastLoginRequestMillis > 10 * 1000) {
            lastLoginRequestMillis = now;

            if (NetworkUtil.isNetworkConnected(HiApplication.context)) {
                LoginLogic.getInstance().requestLogin(true);
            }
        } else {
            LogUtil.d("NetManager", "interval not long enough, ignore the request");
        }
    }

    /**
     * bduss 登录接口。
     *
     * @param bduss bduss
     * @param bid   公帐号
     */
    public boolean loginByBduss(String bduss, long bid) {
        // Logs the token's length, not its content.
        LogUtil.D("NetManager", "XPLogin === bduss length = " + (bduss != null ? bduss.length() : 0) + " | " + bid);
        return login2PublicAccount(bduss, bid);
    }

    /**
     * 登出
     */
    public void logout() {
        logoutInternal();
    }

    /**
     * 获取用户密钥
     * @param uid uid
     * @return 用户密钥
     */
    public String getUserCode(long uid) {
        LogUtil.w("NetManager", "getUerCode");
        // Computed through the native bridge, so it does not depend on the core service being
        // bound.
        return getHiCoreNative().getUserCode(uid);
    }

    /**
     * 调度指令
     *
     * @param comm
     */
    public int dispatchCommand(ProtocolCommand comm, CommandReceiver receiver) {
        // If reading the id or building the request throws, logId stays 0 and params stays null;
        // the command is then neither tracked nor sent, yet its seq is still returned.
        long logId = 0;
        String params = null;
        try {
            logId = comm.getLogId();
            params = comm.buildRequest();
        } catch (Exception e) {
            LogUtil.e("NetManager:Command", "createCommand error.", e);
        }

        // The command is tracked before it is sent, so the timeout entry already exists when
        // onPacketReceived looks up the answer. A send that fails because the handle is null
        // leaves the entry registered.
        if (null != params) {
            // 添加请求到超时管理
            getCommandTimeoutManager().addCommand(comm, receiver);

            // hasXpType picks destination type 1 or 0. The command's send time, which
            // checkServerRetryStrategy can set to a delay, is passed through.
            if (comm.hasXpType()) {
                sendPacket(params, 1, logId, comm.getSendTime());
            } else {
                sendPacket(params, 0, logId, comm.getSendTime());
            }
        }

        return comm.seq;
    }

    /**
     * 发送指令
     *
     * @param comm
     */
    public int send(ProtocolCommand comm) {
        return dispatchCommand(comm, null);
    }

    /**
     * 重发所有失败的消息
     */
    public void resendFailedMessages() {
        getFailRetryManager().resendAllFailedMessages();
    }

    /**
     * 发送IM消息，收发失败会自动重试
     *
     * @param cmd     要发送的指令
     * @param tables  可重试发送的表
     * @param columns 可重试发送的字段
     */
    public int sendWithFailRetry(ProtocolCommand cmd, List<String> tables, List<String> columns) {
        // Unlike dispatchCommand, this path skips the timeout manager and hands the built request
        // to the retry manager. onPacketReceived later calls finishSend with a routed response's
        // seq and key.
        String protocolType = cmd.protocolType.toString();
        int xpType = cmd.hasXpType() ? 1 : 0;
        int seq = cmd.seq;

        String params;
        try {
            params = cmd.buildRequest();
            LogUtil.i("NetManager", params + "\r\n");
        } catch (Exception e) {
            LogUtil.e("NetManager:Command", "createCommand error.", e);
            // A build failure returns the seq without queuing anything for retry.
            return seq;
        }

        getFailRetryManager().sendWithFailRetry(protocolType, xpType, seq, params, tables, columns);

        return seq;
    }

    /**
     * 尽快发送心跳包。<br/>
     * <p>
     * 有个最短距离，不会一次性发送多个
     *
     * @param userStatus
     */
    public void sendHeartbeat(String userStatus) {
        // Uses wall-clock time, unlike refreshLogin. Heartbeats at 100,000 and 115,000 ms: the
        // second is skipped, and one at 121,000 ms is sent. Setting the clock back makes the
        // difference negative, which suppresses heartbeats until the clock passes the stored time
        // plus 20 s.
        long current = System.currentTimeMillis();

        if (current - lastHeartbeatMillis > 20000L) {
            lastHeartbeatMillis = current;

            LogUtil.d("NetManager", "Send a heartbeat immediately.");
            sendHeartbeatNow(userStatus);
        } else {
            LogUtil.d("NetManager", "Already sent heartbeat in recent 20s.");
        }
    }

    /**
     * 中文转拼音
     */
    public String toPinyinString(String chString) {
        // 将chWholeString分成若干组，每组10个汉字
        StringBuilder pinyinRet = new StringBuilder();
        int i;
        int remain = chString.length();
        // Text goes to the native converter in chunks of 10 characters. count is length / 10 + 1,
        // so a 25-character string gives chunks 0–10, 10–20 and 20–25, and a 20-character string
        // gives a third, empty chunk 20–20. An empty input makes one empty chunk.
        int count = remain / 10 + 1;
        for (i = 0; i < count; ++i) {
            int end = (i + 1) * 10;
            if (end > remain) {
                end = remain;
            }

            String str = chString.substring(i * 10, end);

            int[] chstr = ContactLogic.toCodePoints(str);

            // A fresh zeroed 80-byte buffer per chunk, so bytes the converter doesn't write stay 0
            // and are trimmed below.
            byte[] tPinyinBuf = new byte[80];

            LogUtil.w("NetManager", "convertHanziToPystring");
            getHiCoreNative().convertHanziToPinyin(chstr, str.length(), tPinyinBuf, " ");

            // j counts trailing zero bytes. For "ni hao" followed by 74 zero bytes, j is 74 and
            // lens - j keeps the first 6. An all-zero buffer gives j = 80, which is reset to 0, so
            // all 80 NUL characters are appended and then removed by the filter below.
            int lens = tPinyinBuf.length;
            int j = 0;
            for (; j < lens; ++j) {
                if (tPinyinBuf[lens - j - 1] != 0) {
                    break;
                }
            }
            if (j >= lens) {
                j = 0;
            }
            String pstr = new String(tPinyinBuf);
            pinyinRet.append(pstr.substring(0, lens - j));
        }

        StringBuilder ret = new StringBuilder();

        // Keeps only A–Z, a–z and spaces, which drops NUL padding and any other characters the
        // converter produced.
        for (i = 0; i < pinyinRet.length(); ++i) {
            char pchar = pinyinRet.charAt(i);
            if ((pchar >= 'a' && pchar <= 'z') || (pchar >= 'A' && pchar <= 'Z') || pchar == ' ') {
                ret.append(String.valueOf(pchar));
            }
        }

        LogUtil.D("NetManager", "chWholeString:" + chString + " size:" + chString.length() + "" +
                "pinyinRet:" + ret + "size:" + ret.length());

        return ret.toString();
    }

    /**
     * 设置网络状态监听
     */
    public void setNetStatusListener(NetStatusListener listener) {
        // One callback object is registered with the native side; each call replaces its listener,
        // and passing null silences reports without unregistering it.
        if (null == netDetectCallback) {
            netDetectCallback = new NetDetectCallback();
        }

        netDetectCallback.setListener(listener);
        LogUtil.w("NetManager", "setNetDetectCallback");
        getHiCoreNative().setNetDetectCallback(netDetectCallback);
    }

    public void netDetect(String address) {
        LogUtil.w("NetManager", "netDetect");
        getHiCoreNative().netDetect(address);
    }

    /**
     * AES加密
     */
    public int aesEncrypt(byte[] input, int inputLength, byte[] output, int outputLength) {
        // Arguments go to native code unchanged, and its int result is returned as is; the AES,
        // pinyin and user-key wrappers below follow the same pattern.
        LogUtil.w("NetManager", "aesEncrypt");
        return getHiCoreNative().aesEncrypt(input, inputLength, output, outputLength);
    }

    /**
     * AES解密
     */
    public int aesDecrypt(byte[] input, int inputLength, byte[] output, int outputLength) {
        LogUtil.w("NetManager", "aesDecrypt");
        return getHiCoreNative().aesDecrypt(input, inputLength, output, outputLength);
    }

    /**
     * 拼音查询算法
     */
    public int getQueryAnalysisCount(int[] chstr) {
        LogUtil.w("NetManager", "getQueryAnalysisCount");
        return getHiCoreNative().getQueryAnalysisCount(chstr);
    }

    /**
     * 拼音查询算法
     */
    public int matchPinyinChars(int[] chstr, int[] currentSubSize, byte[] buf, byte[] readStart,
                                int[] readLen, int count, int currentSub) {
        LogUtil.w("NetManager", "matchUniChrBypinyinChar");
        return getHiCoreNative().matchPinyinChars(
                chstr, currentSubSize, buf, readStart, readLen, count, currentSub
        );
    }

    public int decryptUserKey(byte[] indata, byte[] userbuffer) {
        LogUtil.w("NetManager", "decryptUserKey");
        return getHiCoreNative().decryptUserKey(indata, userbuffer);
    }

    public int transceive(byte[] input, byte[] output, int inputLength, int outputLength) {
        // Delegates to encryptData, which calls the core service's transceive; -1 means the handle
        // was missing or the call threw.
        return encryptData(input, output, inputLength, outputLength);
    }

    public long queryTimestamp(String userCode) {
        // Returns the core's queryTimestamp result, or -1 when the handle is missing or the call
        // throws.
        return relocateIpInternal(userCode);
    }

    public String getSessionId() {
        // null when the handle is missing or the call throws.
        return queryConnectionStat();
    }

    public void replaceHost(String content) {
        // Forwarded to sendHostReplacement; nothing is returned, so a failure shows only in the
        // log.
        sendHostReplacement(content);
    }

    /**
     * Adapter handed to native code. It stays registered while the listener behind it can change,
     * and it passes reports on only while a listener is set.
     */
    private class NetDetectCallback extends IHiCoreNetDetectCallback {
        NetStatusListener listener = null;

        NetDetectCallback() {
        }

        void setListener(NetStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void reportNetStatus(String s) {
            if (null != listener) {
                listener.reportNetStatus(s);
            }
        }
    }

    public interface NetStatusListener {
        void reportNetStatus(String s);
    }

    private void logoutInternal() {
        // When the handle is missing, this only triggers a rebind; the logout is not repeated, and
        // onServiceConnected then requests a login.
        try {
            synchronized (this) {
                if (coreService != null) {
                    coreService.logout();
                    LogUtil.w("NetManager", "ser_logout: true");
                } else {
                    LogUtil.e("NetManager", "ser_logout: core service null");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "ser_logout: exception.", e);
        }
    }

    private boolean sendPacket(String request, int destType, long logId) {
        // Send time 0 for callers that have no delay to pass.
        return sendPacket(request, destType, logId, 0);
    }

    private boolean sendPacket(String request, int destType, long logId, long sendTime) {
        boolean bRet = false;
        // bRet is true once the call reached the service; the service's own result is only logged.
        // Holding the lock across the IPC call serialises every service call made from this class.
        try {
            synchronized (this) {
                if (coreService != null) {
                    LogUtil.w("NetManager", "ser_send: desttype:" + destType +
                            " logId:" + logId
                            + " result:" + coreService.sendPacket(request, destType, logId, sendTime) + "\n" + request);
                    bRet = true;
                } else {
                    LogUtil.e("NetManager", "ser_send: core service null; try to restart service.");
                    // The packet is dropped here. Rebinding is asynchronous, and nothing is resent
                    // from this method.
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.d("NetManager", "ser_send: exception.", e);
        }
        return bRet;
    }

    private void sendHeartbeatNow(String userStatus) {
        try {
            synchronized (this) {
                if (coreService != null) {
                    // The heartbeat is the core's subscribe call carrying the user status.
                    coreService.subscribe(userStatus);
                    LogUtil.w("NetManager", "ser_sendheartbeatnow: true");
                } else {
                    LogUtil.e("NetManager", "ser_sendheartbeatnow: core service null; try to restart service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "ser_sendheartbeatnow: exception.", e);
        }
    }

    private boolean loginInternal(LocalLoginInfo info) throws NullPointerException {
        // Every pending command is timed out right away, before the new login is requested.
        getCommandTimeoutManager().timeoutAllNow();
        boolean bRet = false;
        try {
            synchronized (this) {
                if (coreService != null) {
                    coreService.autoLogin(info);
                    LogUtil.w("NetManager", "CoreOpt::ser_login: true");
                    bRet = true;
                } else {
                    LogUtil.e("NetManager", "CoreOpt::ser_login: core service is null; try to restart service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "CoreOpt::ser_login: exception.", e);
        }
        return bRet;
    }

    private boolean login2PublicAccount(String bduss, long bid) {
        // Starts true, so false is returned only when the handle is missing or the call throws.
        boolean ret = true;

        try {
            synchronized (this) {
                if (coreService != null) {
                    coreService.bindAccount(bduss, bid);
                    LogUtil.w("NetManager", "ser_login2PublicAccount: true");
                } else {
                    ret = false;
                    LogUtil.e("NetManager", "ser_login2PublicAccount: core service is null; try to restart service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "ser_login2PublicAccount: exception.", e);
            ret = false;
        }
        return ret;
    }

    private int encryptData(byte[] input, byte[] output, int inputLength, int outputLength)
            throws NullPointerException {
        int result = -1;

        try {
            synchronized (this) {
                if (coreService != null) {
                    result = coreService.transceive(input, output, inputLength, outputLength);
                    LogUtil.w("NetManager", "ser_encryptData: " + result);
                } else {
                    LogUtil.e("NetManager", "ser_encryptData: core service is null; try to restart service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "ser_encryptData: exception.", e);
        }

        return result;
    }

    private long relocateIpInternal(String userCode) {
        long result = -1;

        try {
            synchronized (this) {
                if (coreService != null) {
                    result = coreService.queryTimestamp(userCode);
                    LogUtil.w("NetManager", "relocateIp: " + result);
                } else {
                    LogUtil.e("NetManager", "relocateIp: core service is null; try to start service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "relocateIp: exception.", e);
        }

        return result;
    }

    private String queryConnectionStat() {
        String result = null;

        try {
            synchronized (this) {
                if (coreService != null) {
                    result = coreService.getSessionId();
                    LogUtil.w("NetManager", "ser_getConnectionStat: " + result);
                } else {
                    LogUtil.e("NetManager", "ser_getConnectionStat: core service is null; try to start service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "ser_getConnectionStat: exception.", e);
        }

        return result;
    }

    private void sendHostReplacement(String content) {
        try {
            synchronized (this) {
                if (coreService != null) {
                    LogUtil.w("NetManager", "sendHostReplacement: contentLength=" + (null == content ? 0 : content.length()));
                    // The replacement content goes through the core's unsubscribe call; only its
                    // length is logged.
                    coreService.unsubscribe(content);
                } else {
                    LogUtil.e("NetManager", "sendHostReplacement: core service is null; try to start service.");
                    bindCoreService();
                }
            }
        } catch (Exception e) {
            LogUtil.e("NetManager", "sendHostReplacement: exception.", e);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.w("NetManager", "CoreOpt::core service connected " + name);
            synchronized (NetManager.this) {
                // The handle is published first, under the lock, so wrapper methods can use it
                // even before the callback is registered.
                coreService = CoreService2.CoreServiceStub.asInterface(service);
            }

            try {
                synchronized (NetManager.this) {
                    // bound is set only after registration succeeds. If registerCallback throws,
                    // bound stays false while coreService is set, so the next bindCoreService call
                    // binds again instead of returning early.
                    coreService.registerCallback(coreCallback);
                    bound = true;
                }
            } catch (RemoteException e) {
            }

            // Startup work runs on the receive pool. Any needed host replacement is sent before
            // the login request, which follows every connect, including reconnects after the
            // service restarts.
            ThreadPoolManager.getInstance().addReceiveCommandTask(
                new Runnable() {
                    @Override
                    public void run() {
                        HostReplacer hostReplacer = HostReplacer.getInstance();
                        hostReplacer.start();
                        if (hostReplacer.isHostReplacementNeeded()) {
                            NetManager.getInstance().replaceHost(hostReplacer.getContent());
                        }

                        LoginLogger.log(LoginLogger.LogTypeEnum.init, "onServiceConnected end");
                        // 向服务端发起登陆请求
                        LoginLogic.getInstance().requestLogin(true);

                    }
                });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.w("NetManager", "CoreOpt::core service disconnected : " + name);
            // Clearing all three under the lock makes later wrapper calls rebind; the platform may
            // reconnect this same connection later on its own.
            synchronized (NetManager.this) {
                coreService = null;
                bound = false;
                connectionState = 0;
            }

            ThreadPoolManager.getInstance().addReceiveCommandTask(
                new Runnable() {
                    @Override
                    public void run() {
                        // The loss is reported as state 4 with err 0 and a null result, sent
                        // straight to LoginStateDispatcher without passing through
                        // onLoginStateChanged.
                        LocalLoginState state = new LocalLoginState(4);
                        LoginStateDispatcher.getInstance().dispatch(state, 0, null);
                    }
                });
        }
    };

    /**
     * Binder stub the core calls on its own threads. Each method only wraps its arguments in a
     * task on the receive pool, so parsing and dispatch never run on the binder thread.
     */
    private final CoreCallback coreCallback = new CoreCallback.CoreCallbackStub() {
        /**
         * xp包 json包的分发
         */
        @Override
        public void onPacketReceived(final byte[] data, final int destType, final long logId) {
            ThreadPoolManager.getInstance().addReceiveCommandTask(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null parse result drops the packet silently.
                            BaseResponse response = BaseResponse.parse(data);
                            if (null != response) {
                                // Code 591 drops the response unless its command is Login
                                // (compared ignoring case); Login responses with 591 continue on
                                // the normal path.
                                if (!"Login".equalsIgnoreCase(response.command) && response.code == 591) {
                                    LogUtil.w("NetManager", "code :591");
                                } else {
                                    // Responses with code 10000 are dropped without logging or
                                    // routing.
                                    if (response.code != 10000) {
                                        LogUtil.w("NetManager", response.describe());

                                        // A nonzero logId from the core is attached first; for a
                                        // matched answer it is overwritten below.
                                        if (logId != 0) {
                                            response.setLogId(logId);
                                        }
                                        ProtocolCommand oldCommand = null;

                                        // 应答
                                        if (response.type.equals("A")) {
                                            // Type "A" marks an answer, which is matched to a
                                            // request tracked by dispatchCommand. A response with
                                            // a null type throws here, and the packet is dropped
                                            // by the catch at the bottom.
                                            CommandTimeoutManager.CommandEntry entry = getCommandTimeoutManager().findEntry(response);
                                            if (null != entry) {
                                                oldCommand = entry.getCommand();

                                                if (null != oldCommand) {
                                                    // 使用原请求的logId
                                                    response.setLogId(oldCommand.getLogId());

                                                    // 检查有没有服务端失败重试应策略
                                                    if (checkServerRetryStrategy(entry, response)) {
                                                        // The server asked for a retry and the request has
                                                        // already been dispatched again, so this response is
                                                        // not routed and no finishSend happens.
                                                        return;
                                                    }
                                                } else {
                                                    LogUtil.e("NetManager", "can not find command");
                                                }
                                            }
                                        }

                                        // 调度指令
                                        BaseResponse result = getResponseRouter().buildResponse(response, oldCommand);
                                        if (null != result) {
                                            // the answers that requests of the transactions wait for
                                            TransactionChannelLogic.getInstance().dispatchResponse(result, oldCommand);
                                            // The retry key joins the trimmed superCommand and
                                            // command with an underscore and upper-cases it with
                                            // Locale.US, so the device locale can't alter letters
                                            // such as i: " msg " and "text" give "MSG_TEXT".
                                            getFailRetryManager().finishSend(result.seq, (result.superCommand.trim() + "_" + result.command.trim()).toUpperCase(Locale.US));
                                        } else {
                                            LogUtil.e("NetManager", "unknown packet");
                                        }
                                    }

                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("NetManager", "processing message error", e);
                        }
                    }
                });
        }

        @Override
        public void onMessageReceived(final long errid, final int keyType, final byte[] data, final int len) {
            ThreadPoolManager.getInstance().addReceiveCommandTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.D("NetManager", "XPLogin === err = " + errid);
                            // 登录成功
                            if (errid == 1000006L) {
                                XPLoginLogic.getInstance().loginSuccess();
                            } else if (errid == 1000007L) {
                                // 服务重启
                                XPLoginLogic.getInstance().retryLogin();
                            } else if (errid == 1000008L) {
                                // 需要登录
                                LoginLogic.getInstance().requestLogin(true);
                            } else if (errid == 1000010L) {
                                // 刷新登录
                                refreshLogin();
                            } else if (errid == 1000020L) {
                                // keyType 0 and 1 pick the process and save paths. The whole array
                                // is decoded with the default charset and only the key length is
                                // logged; any other keyType is ignored without a log.
                                if (keyType == 0) {
                                    String keyB = new String(data);
                                    LogUtil.w("NetManager", "CipherDB::keyB length: " + keyB.length());
                                    CipherDbLogic.getInstance().doUserEncryptedProcess(keyB);
                                } else if (keyType == 1) {
                                    String keyC = new String(data);
                                    LogUtil.w("NetManager", "CipherDB::keyC length: " + keyC.length());
                                    CipherDbLogic.getInstance().saveUserEncryptedKey(keyC);
                                }
                            } else {
                                LogUtil.e("NetManager", "EvtCallback error: " + errid);
                            }
                        }
                    });
        }

        @Override
        public void onLoginStateChanged(final LocalLoginState state, final long err, final LocalLoginResult result) {
            ThreadPoolManager.getInstance().addReceiveCommandTask(
                new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("NetManager", "state cb notify: state:  " + state.state + " err:" + err);

                        if (state.getStateEnum() == LocalLoginState.state_enum.LS_LOGGEDIN) {
                            // Only err 200 marks the connection up and finishes LoginOpt. Any
                            // other err in the logged-in state leaves connectionState unchanged
                            // but is still dispatched below.
                            switch ((int)err) {
                                case 200:
                                    connectionState = 1;
                                    if (null != result.loginOptInfo) {
                                        LoginOpt.finish(result.loginOptInfo.first, result.loginOptInfo.second);
                                    }
                                    break;
                                default:
                                    break;
                            }

                        } else if (state.getStateEnum() == LocalLoginState.state_enum.LS_OFFLINE) {
                            // Offline and unlogin are handled alike; err 100001 also resets the
                            // LoginOpt measurement.
                            connectionState = 0;
                            if (err == 100001L) {
                                LoginOpt.reset();
                            }

                        } else if (state.getStateEnum() == LocalLoginState.state_enum.LS_UNLOGIN) {
                            connectionState = 0;
                            if (err == 100001L) {
                                LoginOpt.reset();
                            }
                        } else {
                            // 其他状态不分发
                            return;
                        }
                        // message to UI
                        LoginStateDispatcher.getInstance().dispatch(state, err, result);
                    }
                });
        }

        /**
         * 检查服务器返回一个命令, 如果要求重试
         *
         * @param entry    命令实体
         * @param response 返回消息
         * @return true-重试生效, false-不需要重试
         */
        boolean checkServerRetryStrategy(CommandTimeoutManager.CommandEntry entry, BaseResponse response) {
            boolean result = false;

            ProtocolCommand command = entry.getCommand();
            if (null != command) {
                // The header is "id" or "id|delay". "3|5" sends again with retry_id 3 and send
                // time 5, and "3" or "3|" use delay 0. "3|5|7", a missing value or an empty value
                // is ignored. "|5" makes Integer.valueOf throw, which is caught and gives false.
                String value = response.getStringOr("retry", "");
                if (null != value && !value.isEmpty()) {
                    String[] values = value.split("\\|");
                    if (0 != values.length && values.length <= 2) {
                        try {
                            int retryId = Integer.valueOf(values[0]);
                            long delaySeconds = 0;
                            if (values.length >= 2) {
                                delaySeconds = Integer.valueOf(values[1]);
                            }
                            // Negative values are rejected: "-1" or "2|-4" logs a warning and
                            // returns false, so the response is routed normally.
                            if (retryId > -1 && delaySeconds > -1) {
                                command.putHeader("retry_id", String.valueOf(retryId));
                                command.setSendTime(delaySeconds);
                                // The command takes the response's seq, and dispatchCommand
                                // registers it again with the same receiver before sending.
                                command.seq = response.seq;

                                dispatchCommand(command, entry.getReceiver());

                                result = true;
                            } else {
                                LogUtil.w("NetManager", "checkServerRetryStrategy retryId or delay is valid " + retryId + ", " + delaySeconds);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.e("NetManager", "checkServerRetryStrategy error: " + e);
                        }
                    }

                }
            }

            return result;
        }
    };


}
