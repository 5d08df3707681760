package com.baidu.hi.logic;

import com.baidu.hi.database.SettingDbUtil;
import com.baidu.hi.entity.NotifySettings;

/**
 * The user's switches as the device holds them, read from the setting table of the signed-in
 * user's database.
 */
public class ConfigLogic {

    private static volatile ConfigLogic instance;

    private ConfigLogic() {
    }

    public static ConfigLogic getInstance() {
        if (instance == null) {
            synchronized (ConfigLogic.class) {
                if (instance == null) {
                    instance = new ConfigLogic();
                }
            }
        }
        return instance;
    }

    /**
     * The switches as they are stored now; all off when no setting row can be read.
     */
    public Config getConfig() {
        Config config = new Config();
        NotifySettings settings = SettingDbUtil.getInstance().getSetting();
        if (settings != null) {
            // The use_group_assistant column (written by SettingDbUtil.setGroupAssistant once the
            // server has taken the switch) is read back into NotifySettings.vibrateOnly.
            config.groupAssistantEnabled = settings.vibrateOnly;
        }
        return config;
    }

    public static class Config {
        /** whether groups go through the group assistant */
        public boolean groupAssistantEnabled;
    }
}
