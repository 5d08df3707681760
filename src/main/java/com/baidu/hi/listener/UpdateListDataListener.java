package com.baidu.hi.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 更新列表数据的监听。
 *
 * @param <T> 具体的数据类型
 */
public abstract class UpdateListDataListener<T> {
    /**
     * 数据请求类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadType {
    }

    /**
     * 刷新数据。
     */
    public abstract void notifyDataChanged();

    /**
     * 数据加载完成，提供给倾听者。
     */
    public abstract void updateListData(List<T> data);

    /**
     * 加载指定页的数据
     */
    public abstract List<T> loadListData(int page);

    /**
     * 是否还有更多数据。
     */
    public abstract boolean isListDataEmpty();
}
