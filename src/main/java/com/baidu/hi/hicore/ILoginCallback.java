/*
 * Wraps a native login callback that derives from a native base callback. It keeps its own
 * address, while the superclass holds the upcast one. The public constructor creates and connects
 * the native object, and notify() forwards a login state, a log id and an optional result.
 */
package com.baidu.hi.hicore;

public class ILoginCallback extends IHiCoreCallback {
  private long swigCPtr;
  
  protected ILoginCallback(long cPtr, boolean cMemoryOwn) {
    // The superclass receives the address converted to the base type, which can differ from cPtr.
    super(sessionJNI.ILoginCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ILoginCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  @Override
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_ILoginCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Runs after the inherited ownership flag has been cleared above, so the superclass sees it
    // cleared and the native object is freed only here.
    super.delete();
  }
  
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    sessionJNI.ILoginCallback_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    sessionJNI.ILoginCallback_change_ownership(this, swigCPtr, true);
  }
  
  public void notify(LoginState_T state, long logid, LoginResult_T result) {
    // A null result is sent as address 0.
    sessionJNI.ILoginCallback_notify__SWIG_0(swigCPtr, this, state.swigValue(), logid, LoginResult_T.getCPtr(result), result);
  }

  public void notify(LoginState_T state, long logid) {
    sessionJNI.ILoginCallback_notify__SWIG_1(swigCPtr, this, state.swigValue(), logid);
  }

  public ILoginCallback() {
    this(sessionJNI.new_ILoginCallback(), true);
    sessionJNI.ILoginCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
}
