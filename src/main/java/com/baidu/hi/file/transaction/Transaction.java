/*
 * A runnable unit of work with a name, cancellation and release.
 */
package com.baidu.hi.file.transaction;

/**
 * Transaction接口
 */
public interface Transaction extends Runnable {

    String getName();

    void cancel() throws Exception;

    void release();
}
