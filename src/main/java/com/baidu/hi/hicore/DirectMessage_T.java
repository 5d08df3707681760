package com.baidu.hi.hicore;

/**
 * Handle over a native direct message: a byte buffer and its length. Field values live in native
 * memory and every accessor goes through sessionJNI.
 */
public class DirectMessage_T {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DirectMessage_T(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DirectMessage_T obj) {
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
        sessionJNI.delete_DirectMessage_T(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setBuf(byte[] value) {
    sessionJNI.DirectMessage_T_buf_set(swigCPtr, this, value);
  }

  public byte[] getBuf() {
    return sessionJNI.DirectMessage_T_buf_get(swigCPtr, this);
  }

  public void setUlen(long value) {
    sessionJNI.DirectMessage_T_ulen_set(swigCPtr, this, value);
  }

  public long getUlen() {
    return sessionJNI.DirectMessage_T_ulen_get(swigCPtr, this);
  }

  public DirectMessage_T() {
    this(sessionJNI.new_DirectMessage_T(), true);
  }
}
