/*
 * Wraps a login request record that lives outside the Java heap and is reached only through the
 * long handle swigCPtr. Every getter and setter forwards that handle and this object to a static
 * sessionJNI call. The public constructor asks sessionJNI for a new record and takes ownership of
 * it, while the protected constructor wraps an existing handle with whatever ownership the caller
 * states. delete(), which finalize() also runs, releases an owned record once and zeroes the
 * handle. Nested records are passed in by handle and come back as wrappers that do not own them.
 */
package com.baidu.hi.hicore;

public class LoginInfo_T {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected LoginInfo_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Null maps to handle 0, so setV_code(null) or setExt(null) hand sessionJNI a zero handle.
   */
  protected static long getCPtr(LoginInfo_T obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the release call and the handle is zeroed after it, so a second
   * delete() or the later finalize() does nothing. The method is synchronized so two threads
   * cannot both pass the checks.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_LoginInfo_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAccount(String value) {
    sessionJNI.LoginInfo_T_account_set(swigCPtr, this, value);
  }

  public String getAccount() {
    return sessionJNI.LoginInfo_T_account_get(swigCPtr, this);
  }

  public void setPassword(String value) {
    sessionJNI.LoginInfo_T_password_set(swigCPtr, this, value);
  }

  public String getPassword() {
    return sessionJNI.LoginInfo_T_password_get(swigCPtr, this);
  }

  public void setNewUserName(String value) {
    sessionJNI.LoginInfo_T_newUserName_set(swigCPtr, this, value);
  }

  public String getNewUserName() {
    return sessionJNI.LoginInfo_T_newUserName_get(swigCPtr, this);
  }

  public void setAuto_login(boolean value) {
    sessionJNI.LoginInfo_T_auto_login_set(swigCPtr, this, value);
  }

  public boolean getAuto_login() {
    return sessionJNI.LoginInfo_T_auto_login_get(swigCPtr, this);
  }

  public void setV_code(VerifyCode_T value) {
    // Both the handle and the Java wrapper itself are passed along.
    sessionJNI.LoginInfo_T_v_code_set(swigCPtr, this, VerifyCode_T.getCPtr(value), value);
  }

  public VerifyCode_T getV_code() {
    long cPtr = sessionJNI.LoginInfo_T_v_code_get(swigCPtr, this);
    // A zero handle becomes null. Otherwise the wrapper is built with ownership false, so calling
    // delete() on it only zeroes its own handle and never releases the record.
    return (cPtr == 0) ? null : new VerifyCode_T(cPtr, false);
  }

  public void setAppid(String value) {
    sessionJNI.LoginInfo_T_appid_set(swigCPtr, this, value);
  }

  public String getAppid() {
    return sessionJNI.LoginInfo_T_appid_get(swigCPtr, this);
  }

  public void setDevice(String value) {
    sessionJNI.LoginInfo_T_device_set(swigCPtr, this, value);
  }

  public String getDevice() {
    return sessionJNI.LoginInfo_T_device_get(swigCPtr, this);
  }

  public void setBackup_ip(String value) {
    sessionJNI.LoginInfo_T_backup_ip_set(swigCPtr, this, value);
  }

  public String getBackup_ip() {
    return sessionJNI.LoginInfo_T_backup_ip_get(swigCPtr, this);
  }

  public void setBind_device_id(String value) {
    sessionJNI.LoginInfo_T_bind_device_id_set(swigCPtr, this, value);
  }

  public String getBind_device_id() {
    return sessionJNI.LoginInfo_T_bind_device_id_get(swigCPtr, this);
  }

  public void setExt(LoginInfoExtension_T value) {
    sessionJNI.LoginInfo_T_ext_set(swigCPtr, this, LoginInfoExtension_T.getCPtr(value), value);
  }

  public LoginInfoExtension_T getExt() {
    long cPtr = sessionJNI.LoginInfo_T_ext_get(swigCPtr, this);
    return (cPtr == 0) ? null : new LoginInfoExtension_T(cPtr, false);
  }

  public LoginInfo_T() {
    this(sessionJNI.new_LoginInfo_T(), true);
  }

}
