/*
 * Ties a presenter to one view: attach registers it on the application bus and keeps the view, and
 * detach unregisters it (once attach has run) and drops the view.
 */
package com.baidu.hi;

/**
 * 显示层逻辑基类，负责注册 Otto Bus。
 */
public abstract class BasePresenter<U extends BaseView> {
    private boolean ready;
    private U owner;
    public void attach(U view) {
        HiApplication.getInstance().registerBus(this);
        ready = true;
        owner = view;
    }
    public void detach() {
        if (ready) {
            HiApplication.getInstance().unregisterBus(this);
        }
        owner = null;
    }

    protected U getOwner() {
        return owner;
    }
}
