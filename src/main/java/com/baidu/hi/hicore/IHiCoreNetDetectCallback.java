/*
 * Wraps a native callback object whose address is kept in swigCPtr, with swigCMemOwn recording
 * whether this Java object must free it. The public constructor creates and owns the native
 * object, then connects it to this instance so native code can reach reportNetStatus here, where a
 * subclass can override it. delete frees the native object at most once; finalize and
 * swigDirectorDisconnect both go through it. swigReleaseOwnership and swigTakeOwnership move
 * ownership between the two sides.
 */
package com.baidu.hi.hicore;

/**
 * Native callback for network detection: the native side reports each status line through
 * reportNetStatus.
 */
public class IHiCoreNetDetectCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * Wraps an existing native pointer; cMemoryOwn true makes delete free that object.
   */
  protected IHiCoreNetDetectCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IHiCoreNetDetectCallback obj) {
    // A null wrapper maps to address 0, so native calls receive a null pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and zeroing swigCPtr afterwards, so an explicit delete followed by finalize frees
   * the native object only once; later calls then pass address 0.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_IHiCoreNetDetectCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so delete only drops the pointer and never frees the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this, delete no longer frees the native object; false is passed to the native side.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    sessionJNI.IHiCoreNetDetectCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    sessionJNI.IHiCoreNetDetectCallback_change_ownership(this, swigCPtr, true);
  }

  public void reportNetStatus(String status) {
    // Passes this wrapper along with the pointer, so the native side knows which Java object the
    // call belongs to.
    sessionJNI.IHiCoreNetDetectCallback_reportNetStatus(swigCPtr, this, status);
  }

  public IHiCoreNetDetectCallback() {
    // this(...) must run first: it stores the new native pointer in swigCPtr, which
    // director_connect then links to this instance.
    this(sessionJNI.new_IHiCoreNetDetectCallback(), true);
    sessionJNI.IHiCoreNetDetectCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
}
