package com.baidu.hi.task.views;

/**
 * 显示待办更新结果的界面。
 */
public interface TaskUpdateView {

    /**
     * @param step    完成的步骤
     * @param success 是否成功
     * @param message 失败时的说明
     */
    void onUpdateResult(String step, boolean success, String message);
}
