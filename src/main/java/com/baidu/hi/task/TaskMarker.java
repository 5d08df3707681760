package com.baidu.hi.task;

/**
 * 任务流调用时的标号。
 */
public interface TaskMarker {

}
