package com.baidu.megapp.sentinel;

/**
 * Holds a shared marker object.
 */
public class Sentinel {

    public static final Object placeholder = new Object();

}
