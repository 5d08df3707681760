/*
 * Keeps one shared server socket that other endpoints connect to in order to report that this
 * device's mirror session has been taken over. startListening binds the socket, preferring port
 * 57321 and falling back to a system-chosen port, and returns the port number. startOccupyListener
 * then runs a background thread that accepts one connection at a time and reads a single chunk
 * from it. When that chunk begins with the occupy POST request line, the thread fires the
 * occupied-by-others mirror event to the registered listener. startListening must run before
 * startOccupyListener, because the thread reads serverSocket directly. stopListening clears the
 * running flag, closes the socket so the blocked accept throws, and waits for the thread to
 * finish.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 监听本地端口，收到其他端发来的占用请求（POST /occupy）时，通知当前镜像已被别的设备占用
 */
public class MirrorPortListener
{
	private ServerSocket serverSocket = null;

	private OccupyListenerThread listenerThread = null;

	private IHappyCastEventListener eventListener = null;

	private static MirrorPortListener instance = null;

	/**
	 * Lazily created shared instance, so every caller shares the same socket, thread and listener.
	 */
	public static MirrorPortListener getInstance()
	{
		if (instance == null)
		{
			instance = new MirrorPortListener();
		}
		return instance;
	}

	/**
	 * 准备用于占用监听的本地端口，优先使用57321，不可用时由系统分配
	 *
	 * @param eventListener 事件回调
	 * @return 本地监听端口号，创建失败时返回-1
	 */
	public int startListening(IHappyCastEventListener eventListener)
	{
		// The listener is replaced on every call, even when an existing socket is reused, so
		// callbacks go to the most recent caller.
		this.eventListener = eventListener;
		// An existing socket is reused only while it is bound, open and has a positive port.
		// Otherwise it is closed and a new one is created.
		if (serverSocket != null)
		{
			boolean bound = false;
			if (serverSocket.isBound() && !serverSocket.isClosed())
				bound = true;
			if (bound)
			{
				int port = serverSocket.getLocalPort();
				if (port > 0)
				{
					return port;
				}
			}
			closeServerSocket();
		}
		if (serverSocket == null)
		{
			try
			{
				int port = 57321;
				// Backlog of 100 pending connections. If 57321 is already in use, the IOException
				// leads to binding port 0, where the system picks a free port.
				serverSocket = new ServerSocket(port, 100);
				return port;
			} catch (IOException e)
			{
				e.printStackTrace();
				try
				{
					serverSocket = new ServerSocket(0, 100);
					return serverSocket.getLocalPort();
				} catch (IOException ee)
				{
					ee.printStackTrace();
					return -1;
				}
			}
		}
		return serverSocket.getLocalPort();
	}

	/**
	 * The field is cleared only when close succeeds. If close throws, the old socket object stays
	 * in the field.
	 */
	private void closeServerSocket()
	{
		if (serverSocket == null)
		{
			return;
		}
		try
		{
			serverSocket.close();
			serverSocket = null;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 启动占用监听线程，已在运行时不重复启动
	 */
	public void startOccupyListener()
	{
		// Only one listener thread runs at a time. A finished thread is replaced with a new one,
		// because a Thread object cannot be started twice.
		if (listenerThread == null)
		{
			listenerThread = new OccupyListenerThread();
		} else if (listenerThread.isRunning())
		{
			return;
		} else
		{
			listenerThread = null;
			listenerThread = new OccupyListenerThread();
		}
		listenerThread.start();
	}

	private class OccupyListenerThread extends Thread
	{

		/**
		 * volatile so that requestStop, called from stopListening on another thread, is seen by
		 * the accept loop.
		 */
		private volatile boolean running = false;

		private boolean isRunning()
		{
			return running;
		}

		private void requestStop()
		{
			this.running = false;
		}

		@Override
		public void run()
		{
			running = true;
			byte[] receiveBuffer = new byte[2048];
			while (running)
			{
				Socket socket;
				try
				{
					// accept blocks here. stopListening closes serverSocket, which makes accept
					// throw and ends the loop.
					socket = serverSocket.accept();
				} catch (IOException e)
				{
					e.printStackTrace();
					running = false;
					break;
				}
				if (socket == null)
				{
					MirrorPortListener.this.closeServerSocket();
					running = false;
					break;
				}
				try
				{
					InputStream in = socket.getInputStream();
					// Only one read is made, so the request line must arrive in the first chunk of
					// at most 2048 bytes. A value of -1 means the peer closed without sending
					// anything.
					int bytesReceived = in.read(receiveBuffer);
					if (bytesReceived < 0)
					{
						if (socket != null)
							socket.close();
						if (!running)
						{
							break;
						} else
						{
							continue;
						}
					}
					String getData = new String(receiveBuffer, 0, bytesReceived);
					System.out.println("ReceiveMessage:" + getData);
					// Matched only at the very start and including the HTTP/1.1 version. Any other
					// request is closed without a reply.
					if (getData.startsWith("POST /occupy HTTP/1.1"))
					{
						// Checked again in case a stop was requested while this connection was
						// being read. In that case no event is fired.
						if (!running)
						{
							if (socket != null)
								socket.close();
							break;
						}
						if (eventListener != null)
						{
							eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_STREAM_DISCONNECT_OCCUPIED_BY_OTHERS);
						}
					}
					if (socket != null)
						socket.close();
				} catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						socket.close();
					} catch (IOException ignored)
					{
					}
				}
			}
		}
	}

	/**
	 * The order matters: set the flag, close the socket to unblock accept, then join. The field
	 * still holds the closed socket afterwards, and the next startListening sees it is closed and
	 * binds again. Nothing happens when no thread exists.
	 */
	public void stopListening()
	{
		if (listenerThread != null)
		{
			listenerThread.requestStop();
			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				listenerThread.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			listenerThread = null;
		}
	}
}
