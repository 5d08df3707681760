/*
 * Mutable holder of the agent id, terminal, type and url of a message's app link, all strings and
 * null until set.
 */
package com.baidu.hi.eapp.entity.json;

/**
 * The app link a chat message carries.
 */
public class EappMsgUrlJsonEntity {
    /**
     * Kept as a String here, though other app code such as UpdateEappViewEvent uses a long
     * agentId.
     */
    private String agentid;
    private String terminal;
    private String type;
    private String url;

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
