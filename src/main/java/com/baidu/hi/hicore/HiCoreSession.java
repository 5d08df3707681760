package com.baidu.hi.hicore;

/**
 * The session that HiCoreEnv creates. Keeps its own native address while the IHiCoreSession base
 * keeps an upcast copy.
 */
public class HiCoreSession extends IHiCoreSession {
  private long swigCPtr;

  protected HiCoreSession(long cPtr, boolean cMemoryOwn) {
    super(sessionJNI.HiCoreSession_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(HiCoreSession obj) {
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
        sessionJNI.delete_HiCoreSession(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
}
