/*
 * Proxy for a native login-acknowledgement extension struct. It exposes keep-alive and timing
 * values, a session id with its length, a cached address and port, and several token and hint
 * strings. Every accessor hands swigCPtr to sessionJNI, so reads and writes go straight to the
 * native struct and nothing is cached in Java. An instance built with the public constructor owns
 * its struct; delete() frees it at most once, and finalize() calls delete() as a fallback.
 */
package com.baidu.hi.hicore;

public class LoginAckExtension_T {
  private long swigCPtr;
  /**
   * Decides whether delete() frees the struct; a wrapper made with cMemoryOwn false only forgets
   * the address.
   */
  protected boolean swigCMemOwn;
  
  /**
   * Protected, so only code in this package or subclasses can wrap an existing native address,
   * owned or borrowed.
   */
  protected LoginAckExtension_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Returns 0 for null, which lets callers pass an absent struct to native functions.
   */
  protected static long getCPtr(LoginAckExtension_T obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so that concurrent delete() and finalize() calls cannot both reach the native
   * free; the flag is cleared first and the address zeroed afterward.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_LoginAckExtension_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setKeep_alive(int value) {
    sessionJNI.LoginAckExtension_T_keep_alive_set(swigCPtr, this, value);
  }

  public int getKeep_alive() {
    return sessionJNI.LoginAckExtension_T_keep_alive_get(swigCPtr, this);
  }

  public void setSign_time(int value) {
    sessionJNI.LoginAckExtension_T_sign_time_set(swigCPtr, this, value);
  }

  public int getSign_time() {
    return sessionJNI.LoginAckExtension_T_sign_time_get(swigCPtr, this);
  }

  public void setEcho_time(int value) {
    sessionJNI.LoginAckExtension_T_echo_time_set(swigCPtr, this, value);
  }

  public int getEcho_time() {
    return sessionJNI.LoginAckExtension_T_echo_time_get(swigCPtr, this);
  }

  /**
   * The byte array and the separate sessionidlength field are set independently; this setter does
   * not update the length.
   */
  public void setSessionid(byte[] value) {
    sessionJNI.LoginAckExtension_T_sessionid_set(swigCPtr, this, value);
  }

  public byte[] getSessionid() {
    return sessionJNI.LoginAckExtension_T_sessionid_get(swigCPtr, this);
  }

  public void setSessionidlength(int value) {
    sessionJNI.LoginAckExtension_T_sessionidlength_set(swigCPtr, this, value);
  }

  public int getSessionidlength() {
    return sessionJNI.LoginAckExtension_T_sessionidlength_get(swigCPtr, this);
  }

  public void setCache_ip(String value) {
    sessionJNI.LoginAckExtension_T_cache_ip_set(swigCPtr, this, value);
  }

  public String getCache_ip() {
    return sessionJNI.LoginAckExtension_T_cache_ip_get(swigCPtr, this);
  }

  /**
   * The port travels as a Java int, and nothing on the Java side checks its range.
   */
  public void setCache_port(int value) {
    sessionJNI.LoginAckExtension_T_cache_port_set(swigCPtr, this, value);
  }

  public int getCache_port() {
    return sessionJNI.LoginAckExtension_T_cache_port_get(swigCPtr, this);
  }

  public void setLidtype(String value) {
    sessionJNI.LoginAckExtension_T_lidtype_set(swigCPtr, this, value);
  }

  public String getLidtype() {
    return sessionJNI.LoginAckExtension_T_lidtype_get(swigCPtr, this);
  }

  public void setBduss_login(String value) {
    sessionJNI.LoginAckExtension_T_bduss_login_set(swigCPtr, this, value);
  }

  public String getBduss_login() {
    return sessionJNI.LoginAckExtension_T_bduss_login_get(swigCPtr, this);
  }

  public void setPtoken(String value) {
    sessionJNI.LoginAckExtension_T_ptoken_set(swigCPtr, this, value);
  }

  public String getPtoken() {
    return sessionJNI.LoginAckExtension_T_ptoken_get(swigCPtr, this);
  }

  public void setStoken(String value) {
    sessionJNI.LoginAckExtension_T_stoken_set(swigCPtr, this, value);
  }

  public String getStoken() {
    return sessionJNI.LoginAckExtension_T_stoken_get(swigCPtr, this);
  }

  public void setHint_fail(String value) {
    sessionJNI.LoginAckExtension_T_hint_fail_set(swigCPtr, this, value);
  }

  public String getHint_fail() {
    return sessionJNI.LoginAckExtension_T_hint_fail_get(swigCPtr, this);
  }

  public void setHint_url(String value) {
    sessionJNI.LoginAckExtension_T_hint_url_set(swigCPtr, this, value);
  }

  public String getHint_url() {
    return sessionJNI.LoginAckExtension_T_hint_url_get(swigCPtr, this);
  }

  public void setHi_uss(String value) {
    sessionJNI.LoginAckExtension_T_hi_uss_set(swigCPtr, this, value);
  }

  public String getHi_uss() {
    return sessionJNI.LoginAckExtension_T_hi_uss_get(swigCPtr, this);
  }

  public void setAcc_token(String value) {
    sessionJNI.LoginAckExtension_T_acc_token_set(swigCPtr, this, value);
  }

  public String getAcc_token() {
    return sessionJNI.LoginAckExtension_T_acc_token_get(swigCPtr, this);
  }

  public void setAccount(String value) {
    sessionJNI.LoginAckExtension_T_account_set(swigCPtr, this, value);
  }

  public String getAccount() {
    return sessionJNI.LoginAckExtension_T_account_get(swigCPtr, this);
  }

  /**
   * Allocates a new native struct that this wrapper owns.
   */
  public LoginAckExtension_T() {
    this(sessionJNI.new_LoginAckExtension_T(), true);
  }
}
