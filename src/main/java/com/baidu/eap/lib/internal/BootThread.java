/*
 * Runs the session manager's start step on a separate thread named BootLoader. It asks the factory
 * for the manager when the thread runs, not when the thread is built.
 */
package com.baidu.eap.lib.internal;

public class BootThread extends Thread {
    private final EapComponentFactory factory;

    public BootThread(EapComponentFactory factory) {
        super("BootLoader");
        this.factory = factory;
    }

    @Override
    public void run() {
        // start()声明在BaseSessionManager中，所以这里强制转成BaseSessionManager
        ((BaseSessionManager)factory.getSessionManager()).start();
    }
}
