package com.baidu.hi.hicore;

/**
 * Constants of the native session module. The module exports none that the app reads.
 */
public interface sessionConstants {
}
