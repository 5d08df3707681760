/*
 * Holds the process's one configuration tree in an eagerly built singleton. The volatile field
 * lets a tree set on one thread be read on others, and getDataBus never returns null.
 */
package com.baidu.hi.context;

/**
 * 进程内共享的运行上下文，保存服务器下发的配置树。
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();

    private volatile DataBus dataBus = new DataBus();

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    /**
     * 当前配置树；从未设置时是一个空节点
     */
    public DataBus getDataBus() {
        return dataBus;
    }

    /**
     * 替换配置树；null 换成空节点
     */
    public void setDataBus(DataBus dataBus) {
        this.dataBus = dataBus == null ? new DataBus() : dataBus;
    }
}
