package com.baidu.hi.task;

/**
 * 待办界面的 presenter 基类，构造时绑定它驱动的界面。
 *
 * @param <V> 界面
 */
public abstract class BasePresenter<V> {

    private final V view;

    protected BasePresenter(V view) {
        this.view = view;
    }

    protected V getView() {
        return view;
    }
}
