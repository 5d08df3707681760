package com.baidu.hi.voice.presenter;

import com.baidu.hi.voice.view.BaseView;

/**
 * 简单界面的Presenter
 */
public class SimplePresenter extends BasePresenter<SimplePresenter.SimpleView> {

    /**
     * 简单界面的View
     */
    public interface SimpleView extends BaseView {

    }
}
