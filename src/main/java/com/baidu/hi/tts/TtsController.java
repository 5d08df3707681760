/*
 * Forwards text-to-speech commands to a plugin through a single shared controller. Each method
 * calls HiPluginImpl.startTTsPlugin with a command name ("init", "config", "speak", "cancel" or
 * "is_speaking"), an optional string argument and an optional InvokeCallback. Only init uses the
 * caller's Context; the other methods use HiApplication.context. Numeric result codes from the
 * plugin are turned into SpeechCallback events or a boolean.
 */
package com.baidu.hi.tts;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.utils.LogUtil;
import com.baidu.searchbox.plugin.api.InvokeCallback;

/**
 * tts朗读接口类
 */
public class TtsController {
    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed controller. The second null check inside the lock stops two threads that
     * both saw null from each creating one.
     */
    private static volatile TtsController instance;

    public static TtsController getInstance() {
        if (instance == null) {
            synchronized (TtsController.class) {
                if (instance == null) {
                    instance = new TtsController();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化插件tts插件
     */
    public void init(Context context) {
        HiPluginImpl.getInstance().startTTsPlugin(context, "init", null, null);
    }

    /**
     * 配置朗读配置
     */
    public void config(String config) {
        HiPluginImpl.getInstance().startTTsPlugin(HiApplication.context, "config", config, null);
    }

    /**
     * 配置朗读配置
     */
    public void configure(TTsConfig config) {
        // Fastjson writes the config's public fields into a JSON object keyed gender and ringer,
        // then passes it through the string-based config command.
        this.config(JSON.toJSONString(config));
    }

    /**
     * 执行插件的朗读命令
     */
    public void speak(String text) {
        // Null or empty text is logged and dropped, so the plugin never receives an empty speak
        // command.
        if (TextUtils.isEmpty(text)) {
            LogUtil.e("ASR_DEBUG::TTSCore", "1.speaker can not is null.");
            return;
        }
        HiPluginImpl.getInstance().startTTsPlugin(HiApplication.context, "speak", text, null);
    }

    /**
     * 执行插件的朗读命令
     */
    public void speakWithCallback(String text, final SpeechCallback callback) {
        if (TextUtils.isEmpty(text)) {
            LogUtil.e("ASR_DEBUG::TTSCore", "1.speaker can not is null.");
            return;
        }
        HiPluginImpl.getInstance().startTTsPlugin(HiApplication.context, "speak",
                text, callback == null ? null : new InvokeCallback() {
            @Override
            public void onResult(int i, String s) {
                // Code 10002 calls start. Code 10003 calls finish, with success true only when the
                // string is exactly "1", so null or "0" give false. Any other code is ignored.
                switch (i) {
                    case 10002:
                        callback.start();
                        break;
                    case 10003:
                        callback.finish("1".equals(s));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 关闭朗读
     */
    public void cancel() {
        HiPluginImpl.getInstance().startTTsPlugin(HiApplication.context, "cancel", null, null);
    }

    /**
     * 是否处于朗读状态
     */
    public boolean isSpeaking() {

        // The one-element array lets the anonymous callback store a value that this method reads
        // once startTTsPlugin returns. The result stays false unless a 10001 result reporting "1"
        // arrives before then.
        final boolean[] isSpeakSync = {false};
        HiPluginImpl.getInstance().startTTsPlugin(HiApplication.context, "is_speaking", null,
                new InvokeCallback() {
                    @Override
                    public void onResult(int i, String s) {
                        if (i == 10001) {
                            isSpeakSync[0] = "1".equals(s);
                        }
                    }
                });
        return isSpeakSync[0];
    }

}
