/*
 * Stores a configuration node in BaseTextItem's property map. Each key holds either a plain value,
 * read back as a string or a parsed number, or a NodeList of child nodes that addChild builds. The
 * getters tell the two kinds apart by whether the stored value is a NodeList.
 */
package com.baidu.hi.context;

import java.util.HashMap;
import java.util.Map;

/**
 * XML 解析得到的数据节点：属性以键值对保存，子元素按名字保存在 {@link NodeList} 里。
 */
public class DataBus extends BaseTextItem {

    public DataBus() {
        super();
    }

    /**
     * 存放一个字符串属性
     */
    public void putString(String key, String value) {
        putProperty(key, value);
    }

    /**
     * 取字符串属性；子节点列表或不存在的键返回 null
     */
    public String getString(String key) {
        Object value = getProperty(key);
        // A key that holds child nodes reads as absent here, so getInt and getLong on that key
        // throw the no-value exception.
        if (value == null || value instanceof NodeList) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * 取整数属性
     *
     * @throws DataBusException 键不存在或不是整数
     */
    public int getInt(String key) {
        String value = getString(key);
        if (value == null) {
            throw new DataBusException("no value for " + key);
        }
        try {
            // Whitespace around the digits is dropped, so " 42 " gives 42. Both "4.2" and
            // "3000000000" (past int's range) throw, with the NumberFormatException kept as the
            // cause.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new DataBusException("not an int: " + key + "=" + value, e);
        }
    }

    /**
     * 取长整数属性
     *
     * @throws DataBusException 键不存在或不是整数
     */
    public long getLong(String key) {
        String value = getString(key);
        if (value == null) {
            throw new DataBusException("no value for " + key);
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new DataBusException("not a long: " + key + "=" + value, e);
        }
    }

    /**
     * 在名为 name 的子节点列表末尾加入 child
     *
     * @return 加入的子节点
     */
    public DataBus addChild(String name, DataBus child) {
        NodeList list = getChildNodes(name);
        if (list == null) {
            list = new NodeList();
            // This branch also runs when the key holds a plain string, because getChildNodes
            // returns null for it. The string is then replaced by the new list.
            putProperty(name, list);
        }
        list.append(child);
        return child;
    }

    /**
     * 名为 name 的子节点列表，没有时返回 null
     */
    public NodeList getChildNodes(String name) {
        Object value = getProperty(name);
        return value instanceof NodeList ? (NodeList) value : null;
    }

    /**
     * 名为 name 的第一个子节点，没有时返回 null
     */
    public DataBus getFirstChild(String name) {
        NodeList list = getChildNodes(name);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.getAt(0);
    }

    /**
     * 拷贝本节点，子节点列表也一并拷贝
     */
    @Override
    public Object clone() {
        DataBus copy = new DataBus();
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) getProperty(null);
        Map<String, Object> copied = new HashMap<String, Object>(37, 0.75f);
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                // Only child lists are cloned. Other values are the same objects in both nodes.
                copied.put(entry.getKey(), value instanceof NodeList ? ((NodeList) value).clone() : value);
            }
        }
        copy.setData(copied);
        return copy;
    }
}
