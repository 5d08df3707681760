/*
 * Keeps one long-lived TCP or TLS socket to the server address that Util supplies, and moves
 * framed messages over it for bound clients. Each frame is a 4-byte length, a 1-byte type and a
 * body. For type 0x12 and for incoming frames, a binary payload can follow whose size is given by
 * a data_len field in the JSON body. A connect thread rebuilds the socket whenever mSetupSocket is
 * false. A single read thread parses incoming frames and routes them either to per-request
 * listeners kept in mPostEventListeners by listener key, or to one static connection listener. A
 * scheduled executor sends a heartbeat every 3 s, and each outgoing frame is written on its own
 * short-lived thread. Failures reach clients as JSON strings through "lc.senddata.error" and
 * "lc.disconnect" events, and reconnection happens by clearing mSetupSocket through connectSocket.
 */
package com.baidu.speech.dcs.connection.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.utils.Policy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DcsLongConnectionService extends Service {

    private static final String TAG = DcsLongConnectionService.class.getSimpleName();
    /**
     * Connection serial, regenerated by connRunnable on every new connection and stamped into
     * every error JSON and every outgoing 0x12 message. It is static so getConnSn can read it
     * without an instance.
     */
    private static String mConnSn = "";
    private static final int LOG_LEVEL = 1;
    /**
     * Assigned in onCreate and again in onStartCommand; Policy lookups and isNetworkAvailable
     * depend on it, and isNetworkAvailable reports false while it is null.
     */
    private Context mContext;
    /**
     * Current socket, replaced by the connect thread and closed by ReleaseSocketThread. Readers,
     * writers and the closer synchronize on whatever socket object this field holds at that
     * moment. Closing does not null the field, so after the first connect it stays non-null and
     * closed sockets are detected through isClosed.
     */
    private Socket mSocket;
    /**
     * Created once by connectSocket and kept for the life of the service; later reconnects reuse
     * its loop instead of starting another thread.
     */
    private ConnectSocketThread mConnectSocket;
    /**
     * Loop flag for ConnectSocketThread; only onDestroy sets it, which ends the loop on its next
     * 100 ms pass.
     */
    private boolean mmReleaseConnectThread = false;
    /**
     * Started on the first successful connect and kept across reconnects, since it reads through
     * mSocket rather than a fixed socket.
     */
    private ReadThread mReadThread;
    /**
     * Set only in onDestroy; ReadThread checks it once per pass, so a read blocked on the socket
     * ends only after the 8 s timeout or a close.
     */
    private boolean mReleaseReadThread = false;
    /**
     * False asks the connect loop to build a new socket on its next pass; connectSocket and a
     * failed attempt set it false, and a finished setup sets it true.
     */
    private boolean mSetupSocket = false;
    /**
     * True after disDcsConnect until dcsConnect or onStartCommand. While set, heartbeats are
     * skipped, automatic reconnects are suppressed, and the read thread only fails pending
     * requests.
     */
    private boolean mUserDisconnect;
    /**
     * Time of the last heartbeat reply, meaning an incoming frame whose length field is 1. It is
     * reset to 0 on each new connection so a value from an older link cannot trip the 8 s liveness
     * check.
     */
    private long mLastActiveTime = 0;
    /**
     * Pending requests keyed by the SocketMessage listener key. An entry leaves on its response,
     * on any failure sweep, on a timeout, or on removePostEventListener. Compound steps are also
     * synchronized on the map itself.
     */
    private ConcurrentHashMap<String, MessageObject> mPostEventListeners = new ConcurrentHashMap<String, MessageObject>();
    /**
     * Heartbeat scheduler, created on the first successful connect and shut down in
     * resetLongConnStatus.
     */
    private ScheduledExecutorService activeThreadService;
    /**
     * The single connection-level listener shared by every instance. The binder and
     * setConnMessageListener both overwrite it, so whichever call comes last wins.
     */
    private static ISocketMessageListener connMessageListener;
    /**
     * TLS context built lazily on the first TLS attempt and reused. It stays null if getInstance
     * or init throws, in which case the platform default factory is used instead.
     */
    private static SSLContext sSSLContext = null;

    /**
     * Record of a pending request. mPostTime feeds the 11 s and 16 s age checks, and mIsFail marks
     * entries during a first pass so a second pass can remove them.
     */
    private static class MessageObject {
        private long mPostTime;
        private ISocketMessageListener mISocketMessageListener;
        boolean mIsFail;

        /**
         * A new record starts unfailed and carries the posting time in milliseconds since the
         * epoch.
         */
        MessageObject(long postTime, ISocketMessageListener listener) {
            mISocketMessageListener = listener;
            mPostTime = postTime;
            mIsFail = false;
        }
    }

    /**
     * Thin pass-throughs to android.util.Log, one per level, with tag and message unchanged.
     */
    public static class LocalLog {

        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        public static void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        public static void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        public static void w(String tag, String msg) {
            Log.w(tag, msg);
        }
    }

    /**
     * Sends the connect control frame, type 0x11 with cmd 1, and runs on a fresh thread after
     * every socket setup. The server answers with a type 161 frame that ReadThread turns into
     * "lc.connect". If a put fails, the partly filled JSON is still sent.
     */
    private Runnable connRunnable = new Runnable() {
        public void run() {
            // A fresh UUID per connection, so error reports and data messages can be tied to the
            // link they were made on.
            mConnSn = UUID.randomUUID().toString();
            SocketMessage connMessage = new SocketMessage();
            connMessage.setType(0x11);
            JSONObject postJson = new JSONObject();
            try {
                postJson.put("cmd", 1);
                postJson.put("sn", mConnSn);
                postJson.put("app", Policy.app(mContext));
                postJson.put("ver", Policy.ver(mContext));
                postJson.put("pfm", Policy.pfm(mContext));
                postJson.put("pam", Util.getDcsLCPam());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            connMessage.setControlMessage(postJson.toString(), mContext);
            try {
                sendMessage(connMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Heartbeat, scheduled every 3000 ms starting at once. Because sendMessage builds an empty
     * body for type 0x10, the frame is 5 bytes with length field 1, the same shape ReadThread
     * treats as a heartbeat reply. It returns without sending while the user has disconnected.
     */
    private Runnable activeRunnable = new Runnable() {
        public void run() {
            LocalLog.i(TAG, "activeRunnable" + mUserDisconnect);
            if (mUserDisconnect) {
                return;
            }
            SocketMessage connMessage = new SocketMessage();
            connMessage.setType(0x10);
            connMessage.setMessage("");
            try {
                sendMessage(connMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Connection loop that wakes every 100 ms and, only when mSetupSocket is false, opens a
     * socket, starts the reader and heartbeat on the first success, and sends the connect frame.
     */
    class ConnectSocketThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!mmReleaseConnectThread) {
                if (!mSetupSocket) {
                    try {
                        LocalLog.i(TAG, "connectSocket 176 ");
                        Socket socket;
                        // A value of 1 selects TLS; any other value opens a plain TCP socket to
                        // the same host and port.
                        int isOnline = Util.isDcsLCSSlSocket();
                        if (isOnline == 1) {
                            if (null == sSSLContext){
                                try {
                                    // Built once and shared by later attempts. A failure here is
                                    // swallowed, leaving the field null for the fallback below.
                                    sSSLContext = SSLContext.getInstance("TLS");
                                    // default trust managers: the server certificate is verified
                                    sSSLContext.init(null, null, null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            SSLSocketFactory sslSocketFactory = null;
                            if (sSSLContext != null){
                                sslSocketFactory = sSSLContext.getSocketFactory();
                            }
                            // Fallback when no custom context could be built.
                            if (sslSocketFactory == null){
                                sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                            }
                            // createSocket with host and port connects at once, so an unreachable
                            // server throws here into the retry path.
                            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(Util.getDcsLCUrl(), Util.getDcsLCPort());
                            LocalLog.i(TAG, "isOnline= " + isOnline
                                    + ", SERVER_HOST=" + Util.getDcsLCUrl() + ", SERVER_PORT=" + Util.getDcsLCPort());
                            // The 8 s read timeout turns a silent link into a
                            // SocketTimeoutException in ReadThread, where the heartbeat-age check
                            // decides whether the link is dead. Heartbeats go out every 3 s.
                            sslSocket.setSoTimeout(8 * 1000);
                            // Restricts this socket to TLSv1.2, so a server offering only other
                            // versions fails the handshake.
                            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
                            try {
                                // Handshaking here means protocol or certificate failures surface
                                // now. The socket is closed before the exception is rethrown to
                                // the retry handler.
                                sslSocket.startHandshake();
                            } catch (IOException e) {
                                sslSocket.close();
                                throw e;
                            }
                            // SSLSocket does not check the host name on its own, so the session is
                            // checked against the configured host with the platform's default
                            // HTTPS verifier. A mismatch is handled like any other connect
                            // failure.
                            String serverHost = Util.getDcsLCUrl();
                            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                            if (!hostnameVerifier.verify(serverHost, sslSocket.getSession())) {
                                sslSocket.close();
                                throw new SSLPeerUnverifiedException("Hostname not verified: " + serverHost);
                            }
                            socket = sslSocket;
                            // Swapping under the old socket's monitor waits for any sender or
                            // closer still holding it before the field changes.
                            if (mSocket != null) {
                                synchronized (mSocket) {
                                    mSocket = socket;
                                }
                            } else {
                                mSocket = socket;
                            }
                        } else {
                            socket = new Socket(Util.getDcsLCUrl(), Util.getDcsLCPort());
                            socket.setSoTimeout(8 * 1000);
                            if (mSocket != null) {
                                synchronized (mSocket) {
                                    mSocket = socket;
                                }
                            } else {
                                mSocket = socket;
                            }
                            LocalLog.i(TAG, "isOnline= " + isOnline
                                    + ", SERVER_HOST=" + Util.getDcsLCUrl() + ", SERVER_PORT_QA=" + Util.getDcsLCPort());
                        }
                        LocalLog.i(TAG, "Socket连接成功。。。。。。");
                        // The reader is created only once; on reconnects the running reader picks
                        // up the new mSocket.
                        if (mReadThread == null) {
                            LocalLog.i(TAG, "mReadThread == null");
                            mReadThread = new ReadThread();
                            mReadThread.start();
                        }
                        // Cleared before the connect frame goes out so the liveness check in
                        // ReadThread stays inactive until the first heartbeat reply on this link.
                        mLastActiveTime = 0;
                        new Thread(connRunnable).start();

                        // Heartbeat starts with the first successful connection and keeps running
                        // across reconnects; activeRunnable itself skips while the user has
                        // disconnected.
                        if (activeThreadService == null) {
                            activeThreadService = Executors.newSingleThreadScheduledExecutor();
                            activeThreadService.scheduleAtFixedRate(activeRunnable, 0, 3000, TimeUnit.MILLISECONDS);
                        }
                        // Set only after setup succeeded, so the loop then idles until
                        // connectSocket clears it again.
                        mSetupSocket = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            String reponse = "{\"cmd\":-1,\"err_msg\":\"长连接建立失败(ConnectSocketThread，socket初始化失败)!\",\"err_no\":-102,\"sn\":\""
                                    + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                            if (connMessageListener != null) {
                                connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
                            }
                            LocalLog.i(TAG, reponse);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                        releaseSocket();
                        mSetupSocket = false;
                    }
                }
                try {
                    // Polling interval of the loop; without it a failing connect would retry with
                    // no pause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Requests a new connection. It starts the connect thread on the first call and otherwise only
     * clears mSetupSocket, so the running loop reconnects within about 100 ms. It does not close
     * the current socket itself; callers that need a clean start call releaseSocket first.
     */
    public synchronized void connectSocket() {
        if (mConnectSocket == null) {
            mConnectSocket = new ConnectSocketThread();
            mConnectSocket.start();
        }
        mSetupSocket = false;
        LocalLog.i(TAG, "connectSocket 17333");
    }

    /**
     * Reader loop that handles one frame or one failure per pass, sleeping 100 ms between passes.
     * Each frame is a 4-byte length covering the type byte and JSON body, then a type byte, then
     * the body; if the JSON has a positive data_len, that many binary bytes follow outside the
     * counted length.
     */
    class ReadThread extends Thread {

        private String reponse = "";

        public ReadThread() {

        }

        @Override
        public void run() {
            super.run();
            while (!mReleaseReadThread) {
                LocalLog.i(TAG, "debug 530, mUserDisconnect=" + mUserDisconnect);
                // While the user has disconnected, nothing is read. Every pending request is
                // failed on each pass, and "lc.disconnect" is sent only when there was something
                // to fail.
                if (mUserDisconnect) {
                    postEventLongFailCallBack(true);
                } else {
                    LocalLog.i(TAG, "debug 5301");
                    // Only possible before the first connect, since later closes leave mSocket
                    // non-null.
                    if (mSocket == null) {
                        LocalLog.i(TAG, "ReadThread run 554 ");
                        if (!mUserDisconnect) {
                            connectSocket();
                        }
                    } else {
                        LocalLog.i(TAG, "debug 5302");
                        try {
                            // Also true when the device reports no connected network. Pending
                            // requests are then failed, the socket is closed, and a reconnect is
                            // requested unless the user disconnected.
                            if (isSocketClose()) {
                                String reponse = "{\"err_msg\":\"Socket close, readMessage failed!\",\"err_no\":-102,\"sn\":\""
                                        + mConnSn + "\",\"time\":"
                                        + System.currentTimeMillis() + "}";
                                LocalLog.i(TAG, "debug 592");
                                postEventFailCallBack(reponse);
                                releaseSocket();
                                if (!mUserDisconnect) {
                                    connectSocket();
                                }

                            } else {

                                DataInputStream dis;
                                // The monitor is held only to fetch the stream; the blocking reads
                                // below run outside it so senders are not held up.
                                synchronized (mSocket) {
                                    LocalLog.i(TAG, "ReadThread run 412 ");
                                    dis = new DataInputStream(mSocket.getInputStream());
                                }
                                reponse = "";
                                /**
                                 * 先读4个字节, 消息总长度，表示后面有多少个字节的消息.
                                 */
                                byte[] data1 = new byte[4];
                                // readFully blocks until 4 bytes arrive, the 8 s timeout fires, or
                                // the stream ends; a timeout or end of stream lands in the
                                // IOException handler.
                                dis.readFully(data1, 0, 4);
                                // dataLen counts the type byte plus the JSON body. For example, a
                                // 20-byte body gives 21, and a heartbeat reply gives 1.
                                int dataLen = Util.byteArrayToInt(data1);

                                /**
                                 * 再读1个字节, 消息类型, 160~163.
                                 */
                                int dataType = dis.readByte() & 0xFF;
                                int readLengh = 0;
                                LocalLog.i(TAG, "readData dataType : " + dataType);
                                int tType = 0xA0;
                                int type160 = 160;
                                int type161 = 161;
                                int type162 = 162;
                                int type163 = 163;
                                boolean isNeedCloseSocket = false;
                                // The type byte was masked to 0..255, and only 0xA0 through 0xA3
                                // (160 to 163) are accepted; any other type marks the stream as
                                // unusable.
                                if (dataType < tType || dataType > tType + 3) {
                                    isNeedCloseSocket = true;
                                } else {
                                    LocalLog.i(TAG, "readData dataLen : " + dataLen);
                                    int contentLen;
                                    // Lengths 2 up to 1 MiB minus 1 carry a body of dataLen - 1
                                    // bytes, and exactly 1 is a bare heartbeat reply. Zero,
                                    // negative or larger values are treated as a broken stream.
                                    if (dataLen > 1 && dataLen < 1024 * 1024) {
                                        /**
                                         * 再读(content_len-1)个字节, 消息内容.
                                         */
                                        LocalLog.i(TAG, "readData dataLen : " + dataLen);
                                        contentLen = dataLen - 1;
                                        byte[] data = new byte[contentLen];
                                        // read can return fewer bytes than asked, so the loop
                                        // accumulates until the whole body has arrived.
                                        while (readLengh < contentLen) {
                                            readLengh += dis.read(data, readLengh, contentLen
                                                    - readLengh);
                                        }
                                        // Decoded with the platform default charset.
                                        reponse = new String(data);
                                        LocalLog.i(TAG, "response: " + reponse);
                                    } else if (dataLen == 1) {
                                        // Proof of life that the 8 s check in the IOException
                                        // handler compares against.
                                        mLastActiveTime = System.currentTimeMillis();
                                        LocalLog.i(TAG, "mLastActiveTime=" + mLastActiveTime);
                                    } else {
                                        isNeedCloseSocket = true;
                                    }
                                }

                                // A broken frame fails every pending request, emits
                                // "lc.disconnect" and closes the socket. The reconnect follows on
                                // a later pass, once isSocketClose sees the closed socket.
                                if (isNeedCloseSocket) {
                                    String reponse = "{\"err_msg\":\"Socket close, readMessage failed!\",\"err_no\":-102,\"sn\":\""
                                            + mConnSn + "\",\"time\":"
                                            + System.currentTimeMillis() + "}";
                                    LocalLog.i(TAG, "debug 635");
                                    postEventFailCallBack(reponse);
                                    releaseSocket();
                                } else {
                                    int data_len = 0;
                                    JSONObject jsonObject = null;
                                    int err_no = 0;
                                    // Only a non-empty body is parsed. data_len and err_no default
                                    // to 0 when absent, and invalid JSON leaves jsonObject null,
                                    // which skips routing for types 161 and 162.
                                    if (!TextUtils.isEmpty(reponse)) {
                                        try {
                                            jsonObject = new JSONObject(reponse);
                                            data_len = jsonObject.optInt("data_len");
                                            err_no = jsonObject.optInt("err_no");
                                            // err_no 2014 fails all pending requests and closes
                                            // the socket; the rest of this frame is still
                                            // processed below.
                                            if (err_no == 2014) {
                                                String reponse = "{\"err_msg\":\"Socket close, readMessage failed!\",\"err_no\":-102,\"sn\":\""
                                                        + mConnSn + "\",\"time\":"
                                                        + System.currentTimeMillis() + "}";
                                                LocalLog.i(TAG, "debug 635，err_no=" + err_no);
                                                postEventFailCallBack(reponse);
                                                releaseSocket();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // One-byte placeholder handed to listeners when the frame has
                                    // no binary payload.
                                    byte[] data = new byte[1];
                                    // The payload is read only for 1 up to 1 MiB minus 1 bytes.
                                    // For example, data_len 100 reads exactly 100 more bytes after
                                    // the JSON body.
                                    if (data_len > 0 && data_len < 1024 * 1024) {
                                        /**
                                         * 再读(data_len)个字节, 消息内容.
                                         */
                                        LocalLog.i(TAG, "readData data_len : " + data_len);
                                        data = new byte[data_len];
                                        readLengh = 0;
                                        while (readLengh < data_len) {
                                            readLengh += dis.read(data, readLengh, data_len
                                                    - readLengh);
                                        }

                                        if (null != data && data.length > 0) {
                                            // From here on, reponse holds the payload decoded as
                                            // text rather than the JSON header.
                                            reponse = new String(data);
                                        }

                                    }

                                    // Type 160 frames are consumed, including any payload, and
                                    // then dropped.
                                    if (dataType == type160) {
                                        /**
                                         * 不处理
                                         */
                                    } else if (dataType == type162) {
                                        // Type 162 answers a posted request. The key is the
                                        // responseListenerkey field inside the JSON string carried
                                        // in sdk_data; a missing key, or a key with no pending
                                        // entry, drops the frame.
                                        if (jsonObject != null) {
                                            String responseListenerkey = "";
                                            String sdk_data = jsonObject.optString("sdk_data");
                                            if (!TextUtils.isEmpty(sdk_data)) {
                                                try {
                                                    JSONObject json = new JSONObject(sdk_data);
                                                    responseListenerkey = json.optString("responseListenerkey");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (!TextUtils.isEmpty(responseListenerkey)) {
                                                ISocketMessageListener listener;
                                                synchronized (mPostEventListeners) {
                                                    MessageObject messageObject = mPostEventListeners.get(responseListenerkey);
                                                    if (messageObject != null) {
                                                        listener = messageObject.mISocketMessageListener;
                                                    } else {
                                                        listener = null;
                                                    }
                                                    if (listener != null) {
                                            /*
                                             * 读到数据, 需要详细检查内容, 找到请求的响应.
                                             */
                                                        LocalLog.i(TAG, "postEventListener，response : " + reponse + ",data_len=" + data_len);
                                                        // A non-positive data_len becomes
                                                        // "lc.senddata.error" with the response text;
                                                        // otherwise the listener gets "lc.data" with the
                                                        // binary payload. The entry is removed either way,
                                                        // so each request is answered at most once.
                                                        if (data_len <= 0)
                                                            postEventFailCallBack(reponse, listener);
                                                        else
                                                            listener.onEvent("lc.data", "", data, 0, 0);
                                                        LocalLog.i(TAG, "postEventFailCallBack, 620");
                                                        mPostEventListeners.remove(responseListenerkey);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (dataType == type163) {
                                        // Type 163 is a server push for the connection listener: a
                                        // negative data_len reports an error, and otherwise the
                                        // payload, or the one-byte placeholder, is delivered as
                                        // "lc.data".
                                        if (connMessageListener != null) {
                                            if (data_len < 0)
                                                connMessageListener.onEvent("lc.senddata.error", reponse, new byte[0], 0, 0);
                                            else
                                                connMessageListener.onEvent("lc.data", "", data, 0, 0);
                                        }
                                    } else if (dataType == type161) {
                                        // Type 161 is connection control. cmd 0 is a disconnect
                                        // notice and any other cmd is reported as "lc.connect",
                                        // such as the reply to connRunnable.
                                        if (jsonObject != null) {
                                            int cmd = jsonObject.optInt("cmd");
                                            if (cmd == 0) {
                                                //err_no >= 0 close socket
                                                err_no = jsonObject.optInt("err_no", -1);
                                                // err_no is re-read with -1 as default. So
                                                // {"cmd":0,"err_no":0} closes the socket, while
                                                // {"cmd":0} with no err_no keeps it and only
                                                // forwards the notice.
                                                if(err_no >=0){
                                                    releaseSocket();
                                                }
                                                if (connMessageListener != null) {
                                                    connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
                                                    LocalLog.i(TAG, "cmd=0, connMessageListener != null");
                                                } else {
                                                    LocalLog.i(TAG, "cmd=0, connMessageListener == null");
                                                }
                                            } else {
                                                if (connMessageListener != null) {
                                                    connMessageListener.onEvent("lc.connect", reponse, new byte[0], 0, 0);
                                                    LocalLog.i(TAG, "cmd=1, connMessageListener != null");
                                                } else {
                                                    LocalLog.i(TAG, "cmd=1, connMessageListener == null");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (SSLProtocolException e){
                            String reponse = "{\"err_msg\":\"Socket close, readMessage failed!\",\"err_no\":-102,\"sn\":\""
                                    + mConnSn + "\",\"time\":"
                                    + System.currentTimeMillis() + "}";
                            postEventFailCallBack(reponse);
                            LocalLog.i(TAG, "SSLProtocolException ");
                            releaseSocket();
                            if (!mUserDisconnect) {
                                connectSocket();
                            }
                        } catch (IOException e) {
                            long currentTime = System.currentTimeMillis();
                            LocalLog.i(TAG, "currentTime=" + currentTime);
                            LocalLog.i(TAG, "云端push信息为空~"
                                    + ",currentTime= " + currentTime);
                            LocalLog.i(TAG, "云端push信息为空~"
                                    + ",mLastActiveTime= " + mLastActiveTime);
                            LocalLog.i(TAG, "云端push信息为空~"
                                    + ",timeInternal= " + (currentTime - mLastActiveTime));
                            e.printStackTrace();
                            // Reached after a read timeout or a stream error. If a heartbeat reply
                            // was seen and it is at least 8 s old, the link counts as dead. For
                            // example, last reply at 10000 and now 18500 gives 8500 ≥ 8000, so all
                            // pending requests fail and the socket closes.
                            if (mLastActiveTime != 0
                                    && (currentTime - mLastActiveTime) >= 8000) {
                                LocalLog.i(TAG, "mLastActiveTime != 0 && currentTime - mLastActiveTime >= 8 s");
                                String reponse = "{\"err_msg\":\"Socket net close, readMessage failed!\",\"err_no\":-102,\"sn\":\""
                                        + mConnSn + "\",\"time\":"
                                        + System.currentTimeMillis() + "}";
                                postEventFailCallBack(reponse);
                                releaseSocket();
                            } else {
                                // Otherwise every pending request is failed. The socket is closed
                                // only when one of them had waited 11 s or more, meaning the link
                                // is kept after a plain timeout with no overdue request.
                                if (postEventLongFailCallBack(true)) {
                                    releaseSocket();
                                } else {
                                    postEventLongFailCallBack(true);
                                }
                            }

                        } catch (RemoteException e) {
                            postEventLongFailCallBack(true);
                            LocalLog.i(TAG, "长连接读数据失败(RemoteException)!");
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            postEventLongFailCallBack(false);
                            LocalLog.e(TAG, "长连接读数据失败(OutOfMemoryError)!");
                            e.printStackTrace();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            postEventLongFailCallBack(false);
                            e.printStackTrace();
                        } catch (Exception e) {
                            LocalLog.i(TAG, "debug 692");
                            postEventLongFailCallBack(false);
                            e.printStackTrace();
                        }

                    }
                }

                try {
                    // Pause between passes, after each frame and after each failure.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LocalLog.e(TAG, "ReadThread InterruptedException!");
                }

            }

        }
    }

    /**
     * Checked by postEvent before each send. Every pending request aged 16 s or more gets
     * "lc.senddata.error" and is removed, and one "lc.disconnect" follows if any failed. For
     * example, a request posted at 0 and checked at 17000 fails, and the method returns true so
     * the caller closes the socket instead of sending.
     */
    private boolean needReleaseSocket() {
        boolean isNeedReleaseSocket = false;
        LocalLog.i(TAG, "needReleaseSocket, mPostEventListeners.size()=" + mPostEventListeners.size());
        String reponse = "{\"err_msg\":\"Socket close, readMessage failed, needReleaseSocket!\",\"err_no\":-102,\"sn\":\""
                + mConnSn + "\",\"time\":"
                + System.currentTimeMillis() + "}";
        synchronized (mPostEventListeners) {
            for (Map.Entry<String, MessageObject> entry : mPostEventListeners
                    .entrySet()) {
                LocalLog.i(TAG, "needReleaseSocket, 7881");
                MessageObject messageObject = entry.getValue();
                ISocketMessageListener listener = null;
                if (messageObject != null) {
                    listener = messageObject.mISocketMessageListener;
                }
                long postTime = messageObject.mPostTime;
                if ((System.currentTimeMillis() - postTime) >= 16 * 1000l) {
                    postEventFailCallBack(reponse, listener);
                    messageObject.mIsFail = true;
                    isNeedReleaseSocket = true;
                }
            }

            // Entries are marked in the first pass and removed in this second one. Iterating a
            // ConcurrentHashMap entry set while removing does not throw
            // ConcurrentModificationException.
            for (Map.Entry<String, MessageObject> entry : mPostEventListeners
                    .entrySet()) {
                LocalLog.i(TAG, "needReleaseSocket, 7931");
                MessageObject messageObject = entry.getValue();
                if (null != messageObject && messageObject.mIsFail) {
                    mPostEventListeners.remove(entry.getKey());
                }

            }
        }
        if (isNeedReleaseSocket && connMessageListener != null) {
            try {
                connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isNeedReleaseSocket;
    }

    /**
     * Fails one pending request by key and removes it. An empty or null key, or a key that is not
     * pending, does nothing.
     */
    private void postErrorMessage(String listenerkey, String reponse) {
        if (!TextUtils.isEmpty(listenerkey)) {
            synchronized (mPostEventListeners) {
                MessageObject messageObject = mPostEventListeners
                        .get(listenerkey);
                if (messageObject != null) {
                    postEventFailCallBack(reponse,
                            messageObject.mISocketMessageListener);
                    LocalLog.i(TAG, "postEventFailCallBack, 519");
                    mPostEventListeners.remove(listenerkey);
                }
            }
        }
    }

    /**
     * Fails every pending request and also broadcasts "lc.disconnect".
     */
    private void postEventFailCallBack(String reponse) {
        postEventFailCallBack(reponse, true);
    }

    /**
     * Sends "lc.senddata.error" to one listener. A null listener is skipped and a RemoteException
     * from the client is swallowed.
     */
    private static void postEventFailCallBack(String reponse, ISocketMessageListener listener) {
        LocalLog.i(TAG, "postEventFailCallBack, 609 reponse=" + reponse + ",listener=" + listener);
        if (listener != null) {
            try {
                listener.onEvent("lc.senddata.error", reponse, new byte[0],
                        0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fails and removes every pending request. When the flag is set, it then sends "lc.disconnect"
     * to the connection listener even if nothing was pending. postEvent passes false so that a
     * send on a closed socket only reaches request listeners.
     */
    private void postEventFailCallBack(String reponse, boolean isNeedSendBroadcast) {
        LocalLog.i(TAG, "postEventFailCallBack, mPostEventListeners.size()="
                + mPostEventListeners.size());
        synchronized (mPostEventListeners) {
            for (Map.Entry<String, MessageObject> entry : mPostEventListeners.entrySet()) {
                LocalLog.i(TAG, "postEventFailCallBack, 788");
                MessageObject messageObject = entry.getValue();
                ISocketMessageListener listener = null;
                if (messageObject != null) {
                    listener = messageObject.mISocketMessageListener;
                    LocalLog.i(TAG, "postEventFailCallBack, 928");
                } else {
                    LocalLog.i(TAG, "postEventFailCallBack, 930");
                }
                postEventFailCallBack(reponse, listener);
            }

            for (Map.Entry<String, MessageObject> entry : mPostEventListeners.entrySet()) {
                LocalLog.i(TAG, "postEventFailCallBack, 793");
                mPostEventListeners.remove(entry.getKey());
            }
        }
        if (isNeedSendBroadcast && connMessageListener != null) {
            try {
                connMessageListener.onEvent("lc.disconnect", reponse, new byte[0],
                        0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when any pending request has waited 11 s or more. With the flag true, every
     * pending request is failed; with it false, only those 11 s old. For example, with requests
     * aged 3 s and 12 s and flag false, only the 12 s one fails and true is returned.
     * "lc.disconnect" goes out only when something failed.
     */
    private boolean postEventLongFailCallBack(boolean isNeedSendBroadcast) {
        LocalLog.i(TAG,
                "postEventLongFailCallBack, mPostEventListeners.size()=" + mPostEventListeners.size());
        boolean isNeedReleaseSocket = false;
        boolean hasFailedEvent = false;
        String reponse = "{\"err_msg\":\"Socket close, readMessage failed, postEventLongFailCallBack!\",\"err_no\":-102,\"sn\":\""
                + mConnSn + "\",\"time\":"
                + System.currentTimeMillis() + "}";
        synchronized (mPostEventListeners) {
            for (Map.Entry<String, MessageObject> entry : mPostEventListeners
                    .entrySet()) {
                LocalLog.i(TAG, "postEventFailCallBack, 7881");
                MessageObject messageObject = entry.getValue();
                ISocketMessageListener listener = null;
                if (messageObject != null) {
                    listener = messageObject.mISocketMessageListener;
                }
                long postTime = messageObject.mPostTime;
                long interval = System.currentTimeMillis() - postTime;
                if (interval >= 11 * 1000l) {
                    isNeedReleaseSocket = true;
                }
                if (isNeedSendBroadcast || interval >= 11 * 1000l) {
                    postEventFailCallBack(reponse, listener);
                    messageObject.mIsFail = true;
                    hasFailedEvent = true;
                }
            }

            for (Map.Entry<String, MessageObject> entry : mPostEventListeners
                    .entrySet()) {
                LocalLog.i(TAG, "postEventFailCallBack, 7931");
                MessageObject messageObject = entry.getValue();
                if (null != messageObject && messageObject.mIsFail) {
                    mPostEventListeners.remove(entry.getKey());
                }
            }
        }
        if (hasFailedEvent && connMessageListener != null) {
            try {
                connMessageListener.onEvent("lc.disconnect", reponse, new byte[0],
                        0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isNeedReleaseSocket;
    }

    /**
     * Closes the current socket while holding its monitor, so it waits for an in-progress write to
     * finish. The field is left pointing at the closed socket.
     */
    class ReleaseSocketThread extends Thread {
        @Override
        public void run() {
            if (mSocket != null) {
                synchronized (mSocket) {
                    try {
                        if (!mSocket.isClosed()) {
                            mSocket.close();
                        }
                        LocalLog.i(TAG, "Socket断开连接。。。。。。");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A second close attempt after the first one threw.
                        try {
                            mSocket.close();
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                        LocalLog.i(TAG, "debug 734");
                    }
                }
            } else {
                LocalLog.i(TAG, "debug 736");
            }
        }
    }

    /**
     * Runs the close on its own thread and returns at once. A check made right after this call can
     * still see the socket as open.
     */
    private synchronized void releaseSocket() {
        ReleaseSocketThread releaseSocketThread = new ReleaseSocketThread();
        // 不需要同步等待释放Socket
        releaseSocketThread.start();
    }

    /**
     * Sends the disconnect control frame, type 0x11 with cmd 0. The server's type 161 cmd 0 reply
     * ends up as "lc.disconnect". If the socket is already closed, sendMessage itself reports a
     * successful disconnect.
     */
    public void disconSocket() {
        /**
         * 断开
         */

        SocketMessage disConnMessage = new SocketMessage();
        disConnMessage.setType(0x11);
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("cmd", 0);
            postJson.put("sn", mConnSn);
            postJson.put("app", Policy.app(mContext));
            postJson.put("ver", Policy.ver(mContext));
            postJson.put("pfm", Policy.pfm(mContext));
            postJson.put("pam", Util.getDcsLCPam());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        disConnMessage.setControlMessage(postJson.toString(), mContext);
        try {
            sendMessage(disConnMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes a SocketMessage into one frame and hands it to a SendMessageThread, or handles a
     * closed socket by type. Type 0x10 has an empty body; 0x11 (17) sends the message text; 0x12
     * (18) gets sn, a millisecond msgid and, when binary data is present, data_len added to its
     * JSON before sending.
     */
    public void sendMessage(SocketMessage socketMessage) throws RemoteException {
        byte[] binData = null;
        byte[] data;
        if (socketMessage.getType() == 0x10) {
            data = new byte[0];
        } else {
            if (socketMessage.getType() == 0x12) {// 二进制数据
                JSONObject jsonObject = null;
                try {
                    String sendData = socketMessage.getMessage();
                    LocalLog.i(TAG, "发送消息：params=" + sendData);
                    // An empty message text starts from an empty JSON object rather than failing
                    // the parse.
                    if (!TextUtils.isEmpty(sendData)) {
                        jsonObject = new JSONObject(sendData);
                    } else {
                        jsonObject = new JSONObject();
                    }
                    jsonObject.put("sn", mConnSn);
                    long msgId = System.currentTimeMillis();

                    jsonObject.put("msgid", String.valueOf(msgId));
                    binData = socketMessage.getData();
                    if (binData != null && binData.length > 0) {
                        // Binary payloads over 1 MiB are rejected with err_no -100 to the
                        // request's listener and nothing is sent; the limit matches what
                        // ReadThread accepts.
                        if (binData.length > 1024 * 1024) {
                            String reponse = "{\"err_msg\":\"data more than 1M\",\"err_no\":-100,\"sn\":\""
                                    + mConnSn + "\",\"time\":"
                                    + System.currentTimeMillis() + "}";
                            postErrorMessage(socketMessage.getListenerKey(), reponse);
                            LocalLog.i(TAG, "debug 429");
                            return;
                        }
                        jsonObject.put("data_len", binData.length);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LocalLog.i(TAG, "debug 437");
                    // Message text that is not JSON fails the request with err_no -100 instead of
                    // sending.
                    String reponse = "{\"err_msg\":\"params is not json\",\"err_no\":-100,\"sn\":\""
                            + mConnSn + "\",\"time\":"
                            + System.currentTimeMillis() + "}";
                    postErrorMessage(socketMessage.getListenerKey(), reponse);
                    return;
                }

                socketMessage.setMessage(jsonObject.toString());
            }

            Util.compress(socketMessage.getMessage());
            // Body bytes use the platform default charset.
            data = socketMessage.getMessage().getBytes();
        }

        // 消息总长度，4个字节 = 消息类型(1个字节) + 消息内容(N个字节).
        int type = socketMessage.getType();
        // 消息总长度
        int length = 4 + 1 + data.length;

        // length covers the 4-byte prefix, the type byte and the body; the length field written is
        // length - 4, and any binary payload is appended after it. For example, a 30-byte body
        // with 200 binary bytes gives length 35, field 31 and a 235-byte frame with the payload at
        // offset 35.
        byte[] mData;
        if (binData != null && binData.length > 0) {
            mData = new byte[length + binData.length];
        } else {
            mData = new byte[length];
        }
        // 开始组装
        byte[] msgLen = Util.intToByteArray(length - 4);
        byte[] msgType = new byte[]{(byte) type};
        byte[] msgMessage = data;
        System.arraycopy(msgLen, 0, mData, 0, 4);
        System.arraycopy(msgType, 0, mData, 4, msgType.length);
        System.arraycopy(msgMessage, 0, mData, 4 + msgType.length, length - 4 - msgType.length);
        // The payload is written right after the counted part, mirroring how ReadThread reads
        // data_len bytes after the body.
        if (binData != null && binData.length > 0) {
            System.arraycopy(binData, 0, mData, length, mData.length - length);
        }
        // On a closed socket, type 18 fails its request, closes and reconnects; type 17 only
        // reports "lc.disconnect"; other types, such as the heartbeat, just request a reconnect.
        if (!isSocketClose()) {
            SendMessageThread sendMessageThread = new SendMessageThread(mData,
                    length, type, socketMessage);
            sendMessageThread.start();
        } else {
            if (socketMessage.getType() == 18) {
                String reponse = "{\"err_msg\":\"sendMessage：socket close, sendData失败\",\"err_no\":-104,\"sn\":\""
                        + mConnSn + "\",\"time\":"
                        + System.currentTimeMillis() + "}";
                LocalLog.i(TAG, "debug 468");
                postErrorMessage(socketMessage.getListenerKey(), reponse);
                // 若发送消息的时候，socket已关闭，需释放Socket
                releaseSocket();
                // 释放Socket后，发送连接事件
                if (!mUserDisconnect) {
                    LocalLog.i(TAG, "debug 472");
                    connectSocket();
                }
                LocalLog.i(TAG, "debug 476");
            } else if (socketMessage.getType() == 17) {
                releaseSocket();
                String reponse = "{\"cmd\":-1,\"err_msg\":\"sendMessage：socket close, 网络连接建立失败\",\"err_no\":-102,\"sn\":\""
                        + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                String message = socketMessage.getMessage();
                int cmd;
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    cmd = jsonObject.optInt("cmd");
                } catch (JSONException e) {
                    e.printStackTrace();
                    cmd = 1;
                }
                // A disconnect request on a closed socket is reported as success with err_no 0. A
                // connect request, or a message that will not parse (treated as cmd 1), is
                // reported as a failure with err_no -102. This branch does not reconnect.
                if (cmd == 0) {
                    String reponse1 = "{\"cmd\":0,\"err_msg\":\"succ.SendMessage：socket close, 网络断开成功\",\"err_no\":0,\"sn\":\""
                            + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                    if (connMessageListener != null) {
                        connMessageListener.onEvent("lc.disconnect", reponse1, new byte[0], 0, 0);
                    }
                } else if (connMessageListener != null) {
                    connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
                }
            } else {
                if (!mUserDisconnect) {
                    LocalLog.i(TAG, "debug 588");
                    connectSocket();
                }
            }
            LocalLog.e(TAG, "发送消息失败！socket关闭.");
        }

    }

    /**
     * Writes one prepared frame. Holding the socket's monitor during the whole write keeps frames
     * from concurrent sends from interleaving. mLength is used only for logging.
     */
    class SendMessageThread extends Thread {
        byte[] mData;
        int mLength = -1;
        int mType = -1;
        SocketMessage message;

        SendMessageThread(byte[] data, int length, int Type, SocketMessage msg) {
            mData = data;
            mLength = length;
            mType = Type;
            message = msg;
        }

        @Override
        public void run() {
            try {
                if (mSocket != null) {
                    synchronized (mSocket) {
                        DataOutputStream dos;
                        dos = new DataOutputStream(mSocket.getOutputStream());
                        LocalLog
                                .i(TAG, "发送消息：!!!" + mData.toString() + ", length="
                                        + (mLength - 4) + ", type=" + mType + ", gzipParams="
                                        + message.getMessage());
                        // The frame is written in one call and flushed at once, so the server
                        // receives it whole without extra buffering delay.
                        dos.write(mData);
                        dos.flush();
                    }
                } else {
                    LocalLog.e(TAG, "发送消息失败 ！Socket == null.");
                    // With no socket, the same per-type handling applies as for a closed socket: a
                    // data request fails with err_no -104 and a reconnect is asked for.
                    if (message.getType() == 18) {
                        String listenerKey = message.getListenerKey();
                        String reponse = "{\"err_msg\":\"sendMessage：sendData失败\",\"err_no\":-104,\"sn\":\""
                                + mConnSn + "\",\"time\":"
                                + System.currentTimeMillis() + "}";
                        postErrorMessage(listenerKey, reponse);
                        if (!mUserDisconnect) {
                            connectSocket();
                        }
                    } else if (message.getType() == 17) {
                        String reponse = "{\"cmd\":-1,\"err_msg\":\"sendMessage：网络连接建立失败\",\"err_no\":-102,\"sn\":\""
                                + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                        String messagestr = message.getMessage();
                        int cmd;
                        try {
                            JSONObject jsonObject = new JSONObject(messagestr);
                            cmd = jsonObject.optInt("cmd");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cmd = 1;
                        }
                        if (cmd == 0) {
                            String reponse1 = "{\"cmd\":0,\"err_msg\":\"succ.SendMessage：socket close, 网络断开成功\",\"err_no\":0,\"sn\":\""
                                    + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                            if (connMessageListener != null) {
                                try {
                                    connMessageListener.onEvent("lc.disconnect", reponse1, new byte[0], 0, 0);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (connMessageListener != null) {
                            try {
                                connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (!mUserDisconnect) {
                            connectSocket();
                        }
                    }
                }

            } catch (IOException e) {
                // A failed write closes the socket first, then reports per type like the cases
                // above. Unlike the closed-socket path in sendMessage, this one does not reconnect
                // for type 17.
                LocalLog.i(TAG, "363");
                e.printStackTrace();
                releaseSocket();
                if (message.getType() == 18) {
                    String listenerKey = message.getListenerKey();
                    String reponse = "{\"err_msg\":\"sendMessage：sendData失败\",\"err_no\":-104,\"sn\":\""
                            + mConnSn + "\",\"time\":"
                            + System.currentTimeMillis() + "}";
                    postErrorMessage(listenerKey, reponse);
                    if (!mUserDisconnect) {
                        connectSocket();
                    }
                } else if (message.getType() == 17) {
                    String reponse = "{\"cmd\":-1,\"err_msg\":\"sendMessage：网络连接建立失败\",\"err_no\":-102,\"sn\":\""
                            + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                    String messagestr = message.getMessage();
                    int cmd;
                    try {
                        JSONObject jsonObject = new JSONObject(messagestr);
                        cmd = jsonObject.optInt("cmd");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        cmd = 1;
                    }
                    if (cmd == 0) {
                        String reponse1 = "{\"cmd\":0,\"err_msg\":\"succ.SendMessage：socket close, 网络断开成功\",\"err_no\":0,\"sn\":\""
                                + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                        if (connMessageListener != null) {
                            try {
                                connMessageListener.onEvent("lc.disconnect", reponse1, new byte[0], 0, 0);
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else if (connMessageListener != null) {
                        try {
                            connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    if (!mUserDisconnect) {
                        connectSocket();
                    }
                }
                LocalLog.e(TAG, "发送消息失败 ！IOException.");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True only when the active network reports both isConnected and the CONNECTED state; a null
     * context or a missing ConnectivityManager gives false.
     */
    public boolean isNetworkAvailable() {
        if (mContext == null) {
            return false;
        }
        ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr != null) {
            NetworkInfo activeNetworkInfo = mgr.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()
                    && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * "Open" means the socket exists, has not been closed locally, and the device has a connected
     * network. isClosed does not notice a peer that went away, which is left to read failures and
     * the heartbeat check. Any exception counts as closed.
     */
    public boolean isSocketClose() {
        try {
            if (mSocket != null) {
                synchronized (mSocket) {
                    if (!mSocket.isClosed() && isNetworkAvailable()) {
                        LocalLog.i(TAG, "debug 708");
                        return false;
                    }
                }
            } else {
                LocalLog.i(TAG, "debug 743");
            }
            LocalLog.i(TAG, "debug 711");
            return true;
        } catch (Exception e) {
            LocalLog.i(TAG, "debug 713");
        }

        return true;
    }

    /**
     * Serial of the current or most recent connection; it is an empty string before the first
     * connect.
     */
    public static String getConnSn() {
        return mConnSn;
    }


    @Override
    public IBinder onBind(Intent intent) {
        LocalLog.i(TAG, "onbind(Intent intent) ");
        // Every bind receives the same binder instance.
        return mBinder;
    }

    /**
     * AIDL entry points. They run on binder threads, alongside the connect, read, heartbeat and
     * send threads.
     */
    private Binder mBinder = new ISocketServiceInterface.Stub() {
        @Override
        public void addConnMessageListener(ISocketMessageListener connLongMessageListener)
                throws RemoteException {
            LocalLog.i(TAG, "addMessageListener");
            // Replaces the shared connection listener; only one can be registered at a time.
            connMessageListener = connLongMessageListener;
        }

        @Override
        public void removeConnMessageListener() throws RemoteException {
            LocalLog.i(TAG, "removeConnMessageListener");
            connMessageListener = null;
        }

        @Override
        public void removePostEventListener(String listenerkey, ISocketMessageListener listener)
                throws RemoteException {
            // Removes by key only; the listener argument plays no part, and an empty key does
            // nothing.
            LocalLog.i(TAG, "removeMessageListener");
            synchronized (mPostEventListeners) {
                if (!TextUtils.isEmpty(listenerkey)) {
                    mPostEventListeners.remove(listenerkey);
                }
            }
        }

        @Override
        public void postEvent(SocketMessage socketMessage, ISocketMessageListener listener)
                throws RemoteException {
            LocalLog.i(TAG, "sendMessage");
            // A null message is answered to the given listener with err_no -100, and nothing is
            // registered.
            if (socketMessage == null) {
                LocalLog.e(TAG, "message is null, sendMessage fail");
                String reponse = "{\"err_msg\":\"succeed\",\"err_no\":-100,\"sn\":\""
                        + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                postEventFailCallBack(reponse, listener);
                return;
            }

            LocalLog.i(TAG, "发送消息：params=" + socketMessage.getMessage()
                    + socketMessage.getType());
            // The request is registered before the socket is checked, so every failure path below
            // can reach its listener. A key already pending is overwritten and its earlier
            // listener is not notified. The key must be non-null, because ConcurrentHashMap
            // rejects null keys.
            synchronized (mPostEventListeners) {
                String listenerKey = socketMessage.getListenerKey();
                LocalLog.i(TAG, "listenerKey=" + listenerKey + ",listener=" + listener);

                long postTime = System.currentTimeMillis();
                MessageObject messageObject = new MessageObject(postTime, listener);
                mPostEventListeners.put(listenerKey, messageObject);
            }
            // With the socket closed, a reconnect is requested unless the user disconnected. Every
            // pending request, including this one, is failed without a "lc.disconnect" broadcast.
            if (isSocketClose()) {
                LocalLog.i(TAG, "debug 103");
                LocalLog.i(TAG, "mUserDisconnect, 请先连接Socket" + mUserDisconnect);
                if (!mUserDisconnect) {
                    connectSocket();
                }
                String reponse = "{\"err_msg\":\"Socket close, sendMessage failed!\",\"err_no\":-102,\"sn\":\""
                        + mConnSn + "\",\"time\":" + System.currentTimeMillis() + "}";
                postEventFailCallBack(reponse, false);
            } else {
                // If some request has waited 16 s or more, the socket is closed instead of
                // sending. This message stays pending until the reader's next pass sees the closed
                // socket and fails it.
                if (needReleaseSocket()) {
                    LocalLog.i(TAG, "debug 1226");
                    releaseSocket();
                } else {
                    LocalLog.i(TAG, "debug 110");
                    try {
                        sendMessage(socketMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        LocalLog.i(TAG, "debug 116");
                    }
                }

            }
        }

        @Override
        public void dcsConnect() throws RemoteException {
            LocalLog.i(TAG, "connectSocket");
            // Clears the user flag before reconnecting so the reader and heartbeat resume, then
            // closes any old socket and asks the loop for a new one.
            mUserDisconnect = false;
            LocalLog.i(TAG, "mUserDisconnect=" + mUserDisconnect);
            releaseSocket();
            connectSocket();
        }

        @Override
        public void disDcsConnect() throws RemoteException {
            LocalLog.i(TAG, "disConnectSocket");
            // Set first so that the reader, the heartbeat and the send paths stop reconnecting
            // before the disconnect frame goes out.
            mUserDisconnect = true;
            LocalLog.i(TAG, "mUserDisconnect2=" + mUserDisconnect);
            // With the link already down, the client gets "lc.disconnect" with err_no -106 instead
            // of a frame being sent.
            if (isSocketClose()) {
                LocalLog.i(TAG, "Socket已经断开了");
                String reponse = "{\"err_msg\":\"dcsConnect is disconnecting, disDcsConnect failed!\",\"err_no\":-106,\"sn\":\""
                        + mConnSn + "\",\"time\":"
                        + System.currentTimeMillis() + "}";
                if (connMessageListener != null) {
                    try {
                        connMessageListener.onEvent("lc.disconnect", reponse, new byte[0], 0, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                disconSocket();
            }
        }

        @Override
        public boolean isConnected() throws RemoteException {
            LocalLog.i(TAG, "isServerClose");
            // The same test the send paths use, including the device's network state.
            return !isSocketClose();
        }
    };

    /**
     * Closes the socket, stops the heartbeat and drops pending requests without notifying their
     * listeners.
     */
    private void resetLongConnStatus() {
        releaseSocket();
        if(activeThreadService != null && !activeThreadService.isShutdown()){
            activeThreadService.shutdown();
        }

        if (mPostEventListeners.size() > 0) {
            mPostEventListeners.clear();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LocalLog.i(TAG, "onCreate()");
        mContext = this;
        // Starts in connected mode; connecting itself waits for onStartCommand or a binder call.
        mUserDisconnect = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalLog.i(TAG, "onDestroy()");
        // Both loops stop on their next pass. A read blocked on the socket ends once the close or
        // the 8 s timeout releases it.
        mReleaseReadThread = true;
        mmReleaseConnectThread = true;
        resetLongConnStatus();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LocalLog.i(TAG, "onUnbind(Intent intent)");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LocalLog.i(TAG, "onReBind(Intent intent)");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalLog.i(TAG, "onStartCommand(Intent intent, int flags, int startId)");
        // START_STICKY lets the system restart the service after it is killed, and each start,
        // including such a restart, closes any existing socket and reconnects.
        mContext = this;
        mUserDisconnect = false;
        if (mSocket != null) {
            releaseSocket();
        }
        connectSocket();
        return Service.START_STICKY;
    }

    public static void startDcsService(Context context) {
        // A null context is only logged; with a valid one the service is started, which leads to
        // onStartCommand and a connection.
        if (context == null) {
            LocalLog.i(TAG, "context==null，长链接启动失败！");
            return;
        }
        context.startService(new Intent(context, DcsLongConnectionService.class));
    }

    /**
     * set connMessageListener
     * @param listener
     */
    public static void setConnMessageListener(ISocketMessageListener listener){
        // Writes the same static field as the binder's add and remove methods, so whichever call
        // comes last decides who receives connection events.
        LocalLog.e(TAG,"setConnMessageListener");
        connMessageListener = listener;
    }
}
