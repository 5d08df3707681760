/*
 * Builds the fixed-layout request header that comes before image requests, and parses one back
 * from bytes. getBytes writes the fields in a set order (version, serviceType, checkbyte,
 * reserved, sourceId, padding, svBuseyFlag, redirSpeed, baiduId, padding). fromBytes reads them in
 * that same order, so a change to one method must be mirrored in the other. Fields that no
 * constructor sets keep their initializer defaults, and sourceId starts as the current account's
 * id.
 */
package com.baidu.hi.image;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestHeader {
    public short version;
    public short serviceType = 0x0000;
    /**
     * A fixed marker written into every header; only fromBytes replaces it, with whatever the
     * input carries.
     */
    private short checkbyte = 0x1000;
    private short reserved = 0x0000;
    /**
     * This initializer runs for every constructor, including the private one, so the current
     * account is queried even when a constructor then overwrites the value.
     */
    public long sourceId = AccountUtil.getInstance().getImid();
    public long baiduId = 0x0000;
    // 下面8个字节保留
    private int svBuseyFlag = 0;
    private int redirSpeed = 0;
    /**
     * Four zero bytes written after sourceId; fromBytes reads into this array, so a parsed header
     * holds the incoming bytes instead.
     */
    private final byte[] padding1 = new byte[4];
    private final byte[] padding2 = new byte[4];

    /**
     * Called only by fromBytes, which then overwrites each field; the field initializers still run
     * first.
     */
    private RequestHeader() {

    }



    /**
     * Fixes serviceType to 37 and keeps sourceId from the current account; checkbyte and reserved
     * keep their defaults.
     */
    public RequestHeader(short version, long baiduId){
        this.version = version;
        this.serviceType = (short)37;
        this.baiduId = baiduId;
    }

    /**
     * 初始化RequestHeader
     *
     * @param version   版本号
     * @param serviceType  服务号
     * @param sourceId  发送端id
     */
    public RequestHeader(short version, short serviceType, long sourceId){
        this.version = version;
        this.serviceType = serviceType;
        this.sourceId = sourceId;
    }

    /**
     * 将RequestHeader转换为byte数组
     */
    public byte[] getBytes() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] data = null;
        try {
            dataOut.write(ByteUtil.shortToBytes(version));
            dataOut.write(ByteUtil.shortToBytes(serviceType));
            dataOut.write(ByteUtil.shortToBytes(checkbyte));
            dataOut.write(ByteUtil.shortToBytes(reserved));
            // The cast keeps only the low 32 bits of sourceId; fromBytes widens the int it reads
            // back to a long with sign extension.
            dataOut.write(CommonUtils.intToBytes((int)sourceId));
            dataOut.write(padding1);
            dataOut.write(CommonUtils.intToBytes(svBuseyFlag));
            dataOut.write(CommonUtils.intToBytes(redirSpeed));
            dataOut.write(CommonUtils.longToBytes(baiduId));
            dataOut.write(padding2);
            dataOut.flush();
            // Stays null if an IOException is caught below, so callers get null rather than a
            // partial header.
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RequestHeader", "", e);
        } finally {
            try {
                dataOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byteOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 将byte数组转换为RequestHeader
     */
    public static RequestHeader fromBytes(byte[] bs) {
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bs));
        RequestHeader header = new RequestHeader();
        try {
            // If any read throws an IOException, the fields after it keep their defaults, and the
            // partly filled header is still returned.
            header.version = CommonUtils.readShort(dataIn);
            header.serviceType = CommonUtils.readShort(dataIn);
            header.checkbyte = CommonUtils.readShort(dataIn);
            header.reserved = CommonUtils.readShort(dataIn);
            header.sourceId = (long)CommonUtils.readInt(dataIn);
            dataIn.read(header.padding1, 0, 4);
            header.svBuseyFlag = CommonUtils.readInt(dataIn);
            header.redirSpeed = CommonUtils.readInt(dataIn);
            header.baiduId = CommonUtils.readLong(dataIn);
            dataIn.read(header.padding2, 0, 4);
        } catch (IOException e) {
            LogUtil.e("RequestHeader", "", e);
        } finally {
            try {
                dataIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return header;
    }

    public boolean isVersionThree() {
        return version == 3;
    }

    @Override
    public String toString() {
        return "RequestHeader [version=" + version + ", serviceType=" + serviceType + ", checkbyte="
                + checkbyte + ", reserved=" + reserved + ", sourceId=" + sourceId + ", baiduId=" + baiduId + ", svBuseyFlag="
                + svBuseyFlag + ", redirSpeed=" + redirSpeed + "]";
    }
}
