/*
 * Lets file-chooser fragments be told to redraw through one refresh call.
 */
package com.baidu.hi.file.fragment;

/**
 * 支持刷新的Fragment
 */
public interface Refreshable {

    void refresh();
}
