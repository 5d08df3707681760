/*
 * Extracts an image server address from a reply whose code is 200. It reads either a server
 * element in text XML or fixed byte offsets in a binary body. The text form may list several
 * ports, and getPort picks one at random on each call; isValid relies on that to require an ip and
 * at least one port. The fields stay null or zero when parsing fails or when the content type is
 * neither text nor binary.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class ImageSrvResponse extends BaseResponse {

    private String ip;
    private int[] ports;
    private String portsValue;
    private String token;
    private int times;

    public ImageSrvResponse(final BaseResponse other) {
        super(other);

        setLogId(other.getLogId());

        // Any other code returns before parsing, so ip and ports stay null and isValid returns
        // false.
        if (200 != code) {
            return;
        }

        if ("text".equals(contentType)) {
            xml = other.getXml();
            parseTextResponse();
        } else if ("binary".equals(contentType)) {
            rawBytes = other.getRawBytes();
            parseBinaryResponse();
        }
    }

    private void parseTextResponse() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);

        try {
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("server".equals(parser.getName())) {
                            token = parser.getAttributeValue(null, "token");
                            ip = parser.getAttributeValue(null, "ip");
                            portsValue = parser.getAttributeValue(null, "ports");
                            // This array holds the comma-split port strings, so "80,8080" gives
                            // ["80","8080"] and then ports [80, 8080].
                            String[] ipsArray = null;
                            if (!TextUtils.isEmpty(portsValue)) {
                                ipsArray = portsValue.split(",");
                            }
                            if (ipsArray != null) {
                                ports = new int[ipsArray.length];
                                for (int i = 0; i < ipsArray.length; i++) {
                                    // A non-numeric entry throws, which skips times and ends the
                                    // parse through the catch below.
                                    ports[i] = Integer.valueOf(ipsArray[i]);
                                }
                            }
                            // A missing times attribute makes valueOf throw, while token, ip and
                            // ports read above are kept.
                            times = Integer.valueOf(parser.getAttributeValue(null, "times"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("ImageSrvResponse", "processTextResponse", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

    /**
     * 字节4-7为ip，字节8-9为端口
     */
    private void parseBinaryResponse() {
        try {
            byte[] ipBytes = new byte[4];
            byte[] portBytes = new byte[2];
            // The body needs at least 10 bytes; a shorter array throws and is logged, leaving ip
            // and ports unset.
            System.arraycopy(rawBytes, 4, ipBytes, 0, 4);
            System.arraycopy(rawBytes, 8, portBytes, 0, 2);

            int port = ByteUtil.bytesToInt(portBytes);
            ip = InetAddress.getByAddress(ipBytes).getHostAddress();
            ports = new int[1];
            ports[0] = port;
        } catch (Exception e) {
            LogUtil.E("ImageSrvResponse", "processBinaryResponse", e);
        }
    }

    public String getIp() {
        return ip;
    }

    public int[] getPorts() {
        return ports;
    }

    /**
     * Returns -1 when no ports are known. Otherwise a fresh Random picks an index, so repeated
     * calls can return different entries of a multi-port list.
     */
    public int getPort() {
        int port = -1;
        if (getPorts() != null && getPorts().length > 0) {
            int r = new Random().nextInt(getPorts().length);
            port = getPorts()[r];
        }
        return port;
    }

    public int getTimes() {
        return times;
    }

    public String getPortsValue() {
        return portsValue;
    }

    /**
     * imgSrvResponse是否valid
     * @return true or false
     */
    public boolean isValid() {
        // getPort returns -1 only for a missing or empty list, so this requires a non-empty ip and
        // at least one port.
        return !TextUtils.isEmpty(getIp()) && getPort() > -1;
    }

    @Override
    public String toString() {
        return "ImageSrvResponse{"
                + "ip=\'"
                + ip
                + '\''
                + ", ports="
                + Arrays.toString(ports)
                + ", portsValue=\'"
                + portsValue
                + '\''
                + ", token=\'"
                + token
                + '\''
                + ", times="
                + times
                + '}';
    }
}
