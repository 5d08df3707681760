/*
 * Gets an attachment tunnel ready for one type. start queues retryTask, which sends
 * VoiceSvrCommand over the main connection and waits for onResponse to fill ip and port. It then
 * creates and opens the tunnel through TunnelManager and authenticates with sendSessionRequest.
 * Each wait is capped at five seconds; a missing reply or any exception goes to retryConnect,
 * which clears state and resubmits the task until the retry budget is used up. The requesting flag
 * keeps one chain running at a time, and the chain ends with the callback's onSuccess or onFail.
 */
package com.baidu.hi.attachment;

import com.baidu.hi.attachment.cache.AttachmentsInfo;
import com.baidu.hi.attachment.command.AttachmentsAuthenticationCommand;
import com.baidu.hi.attachment.request.AttachmentsAuthRequest;
import com.baidu.hi.attachment.response.AttachmentsAuthenticationResponse;
import com.baidu.hi.attachment.response.AttachmentsResponse;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.VoiceSvrCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ServerAddressResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AttachmentTunnelManager implements CommandReceiver {
    /**
     * One manager per type string, created on first request and kept for the life of the process.
     */
    private static final HashMap<String, AttachmentTunnelManager> instances = new HashMap<String, AttachmentTunnelManager>();

    final String type;
    String ip;
    int port;
    private int token;
    long sessionId = 0;
    /**
     * Released by handleSessionResponse; sendSessionRequest waits on it for timeout milliseconds.
     */
    private CountDownLatch sessionLatch;
    private final long timeout = 5 * 1000L;
    /**
     * Released by onResponse once a server address with the matching seq arrives.
     */
    CountDownLatch connectLatch;
    int requestId;
    /**
     * Replaced by the heartbeat time from a successful authentication and set back to 2000 ms on
     * each retry.
     */
    long sessionTimeout = 2 * 1000L;

    public static synchronized AttachmentTunnelManager forType(String type) {
        if (instances.get(type) == null) {
            synchronized (AttachmentTunnelManager.class) {
                if (instances.get(type) == null) {
                    AttachmentTunnelManager instance = new AttachmentTunnelManager(type);
                    instances.put(type, instance);
                }
            }
        }
        return instances.get(type);
    }

    private AttachmentTunnelManager(String type) {
        this.type = type;
    }

    public interface Callback {
        void onSuccess();

        void onFail();
    }

    private Callback callback;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    private synchronized void notifySuccess() {
        if (null != callback) {
            callback.onSuccess();
        }
    }

    private synchronized void notifyFailure() {
        if (null != callback) {
            callback.onFail();
        }
    }

    private void sendSessionRequest() throws Exception {
        AttachmentsInfo attachmentsInfo = new AttachmentsInfo();
        // The current user's imid is used as both sender and receiver.
        attachmentsInfo.fromId = AccountUtil.getInstance().getNowUser().imid;
        attachmentsInfo.toId = AccountUtil.getInstance().getNowUser().imid;
        attachmentsInfo.sessionId = sessionId;
        attachmentsInfo.isRead = false;
        attachmentsInfo.createTime = AccountUtil.getInstance().getNowUser().imid;

        AttachmentTunnel tunnel = TunnelManager.getInstance().getTunnel(type);
        AttachmentsAuthenticationCommand command = new AttachmentsAuthenticationCommand(attachmentsInfo);
        AttachmentsAuthRequest attachmentsAuthRequest = new AttachmentsAuthRequest(command);
        // The latch is replaced before sending, so a fast reply counts down this attempt's latch
        // and not an older one.
        sessionLatch = new CountDownLatch(1);
        tunnel.send(attachmentsAuthRequest);

        sessionLatch.await(timeout, TimeUnit.MILLISECONDS);
        // A missing reply or a nonzero result leaves sessionId at 0 after the wait, and the
        // exception sends retryTask into retryConnect.
        if (sessionId == 0) {
            throw new Exception();
        }
    }

    void handleSessionResponse(AttachmentsResponse response) {
        // authentication response
        if (response.serverType == -32762) {
            AttachmentsAuthenticationResponse authenticationResponse = (AttachmentsAuthenticationResponse) response;
            // Only result 0 accepts the session; any other result leaves the latch closed, so
            // sendSessionRequest waits out its timeout.
            if (authenticationResponse.result == 0) {
                sessionId = authenticationResponse.sessionId;
                sessionTimeout = authenticationResponse.heartbeatTime;
                sessionLatch.countDown();
            }
        }
    }

    void retryConnect() {
        // retriesLeft starts at 10, so the first attempt plus ten retries run before the eleventh
        // failure calls notifyFailure.
        if (retriesLeft > 0) {
            sessionId = 0;
            sessionTimeout = 2 * 1000L;
            requestId = 0;
            ip = null;
            port = 0;
            token = 0;
            ThreadPoolManager.getInstance().submitTask(retryTask);
            --retriesLeft;
        } else {
            reset();
            notifyFailure();
        }
    }

    void finishSuccess() {
        reset();
        notifySuccess();
    }

    /**
     * Restores the retry budget and clears requesting so start can launch a new chain.
     */
    private void reset() {
        retriesLeft = 10;
        requesting.set(false);
    }

    private final AtomicBoolean requesting = new AtomicBoolean(false);
    private int retriesLeft = 10;
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            AttachmentTunnel tunnel;
            tunnel = TunnelManager.getInstance().getTunnel(type);
            try {
                // A tunnel that is already ready ends the chain at once without asking for a new
                // address.
                if (null != tunnel && tunnel.isReady()) {
                    finishSuccess();
                    LogUtil.w("AttachmentsClientManager", "getImageServerInfoSuccess");
                    return;
                }

                if (NetworkUtil.isConnected() && NetManager.getInstance().isConnected()) {
                    StatEventReportUtil.reportAudioGetIp("");
                    VoiceSvrCommand command = new VoiceSvrCommand(AccountUtil.getInstance().getImid());
                    connectLatch = new CountDownLatch(1);
                    // requestId is stored while holding the monitor that onResponse also takes, so
                    // a quick reply waits until the id is set before its seq is compared.
                    synchronized (AttachmentTunnelManager.this) {
                        requestId = NetManager.getInstance().sendCommand(command);
                    }
                    connectLatch.await(timeout, TimeUnit.MILLISECONDS);
                    // When no address arrived in time, error code 3 is recorded on the tunnel's
                    // current audio or audio_download attachment, if any; a retry is then
                    // scheduled.
                    if (ip == null) {
                        com.baidu.hi.attachment.cache.Attachments attachment = tunnel != null ? tunnel.getAttachment() : null;
                        if (attachment != null) {
                            if (attachment.type.equals("audio")) {
                                attachment.report.setErrorCode(3);
                            } else if (attachment.type.equals("audio_download")) {
                                attachment.report.setErrorCode(3);
                            }
                        }
                        retryConnect();
                    } else {
                        LogUtil.w("AttachmentsClientManager", "getImageServerInfoSuccess, ip=" + ip + ", port=" + port);
                        // connectTunnel throws if authentication fails, which skips finishSuccess
                        // and lands in the catch below.
                        connectTunnel(ip, port);
                        finishSuccess();
                    }
                } else {
                    // Without device or main-connection network, waits five seconds before
                    // spending a retry.
                    Thread.sleep(5000);
                    retryConnect();
                    LogUtil.w("AttachmentsClientManager", "getImageServerInfoRetry");
                }
            } catch (Exception e) {
                // Any failure, including an interrupted wait, spends one retry.
                retryConnect();
                LogUtil.e("AttachmentsClientManager", "getImageServerInfoRetry", e);
            }

        }
    };

    synchronized void start() {
        // compareAndSet lets only one caller start a chain; later calls do nothing until reset
        // clears the flag.
        if (requesting.compareAndSet(false, true)) {
            ThreadPoolManager.getInstance().submitTask(retryTask);
        }
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        // Only VoiceSvrCommand replies are routed to onResponse.
        keys.add(VoiceSvrCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
    }

    @SuppressWarnings("rawtypes")
    @Override
    public synchronized void onResponse(BaseResponse response, ProtocolCommand command) {
        // Replies to earlier requests are ignored; ip is set here and read by retryTask after the
        // latch to choose between connecting and retrying.
        if (response instanceof ServerAddressResponse && requestId == response.seq) {
            ServerAddressResponse serverAddressResponse = (ServerAddressResponse) response;
            port = serverAddressResponse.getPort();
            token = serverAddressResponse.getToken();
            ip = serverAddressResponse.getIp();
            connectLatch.countDown();
        }
    }

    void connectTunnel(String ip, int port) throws Exception {
        // An existing tunnel for the type is kept as it is; the new ip and port are used only when
        // none exists yet.
        if (TunnelManager.getInstance().getTunnel(type) == null) {
            TunnelManager.getInstance().createTunnel(type, ip, port);
        }
        openTunnel();
    }

    private void openTunnel() throws Exception {
        AttachmentTunnel tunnel = TunnelManager.getInstance().getTunnel(type);
        // "audio" connects with one I/O worker and "audio_download" with the
        // CommonUtils.getNumCores count; any other type is not connected here but still sends the
        // session request.
        if (type.equals("audio")) {
            tunnel.open();
        } else if (type.equals("audio_download")) {
            tunnel.connect(CommonUtils.getNumCores());
        }
        // If no tunnel exists, for example because createTunnel rejected the address, the tunnel
        // call above throws and retryTask retries.
        sendSessionRequest();
    }

    AttachmentTunnel getActiveTunnel() {
        AttachmentTunnel tunnel = TunnelManager.getInstance().getTunnel(type);
        if (null != tunnel && tunnel.isReady()) {
            return tunnel;
        } else {
            return null;
        }
    }

    void closeTunnel() {
        // While a connect chain is running, the tunnel is left open so that attempt is not cut
        // off.
        if (!requesting.get() && TunnelManager.getInstance().getTunnel(type) != null) {
            TunnelManager.getInstance().getTunnel(type).close("closeTunnel");
        }
    }

}
