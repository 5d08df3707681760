/*
 * Holds the one view a presenter drives. detachView runs the onDetachView hook before clearing the
 * view, so the hook can still read getView.
 */
package com.baidu.hi.voice.presenter;

import com.baidu.hi.voice.view.BaseView;

/**
 * Presenter基类
 */
public abstract class BasePresenter<U extends BaseView> {

    private U view;

    public void setView(U view) {
        this.view = view;
    }

    public final void detachView(U view) {
        onDetachView(view);
        this.view = null;
    }

    /**
     * Does nothing here. Subclasses override it to unregister their listeners when the view goes
     * away.
     */
    void onDetachView(U view) {
    }

    public U getView() {
        return view;
    }
}
