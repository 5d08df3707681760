/*
 * Two network states, NW_CONNECTED with native value 0 and NW_DISCONNECTED with 1, each carrying
 * its name for toString. swigToEnum maps a native integer back to its constant by array index,
 * then by scan, and throws IllegalArgumentException for anything else.
 */
package com.baidu.hi.hicore;

/**
 * Network change reported to the native session.
 */
public final class NetworkChange_T {
  public final static NetworkChange_T NW_CONNECTED = new NetworkChange_T("NW_CONNECTED", 0);
  public final static NetworkChange_T NW_DISCONNECTED = new NetworkChange_T("NW_DISCONNECTED", 1);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static NetworkChange_T swigToEnum(int swigValue) {
    // For example 1 returns swigValues[1], NW_DISCONNECTED; -1 skips the fast path, matches
    // nothing in the scan and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + NetworkChange_T.class + " with value " + swigValue);
  }

  private NetworkChange_T(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * Must stay after the constants and in value order for the index lookup above.
   */
  private static NetworkChange_T[] swigValues = { NW_CONNECTED, NW_DISCONNECTED };
  private static int swigNext = 0;
}
