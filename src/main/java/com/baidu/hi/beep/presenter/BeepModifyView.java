package com.baidu.hi.beep.presenter;

/**
 * The screen that shows or hides the entry to change the gesture.
 */
public interface BeepModifyView {

    void showBeepModify();

    void hintBeepModify();
}
