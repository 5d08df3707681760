/*
 * Holds one TCP control connection to a Lelink endpoint, along with the listener that receives its
 * events. createLelinkControlSocket opens the socket and stores the listener.
 * startListenLelinkControlConnection then runs a thread that reads HTTP-style POST messages from
 * the input stream and turns them into listener callbacks. addRemoteDevice, removeRemoteDevice and
 * getCastState write hand-built HTTP requests to the output stream of the same socket. The socket
 * must be created first: the reader skips its work and each sender returns false while the streams
 * they check are null.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;
import com.hpplay.hpcastsdk.utils.mirror.ExecuteResultCallBack;
import com.hpplay.hpcastsdk.utils.mirror.ExecuteTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LelinkControlManager {

	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private static LelinkControlManager mInstance = null;
	private ListenThread mListenLelinkControlThread = null;
	private IHappyCastEventListener mHappyCastEventListener = null;

	/**
	 * Lazily creates the single shared instance on first call, and every later call returns that
	 * same object.
	 */
	public static LelinkControlManager getInstance() {
		if (mInstance == null) {
			mInstance = new LelinkControlManager();
		}
		return mInstance;
	}

	/**
	 * Background reader for the control socket. The running flag is volatile so that requestStop
	 * from another thread is seen, but the loop checks it only between reads, so a thread blocked
	 * in read keeps waiting until data, end of stream or an I/O error arrives.
	 */
	private class ListenThread extends Thread {
		private volatile boolean running = false;
		
		private boolean isRunning() {
			return running;
		}
		
		private void requestStop() {
			running = false;
		}
		
		@Override
		public void run() {
			running = true;
			// Sized to 16 KB, the same as the receive buffer that createLelinkControlSocket sets
			// on the socket.
			byte[] dataBuffer = new byte[16 * 1024];
			String dataStr;
			
			while (running) {
				try {
					Arrays.fill(dataBuffer, (byte) 0);
					if (mInputStream != null) {
						// Blocks until data arrives. The byte count is only checked for end of
						// stream; the zero fill plus trim mark the end instead.
						if (mInputStream.read(dataBuffer) < 0) {
							running = false;
							continue;
						}
						// Uses the platform default charset to decode the bytes.
						dataStr = new String(dataBuffer).trim();
						System.out.println("ListenLelinkControlThread data=" + dataStr);
						if (dataStr.contains("POST /main_state_update")) {
							// Takes the text after the first blank line, which is the message
							// body. If the message has no blank line, indexing [1] throws
							// ArrayIndexOutOfBoundsException, which the outer Exception catch
							// prints before the loop goes on reading.
							String tempString = dataStr.split("\r\n\r\n")[1];
							try {
								JSONObject object = new JSONObject(tempString);
								String remoteIP = object.optString("send_ip");
								String remoteMAC = object.optString("send_mac");
								// optInt returns 0 when cast_state is missing, so a body without
								// it maps to Shut. Any value other than 0, 1 or 2 keeps the
								// default Free.
								int state = object.optInt("cast_state");
								HappyCastEventUtils.HappyCastDeviceStateCode code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateFree;
								switch (state) {
								case 0:
									code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateShut;
									break;
								case 1:
									code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateFree;
									break;
								case 2:
									code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateInUse;
									break;
								}
								if (mHappyCastEventListener != null) {
									// Sends updateType 1 and always uses the CastSucceed reason,
									// because this message carries no reason.
									mHappyCastEventListener.onDeviceStateUpdateCallBack(1, remoteIP, remoteMAC, "", "",
											code, HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastSucceed);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if (dataStr.contains("POST /remote_state_update")) {
							String tempString = dataStr.split("\r\n\r\n")[1];
							try {
								JSONObject object = new JSONObject(tempString);
								// optString gives the JSON text of the value, which is then parsed
								// as an array. A missing key yields an empty string, and the parse
								// then throws JSONException, caught below, so no callbacks are
								// sent.
								String devices = object.optString("remote_device");
								JSONArray array = new JSONArray(devices);
								// Each array element produces one callback with updateType 0. An
								// empty array produces none.
								for(int index = 0; index < array.length(); index++) {
									JSONObject deviceObject = array.getJSONObject(index);
									String remoteIP = deviceObject.optString("ip");
									String remoteMAC = deviceObject.optString("mac");
									String remoteName = deviceObject.optString("name");
									String remoteCode = deviceObject.optString("code");
									
									int state = deviceObject.optInt("state");
									HappyCastEventUtils.HappyCastDeviceStateCode code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateFree;
									switch (state) {
									case 0:
										code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateShut;
										break;
									case 1:
										code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateFree;
										break;
									case 2:
										code = HappyCastEventUtils.HappyCastDeviceStateCode.HPCastDeviceStateInUse;
										break;
									}
									
									// A missing reason reads as 0, which maps to CastSucceed.
									// Values outside 0 to 7 also keep CastSucceed.
									int reason = deviceObject.optInt("reason");
									HappyCastEventUtils.HappyCastDeviceStateReasonCode reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastSucceed;
									switch(reason) {
									case 0:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastSucceed;
										break;
									case 1:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonConnectFailure;
										break;
									case 2:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastFailureNotAllow;
										break;
									case 3:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonNormalDisconnect;
										break;
									case 4:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonFromDeviceDisconnect;
										break;
									case 5:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonDisconnectBeOccupy;
										break;
									case 6:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonFromServerBackgroundDisconnect;
										break;
									case 7:
										reasonCode = HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonDisconnectUnknown;
										break;
									}
									if (mHappyCastEventListener != null) {
										mHappyCastEventListener.onDeviceStateUpdateCallBack(0, remoteIP, remoteMAC, remoteName, remoteCode,
												code, reasonCode);
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (dataStr.contains("POST /occupy")) {
							if (mHappyCastEventListener != null) {
								// Unlike the state updates, this branch and the next carry no body
								// data; only the event code is passed on.
								mHappyCastEventListener.onLelinkControlCallBack(HappyCastEventUtils.HappyCastLelinkEventCode.EVENT_LELINK_OCCUPIED_BY_OTHERS);
							}
						} else if (dataStr.contains("POST /not_allow_occupy")) {
							if (mHappyCastEventListener != null) {
								mHappyCastEventListener.onLelinkControlCallBack(HappyCastEventUtils.HappyCastLelinkEventCode.EVENT_LELINK_NOT_ALLOW_OCCUPY);
							}
						} else if (dataStr.contains("cast_state")) {
							
						}
					}
				} catch (IOException e) {
					// An I/O error ends the loop for good. A new thread has to be started through
					// startListenLelinkControlConnection to resume reading.
					e.printStackTrace();
					running = false;
				} catch (Exception e) {
					// Other exceptions are printed, and the loop keeps reading while running is set.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The reference is cleared only when close succeeds. If close throws, mSocket keeps pointing
	 * at the old socket.
	 */
	private void releaseLelinkControlSocket() {
		if (mSocket == null) {
			return;
		}

		try {
			mSocket.close();
			mSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建Lelink控制TCP长连接
	 * 
	 * @return 是否连接成功
	 */
	public boolean createLelinkControlSocket(String remoteIP, int remotePort, IHappyCastEventListener listener) {
		// The listener is replaced before the connection is attempted, so it stays in place even
		// when connect fails.
		mHappyCastEventListener = listener;
		if (mSocket != null) {
			releaseLelinkControlSocket();
		}
		
		if (mSocket == null) {
			try {
				mSocket = new Socket();
				mSocket.setReceiveBufferSize(16 * 1024);
				System.out.println("createLelinkControlSocket ip=" + remoteIP + ",lelinkport=" + remotePort);
				// Waits at most 5000 ms for the connection and throws IOException on timeout,
				// which makes the method return false.
				mSocket.connect(new InetSocketAddress(remoteIP, remotePort), 5000);
				mSocket.setReuseAddress(true);
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
				// Reports success only after connect finishes and both streams are obtained.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		// Reached only when releaseLelinkControlSocket failed to clear mSocket because close
		// threw.
		return false;
	}

	/**
	 * Does nothing while the current thread is running. A thread that has finished, or that has
	 * not yet set running, is replaced, because a Java Thread can be started only once.
	 */
	public void startListenLelinkControlConnection() {
		if (mListenLelinkControlThread == null) {
			mListenLelinkControlThread = new ListenThread();
		}
		else {
			if (mListenLelinkControlThread.isRunning()) {
				return;
			}
			else {
				mListenLelinkControlThread = null;
				mListenLelinkControlThread = new ListenThread();
			}
		}
		mListenLelinkControlThread.start();
	}

	/**
	 * Only raises the stop flag and drops the reference. The old thread can stay blocked in read
	 * until the socket delivers data or fails.
	 */
	public void stopListenLelinkControlConnection() {
		if (mListenLelinkControlThread != null) {
			mListenLelinkControlThread.requestStop();
			mListenLelinkControlThread = null;
		}
	}

	/**
	 * Sends one device as a single-element JSON array in a POST /add_remote_device request. The
	 * task yields false for a null device, a missing output stream or any exception, and true once
	 * the bytes are flushed.
	 */
	public void addRemoteDevice(ExecuteResultCallBack callback, int controlID, HappyCastDevice device) {
		new ExecuteTask(callback, controlID) {
			@Override
			public Object runTask() {
				if (device == null) {
					return false;
				}
				
				try {
					JSONObject object = new JSONObject();
					object.put("airplay_port", device.getAirplayPort());
					object.put("areaname", device.getAreaName());
					object.put("cityname", device.getCityName());
					object.put("code", device.getPinCode());
					object.put("domain", device.getDomain());
					object.put("extendStr", device.getExtendStr());
					object.put("ip", device.getRemoteIPAddress());
					object.put("link_port", device.getLelinkPort());
					object.put("mac", device.getMac());
					object.put("mirror_port", device.getMirrorServicePort());
					object.put("name", device.getDeviceName());
					object.put("raop_port", device.getRaopServicePort());
					object.put("remote_port", device.getRemotePort());
					object.put("state", device.getState());
					
					JSONArray array = new JSONArray();
					array.put(object);
					
					// Counts bytes, not characters, using the same default charset that getBytes
					// uses when the request is written. For example, a body of [{}] gives 4.
					int length = array.toString().getBytes().length;

					StringBuffer builder = new StringBuffer();
					builder.append("POST /add_remote_device HTTP/1.1\r\n");
					builder.append("User-Agent: HappyCast3,1\r\n");
					builder.append("Content-Type: application/json\r\n");
					builder.append("Content-Length: " + length + "\r\n\r\n");
					builder.append(array.toString());
					System.out.println("addRemoteDevice senddata=" + array.toString());
					if (mOutputStream != null) {
						mOutputStream.write(builder.toString().getBytes());
						mOutputStream.flush();
						return true;
					}
					else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
	}

	/**
	 * Builds the same one-device JSON array as addRemoteDevice, but sends it to
	 * /remove_remote_device with the same true and false outcomes.
	 */
	public void removeRemoteDevice(ExecuteResultCallBack callback, int controlID, HappyCastDevice device) {
		new ExecuteTask(callback, controlID) {
			@Override
			public Object runTask() {
				if (device == null) {
					return false;
				}
				
				try {
					JSONObject object = new JSONObject();
					object.put("airplay_port", device.getAirplayPort());
					object.put("areaname", device.getAreaName());
					object.put("cityname", device.getCityName());
					object.put("code", device.getPinCode());
					object.put("domain", device.getDomain());
					object.put("extendStr", device.getExtendStr());
					object.put("ip", device.getRemoteIPAddress());
					object.put("link_port", device.getLelinkPort());
					object.put("mac", device.getMac());
					object.put("mirror_port", device.getMirrorServicePort());
					object.put("name", device.getDeviceName());
					object.put("raop_port", device.getRaopServicePort());
					object.put("remote_port", device.getRemotePort());
					object.put("state", device.getState());
					
					JSONArray array = new JSONArray();
					array.put(object);

					int length = array.toString().getBytes().length;
					StringBuffer builder = new StringBuffer();
					builder.append("POST /remove_remote_device HTTP/1.1\r\n");
					builder.append("User-Agent: HappyCast3,1\r\n");
					builder.append("Content-Type: application/json\r\n");
					builder.append("Content-Length: " + length + "\r\n\r\n");
					builder.append(array.toString());
					System.out.println("removeRemoteDevice senddata=" + array.toString());
					if (mOutputStream != null) {
						mOutputStream.write(builder.toString().getBytes());
						mOutputStream.flush();
						return true;
					}
					else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
	}

	/**
	 * Sends a bodyless GET with Content-Length 0. A true result means only that the request was
	 * flushed; no reply is read here.
	 */
	public void getCastState(ExecuteResultCallBack callback, int controlID) {
		new ExecuteTask(callback, controlID) {
			@Override
			public Object runTask() {
				try {
					int length = 0;
					
					StringBuffer builder = new StringBuffer();
					builder.append("GET /cast_state HTTP/1.1\r\n");
					builder.append("User-Agent: HappyCast3,1\r\n");
					builder.append("Content-Type: application/json\r\n");
					builder.append("Content-Length: " + length + "\r\n\r\n");
					if (mOutputStream != null) {
						mOutputStream.write(builder.toString().getBytes());
						mOutputStream.flush();
						return true;
					}
					else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
	}

}
