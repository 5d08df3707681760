/*
 * Describes one meeting-room hit, read by fastjson as an element of MeetingsSearchJsonEntity's
 * items list; the fields are plain values with no checks.
 */
package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;

/**
 * One meeting room found by the meeting search.
 */
public class MeetingItemsJsonEntity extends BaseEntity {
    private long id;
    private String title;
    private String address;
    private String phone;
    /**
     * A string, unlike the numeric id, so it keeps whatever text the answer holds, leading zeros
     * included.
     */
    private String imid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImid() {
        return imid;
    }

    public void setImid(String imid) {
        this.imid = imid;
    }
}
