/*
 * Reads a token, an IPv4 address and a port from the binary body of a successful reply and exposes
 * them through getters.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;

import java.net.InetAddress;

public class ServerAddressResponse extends BaseResponse {

    private int port;
    private int token;
    private String ip;

    public ServerAddressResponse(final BaseResponse base) {
        super(base);
        this.rawBytes = base.getRawBytes();
        parseAddress();
        this.setLogId(base.getLogId());
    }

    private void parseAddress() {
        // Needs code 200 and a body; otherwise port and token stay 0 and ip stays null. The body
        // must hold at least 10 bytes, or arraycopy throws out of the constructor.
        if (this.rawBytes == null || this.code != 200) {
            return;
        }
        byte[] tokenBytes = new byte[4];
        byte[] ipBytes = new byte[4];
        byte[] portBytes = new byte[2];

        // Bytes 0 to 3 are the token, 4 to 7 the address, and 8 to 9 the port.
        System.arraycopy(this.rawBytes, 0, tokenBytes, 0, 4);
        System.arraycopy(this.rawBytes, 4, ipBytes, 0, 4);
        System.arraycopy(this.rawBytes, 8, portBytes, 0, 2);

        port = ByteUtil.bytesToShort(portBytes);
        token = ByteUtil.byteArrayToInt(tokenBytes);
        try {
            ip = InetAddress.getByAddress(ipBytes).getHostAddress();
            StatEventReportUtil.reportAudioGetIpSuccess(ip + ":" + port);
        } catch (final Exception e) {
            LogUtil.e("", "", e);
        }
    }

    public int getPort() {
        return this.port;
    }

    public int getToken() {
        return this.token;
    }

    public String getIp() {
        return this.ip;
    }

}
