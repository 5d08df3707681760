package com.baidu.hi.logic;

/**
 * The configuration that a web app registers (its agent id and company id) before it uses the
 * app's services. Both are kept where the readers look: HttpFileDownloadLogic's app id and current
 * folder (read by the file bridge, PicUploadLogic and ActiveCenterLogic).
 */
public class ConfigManager {

    private static volatile ConfigManager instance;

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
        HttpFileDownloadLogic.getInstance().setAppId(appAgentId);
    }

    public String getAppAgentId() {
        return HttpFileDownloadLogic.getInstance().getAppId();
    }

    /**
     * Set after the agent id (DefaultModule.config); the stored downloads are then read again, so
     * the page sees the files of the app it registered.
     */
    public void setCorporateId(String corporateId) {
        HttpFileDownloadLogic.getInstance().setCurrentFolder(corporateId);
        HttpFileDownloadLogic.getInstance().reloadFilesFromDb();
    }

    public String getCorporateId() {
        return HttpFileDownloadLogic.getInstance().getCurrentFolder();
    }
}
