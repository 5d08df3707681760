/*
 * Base presenter that registers itself on the application event bus in attach and unregisters in
 * detach, keeping the attached view for subclasses.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.HiApplication;

abstract class BaseReceiptPresenter <U extends BaseView> {
    private U view;

    public void attach(U view) {
        HiApplication.getInstance().registerBus(this);
        this.view = view;
    }

    public void detach(U view) {
        HiApplication.getInstance().unregisterBus(this);
    }

    U getView() {
        return view;
    }

}
