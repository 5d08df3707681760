package com.baidu.hi.hpOfficeScreen.presenter;

/**
 * 监听录屏状态
 *
 */
public interface ScreenView {

    /**
     * 设置录屏状态
     *
     * @param isRecoding boolean
     */
    void setRecording(boolean isRecoding);

    /**
     * 更新录屏时间
     *
     * @param text 字符串
     */
    void updateTime(String text);

    /**
     * 获取连接WiFi的ip地址
     * @return ip
     */
    String getServiceIp();

    /**
     * 存在ItHelp帮助人员时回调
     */
    void onHelpAvailable();

}
