package com.baidu.hi.entity;

/**
 * 基础的用户信息包装类,用于封装用户的基础信息: title&id&subtitle&status
 */
public abstract class AbstractUserItem {
    /**
     * 获取主标题
     *
     * @return 主标题
     */
    public abstract String getTitle();

    /**
     * 获取副标题
     *
     * @return 副标题
     */
    public abstract String getSubtitle();

    /**
     * 获取用户imid
     *
     * @return 用户的imid
     */
    public abstract long getImid();

    /**
     * 获取用户 联系人状态
     *
     * @return 用户的联系人状态
     */
    public abstract int getStatus();
}
