package com.baidu.hi.receipt;

/**
 * View的基类
 */
interface BaseView {
}
