package com.baidu.megapp.util;

/**
 * Calls a method by name through reflection.
 */
public class MethodInvoker {
}
