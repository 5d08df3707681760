/*
 * Exposes native routines as static Java methods. Each method hands its arguments unchanged to the
 * sessionJNI method of the same name and returns that method's result. Several methods take a byte
 * buffer with its size and a key with its length and return an int. Two return a boolean and take
 * arrays next to their inputs, and the log-level, callback and probe calls return nothing. Arrays
 * pass by reference, so anything the native side writes into them is visible to the caller
 * afterward.
 */
package com.baidu.hi.hicore;

import java.math.BigInteger;

public class session implements sessionConstants
{
  public static int match_UniChr_BypinyinChar_jni(int[] python_char_uni_num_return_id, int[] pinyin_id_want_query_len, byte[] pinyin_char_want_query, byte[] query_result_with_vec, int[] query_result_return_ret_id_vec_size, int need_query_mapping_pinyin_num, int threshold_count)
  {
    return sessionJNI.match_UniChr_BypinyinChar_jni(python_char_uni_num_return_id, pinyin_id_want_query_len, pinyin_char_want_query, query_result_with_vec, query_result_return_ret_id_vec_size, need_query_mapping_pinyin_num, threshold_count);
  }

  public static int GlobaldecryptData(byte[] kz, int kz_size, int kz_type, byte[] raw_data)
  {
    return sessionJNI.GlobaldecryptData(kz, kz_size, kz_type, raw_data);
  }

  public static int decryptUserKey(byte[] encryptedUserKey_Data, int encryptedUserKey_Data_len, byte[] rawUserKeyData)
  {
    return sessionJNI.decryptUserKey(encryptedUserKey_Data, encryptedUserKey_Data_len, rawUserKeyData);
  }

  public static int get_query_analysis_cnt_jni(int[] query_want_parser_ids, int need_query_mapping_pinyin_num)
  {
    return sessionJNI.get_query_analysis_cnt_jni(query_want_parser_ids, need_query_mapping_pinyin_num);
  }

  public static int convert_hanzi_to_pystring_jni(int[] hanzi_want_parser_id, int need_query_mapping_pinyin_num, byte[] query_py_with_vec, String delimiterStr)
  {
    return sessionJNI.convert_hanzi_to_pystring_jni(hanzi_want_parser_id, need_query_mapping_pinyin_num, query_py_with_vec, delimiterStr);
  }

  /**
   * The buffer size and key length go as separate arguments, so those values, not the array
   * lengths, are what reach the native side.
   */
  public static int aesEncrypt(byte[] inputBuf, int inputBufSize, byte[] key, int keyLen)
  {
    return sessionJNI.aesEncrypt(inputBuf, inputBufSize, key, keyLen);
  }

  public static int aesDecrypt(byte[] inputBuf, int inputBufSize, byte[] key, int keyLen)
  {
    return sessionJNI.aesDecrypt(inputBuf, inputBufSize, key, keyLen);
  }

  public static boolean get_user_code_jni(BigInteger user_id_want_query, byte[] culuxInfo, int[] culuxInfo_len)
  {
    return sessionJNI.get_user_code_jni(user_id_want_query, culuxInfo, culuxInfo_len);
  }

  public static boolean get_user_id_jni(String culuxInfo, int culuxInfo_len, long[] user_id_ret)
  {
    return sessionJNI.get_user_id_jni(culuxInfo, culuxInfo_len, user_id_ret);
  }

  /**
   * The native call returns nothing, so there is no status to check.
   */
  public static void hicoreChangeLogLevel(int level)
  {
    sessionJNI.hicoreChangeLogLevel(level);
  }

  public static int commonAesEncrypt(byte[] inputBuf, int inputBufSize, byte[] key, int keyLen)
  {
    return sessionJNI.commonAesEncrypt(inputBuf, inputBufSize, key, keyLen);
  }

  public static int commonAesDecrypt(byte[] inputBuf, int inputBufSize, byte[] key, int keyLen)
  {
    return sessionJNI.commonAesDecrypt(inputBuf, inputBufSize, key, keyLen);
  }

  public static void setNetDetectCallback(IHiCoreNetDetectCallback cb)
  {
    // The native call receives both the pointer from getCPtr and the Java callback object itself.
    sessionJNI.setNetDetectCallback(IHiCoreNetDetectCallback.getCPtr(cb), cb);
  }

  public static void netDetect(String ip)
  {
    sessionJNI.netDetect(ip);
  }

  public static int preHiBoxLogin(String ip, int port, String regId, String base64RsaPk, byte[] base64RsaPkData, int base64RsaPkDataLen)
  {
    return sessionJNI.preHiBoxLogin(ip, port, regId, base64RsaPk, base64RsaPkData, base64RsaPkDataLen);
  }
}
