/*
 * Holds a verification code record (url, time, period and code, all strings) reached through
 * swigCPtr, with each accessor forwarding to sessionJNI. Instances from the public constructor own
 * their record. Instances returned by the LoginInfo_T and LoginResult_T getters do not.
 */
package com.baidu.hi.hicore;

public class VerifyCode_T {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VerifyCode_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VerifyCode_T obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * An owned record is released once and then the handle is zeroed. A non-owning wrapper only has
   * its handle cleared.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_VerifyCode_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setV_url(String value) {
    sessionJNI.VerifyCode_T_v_url_set(swigCPtr, this, value);
  }

  public String getV_url() {
    return sessionJNI.VerifyCode_T_v_url_get(swigCPtr, this);
  }

  public void setV_time(String value) {
    sessionJNI.VerifyCode_T_v_time_set(swigCPtr, this, value);
  }

  public String getV_time() {
    return sessionJNI.VerifyCode_T_v_time_get(swigCPtr, this);
  }

  public void setV_period(String value) {
    sessionJNI.VerifyCode_T_v_period_set(swigCPtr, this, value);
  }

  public String getV_period() {
    return sessionJNI.VerifyCode_T_v_period_get(swigCPtr, this);
  }

  /**
   * This string field is separate from the getV_code methods on the login records, which return
   * the whole record.
   */
  public void setV_code(String value) {
    sessionJNI.VerifyCode_T_v_code_set(swigCPtr, this, value);
  }

  public String getV_code() {
    return sessionJNI.VerifyCode_T_v_code_get(swigCPtr, this);
  }

  public VerifyCode_T() {
    this(sessionJNI.new_VerifyCode_T(), true);
  }

}
