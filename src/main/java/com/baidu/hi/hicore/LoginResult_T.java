/*
 * Holds the reply to a login in a record reached through the handle swigCPtr. Each accessor calls
 * sessionJNI with that handle and this, so no field value is stored on the Java side. A record
 * made by the public constructor is owned and freed by delete() or finalize(). A record wrapped
 * through the protected constructor is freed only if it was built with ownership true. Nested
 * values (verify code, kickout notice, extension) come back as non-owning wrappers, or as null.
 */
package com.baidu.hi.hicore;

public class LoginResult_T {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected LoginResult_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for null, which is what the nested setters forward when they are given null.
   */
  protected static long getCPtr(LoginResult_T obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Releases at most once: the ownership flag goes false before the sessionJNI call and the handle
   * goes to 0 after it, so repeated calls and finalize() skip the release.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_LoginResult_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAck_code(long value) {
    sessionJNI.LoginResult_T_ack_code_set(swigCPtr, this, value);
  }

  public long getAck_code() {
    return sessionJNI.LoginResult_T_ack_code_get(swigCPtr, this);
  }

  public void setImid(String value) {
    sessionJNI.LoginResult_T_imid_set(swigCPtr, this, value);
  }

  public String getImid() {
    return sessionJNI.LoginResult_T_imid_get(swigCPtr, this);
  }

  public void setServer_time(String value) {
    sessionJNI.LoginResult_T_server_time_set(swigCPtr, this, value);
  }

  public String getServer_time() {
    return sessionJNI.LoginResult_T_server_time_get(swigCPtr, this);
  }

  public void setFirst_use(long value) {
    sessionJNI.LoginResult_T_first_use_set(swigCPtr, this, value);
  }

  public long getFirst_use() {
    return sessionJNI.LoginResult_T_first_use_get(swigCPtr, this);
  }

  public void setVisible_ip(long value) {
    sessionJNI.LoginResult_T_visible_ip_set(swigCPtr, this, value);
  }

  public long getVisible_ip() {
    return sessionJNI.LoginResult_T_visible_ip_get(swigCPtr, this);
  }

  public void setBaiduer(long value) {
    sessionJNI.LoginResult_T_baiduer_set(swigCPtr, this, value);
  }

  public long getBaiduer() {
    return sessionJNI.LoginResult_T_baiduer_get(swigCPtr, this);
  }

  public void setBaiduer_info(long value) {
    sessionJNI.LoginResult_T_baiduer_info_set(swigCPtr, this, value);
  }

  public long getBaiduer_info() {
    return sessionJNI.LoginResult_T_baiduer_info_get(swigCPtr, this);
  }

  public void setDomain(String value) {
    sessionJNI.LoginResult_T_domain_set(swigCPtr, this, value);
  }

  public String getDomain() {
    return sessionJNI.LoginResult_T_domain_get(swigCPtr, this);
  }

  /**
   * Port is the one numeric field carried as int; the other numeric fields here are long.
   */
  public void setPort(int value) {
    sessionJNI.LoginResult_T_port_set(swigCPtr, this, value);
  }

  public int getPort() {
    return sessionJNI.LoginResult_T_port_get(swigCPtr, this);
  }

  public void setRedirect_times(long value) {
    sessionJNI.LoginResult_T_redirect_times_set(swigCPtr, this, value);
  }

  public long getRedirect_times() {
    return sessionJNI.LoginResult_T_redirect_times_get(swigCPtr, this);
  }

  public void setV_code(VerifyCode_T value) {
    sessionJNI.LoginResult_T_v_code_set(swigCPtr, this, VerifyCode_T.getCPtr(value), value);
  }

  public VerifyCode_T getV_code() {
    long cPtr = sessionJNI.LoginResult_T_v_code_get(swigCPtr, this);
    return (cPtr == 0) ? null : new VerifyCode_T(cPtr, false);
  }

  /**
   * The seed travels as a raw byte array rather than through a handle.
   */
  public void setS4seed(byte[] value) {
    sessionJNI.LoginResult_T_s4seed_set(swigCPtr, this, value);
  }

  public byte[] getS4seed() {
    return sessionJNI.LoginResult_T_s4seed_get(swigCPtr, this);
  }

  public void setKickoutnotify(KickoutNotify_T value) {
    sessionJNI.LoginResult_T_kickoutnotify_set(swigCPtr, this, KickoutNotify_T.getCPtr(value), value);
  }

  public KickoutNotify_T getKickoutnotify() {
    long cPtr = sessionJNI.LoginResult_T_kickoutnotify_get(swigCPtr, this);
    // Returns null when the record reports handle 0. Otherwise the wrapper is built without
    // ownership, so its delete() leaves the underlying record in place.
    return (cPtr == 0) ? null : new KickoutNotify_T(cPtr, false);
  }

  public void setExt(LoginAckExtension_T value) {
    sessionJNI.LoginResult_T_ext_set(swigCPtr, this, LoginAckExtension_T.getCPtr(value), value);
  }

  public LoginAckExtension_T getExt() {
    long cPtr = sessionJNI.LoginResult_T_ext_get(swigCPtr, this);
    return (cPtr == 0) ? null : new LoginAckExtension_T(cPtr, false);
  }

  public void setLogid(long value) {
    sessionJNI.LoginResult_T_logid_set(swigCPtr, this, value);
  }

  public long getLogid() {
    return sessionJNI.LoginResult_T_logid_get(swigCPtr, this);
  }

  /**
   * Passes true, so this object owns the fresh record and its delete() or finalize() is what
   * releases it.
   */
  public LoginResult_T() {
    this(sessionJNI.new_LoginResult_T(), true);
  }

}
