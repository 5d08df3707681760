package com.baidu.hi.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 以键值对保存属性的数据项基类
 */
abstract class BaseTextItem implements Serializable, Cloneable {


	/**
	 * Null installs a fresh empty map. A non-null map is stored as given, so later changes by the
	 * caller show through.
	 */
	public void setData(Map<String, Object> m) {
		if (m == null) {
			data = new HashMap<String, Object>(37, 0.75f);
		} else {
			data = m;
		}
	}

	/**
	 * 用于读取所有键值
	 *
	 * @return Set<Map.Entry<String, Object>>
     */
	public Set<Map.Entry<String, Object>> entrySet() {
		return this.data.entrySet();
	}

	/**
	 * 判断Map是否为空
	 *
	 * @return boolean
     */
	public boolean isEmpty() {
		return (null == data || data.isEmpty());
	}

	/**
	 * 取一个属性，key为null时返回整个Map
	 *
	 * @param key String
	 * @return Object
     */
	public Object getProperty(String key) {
		// A null key returns the backing map itself, not a copy.
		if (null == key) {
			return data;
		}
		return data.get(key);
	}

	/**
	 * 存放一个属性
	 *
	 * @param key String
	 * @param value Object
	 * @return Object
     */
	public Object putProperty(String key, Object value) {
		return data.put(key, value);
	}


	BaseTextItem() {
		data = new HashMap<String, Object>(37, (float)0.75);
	}

	/**
	 * 数据
	 */
	private Map<String, Object> data = null;
}
