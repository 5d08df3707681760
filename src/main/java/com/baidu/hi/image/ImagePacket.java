/*
 * Bundles a protocol header with one request or response body and turns request packets into the
 * bytes ImageEncoder sends. Each constructor sets the header and exactly one body, plus a file in
 * three of them. getBytes picks the version 3 or legacy layout by header version, then the body
 * encoding by service type, always prefixing the header bytes. The body field a service type uses
 * must have been supplied by the matching constructor.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;

import java.io.File;

/**
 * Packet是请求或应答的完整体。
 */
class ImagePacket {
    /**
     * 头部
     */
    public final RequestHeader header;
    /**
     * 请求图片信息
     */
    public RequestImageInfo rqstImageInfo;
    /**
     * 应答图片信息
     */
    public ImageInfoResponse respImageInfo;
    /**
     * 文件
     */
    public File file;

    /**
     * 请求缩略图信息
     */
    private RequestThumbnailInfo rqstThumbInfo;

    /**
     * 应答缩略图信息
     */
    public ThumbnailInfoResponse respThumbInfo;

    /**
     * 请求图片认证
     */
    private ImageAuthRequest rqstImageAuth;

    /**
     * 应答图片认证
     */
    public ImageAuthResponse respImageAuth;

    /**
     * @param pHeader pHeader
     * @param pReqInfo pReqInfo
     */
    public ImagePacket(RequestHeader pHeader, ImageAuthRequest pReqInfo) {
        header = pHeader;
        rqstImageAuth = pReqInfo;
    }

    /**
     * @param pHeader pHeader
     * @param pRespInfo pRespInfo
     */
    public ImagePacket(RequestHeader pHeader, ImageAuthResponse pRespInfo) {
        header = pHeader;
        respImageAuth = pRespInfo;
    }

    /**
     * @param pHeader pHeader
     * @param pReqInfo pReqInfo
     */
    public ImagePacket(RequestHeader pHeader, RequestImageInfo pReqInfo) {
        header = pHeader;
        rqstImageInfo = pReqInfo;
    }

    /**
     * @param pHeader pHeader
     * @param pReqInfo pReqInfo
     * @param pFile pFile
     */
    public ImagePacket(RequestHeader pHeader, RequestImageInfo pReqInfo, File pFile) {
        header = pHeader;
        rqstImageInfo = pReqInfo;
        file = pFile;
    }

    /**
     * @param pHeader pHeader
     * @param pRespInfo pRespInfo
     * @param pFile pFile
     */
    public ImagePacket(RequestHeader pHeader, ImageInfoResponse pRespInfo, File pFile) {
        header = pHeader;
        respImageInfo = pRespInfo;
        file = pFile;
    }

    /**
     * @param pHeader pHeader
     * @param pReqInfo pReqInfo
     */
    public ImagePacket(RequestHeader pHeader, RequestThumbnailInfo pReqInfo) {
        header = pHeader;
        rqstThumbInfo = pReqInfo;
    }

    /**
     * @param pHeader pHeader
     * @param pRespInfo pRespInfo
     * @param pFile pFile
     */
    public ImagePacket(RequestHeader pHeader, ThumbnailInfoResponse pRespInfo, File pFile) {
        header = pHeader;
        respThumbInfo = pRespInfo;
        file = pFile;
    }

    /**
     * @return byte[]
     */
    public byte[] getBytes() {
        // Version 3 selects getBytesCurrent; every other version, not only earlier ones, falls
        // back to the legacy layout.
        if (header.version == 3) {
            return getBytesCurrent();
        } else {
            return getBytesLegacy();
        }
    }

    private byte[] getBytesLegacy() {
        byte[] result = null;
        // Any service type not listed leaves result null, and getBytes then returns null.
        switch (header.serviceType) {
            case 2:
            case 3:
            case 4:
                // Authentication requests need the ImageAuthRequest constructor, and the auth body
                // is encoded for the header's version.
                result = CommonUtils.concatBytes(header.getBytes(),
                        rqstImageAuth.encodeFor(header.version));
                break;
            case 32:
            case 33:
            case 34:
                // Types 32 to 34 send only the head bytes of the image request.
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getHeadBytes());
                break;
            case 35:
            case 36:
            case 37:
                // Legacy types 35 to 37 read the whole file into extra before serializing, so the
                // packet must have been built with both a RequestImageInfo and a File.
                rqstImageInfo.extra = FileUtil.readFileToBytes(file);
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getBytes());
                break;
            case 39:
            case 40:
                // Types 39 and 40 serialize the request as it stands, without reading the file
                // first.
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getBytes());
                break;
            case 47:
            case 49:
                // Thumbnail requests 47 and 49 need the RequestThumbnailInfo constructor and are
                // encoded for the header's version.
                result = CommonUtils.concatBytes(header.getBytes(), rqstThumbInfo.encode(header.version));
                break;
        }
        return result;
    }

    private byte[] getBytesCurrent() {
        byte[] result = null;
        switch (header.serviceType) {
            case 2:
            case 3:
            case 4:
                result = CommonUtils.concatBytes(header.getBytes(),
                        rqstImageAuth.encodeFor(header.version));
                break;
            case 32:
            case 33:
            case 34:
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getHeadBytes());
                break;
            case 35:
            case 36:
            case 37:
                // In version 3, types 35 to 37 and 39 to 40 both send fragment bytes and differ
                // only in the flag passed to getFragBytes; neither reads the file here.
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getFragBytes(false));
                break;
            case 39:
            case 40:
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getFragBytes(true));
                break;
            case 47:
            case 49:
                result = CommonUtils.concatBytes(header.getBytes(), rqstThumbInfo.encode(header.version));
                break;
            case 50:
                // Type 50 exists only in the version 3 layout; a legacy header with this type
                // serializes to null.
                result = CommonUtils.concatBytes(header.getBytes(), rqstImageInfo.getSessionBytes());
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        // Only non-null bodies are appended, so the output shows which constructor built the
        // packet.
        StringBuilder sb = new StringBuilder("ImagePacket [header=").append(header);
        if (rqstImageInfo != null){
            sb.append(", rqstImageInfo=").append(rqstImageInfo.toString());
        }
        if (respImageInfo != null){
            sb.append(", respImageInfo=").append(respImageInfo.toString());
        }
        if (rqstThumbInfo != null){
            sb.append(", rqstThumbInfo=").append(rqstThumbInfo.toString());
        }
        if (respThumbInfo != null){
            sb.append(", respThumbInfo=").append(respThumbInfo.toString());
        }
        if (rqstImageAuth != null){
            sb.append(", rqstImageAuth=").append(rqstImageAuth.toString());
        }
        if (respImageAuth != null){
            sb.append(", respImageAuth=").append(respImageAuth.toString());
        }
        sb.append("]");
        return sb.toString();
    }
}
