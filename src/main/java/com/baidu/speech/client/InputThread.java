/*
 * Reads fixed 8-byte messages from the socket on its own thread and turns wakeup messages into an
 * angle string for a MessageListener. With the stream constructor it reads through a
 * DataInputStream and may need several reads per message; with the datagram constructor each read
 * takes one message. The loop runs until setStart(false) is seen after an empty read, or an
 * IOException other than "Try again" occurs.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.util.Log;

import com.baidu.speech.utils.CFun;
import com.etsy.net.UnixDomainSocket;
import com.etsy.net.UnixDomainSocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class InputThread implements Runnable {
    private DataInputStream dis = null;
    private java.io.InputStream udsis = null;
    private byte[] buffer;
    /**
     * volatile so setStart(false) from Client.close is seen by the reading thread; starts true.
     */
    private volatile boolean isThreadStart = true;

    private static final String TAG = "InputThread";

    private final int DIR_WAKEUP_MSG_TYPE = 0x2;
    private final int DIR_SCAN_DATA_TYPE = 0x3;
    private final int DIR_ONESHOT_MODE_TYPE = 0x4;

    private String result;

    private MessageListener messageListener;

    public InputThread(LocalSocket clientSocket) {
        try {
            this.dis = new DataInputStream(clientSocket.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        udsis = null;
        buffer = new byte[256];
    }

    public InputThread(UnixDomainSocketClient clientSocketUDP) {
        udsis = clientSocketUDP.getInputStream();
        dis = null;
        buffer = new byte[256];
    }

    @Override
    public void run() {
        // Holds one message; filled counts the bytes received so far in the stream case.
        byte[] msgbuffer = new byte[8];

        int ret = 0;
        int filled = 0;
        while (isThreadStart) {
            try {
                // 读取数据
                Log.w(TAG, "read msg");
                if (dis != null) {
                    ret = dis.read(msgbuffer, filled, 8 - filled);
                } else {
                    ret = udsis.read(msgbuffer, 0, 8);
                }
                // A read of zero or less: return if the run flag was cleared, otherwise wait 50 ms
                // and read again.
                if (ret <= 0) {
                    Log.w(TAG, "read ret <= 0 : ret = " + ret);
                    if (!isThreadStart) {
                        Log.w(TAG, "run return");
                        return;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    continue;
                }
                // Only the stream socket can split a message over reads; a datagram comes whole.
                filled += ret;
                if (dis != null && filled < 8) {
                    continue;
                }
                filled = 0;
                // data[0] is compared against the message types and data[1] is taken as the value.
                int[] data = CFun.byteToIntArray(msgbuffer);
                // Only wakeup messages are forwarded; messages of any other type are read and
                // dropped.
                if (DIR_WAKEUP_MSG_TYPE == data[0]) {
                    int tmpData = data[1];
                    // Negative angles are shifted by adding 360, so -90 becomes 270; anything
                    // still negative, such as -400 giving -40, is clamped to 0.
                    if (tmpData < 0) {
                        tmpData = 360 + tmpData;
                    }

                    if (tmpData < 0) {
                        tmpData = 0;
                    }

                    result = String.valueOf(tmpData);
                    Log.w(TAG, "received msg:" + result + " length:" + ret);
                    if(buffer.length != 0 && messageListener != null) {
                        messageListener.Message(result);
                    }

                }
            } catch (SocketTimeoutException e1) {
                // A timeout is logged and reading continues; this catch must come before the
                // IOException one, since it is a subclass.
                Log.w(TAG, "read catch SocketTimeoutException : " + e1.getMessage());
            } catch (IOException e1) {
                String errMsg = e1.getMessage();
                Log.w(TAG, "read catch IOException : " + e1.getMessage());
                // Only an IOException whose message is exactly "Try again" keeps the loop going; a
                // null or any other message ends the thread.
                if (errMsg == null || (!errMsg.equals("Try again"))) {
                    break;
                }
            }
        }

        Log.w(TAG, "run out");
    }

    /**
     * Read by the reading thread at each wakeup message; setting null stops delivery, as
     * Client.close does.
     */
    public void setListener(MessageListener listener) {
        Log.w(TAG, "setMessageListener=" + listener);
        messageListener = listener;
    }

    public void setStart(boolean isStart) {
        this.isThreadStart = isStart;
    }
}
