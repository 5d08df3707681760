/*
 * Opens one client connection to a local speech IPC endpoint and runs a reader and a writer on it.
 * start picks the transport: a filesystem-namespace LocalSocket for TYPE_DomainTCP, or a
 * UnixDomainSocketClient on a per-package file for any other type. Either way it builds a
 * ClientThread that owns an InputThread, an OutputThread and one single-thread executor for each,
 * and submits it to mClientThreadExecutor, which then launches both workers. close reverses this:
 * it clears the workers' run flags, closes the socket, drops the listener and queues executor
 * shutdown, and hasStart gates close so it acts only after a start that did not throw.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.etsy.net.UnixDomainSocketClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Client {
    private static final String SERVER_NAME = "/data/local/ipc/bf_dir";
    public final static int TYPE_DomainTCP = 0;
    public final static int TYPE_DomainUDP = 1;
    public static final int TYPE_SINGLE_COMMAND = 2;
    private LocalSocket clientSocketTCP;
    private UnixDomainSocketClient clientSocketUDP;
    /**
     * Single thread that runs only ClientThread tasks and the shutdown tasks that close queues, so
     * they execute in submission order.
     */
    private ExecutorService mClientThreadExecutor;
    private ClientThread clientThread;
    /**
     * Overwritten by each start call and read by close to decide which of the two sockets to
     * release.
     */
    private int mSocketType = TYPE_DomainUDP;
    private String udpSocketDir = "";
    private String udpSocketFile = "";
    private static final String TAG = "client";

    public Client() {
        mClientThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Set by start when it returns true and cleared by close; while it is false, close does
     * nothing at all.
     */
    boolean hasStart = false;

    public void close() {
        if (hasStart) {
            // The run flags are cleared before the socket goes away, so each worker loop ends at
            // its next check instead of carrying on against a closed socket.
            clientThread.getIn().setStart(false);
            clientThread.getOut().setStart(false);
            try {
                if (mSocketType == TYPE_DomainTCP) {
                    if (null != clientSocketTCP && clientSocketTCP.isConnected()) {
                        clientSocketTCP.shutdownInput();
                        clientSocketTCP.shutdownOutput();
                        clientSocketTCP.close();
                    }
                } else {
                    if (clientSocketUDP != null) {
                        clientSocketUDP.close();
                        clientSocketUDP.unlink();
                    }
                }
                hasStart = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, e.getMessage());
            } finally {
                // Done in finally, so even when closing threw, the old reader stops forwarding
                // messages to ClientManager.
                clientThread.getIn().setListener(null);
                final ClientThread finished = clientThread;
                // Queued behind the ClientThread run so its workers are submitted before shutdown.
                mClientThreadExecutor.execute(new Runnable() {
                    public void run() {
                        finished.getIputThreadExecutor().shutdown();
                        finished.getOutPutThreadExecutor().shutdown();
                    }
                });
                // Only the reference for the type in use is cleared, matching the socket that was
                // just closed.
                if (mSocketType == TYPE_DomainTCP) {
                    clientSocketTCP = null;
                } else {
                    clientSocketUDP = null;
                }
                clientThread = null;
                hasStart = false;
            }
        }

    }

    /**
     * Valid only between a start that returned true and the next close; clientThread is null
     * otherwise and this throws NullPointerException.
     */
    public InputThread getClientInputThread() {
        return clientThread.getIn();
    }

    public OutputThread getClientOutputThread() {
        return clientThread.getOut();
    }

    public boolean isStart() {
        return hasStart;
    }

    /**
     * On IOException the half-made TCP socket, if any, is closed, hasStart is cleared and false is
     * returned. The mode passed in replaces mSocketType before anything else, so close later
     * releases the socket of this type.
     */
    public boolean start(int mSocketType, String packageName) {
        try {
            this.mSocketType = mSocketType;
            // Reset so the catch below closes only a socket created by this call, never one left
            // from an earlier start.
            clientSocketTCP = null;
            if (this.mSocketType == TYPE_DomainTCP) {
                clientSocketTCP = new LocalSocket();
                LocalSocketAddress serverName = new LocalSocketAddress(SERVER_NAME,
                        LocalSocketAddress.Namespace.FILESYSTEM);
                Log.w(TAG, "client socket connect");
                // Blocking connect to the filesystem path SERVER_NAME.
                clientSocketTCP.connect(serverName);
                Log.w(TAG, "client socket connected");
                if (clientSocketTCP.isConnected()) {
                    clientThread = new ClientThread(clientSocketTCP);
                    mClientThreadExecutor.execute(clientThread);
                } else {
                    hasStart = false;
                }
            } else {
                // The socket file is derived from packageName; for example "com.example.app" gives
                // /data/data/com.example.app/ipc/bf_dir_sdk.
                udpSocketDir = "/data/data/" + packageName + "/ipc";
                udpSocketFile = udpSocketDir + "/bf_dir_sdk";

                clientSocketUDP = new UnixDomainSocketClient(udpSocketFile, 0);
                Log.w(TAG, "client socket connect");
                clientThread = new ClientThread(clientSocketUDP);
                mClientThreadExecutor.execute(clientThread);
            }
        } catch (IOException e) {
            Log.w(TAG, "exception" + e.getMessage());
            e.printStackTrace();
            if (clientSocketTCP != null) {
                try {
                    clientSocketTCP.close();
                } catch (IOException ignored) {
                }
            }
            hasStart = false;
            return false;
        }
        hasStart = true;
        return true;

    }

    /**
     * Bundles the two workers with their own executors so reading and writing run on separate
     * threads; run only starts them and returns.
     */
    private static class ClientThread implements Runnable {
        private InputThread in;
        private OutputThread out;
        private ExecutorService mInputThreadExecutor;
        private ExecutorService mOutputThreadExecutor;

        public ClientThread(LocalSocket clientSocket) {
            in = new InputThread(clientSocket);
            out = new OutputThread(clientSocket);
            mInputThreadExecutor = Executors.newSingleThreadExecutor();
            mOutputThreadExecutor = Executors.newSingleThreadExecutor();

        }

        public ClientThread(UnixDomainSocketClient clientSocketUDP) {
            in = new InputThread(clientSocketUDP);
            out = new OutputThread(clientSocketUDP);
            mInputThreadExecutor = Executors.newSingleThreadExecutor();
            mOutputThreadExecutor = Executors.newSingleThreadExecutor();
        }

        public InputThread getIn() {
            return in;
        }

        public ExecutorService getIputThreadExecutor() {
            return mInputThreadExecutor;
        }

        public OutputThread getOut() {
            return out;
        }

        public ExecutorService getOutPutThreadExecutor() {
            return mOutputThreadExecutor;
        }

        /**
         * The flags are set before submission because OutputThread starts with its flag false and
         * its loop would exit at once; the writer is submitted before the reader.
         */
        public void run() {
            in.setStart(true);
            out.setStart(true);
            mOutputThreadExecutor.execute(out);
            mInputThreadExecutor.execute(in);
        }
    }
}
