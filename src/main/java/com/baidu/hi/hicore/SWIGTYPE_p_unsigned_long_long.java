/*
 * Opaque, non-owning holder of a handle with no delete. The second constructor argument is not
 * stored, and the default constructor gives handle 0.
 */
package com.baidu.hi.hicore;

public class SWIGTYPE_p_unsigned_long_long {
  private transient long swigCPtr;

  protected SWIGTYPE_p_unsigned_long_long(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_unsigned_long_long() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_unsigned_long_long obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
