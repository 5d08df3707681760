/*
 * Wraps a native session object behind a long address and forwards each public call to a matching
 * sessionJNI entry point, passing that address and the wrapper itself. Lifecycle, login,
 * messaging, network and encryption operations all follow this route. Object arguments travel as
 * their own native addresses, taken from each type's getCPtr. The address and the ownership flag
 * are the only state: delete() frees an owned native session once, and finalize() calls it when
 * the wrapper is collected.
 */
package com.baidu.hi.hicore;

public class IHiCoreSession {
  /**
   * Native address of the session; 0 means nothing is attached or delete() has already run.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native object; delete() clears it before freeing.
   */
  protected boolean swigCMemOwn;
  
  /**
   * There is no public constructor, so instances come from code that already holds an address;
   * cMemoryOwn decides whether delete() frees it.
   */
  protected IHiCoreSession(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Maps null to address 0 so that an absent wrapper can still be passed to native calls.
   */
  protected static long getCPtr(IHiCoreSession obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Calls delete() when the collector reclaims the wrapper, releasing an owned native session that
   * was never deleted explicitly.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized and repeatable: the flag is cleared before the native free and the address is
   * zeroed after it, so a second call finds 0 and does nothing. This holds whether the call comes
   * from user code or from finalize().
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_IHiCoreSession(swigCPtr);
      }
      // Zeroed even when the object is not owned, so a borrowed wrapper forgets the address
      // without freeing it.
      swigCPtr = 0;
    }
  }
  
  public boolean initSession() {
    // Passing this beside the address keeps the wrapper reachable until the native call returns,
    // so finalize() cannot free the session in the middle of a call; every method here does the
    // same.
    return sessionJNI.IHiCoreSession_initSession(swigCPtr, this);
  }

  public boolean deinitSession() {
    return sessionJNI.IHiCoreSession_deinitSession(swigCPtr, this);
  }

  public void set_state_callback(ILoginCallback ptr) {
    // A null callback reaches native code as address 0 together with a null reference.
    sessionJNI.IHiCoreSession_set_state_callback(swigCPtr, this, ILoginCallback.getCPtr(ptr), ptr);
  }

  public void set_notify_callback(IEvtCallback ptr) {
    sessionJNI.IHiCoreSession_set_notify_callback(swigCPtr, this, IEvtCallback.getCPtr(ptr), ptr);
  }

  public long seq() {
    return sessionJNI.IHiCoreSession_seq(swigCPtr, this);
  }

  public long next_logid() {
    return sessionJNI.IHiCoreSession_next_logid(swigCPtr, this);
  }

  public long relocate_ip(String apn) {
    return sessionJNI.IHiCoreSession_relocate_ip(swigCPtr, this, apn);
  }

  public boolean login(LoginInfo_T info, ILoginCallback cb) {
    return sessionJNI.IHiCoreSession_login(swigCPtr, this, LoginInfo_T.getCPtr(info), info, ILoginCallback.getCPtr(cb), cb);
  }

  public boolean logout() {
    return sessionJNI.IHiCoreSession_logout(swigCPtr, this);
  }

  public boolean cancelLogin() {
    return sessionJNI.IHiCoreSession_cancelLogin(swigCPtr, this);
  }

  public boolean goOffline() {
    return sessionJNI.IHiCoreSession_goOffline(swigCPtr, this);
  }

  public boolean postMessage(DirectMessage_T message, long logid) {
    return sessionJNI.IHiCoreSession_postMessage__SWIG_0(swigCPtr, this, DirectMessage_T.getCPtr(message), message, logid);
  }

  public boolean postMessage(DirectMessage_T message) {
    // Calls a separate native overload that takes no logid instead of supplying a value from Java.
    return sessionJNI.IHiCoreSession_postMessage__SWIG_1(swigCPtr, this, DirectMessage_T.getCPtr(message), message);
  }

  public boolean postMessageWithType(DirectMessage_T message, MessageDestinationType type, long logid) {
    // The enum is sent as its swigValue() integer, so a null type throws NullPointerException
    // before any native call is made.
    return sessionJNI.IHiCoreSession_postMessageWithType__SWIG_0(swigCPtr, this, DirectMessage_T.getCPtr(message), message, type.swigValue(), logid);
  }

  public boolean postMessageWithType(DirectMessage_T message, MessageDestinationType type) {
    return sessionJNI.IHiCoreSession_postMessageWithType__SWIG_1(swigCPtr, this, DirectMessage_T.getCPtr(message), message, type.swigValue());
  }

  public boolean postBatchMessage(byte[] data, int count, long logid) {
    // The array and its count are passed separately; the count is not checked against data.length
    // here.
    return sessionJNI.IHiCoreSession_postBatchMessage__SWIG_0(swigCPtr, this, data, count, logid);
  }

  public boolean postBatchMessage(byte[] data, int count) {
    return sessionJNI.IHiCoreSession_postBatchMessage__SWIG_1(swigCPtr, this, data, count);
  }

  public boolean loginToPublicAccount(byte[] data, int count, long logid) {
    return sessionJNI.IHiCoreSession_loginToPublicAccount__SWIG_0(swigCPtr, this, data, count, logid);
  }

  public boolean loginToPublicAccount(byte[] data, int count) {
    return sessionJNI.IHiCoreSession_loginToPublicAccount__SWIG_1(swigCPtr, this, data, count);
  }

  public boolean login2X(byte[] data, int count) {
    return sessionJNI.IHiCoreSession_login2X(swigCPtr, this, data, count);
  }

  public void networkChanged(NetworkChange_T info) {
    sessionJNI.IHiCoreSession_networkChanged(swigCPtr, this, info.swigValue());
  }

  public void sendKeepAlive() {
    sessionJNI.IHiCoreSession_sendKeepAlive(swigCPtr, this);
  }

  public void dnsLookup(String address, int port, int timeout) {
    sessionJNI.IHiCoreSession_dnsLookup(swigCPtr, this, address, port, timeout);
  }

  public void setIpV6Enable(boolean enable) {
    sessionJNI.IHiCoreSession_setIpV6Enable(swigCPtr, this, enable);
  }

  public void dumpSelf() {
    sessionJNI.IHiCoreSession_dumpSelf(swigCPtr, this);
  }

  public void forcesendfail() {
    sessionJNI.IHiCoreSession_forcesendfail(swigCPtr, this);
  }

  public int encryptData(byte[] buffer, int size, MessageDestinationType type, byte[] output, int output_size) {
    // Sends size bytes of buffer and an output array whose capacity is given as output_size, and
    // returns the native int result unchanged.
    return sessionJNI.IHiCoreSession_encryptData(swigCPtr, this, buffer, size, type.swigValue(), output, output_size);
  }

  public int decryptData(byte[] buffer, int size, MessageDestinationType type, byte[] output, int output_size) {
    return sessionJNI.IHiCoreSession_decryptData(swigCPtr, this, buffer, size, type.swigValue(), output, output_size);
  }

  public String get_connection_stat() {
    return sessionJNI.IHiCoreSession_get_connection_stat(swigCPtr, this);
  }

  public String get_LastSuccessConnectInfo() {
    return sessionJNI.IHiCoreSession_get_LastSuccessConnectInfo(swigCPtr, this);
  }

  public String get_ips_stat() {
    return sessionJNI.IHiCoreSession_get_ips_stat(swigCPtr, this);
  }
}
