/*
 * Java counterpart of a native logging callback. The public constructor creates the native object
 * and connects it back to this wrapper. The four level methods forward the tag bytes and an offset
 * to native code, and ownership can be handed over or taken back at runtime.
 */
package com.baidu.hi.hicore;

public class ILogCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected ILogCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ILogCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_ILogCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Clears ownership before calling delete(), so a disconnect only zeroes the address and never
   * frees the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }
  
  public void swigReleaseOwnership() {
    // Updates the Java flag and the native side together; afterwards delete() and finalize() leave
    // the native object alone.
    swigCMemOwn = false;
    sessionJNI.ILogCallback_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    sessionJNI.ILogCallback_change_ownership(this, swigCPtr, true);
  }
  
  public void d(byte[] tag, int offset) {
    sessionJNI.ILogCallback_d(swigCPtr, this, tag, offset);
  }

  public void i(byte[] tag, int offset) {
    sessionJNI.ILogCallback_i(swigCPtr, this, tag, offset);
  }

  public void w(byte[] tag, int offset) {
    sessionJNI.ILogCallback_w(swigCPtr, this, tag, offset);
  }

  public void e(byte[] tag, int offset) {
    sessionJNI.ILogCallback_e(swigCPtr, this, tag, offset);
  }

  public ILogCallback() {
    // The object is created as owned, and that flag is passed to director_connect along with this
    // wrapper and its address.
    this(sessionJNI.new_ILogCallback(), true);
    sessionJNI.ILogCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
}
