/*
 * Sends byte arrays over the socket on its own thread through a one-slot mailbox. setMsg stores
 * the array and notifies; run waits on this object's monitor until a message or a stop arrives,
 * writes the array outside the lock and then clears the slot. setStart(true) must come before the
 * thread runs, since run exits at once while the flag is false.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.util.Log;

import com.etsy.net.UnixDomainSocketClient;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class OutputThread implements Runnable {
    private DataOutputStream dos = null;
    private OutputStream udsdos = null;
    private volatile boolean isThreadStart;
    /**
     * Pending message slot guarded by this object's monitor; a newer setMsg overwrites one not yet
     * sent.
     */
    private byte[] msg;

    private static final String TAG = "OutputThread";

    public OutputThread(LocalSocket clientSocket) {
        try {
            this.dos = new DataOutputStream(clientSocket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        udsdos = null;
    }

    public OutputThread(UnixDomainSocketClient clientSocketUDP) {
        udsdos = clientSocketUDP.getOutputStream();
        dos = null;
    }

    public boolean isThreadStart() {
        return isThreadStart;
    }

    @Override
    public void run() {

        while (isThreadStart) {
            while (msg == null) {
                if (!isThreadStart) {
                    Log.w(TAG, "run return");
                    return;
                }
                synchronized (this) {
                    try {
                        // Rechecked under the lock that setMsg and setStart notify on, so a wakeup
                        // cannot be missed between the outer check and wait.
                        if (msg == null && isThreadStart) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Taken under the lock but written without it, so setMsg is not blocked during socket
            // I/O.
            byte[] sending;
            synchronized (this) {
                sending = msg;
            }
            if (sending != null) {
                Log.w(TAG, "WakeUpControl send msg length:" + sending.length);
                Log.w(TAG, "WakeUpControl send msg :" + new String(sending));
                try {
                    if (dos != null) {
                        dos.write(sending);
                        dos.flush();
                    } else {
                        udsdos.write(sending, 0, sending.length);
                        udsdos.flush();
                    }
                } catch (Exception e) {
                    // A failed write is only printed; the message is still cleared below and never
                    // retried.
                    e.printStackTrace();
                }
                synchronized (this) {
                    // Cleared only if no newer message arrived during the write; otherwise the
                    // newer one is sent on the next pass.
                    if (msg == sending) {
                        msg = null;
                    }
                }
            }
        }
        Log.w(TAG, "run out");
    }

    /**
     * A null message is ignored and wakes nothing.
     */
    public void setMsg(byte[] message) {
        if(message != null) {
            Log.w(TAG, "OutputThread setMsg length:" + message.length);
            synchronized (this) {
                msg = message;
                notify();
            }
        }
    }

    public void setStart(boolean isStart) {
        synchronized (this) {
            this.isThreadStart = isStart;
            // Stopping wakes a waiting run so it sees the cleared flag and returns.
            if (!isThreadStart) {
                notify();
            }
        }
    }
}
