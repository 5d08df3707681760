/*
 * Opens the TCP channel to the receiver's mirror service port and carries the first GET
 * /stream.xml handshake, whose answer decides the final resolution and whether the stream is
 * encrypted. registerStream connects, sends identity headers, a timestamp and an optional
 * Authorization header, then reads a single response. A 200 response has its property-list width
 * and height turned into a landscape resolution that is stored on the device. A 401 response has
 * its realm and nonce saved into the device's screen auth utilities. A 403 or 453 response marks
 * the registrar refused and drops the socket. Other failures fire stage-3 mirror events. After a
 * successful handshake, sendBuffer and sendBuffers write data over the same socket.
 * buildSessionParams builds a separate dictionary of fixed session values.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import android.annotation.SuppressLint;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;
import com.hpplay.hpcastsdk.utils.mirror.AppSignUtils;
import com.hpplay.hpcastsdk.utils.mirror.HappyLog;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于建立镜像TCP通道
 */
public class StreamRegistrar {

	private final String logTag = StreamRegistrar.class.getSimpleName();

	private com.hpplay.hpcastsdk.utils.mirror.MirrorSocket socket = null;

	// 是否被接收端拒绝（403/453）
	private boolean refused = false;

	private HappyCastDevice device = null;

	/**
	 * Uses the mirror service port, whereas StreamPortRequester uses the RAOP port. Nothing
	 * connects until registerStream.
	 */
	StreamRegistrar(HappyCastDevice device) {

		this.device = device;
		socket = new com.hpplay.hpcastsdk.utils.mirror.MirrorSocket(device.getRemoteIPAddress(), device.getMirrorServicePort());
	}

	private static int findHeaderEnd(byte[] buffer, int length) {
		for (int i = 0; i + 3 < length; i++) {
			if (buffer[i] == '\r' && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a one-entry dictionary of the form {name: value}, used as an element of the fpsInfo
	 * and timestampInfo arrays.
	 */
	private NSDictionary createNamedParam(String name) {
		NSDictionary namedParam = new NSDictionary();
		namedParam.put("name", name);
		return namedParam;
	}

	/**
	 * 构建镜像会话参数
	 *
	 * @param deviceID 设备ID
	 * @return 会话参数
	 */
	public NSDictionary buildSessionParams(long deviceID) {
		// Only deviceId comes from the caller. The latency, session ID and version are constants,
		// and the 8 fpsInfo and 7 timestampInfo entries keep their array order.
		NSDictionary sessionParams = new NSDictionary();
		sessionParams.put("deviceId", deviceID);
		sessionParams.put("latencyMs", 90L);
		sessionParams.put("sessionID", 12345678L);
		sessionParams.put("version", "150.33");
		NSObject[] params = new NSObject[8];
		params[0] = createNamedParam("SubS");
		params[1] = createNamedParam("B4En");
		params[2] = createNamedParam("EnDp");
		params[3] = createNamedParam("IdEn");
		params[4] = createNamedParam("IdDp");
		params[5] = createNamedParam("EQDp");
		params[6] = createNamedParam("QueF");
		params[7] = createNamedParam("Sent");
		NSArray fpsInfoArray = new NSArray(params);
		sessionParams.put("fpsInfo", fpsInfoArray);
		NSObject[] timestampParams = new NSObject[7];
		timestampParams[0] = createNamedParam("SubSu");
		timestampParams[1] = createNamedParam("BePxT");
		timestampParams[2] = createNamedParam("AfPxT");
		timestampParams[3] = createNamedParam("BefEn");
		timestampParams[4] = createNamedParam("EmEnc");
		timestampParams[5] = createNamedParam("QueFr");
		timestampParams[6] = createNamedParam("SndFr");
		NSArray timestampArray = new NSArray(timestampParams);
		sessionParams.put("timestampInfo", timestampArray);
		return sessionParams;
	}

	/**
	 * Safe to repeat: a second call finds the field null and does nothing.
	 */
	public void closeConnection() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * 用于首次建立TCP通道时候使用，不能用于与电视机重连的时候使用
	 *
	 * @param password Authorization头的值，可为null
	 * @return 200解析成功、401已保存鉴权参数或者没有收到响应时返回true，其余情况返回false
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean registerStream(String password) {
		IHappyCastEventListener eventListener = device.getHappyCastEventListener();
		boolean netPrepared = socket.connect();
		if (!netPrepared) {
			if (eventListener != null) {
				eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_PREPARE_EXCEPTION);

			}
			return false;
		}
		// 14-digit local timestamp, year down to seconds. The same string is sent in the
		// Stream-Time header.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");  //$NON-NLS-1$
		String dateString = dateFormat.format(new Date());
		AppSignUtils.hash(AppSignUtils.hash("Happycast/1.0"),
				AppSignUtils.hash(dateString));
		// passwordHeader carries no trailing CRLF; the next line of postData adds it. With a
		// password, Authorization becomes an extra header line after Content-Length.
		String passwordHeader;
		if (password == null) {
			passwordHeader = "Content-Length: 0";
		} else {
			passwordHeader = "Content-Length: 0\r\nAuthorization: " + password;
		}
		int receiveBufferLength = 2048;
		byte[] receiveBuffer = new byte[receiveBufferLength];

		String postData = "GET /stream.xml HTTP/1.1\r\n"
				+ "X-LeLink-Device-ID: "
				+ device.getDeviceHexID() + "\r\n"

				+ "X-LeLink-Device-Name: "
				+ device.getDeviceName() + "\r\n"
				+ "X-LeLink-ProtocolVersion: 0\r\n"
				+ "X-LeLink-Client-Name: "
				+ device.getHappyLinkName() + "\r\n"
				+ "Stream-Time: " + dateString + "\r\n"
				+ "User-Agent: Happycast/1.0\r\n" + passwordHeader
				+ "\r\n"
				+ "Hpplay:happyplay\r\n\r\n";
		int bytesReceived = socket.request(postData, receiveBuffer);
		if (bytesReceived <= 0) {
			HappyLog.debug(logTag, "get airplay info failed!!");
			if (eventListener != null) {
				eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);

			}
			// Returns true even though an IO-error event was fired, as the documented contract
			// says.
			return true;
		}

		// 200：成功；401：需要鉴权，从响应中取realm和nonce；403/453：被接收端拒绝
		String receiveString = new String(receiveBuffer, 0, bytesReceived);
		String[] lines = receiveString.split("\r\n");
		if (lines.length <= 0) {
			if (eventListener != null) {
				eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);

			}
			return false;
		}
		// The status is chosen by substring search on the first line only. For example, "HTTP/1.1
		// 200 OK" takes the success branch.
		String returnHeader = lines[0];
		if (returnHeader.contains("200")) {
			refused = false;
			// Any lowercase "happycast" anywhere in the response, headers or body, turns stream
			// encryption on.
			if (receiveString.contains("happycast")) {
				device.setStreamEncryptFlag(true);
			}
			int headerEnd = findHeaderEnd(receiveBuffer, bytesReceived);
			if (headerEnd < 0) {
				if (eventListener != null) {
					eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_PROTOCOL_EXCEPTION);

				}
				return false;
			}
			int contentLength = bytesReceived - headerEnd - 4;
			byte[] body = new byte[contentLength];
			System.arraycopy(receiveBuffer, headerEnd + 4, body, 0, contentLength);
			try {
				// If width or height is missing, intValue throws a NullPointerException. It is
				// caught below and reported as a file-IO event with false.
				NSDictionary answer = (NSDictionary) PropertyListParser.parse(body);
				int resultWidth;
				int resultHeight;
				int realWidth;
				int realHeight;
				if (null != answer) {
					NSNumber width = (NSNumber) answer.get("width");
					resultWidth = width.intValue();
					NSNumber height = (NSNumber) answer.get("height");
					resultHeight = height.intValue();
					realWidth = device.getRequestWidth();
					realHeight = device.getRequestHeight();
					// 比较接收端返回的长边与请求分辨率的长边
					int resultLongSide = resultHeight > resultWidth ? resultHeight : resultWidth;
					int requestLongSide = realWidth > realHeight ? realWidth : realHeight;
					int swap;
					if (resultLongSide > requestLongSide) {
						if (realHeight > realWidth) {
							swap = realHeight;
							realHeight = realWidth;
							realWidth = swap;
						}
					} else if (requestLongSide == 1280) {
						realHeight = 720;
						realWidth = 1280;
					} else if (requestLongSide == 1920) {
						realHeight = 1080;
						realWidth = 1920;
					} else if (realHeight > realWidth) {
						swap = realHeight;
						realHeight = realWidth;
						realWidth = swap;
					}
					// 宽高都超过1080p时限制为1920x1080
					if (realWidth > 1920 && realHeight > 1080) {
						realHeight = 1080;
						realWidth = 1920;
					}

					// The same pair is stored as both the real size and the receiver size.
					device.setRealWitdh(realWidth);
					device.setRealHeight(realHeight);
					device.setReceiverWidth(realWidth);
					device.setReceiverHeight(realHeight);
					return true;
				} else {
					if (eventListener != null) {
						eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_PROTOCOL_EXCEPTION);

					}
					return false;
				}
			} catch (Exception ex) {
				HappyLog.error(logTag, "Error during register" + ex);
				if (eventListener != null) {
					eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_FILE_IO_EXCEPTION);

				}
				return false;
			}
		} else {
			if (returnHeader.contains("401")) {
				if (lines.length >= 4) {

					// Realm and nonce are read from the fourth response line, so the header order
					// matters. For a line like realm="abc", nonce="xyz", the substring stops one
					// character before the comma, which drops the closing quote. After quotes are
					// stripped, realm is abc and nonce is xyz.
					String token = lines[3];
					int equalsIndex = token.indexOf("=");          //按=号和,号切分出realm和nonce
					if (equalsIndex > 0 && token.indexOf(",") > equalsIndex + 1) {
						int commaIndex = token.indexOf(",");
						String realm = token.substring(equalsIndex + 1, commaIndex - 1);
						realm = realm.replace("\"", "");
						String nonce = token.substring(commaIndex + 1);
						nonce = nonce.substring(nonce.indexOf("=") + 1);
						nonce = nonce.replace("\"", "");

						device.getScreenAuthUtils().setRealm(realm);
						device.getScreenAuthUtils().setNonce(nonce);
						// The method and URI match this request line, so the stored values
						// describe the /stream.xml request that was challenged.
						device.getScreenAuthUtils().setMethod("GET");
						device.getScreenAuthUtils().setUri("/stream.xml");
						// True here means the challenge was captured, not that the stream is
						// registered.
						return true;
					} else {
						if (eventListener != null) {
							eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_PROTOCOL_EXCEPTION);

						}
						return false;
					}
				} else {
					if (eventListener != null) {
						eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_PROTOCOL_EXCEPTION);

					}
					return false;
				}
			}
			// Unlike the other failures, no event is fired here. The socket is closed and cleared,
			// and refused is set.
			if (returnHeader.contains("403") || returnHeader.contains("453")) {
				refused = true;     //被接收端拒绝，释放连接
				socket.close();
				socket = null;
				return false;
			}
			// Any other status, such as a 500, is reported as a protocol exception.
			if (eventListener != null) {
				eventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_PROTOCOL_EXCEPTION);

			}
			return false;
		}
	}

	/**
	 * Writes through the socket that registerStream connected. A null buffer is rejected without
	 * touching the socket.
	 */
	public boolean sendBuffer(ByteBuffer byteBuffer) {
		if (byteBuffer == null) {
			return false;
		}
		return socket.send(byteBuffer);
	}

	public boolean sendBuffers(ByteBuffer[] byteBuffers) {
		if (byteBuffers == null) {
			return false;
		}
		return socket.send(byteBuffers);
	}


}
