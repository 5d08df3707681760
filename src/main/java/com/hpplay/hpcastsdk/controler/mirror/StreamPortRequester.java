/*
 * Asks the receiver's RAOP service port for the data port used during mirroring, sending an
 * RTSP-style GET /stream request. The constructor points a MirrorSocket at the device's remote IP
 * and RAOP port. requestDataPort connects, sends one header-only request carrying the device
 * identity and reverse-control port, and reads one response of at most 2048 bytes. It then checks
 * for refusal status codes and parses the body after the blank line as a property list, reading
 * streams[0].dataPort. Failures are reported as stage-2 protocol events: -1 means no connection,
 * no response or a refusal, and 0 means the body could not be used. The socket is closed and set
 * to null once a dictionary is parsed.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import android.os.Build;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;

/**
 * 用于请求镜像数据端口
 */
public class StreamPortRequester {
    private final String logTag = StreamPortRequester.class.getSimpleName(); //$NON-NLS-1$

    private com.hpplay.hpcastsdk.utils.mirror.MirrorSocket socket = null;

    private HappyCastDevice device = null;

    /**
     * Package-private. The socket is created here but not connected until requestDataPort.
     */
    StreamPortRequester(HappyCastDevice device) {
        this.device = device;
        socket = new com.hpplay.hpcastsdk.utils.mirror.MirrorSocket(device.getRemoteIPAddress(), device.getRaopServicePort());
    }

    /**
     * socket通讯，用于获取镜像请求过程中用到的数据端口
     *
     * @return 数据端口号；socket未准备好、没有响应或被接收端拒绝时返回-1；未解析到端口时返回0
     */
    public int requestDataPort() {
        IHappyCastEventListener eventListener = device.getHappyCastEventListener();

        boolean prepared = socket.connect();       //连接是否准备好
        if (!prepared) {
            if (eventListener != null) {
                eventListener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_PROTOCOL_PORT_SOCKET_PREPARE_EXCEPTION);
            }
            return -1;
        }
        // The whole response, headers plus property-list body, must fit in this one 2048-byte
        // read.
        int receiveBufferLength = 2048;
        byte[] receiveBuffer = new byte[receiveBufferLength];

        // Header-only request: Content-Length is 0 and the block ends with an empty line.
        // eventPort gives the receiver the local reverse-control listen port.
        String postData = "GET /stream RTSP/1.0\r\n" //$NON-NLS-1$
                + "X-LeLink-Device-ID: " + device.getDeviceHexID() + "\r\n" //$NON-NLS-1$

                + "X-LeLink-Device-Name: " + device.getDeviceName() + "\r\n" //$NON-NLS-1$
                + "X-LeLink-Device-Type: Android-" + Build.VERSION.SDK_INT + "\r\n" //$NON-NLS-1$

                + "X-LeLink-User-ID: " + device.getUserID() + "\r\n" //$NON-NLS-1$
                + "X-LeLink-Device-MAC: " + device.getDeviceMacAddress() + "\r\n" //$NON-NLS-1$
                + "eventPort: " + device.getReverseControlListenPort() + "\r\n" //$NON-NLS-1$
                + "X-LeLink-ProtocolVersion: 0\r\n" //$NON-NLS-1$
                + "X-LeLink-Client-Name: " + device.getHappyLinkName() + "\r\n" //$NON-NLS-1$
                + "Content-Length: 0\r\n" //$NON-NLS-1$
                + "Hpplay:happyplay\r\n\r\n"; //$NON-NLS-1$

        // request sends the text and fills the buffer, returning the byte count. A count of zero
        // or less is treated as no response.
        int bytesReceived = socket.request(postData, receiveBuffer);
        if (bytesReceived <= 0) {
            socket.close();
            if (eventListener != null) {
                eventListener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_PROTOCOL_PORT_RESPONSE_EXCEPTION);
            }
            return -1;
        }
        // The decoded string is used only for status matching and logging. The body is parsed from
        // the raw bytes.
        String receiveValue = new String(receiveBuffer, 0, bytesReceived);
        {
            // 接收端拒绝：453 表示已被占用，461 表示当前设备鉴权失败
            if (receiveValue.contains("RTSP/1.0 453 Not Enough Bandwidth")) {//$NON-NLS-1$
                socket.close();
                if (eventListener != null) {
                    eventListener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_RECEIVER_REFUSED_OCCUPIED);
                }
                return -1;
            } else if (receiveValue.contains("RTSP/1.0 461 Unsupported Transport")) {
                socket.close();
                if (eventListener != null) {
                    eventListener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_CURRENT_DEVICE_AUTH_CHECK_FAIL);
                }
                return -1;
            }
        }
        // Body offset example: with 300 bytes received and the blank line starting at index 146,
        // the body begins at 150 and is 300 - 146 - 4 = 150 bytes long.
        int headerEnd = findHeaderEnd(receiveBuffer, bytesReceived);
        if (headerEnd < 0) {
            socket.close();
            Log.d(logTag, "stream format exception:" + receiveValue);//$NON-NLS-1$
            if (eventListener != null) {
                eventListener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_PROTOCOL_PORT_RESPONSE_EXCEPTION);
            }
            return 0;
        }
        int contentLength = bytesReceived - headerEnd - 4;
        byte[] body = new byte[contentLength];
        System.arraycopy(receiveBuffer, headerEnd + 4, body, 0, contentLength);
        try {
            // A root that is not a dictionary, or a wrongly typed streams or dataPort entry,
            // throws a cast exception that the catch turns into a return of 0.
            NSDictionary answer = (NSDictionary) PropertyListParser.parse(body);
            int port = 0;
            if (null != answer) {
                NSArray streams = (NSArray) answer.get("streams");
                if (null != streams) {
                    // Only the first stream entry is read. Any further entries are ignored.
                    NSDictionary stream = (NSDictionary) streams.objectAtIndex(0);
                    if (null != stream) {
                        NSNumber dataPort = (NSNumber) stream.get("dataPort");
                        if (null != dataPort) {
                            // A dataPort of 0 is not returned as a port. It falls through to the
                            // final return 0.
                            port = dataPort.intValue();
                        } else {
                            // 没有返回dataPort时使用默认端口
                            port = 7100;
                        }
                    }
                }
                //不用了也将其释放掉
                socket.close();
                socket = null;
                if (port != 0) {
                    return port;
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "stream format exception:" + receiveValue);//$NON-NLS-1$
            e.printStackTrace();
            if (eventListener != null) {
                eventListener.onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode.EVENT_ERROR_PROTOCOL_PORT_RESPONSE_EXCEPTION);
            }
            return 0;
        }
        // Reached when the root is null, streams or its first entry is missing, or the port works
        // out to 0.
        return 0;
    }

    /**
     * Returns the index of the first '\r' in the first CRLFCRLF within length bytes, or -1 if
     * there is none. The i + 3 < length bound keeps every read inside the valid data. For example,
     * length 4 holding exactly CRLFCRLF returns 0.
     */
    private static int findHeaderEnd(byte[] buffer, int length) {
        for (int i = 0; i + 3 < length; i++) {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }
}
