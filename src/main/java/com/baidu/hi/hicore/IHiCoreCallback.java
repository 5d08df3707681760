package com.baidu.hi.hicore;

/**
 * Base of the native callbacks (login state, events). Holds the native address and whether this
 * wrapper frees it.
 */
public class IHiCoreCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IHiCoreCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IHiCoreCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_IHiCoreCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
