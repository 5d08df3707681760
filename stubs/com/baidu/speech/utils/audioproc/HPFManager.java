// Stand-in for com.baidu.speech.utils.audioproc.HPFManager of the speech SDK, the native high-pass
// filter of microphone audio. No native filter here: it only keeps whether the filter is enabled
// and initialised.
package com.baidu.speech.utils.audioproc;

public class HPFManager {

    private static final HPFManager INSTANCE = new HPFManager();

    private volatile boolean enableHpf;
    private volatile boolean initialised;

    public static HPFManager getInstance() {
        return INSTANCE;
    }

    public void setEnableHpf(boolean enable) {
        enableHpf = enable;
    }

    public void init() {
        initialised = enableHpf;
    }

    public void free() {
        initialised = false;
    }
}
