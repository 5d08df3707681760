package com.baidu.hi.common.msgprocessor;

/**
 * Result of a transfer processor's run. Processors report their outcome through their callbacks
 * and return none.
 */
public class ProcessResult {
}
