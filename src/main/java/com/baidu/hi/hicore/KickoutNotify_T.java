/*
 * Proxy for a native kickout notification struct. Each getter and setter reads or writes one field
 * of the struct at swigCPtr, so the values live only in native memory. The public constructor
 * allocates a struct that this wrapper owns, and delete() or finalize() frees it once.
 */
package com.baidu.hi.hicore;

public class KickoutNotify_T {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected KickoutNotify_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(KickoutNotify_T obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Clearing the flag before the free and zeroing the address after it make repeat calls do
   * nothing; accessors called after delete() pass address 0.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_KickoutNotify_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setMethod(String value) {
    sessionJNI.KickoutNotify_T_method_set(swigCPtr, this, value);
  }

  public String getMethod() {
    return sessionJNI.KickoutNotify_T_method_get(swigCPtr, this);
  }

  public void setReason(String value) {
    sessionJNI.KickoutNotify_T_reason_set(swigCPtr, this, value);
  }

  public String getReason() {
    return sessionJNI.KickoutNotify_T_reason_get(swigCPtr, this);
  }

  public void setFrom_plat(String value) {
    sessionJNI.KickoutNotify_T_from_plat_set(swigCPtr, this, value);
  }

  public String getFrom_plat() {
    return sessionJNI.KickoutNotify_T_from_plat_get(swigCPtr, this);
  }

  public void setClear_acc(String value) {
    sessionJNI.KickoutNotify_T_clear_acc_set(swigCPtr, this, value);
  }

  public String getClear_acc() {
    return sessionJNI.KickoutNotify_T_clear_acc_get(swigCPtr, this);
  }

  public void setLogid(long value) {
    sessionJNI.KickoutNotify_T_logid_set(swigCPtr, this, value);
  }

  public long getLogid() {
    return sessionJNI.KickoutNotify_T_logid_get(swigCPtr, this);
  }

  /**
   * Allocates a fresh native struct and marks it owned, unlike the protected constructor, which
   * can also wrap borrowed memory.
   */
  public KickoutNotify_T() {
    this(sessionJNI.new_KickoutNotify_T(), true);
  }
}
