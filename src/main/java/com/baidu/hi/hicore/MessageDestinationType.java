/*
 * Type-safe enumeration of message destination kinds, each constant carrying a name and an int
 * code. swigToEnum maps a code back to its constant, and swigValue() gives the code. The codes are
 * 0 to 3 and 10, and Destination_ILLEGAL takes the next free code, 11.
 */
package com.baidu.hi.hicore;

public final class MessageDestinationType {
  public final static MessageDestinationType Destination_DEFAULT = new MessageDestinationType("Destination_DEFAULT", 0);
  public final static MessageDestinationType Destination_PUBLIC_ACCOUNT = new MessageDestinationType("Destination_PUBLIC_ACCOUNT", 1);
  public final static MessageDestinationType Destination_BATCH_DEFAULT = new MessageDestinationType("Destination_BATCH_DEFAULT", 2);
  public final static MessageDestinationType Destination_LOGOUT = new MessageDestinationType("Destination_LOGOUT", 3);
  public final static MessageDestinationType Destination_USER_KEY = new MessageDestinationType("Destination_USER_KEY", 10);
  public final static MessageDestinationType Destination_ILLEGAL = new MessageDestinationType("Destination_ILLEGAL");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MessageDestinationType swigToEnum(int swigValue) {
    // The fast path works when a code equals its array index, which holds for 0 to 3. For 10 the
    // index is out of range, and for 4 the slot holds code 10, so both fall through to the scan.
    // There 10 is found and 4 finds no match and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MessageDestinationType.class + " with value " + swigValue);
  }

  /**
   * Takes the running counter, which USER_KEY left at 11.
   */
  private MessageDestinationType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MessageDestinationType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MessageDestinationType(String swigName, MessageDestinationType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static MessageDestinationType[] swigValues = { Destination_DEFAULT, Destination_PUBLIC_ACCOUNT, Destination_BATCH_DEFAULT, Destination_LOGOUT, Destination_USER_KEY, Destination_ILLEGAL };
  /**
   * Its 0 initializer runs after the constants are built, so it only resets the counter once they
   * already have their codes.
   */
  private static int swigNext = 0;
}
