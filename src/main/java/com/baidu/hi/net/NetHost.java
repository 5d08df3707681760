package com.baidu.hi.net;

/**
 * Callbacks CommandTimeoutManager needs: logging, posting receiver callbacks and noting each
 * handled timeout.
 */
interface NetHost {

    void logInfo(String message);

    void logTimeoutError(String message, Exception ex);

    void post(Runnable runnable);

    void onTimeoutHandled();

}
