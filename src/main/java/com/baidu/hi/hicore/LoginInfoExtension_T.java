/*
 * Proxy for a native login-information extension struct. It carries a signature hash, a cached
 * address and port, identity and token strings, device details and a nested risk_params record.
 * Each accessor forwards swigCPtr and the wrapper to sessionJNI, so the native struct is the only
 * store for every field. The nested record is exchanged as a native address: setRiskparms sends
 * the argument's address, and getRiskparms wraps the returned address without taking ownership.
 * delete() frees an owned struct once, and finalize() covers wrappers that were never deleted
 * explicitly.
 */
package com.baidu.hi.hicore;

public class LoginInfoExtension_T {
  private long swigCPtr;
  /**
   * Set by the constructor and cleared by delete() before the native free, so the free happens
   * only once.
   */
  protected boolean swigCMemOwn;
  
  protected LoginInfoExtension_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(LoginInfoExtension_T obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * After this runs, swigCPtr is 0 and every accessor passes that address to native code.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_LoginInfoExtension_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setSign_hash(int value) {
    // sign_hash is a plain int forwarded as it is; no hashing happens in Java.
    sessionJNI.LoginInfoExtension_T_sign_hash_set(swigCPtr, this, value);
  }

  public int getSign_hash() {
    return sessionJNI.LoginInfoExtension_T_sign_hash_get(swigCPtr, this);
  }

  public void setCache_ip(String value) {
    sessionJNI.LoginInfoExtension_T_cache_ip_set(swigCPtr, this, value);
  }

  public String getCache_ip() {
    return sessionJNI.LoginInfoExtension_T_cache_ip_get(swigCPtr, this);
  }

  public void setCache_port(int value) {
    sessionJNI.LoginInfoExtension_T_cache_port_set(swigCPtr, this, value);
  }

  public int getCache_port() {
    return sessionJNI.LoginInfoExtension_T_cache_port_get(swigCPtr, this);
  }

  public void setLidtype(String value) {
    sessionJNI.LoginInfoExtension_T_lidtype_set(swigCPtr, this, value);
  }

  public String getLidtype() {
    return sessionJNI.LoginInfoExtension_T_lidtype_get(swigCPtr, this);
  }

  public void setBduss_login(String value) {
    sessionJNI.LoginInfoExtension_T_bduss_login_set(swigCPtr, this, value);
  }

  public String getBduss_login() {
    return sessionJNI.LoginInfoExtension_T_bduss_login_get(swigCPtr, this);
  }

  public void setPtoken(String value) {
    sessionJNI.LoginInfoExtension_T_ptoken_set(swigCPtr, this, value);
  }

  public String getPtoken() {
    return sessionJNI.LoginInfoExtension_T_ptoken_get(swigCPtr, this);
  }

  public void setStoken(String value) {
    sessionJNI.LoginInfoExtension_T_stoken_set(swigCPtr, this, value);
  }

  public String getStoken() {
    return sessionJNI.LoginInfoExtension_T_stoken_get(swigCPtr, this);
  }

  public void setRiskparms(risk_params value) {
    // Passes the argument's native address, which is 0 when value is null, along with the Java
    // reference.
    sessionJNI.LoginInfoExtension_T_riskparms_set(swigCPtr, this, risk_params.getCPtr(value), value);
  }

  public risk_params getRiskparms() {
    // An address of 0 from native code means there is no record, so null is returned instead of a
    // wrapper around address 0.
    long cPtr = sessionJNI.LoginInfoExtension_T_riskparms_get(swigCPtr, this);
    // Built with ownership false, so deleting or finalizing the returned wrapper never frees the
    // record; each call returns a new wrapper object.
    return (cPtr == 0) ? null : new risk_params(cPtr, false);
  }

  public void setType(String value) {
    sessionJNI.LoginInfoExtension_T_type_set(swigCPtr, this, value);
  }

  public String getType() {
    return sessionJNI.LoginInfoExtension_T_type_get(swigCPtr, this);
  }

  public void setIs_dpass(String value) {
    sessionJNI.LoginInfoExtension_T_is_dpass_set(swigCPtr, this, value);
  }

  public String getIs_dpass() {
    return sessionJNI.LoginInfoExtension_T_is_dpass_get(swigCPtr, this);
  }

  public void setUid(String value) {
    sessionJNI.LoginInfoExtension_T_uid_set(swigCPtr, this, value);
  }

  public String getUid() {
    return sessionJNI.LoginInfoExtension_T_uid_get(swigCPtr, this);
  }

  public void setHitoken(String value) {
    sessionJNI.LoginInfoExtension_T_hitoken_set(swigCPtr, this, value);
  }

  public String getHitoken() {
    return sessionJNI.LoginInfoExtension_T_hitoken_get(swigCPtr, this);
  }

  public void setHiuss(String value) {
    sessionJNI.LoginInfoExtension_T_hiuss_set(swigCPtr, this, value);
  }

  public String getHiuss() {
    return sessionJNI.LoginInfoExtension_T_hiuss_get(swigCPtr, this);
  }

  public void setDevice_id(String value) {
    sessionJNI.LoginInfoExtension_T_device_id_set(swigCPtr, this, value);
  }

  public String getDevice_id() {
    return sessionJNI.LoginInfoExtension_T_device_id_get(swigCPtr, this);
  }

  public void setDevice_id_type(String value) {
    sessionJNI.LoginInfoExtension_T_device_id_type_set(swigCPtr, this, value);
  }

  public String getDevice_id_type() {
    return sessionJNI.LoginInfoExtension_T_device_id_type_get(swigCPtr, this);
  }

  public void setPc_code(String value) {
    sessionJNI.LoginInfoExtension_T_pc_code_set(swigCPtr, this, value);
  }

  public String getPc_code() {
    return sessionJNI.LoginInfoExtension_T_pc_code_get(swigCPtr, this);
  }

  public void setVerify_info(String value) {
    sessionJNI.LoginInfoExtension_T_verify_info_set(swigCPtr, this, value);
  }

  public String getVerify_info() {
    return sessionJNI.LoginInfoExtension_T_verify_info_get(swigCPtr, this);
  }

  /**
   * Allocates a fresh native struct; the new wrapper owns it, so delete() or finalize() frees it.
   */
  public LoginInfoExtension_T() {
    this(sessionJNI.new_LoginInfoExtension_T(), true);
  }
}
