/*
 * Four argument-less gesture operations that a presenter can trigger on the beep service.
 */
package com.baidu.hi.beep.presenter;

public interface BeepGestureActions {

    void checkGestureExist();

    void modifyBeepGesture();

    void wipeBeepData();

    void unRegBeepServer();
}
