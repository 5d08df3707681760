/*
 * Holds one process-wide Otto Bus shared by every caller of get().
 */
package com.baidu.hi.bus;

import com.squareup.otto.Bus;

/**
 * otto消息总线
 */
public class OttoBus {

    private static final Bus BUS = new Bus();

    public static Bus get() {
        return BUS;
    }

    private OttoBus() {
    }
}
