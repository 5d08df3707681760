package com.baidu.hi.ui.main;

public interface DebugConfigAlarmView {

    /**
     * 展示测试配置提醒snackhbar
     */
    void showDebugSetConfigAlarm();
}
