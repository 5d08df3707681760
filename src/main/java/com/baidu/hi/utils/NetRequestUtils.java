/*
 * Static helpers that forward a request to the NetManager singleton's matchPinyinChars call. They
 * fill in whatever the caller leaves out: a 50-byte error buffer, a one-element sequence array, a
 * type and a flag.
 */
package com.baidu.hi.utils;

import com.baidu.hi.net.NetManager;

/**
 * java层网络请求工具类
 *
 */
public class NetRequestUtils {


    /**
     * 发起长连接请求
     * @return 请求结果
     */
    public static int sendPacket(int[] service,int[] cmd,byte[] request,byte[] errInfo,int[] seq,int type ) {
        if (request != null && request.length > 0) {//重置用户传入的 request 为 0
            for (int i = 0; i < request.length; i++) {
                request[i] = 0;
            }
        }
        // The flag is fixed at 16 here; sendPacketWithFlag is the only helper that lets the caller
        // choose it.
        return NetManager.getInstance().matchPinyinChars(service,cmd,request,errInfo,seq,type,16);
    }

    /**
     * 发起长连接请求
     */
    public static int sendPacketSimple(int[] service,int[] cmd,byte[] request) {
        // Fresh buffers are passed with type 1, so the caller cannot read back the error info or
        // the sequence number.
        return sendPacket(service,cmd,request,new byte[50],new int[1],1);
    }

    public static int sendPacketWithFlag(int[] service,int[] cmd,byte[] request,int reqFlag) {
        if (request != null && request.length > 0) {//重置用户传入的 request 为 0
            for (int i = 0; i < request.length; i++) {
                request[i] = 0;
            }
        }
        return NetManager.getInstance().matchPinyinChars(service,cmd,request,new byte[50],new int[1],1,reqFlag);
    }

    public static int sendPacketOptional(int[] service,int[] cmd,byte[] request,byte[] errInfo,int[] seq) {
        return sendPacket(service,cmd,request,errInfo == null ? new byte[50] : errInfo,seq == null ? new int[1] : seq,0);
    }

    /**
     * 获取连接状态
     */
    public static int queryStatus( int[] seq ) {
        return NetManager.getInstance().getQueryAnalysisCount(seq);
    }
}
