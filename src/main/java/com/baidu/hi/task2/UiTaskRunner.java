/*
 * Single-method contract for executing a Runnable; how and where it runs is left to
 * implementations.
 */
package com.baidu.hi.task2;

public interface UiTaskRunner {
    void execute(final Runnable runnable);
}
