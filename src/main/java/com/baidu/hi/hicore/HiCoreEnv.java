package com.baidu.hi.hicore;

/**
 * Handle over the native environment: it owns the log callback and creates and destroys sessions.
 */
public class HiCoreEnv {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected HiCoreEnv(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(HiCoreEnv obj) {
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
        sessionJNI.delete_HiCoreEnv(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean initEnv(String path) {
    return sessionJNI.HiCoreEnv_initEnv(swigCPtr, this, path);
  }

  public boolean deinitEnv() {
    return sessionJNI.HiCoreEnv_deinitEnv(swigCPtr, this);
  }

  public void set_log_callback(ILogCallback cb) {
    sessionJNI.HiCoreEnv_set_log_callback(swigCPtr, this, ILogCallback.getCPtr(cb), cb);
  }

  public void enableLog(int level) {
    sessionJNI.HiCoreEnv_enableLog(swigCPtr, this, level);
  }

  /**
   * The session is owned by the environment: it is freed through destroySession, not by the
   * wrapper. A native address of 0 gives null.
   */
  public HiCoreSession createSession(String config) {
    long cPtr = sessionJNI.HiCoreEnv_createSession(swigCPtr, this, config);
    return (cPtr == 0) ? null : new HiCoreSession(cPtr, false);
  }

  public void destroySession(HiCoreSession session) {
    sessionJNI.HiCoreEnv_destroySession(swigCPtr, this, HiCoreSession.getCPtr(session), session);
  }

  public HiCoreEnv() {
    this(sessionJNI.new_HiCoreEnv(), true);
  }
}
