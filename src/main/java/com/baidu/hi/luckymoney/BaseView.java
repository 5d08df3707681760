/*
 * Minimal screen contract for presenters: toast messages and loading indicator control.
 */
package com.baidu.hi.luckymoney;

/**
 * base view
 */

interface BaseView {

    void showToast(String error);

    void showLoading();

    void showLoading(boolean states);

    void hideLoading();
}
