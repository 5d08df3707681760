/*
 * Fixed set of five login states, each pairing a name with a native integer 0 to 4, compared by
 * identity because the constructor is private. swigToEnum turns a native integer back into its
 * constant: it first tries the array slot at that index and falls back to a linear scan. A value
 * with no constant throws IllegalArgumentException rather than returning null.
 */
package com.baidu.hi.hicore;

/**
 * Login state of the native session, mapped to native integer values. Compare by identity or by swigValue().
 */
public final class LoginState_T {
  public final static LoginState_T LS_UNLOGIN = new LoginState_T("LS_UNLOGIN", 0);
  public final static LoginState_T LS_LOGGING = new LoginState_T("LS_LOGGING", 1);
  public final static LoginState_T LS_LOGGEDIN = new LoginState_T("LS_LOGGEDIN", 2);
  public final static LoginState_T LS_LOGOUTING = new LoginState_T("LS_LOGOUTING", 3);
  public final static LoginState_T LS_OFFLINE = new LoginState_T("LS_OFFLINE", 4);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static LoginState_T swigToEnum(int swigValue) {
    // Fast path for values equal to their array position, e.g. 2 reads swigValues[2], LS_LOGGEDIN;
    // 7 fails the bounds check, the scan finds nothing and the exception follows.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + LoginState_T.class + " with value " + swigValue);
  }

  private LoginState_T(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * Declared after the constants, so static initialization fills it with the objects already
   * built; listed in value order so the index fast path hits for every value.
   */
  private static LoginState_T[] swigValues = { LS_UNLOGIN, LS_LOGGING, LS_LOGGEDIN, LS_LOGOUTING, LS_OFFLINE };
  private static int swigNext = 0;
}
