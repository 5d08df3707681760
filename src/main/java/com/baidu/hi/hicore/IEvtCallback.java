/*
 * Wraps the native event callback for Java. It keeps its own native address, and the
 * IHiCoreCallback base keeps an upcast copy. The swigCMemOwn flag decides whether this wrapper
 * frees the native object. delete releases this class's address first and then the base's.
 */
package com.baidu.hi.hicore;

/**
 * Native event callback. The constructor connects the native object back to this Java instance so
 * native events reach the overrides of notify, onError, onRiskInfoRequired, onDnsLookup and
 * onApnInfo.
 */
public class IEvtCallback extends IHiCoreCallback {
  private long swigCPtr;

  protected IEvtCallback(long cPtr, boolean cMemoryOwn) {
    // The base gets the upcast address, and the exact one is kept here for the sessionJNI calls of
    // this class.
    super(sessionJNI.IEvtCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IEvtCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  @Override
  public synchronized void delete() {
    if(swigCPtr != 0) {
      // The flag is cleared before freeing, so a second delete or a later finalize cannot free the
      // object twice.
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_IEvtCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so delete only zeroes the addresses and frees nothing.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    sessionJNI.IEvtCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    sessionJNI.IEvtCallback_change_ownership(this, swigCPtr, true);
  }

  public void notify(byte[] evt_buf, int buflen, long logid) {
    sessionJNI.IEvtCallback_notify(swigCPtr, this, evt_buf, buflen, logid);
  }

  public void onError(long err, int cmd, byte[] reqbuf, int buflen) {
    sessionJNI.IEvtCallback_onError(swigCPtr, this, err, cmd, reqbuf, buflen);
  }

  public void onRiskInfoRequired(risk_params paras) {
    sessionJNI.IEvtCallback_onRiskInfoRequired(swigCPtr, this, risk_params.getCPtr(paras), paras);
  }

  public void onDnsLookup(byte[] hostname, int ipsSize, int dnsHandle) {
    sessionJNI.IEvtCallback_onDnsLookup(swigCPtr, this, hostname, ipsSize, dnsHandle);
  }

  public String onApnInfo() {
    return sessionJNI.IEvtCallback_onApnInfo(swigCPtr, this);
  }

  public IEvtCallback() {
    this(sessionJNI.new_IEvtCallback(), true);
    // This runs after this(...), so swigCPtr and swigCMemOwn are already set when the native
    // object is tied back to this instance.
    sessionJNI.IEvtCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
}
