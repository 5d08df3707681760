/*
 * Wraps the hicore-jni library: constructing an instance loads the library, and each method
 * forwards to a static call on session, mostly passing arrays that the call fills in and returning
 * its int result. The calls cover a user code for a uid, AES encryption and decryption on byte
 * buffers, a network detect with a settable callback, hanzi-to-pinyin conversion and pinyin query
 * matching, and decrypting a user key.
 */
package com.baidu.hi.net;

import com.baidu.hi.hicore.IHiCoreNetDetectCallback;
import com.baidu.hi.hicore.session;

import java.math.BigInteger;

class HiCoreNative {

    /**
     * The library is loaded whenever an instance is built, before any method here can call into
     * session.
     */
    HiCoreNative() {
        System.loadLibrary("hicore-jni");
    }

    String getUserCode(long uid) {
        // The call writes into a 10-byte buffer and stores the count in uid_len[0]; that count
        // must lie between 0 and 10 or the String constructor throws. The uid is passed as a
        // decimal BigInteger, so a negative long stays negative, and the bytes are decoded with
        // the platform default charset.
        final byte[] uid_buffer = new byte[10];
        final int[] uid_len = new int[1];
        session.get_user_code_jni(new BigInteger(String.valueOf(uid)), uid_buffer, uid_len);

        return new String(uid_buffer, 0, uid_len[0]);
    }

    int aesEncrypt(byte[] key, int keyLen, byte[] inputData, int inputDataLen) {
        return session.aesEncrypt(key, keyLen, inputData, inputDataLen);
    }

    int aesDecrypt(byte[] key, int outLen, byte[] inputData, int inputDataLen) {
        return session.aesDecrypt(key, outLen, inputData, inputDataLen);
    }

    void netDetect(String host) {
        session.netDetect(host);
    }

    void setNetDetectCallback(IHiCoreNetDetectCallback callback) {
        session.setNetDetectCallback(callback);
    }

    int convertHanziToPinyin(int[] i_content, int i_content_len, byte[] o_Pinyin, String hiName) {
        return session.convert_hanzi_to_pystring_jni(i_content, i_content_len, o_Pinyin, hiName);
    }

    int getQueryAnalysisCount(int[] queryStr) {
        int queryCount;
        queryCount = session.get_query_analysis_cnt_jni(queryStr, 16);
        return queryCount;
    }

    int matchPinyinChars(int[] queryUniChars, int[] queryLengths, byte[] targetPinyinChars,
                         byte[] pinyinLengths, int[] matchCounts, int targetIndex, int isSimple) {
        return session.match_UniChr_BypinyinChar_jni(queryUniChars, queryLengths, targetPinyinChars,
                pinyinLengths, matchCounts, targetIndex, isSimple);
    }

    /**
     * The length is taken from the request array itself, so a null request throws
     * NullPointerException before the call.
     */
    int decryptUserKey(byte[] request, byte[] result) {
        return session.decryptUserKey(request, request.length, result);
    }
}
