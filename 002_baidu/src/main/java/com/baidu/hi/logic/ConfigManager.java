package com.baidu.hi.logic;

/**
 * The configuration that a web app registers (its agent id and company id) before it uses the
 * app's services.
 */
public class ConfigManager {

    private static volatile ConfigManager instance;

    private volatile String appAgentId;
    private volatile String corporateId;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public void setAppAgentId(String appAgentId) {
        this.appAgentId = appAgentId;
    }

    public String getAppAgentId() {
        return appAgentId;
    }

    public void setCorporateId(String corporateId) {
        this.corporateId = corporateId;
    }

    public String getCorporateId() {
        return corporateId;
    }
}
