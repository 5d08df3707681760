/*
 * Single callback reporting a change of call mode as an int.
 */
package com.baidu.hi.voice.interactor;

interface ModeListener {
    /**
     * 通话模式
     */
    void onModeChanged(int modeType);
}
