/*
 * Holds a map of ID allocation results keyed by string and returns the PhoneUser for a given key.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.PhoneUser;

import java.util.Map;

public class IdAllocResult extends ConferenceBaseState {

    private Map<String, PhoneUser> idAllocs;

    /**
     * 获取分配结果
     * @param key 分配的key
     * @return 分配结果，没有则为 null
     */
    public PhoneUser getIdAlloc(final String key) {
        // If no map has been set, this returns null without logging; if the map lacks the key, the
        // key is logged as an error and null is returned as well.
        if (idAllocs != null) {
            if (idAllocs.get(key) == null) {
                LogUtil.voipError("QueryIdAllocResponse", key);
            } else {
                return idAllocs.get(key);
            }
        }
        return null;
    }

    /**
     * 设置idAllocs
     * @param allocs 分配
     */
    public void setIdAllocs(final Map<String, PhoneUser> allocs) {
        this.idAllocs = allocs;
    }
}
