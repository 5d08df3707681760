/*
 * After printing one line, init runs the subclass hooks configure and then onConfigureFinished,
 * always in that order.
 */
package com.baidu.bpit.android.servicelocator;

public abstract class AbsComponentFactory {

    protected abstract void configure();

    public void init() {
        System.out.println("init ServiceLocator");
        configure();
        onConfigureFinished();
    }

    protected abstract void onConfigureFinished();

}
