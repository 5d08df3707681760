/*
 * Exposes one process-wide client to the speech IPC peer and fans its messages out to registered
 * EventListeners. getInstance creates the single ClientManager; startClient or startClientAsync
 * then builds or restarts a Client, wires its InputThread to msgListener and keeps its
 * OutputThread for sending. Outgoing data goes from sendDataToRom to setMsg, which either hands
 * bytes to the OutputThread or, for TYPE_SINGLE_COMMAND, Base64-encodes them and passes them to
 * AudioManager.setParameters without any socket. Incoming wakeup angles arrive on the reading
 * thread and go to every listener as CALLBACK_EVENT_WAKEUP_ANGLE. Client state is guarded by this
 * object's lock and the listener list by its own lock.
 */
package com.baidu.speech.client;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.LogUtil;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

/**
 * 创建客户端。负责提供外部客户端接口，转发listener和处理listener列表
 */
public final class ClientManager {
    private static final String TAG = ClientManager.class.getSimpleName();
    /**
     * volatile so the double-checked lazy creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private volatile static ClientManager sInstance;
    /**
     * Set at construction and overwritten by every startClient and startClientAsync call, outside
     * any lock.
     */
    private int mSocketType = Client.TYPE_DomainTCP;
    private Client mClient;
    /**
     * Refreshed on each successful start. After closeClient, mOut still points at the old writer,
     * whose run flag is then false, so setMsg drops data until the next successful start.
     */
    private InputThread mIn;
    private OutputThread mOut;

    private AudioManager mAmanager;
    public final static int REQ_MSG_RECOGNIZE_BEGIN = 7;//0x07
    public final static int REQ_MSG_RECOGNIZE_END = 8;//0x08
    /**
     * Static, so it affects every caller; it gates only sendDataToRom, and setMsg still sends when
     * called directly.
     */
    public static boolean enableIPC = true; //当enableIPC为false时，sendDataToRom不发送数据
    private List<EventListener> listeners = new ArrayList<EventListener>();

    /**
     * Only the first call's context and socketType are used; later calls return the same instance
     * and ignore both arguments.
     */
    public static ClientManager getInstance(Context context, int socketType) {
        if (sInstance == null) {
            synchronized (ClientManager.class) {
                if (sInstance == null) {
                    sInstance = new ClientManager(context, socketType);
                }
            }
        }
        return sInstance;
    }

    /**
     * 默认采用 TYPE_DomainTCP 的socket。直接使用clientManager.startClient()或者clientManager.startClientAsync()
     * 如果要指定TYPE_DomainUDP的socket,构造方法中把socketType参数传递为 TYPE_DomainUDP，比如 ClientManager.getInstance(context, Client.TYPE_DomainUDP);
     */
    private ClientManager(Context context, int socketType) {
        // With a null context the type stays TYPE_DomainTCP. AudioManager is fetched for every
        // type: startClient or startClientAsync may switch to TYPE_SINGLE_COMMAND, which sends
        // through setParameters instead of a socket.
        if (context != null) {
            mSocketType = socketType;
            mAmanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Single thread used by startClientAsync, so asynchronous starts run one at a time in
     * submission order.
     */
    private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * In TYPE_SINGLE_COMMAND mode there is no socket, so nothing happens. The Client object is
     * kept and reused by the next startClient.
     */
    public void closeClient() {
        LogUtil.e(TAG, "closeClient");
        if (mSocketType != Client.TYPE_SINGLE_COMMAND) {
            synchronized (this) {
                if (mClient != null) {
                    mClient.close();
                }
            }
        }
    }

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per message.
     */
    public void registerListener(EventListener listener) {
        LogUtil.i(TAG, "[registerListener]" + "listeners." + "size =" + listeners.size() + ", listener" + listener);
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Packs the type bytes followed by the value bytes, each little-endian, into one array and
     * sends it through setMsg; nothing is sent while enableIPC is false.
     */
    public void sendDataToRom(final int type, final int value) {
        if (enableIPC) {
            byte[] dt = CFun.intToByteArray(type, ByteOrder.LITTLE_ENDIAN);
            byte[] dv = CFun.intToByteArray(value, ByteOrder.LITTLE_ENDIAN);

            byte[] dataArray = new byte[dt.length + dv.length];
            System.arraycopy(dt, 0, dataArray, 0, dt.length);
            System.arraycopy(dv, 0, dataArray, dt.length, dv.length);
            setMsg(dataArray);
        }
    }

    /**
     * Holds the same lock as startClient and closeClient, so data is never handed to a writer
     * while the client is being replaced. In socket modes the bytes are queued on the OutputThread
     * only if it is running, otherwise they are silently dropped.
     */
    public void setMsg(byte[] dataArray) {
        synchronized (this) {
            if (mSocketType == Client.TYPE_SINGLE_COMMAND) {
                int dataLength = dataArray != null ? dataArray.length : 0;
                LogUtil.d(TAG, "AudioManager dataArray.length=" + dataLength);
                byte[] base64Array = Base64.encodeBase64(dataArray);
                String base64ArrayStr = new String(base64Array);
                LogUtil.d(TAG, "AudioManager base64ArrayStr=" + base64ArrayStr);
                LogUtil.d(TAG, "AudioManager base64ArrayStr.length()=" + base64ArrayStr.length());
                // The Base64 text is cut into chunks of at most 63 characters, sent under four
                // numbered parameter keys; keys without a chunk are sent with an empty value.
                String param = "";
                String spil0 = "";
                String spil1 = "";
                String spil2 = "";
                String spil3 = "";
                int len = base64ArrayStr.length();
                // Integer division picks the chunk count. For len 130, 130 / 63 = 2, so spil0 gets
                // characters 0 to 62, spil1 63 to 125 and spil2 the last 4. Lengths of 252 or more
                // give 4 or more and reach default, where nothing is sent.
                int yushu = (int) (len / (63));
                switch (yushu) {
                    case 0:
                        spil0 = base64ArrayStr.substring(0);
                        param = "baidu_spil0=" + spil0 + ";baidu_spil1=;";
                        param += ";baidu_spil2=;";
                        param += ";baidu_spil3=;";
                        mAmanager.setParameters(param);
                        break;
                    case 1:
                        spil0 = base64ArrayStr.substring(0, 63);
                        // A length of exactly 63 also lands in case 1 (63 / 63 = 1) and leaves
                        // spil1 blank.
                        if (len > (63)) {
                            spil1 = base64ArrayStr.substring(63);
                        } else {
                            spil1 = "";
                        }
                        param = "baidu_spil0=" + spil0 + ";baidu_spil1=" + spil1 + ";";
                        param += ";baidu_spil2=;";
                        param += ";baidu_spil3=;";
                        mAmanager.setParameters(param);
                        break;
                    case 2:
                        spil0 = base64ArrayStr.substring(0, 63);
                        spil1 = base64ArrayStr.substring(63, 126);
                        if (len > (126)) {
                            spil2 = base64ArrayStr.substring(126);
                        } else {
                            spil2 = "";
                        }
                        param = "baidu_spil0=" + spil0 + ";baidu_spil1=" + spil1 + ";";
                        param += ";baidu_spil2=" + spil2 + ";";
                        param += ";baidu_spil3=;";
                        mAmanager.setParameters(param);
                        break;
                    case 3:
                        spil0 = base64ArrayStr.substring(0, 63);
                        spil1 = base64ArrayStr.substring(63, 126);
                        spil2 = base64ArrayStr.substring(126, 189);
                        if (len > (189)) {
                            spil3 = base64ArrayStr.substring(189);
                        } else {
                            spil3 = "";
                        }
                        param = "baidu_spil0=" + spil0 + ";baidu_spil1=" + spil1 + ";";
                        param += ";baidu_spil2=" + spil2 + ";";
                        param += ";baidu_spil3=" + spil3 + ";";
                        mAmanager.setParameters(param);
                        break;
                    default:
                        Log.i(TAG, "参数非法错误！");
                }

                LogUtil.d(TAG, "param=" + param);
                // Rejoining the chunks checks the split: for lengths under 252 they rebuild the
                // whole string, while in the default case every chunk stays blank and "param split
                // wrong" is logged.
                String after = spil0 + spil1 + spil2 + spil3;
                LogUtil.d(TAG, "after=" + spil0 + spil1 + spil2 + spil3);
                if (after.endsWith(base64ArrayStr)) {
                    LogUtil.i(TAG, "param split right");
                } else {
                    LogUtil.i(TAG, "param split wrong");
                }
            } else if (mOut != null && mOut.isThreadStart()) {
                mOut.setMsg(dataArray);
            }
        }
    }

    /**
     * Switches mSocketType even for TYPE_SINGLE_COMMAND, where it starts nothing and returns true.
     * Otherwise it reuses mClient, restarts it and on success rewires mIn and mOut; the listener
     * is attached here because Client.close removes it from the old reader.
     */
    public boolean startClient(int socketType, String packageName) {
        boolean res = true;
        mSocketType = socketType;
        if (mSocketType != Client.TYPE_SINGLE_COMMAND) {
            LogUtil.e(TAG, "startClient");
            synchronized (this) {
                if (mClient == null) {
                    mClient = new Client();
                }

                res = mClient.start(socketType, packageName);
                if (res) {
                    mIn = mClient.getClientInputThread();
                    mOut = mClient.getClientOutputThread();
                    mIn.setListener(msgListener);
                }
            }
        }
        return res;
    }

    /**
     * Sets the mode on the caller's thread, then runs startClient on mThreadExecutor; its boolean
     * result is discarded.
     */
    public void startClientAsync(int socketType, String packageName) {
        LogUtil.e(TAG, "startClientAsync");
        mSocketType = socketType;
        if (mSocketType != Client.TYPE_SINGLE_COMMAND) {
            final int socketType_ = socketType;
            final String packageName_ = packageName;
            mThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    startClient(socketType_, packageName_);
                }
            });
        }
    }

    /**
     * Removing a listener that was never registered, or null, leaves the list unchanged.
     */
    public void unregisterListener(EventListener listener) {
        LogUtil.i(TAG, "[unregisterListener]" + "listeners." + "size =" + listeners.size() + ", listener" + listener);
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void unregisterListenerAll() {
        LogUtil.i(TAG, "[unregisterListenerAll]" + "listeners." + "size =" + listeners.size());
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Called on the InputThread's reading thread with the angle as text, for example "270". Each
     * listener gets onEvent while the listeners lock is held, so register and unregister calls
     * from other threads wait until delivery ends.
     */
    private final MessageListener msgListener = new MessageListener() {
        @Override
        public void Message(final String msg) {
            LogUtil.e(TAG, " receive msg: " + msg + ", listeners size = " + listeners.size());
            synchronized (listeners) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                    EventListener innerListener = (EventListener) iterator.next();
                    innerListener.onEvent(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE, msg, null, 0, 0);
                }
            }
        }
    };
}
