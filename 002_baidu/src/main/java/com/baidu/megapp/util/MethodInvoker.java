package com.baidu.megapp.util;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class MethodInvoker {
}
