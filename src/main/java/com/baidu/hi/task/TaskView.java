package com.baidu.hi.task;

/**
 *
 * 任务流View的基类。
 */
public interface TaskView {

}
