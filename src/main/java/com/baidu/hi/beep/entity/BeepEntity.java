package com.baidu.hi.beep.entity;

/**
 * What a page hands over after an identity check: the ticket, how the check was started and the
 * page to open afterwards.
 */
public class BeepEntity {
    private String tgt;
    private int startMode;
    private String extensionUrl;
    /** the confirmation code that a page hands over to be checked by the server */
    private String code;

    public String getTgt() {
        return tgt;
    }

    public void setTgt(String tgt) {
        this.tgt = tgt;
    }

    public int getStartMode() {
        return startMode;
    }

    public void setStartMode(int startMode) {
        this.startMode = startMode;
    }

    public String getExtensionUrl() {
        return extensionUrl;
    }

    public void setExtensionUrl(String extensionUrl) {
        this.extensionUrl = extensionUrl;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
