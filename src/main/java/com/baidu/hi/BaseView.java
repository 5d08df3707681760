package com.baidu.hi;

/**
 * A view that a {@link BasePresenter} drives.
 */
public interface BaseView {
}
