/*
 * Carries one user record of the user search's answer; fastjson fills it through its setters when
 * it reads the items list of CorpuserSearchJsonEntity. No setter checks or converts its value, so
 * a key the answer leaves out keeps the Java default: 0 for the longs, null for the strings and
 * arrays.
 */
package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;

/**
 * 搜索联系人结果JSON数据
 *
 * One enterprise user found by the user search: the basic fields and the directory's contact
 * details.
 */
public class CorpuserItemsJsonEntity extends BaseEntity {
    /**
     * Kept apart from realname and nickname; nothing here copies one name into another, so each
     * may be null on its own.
     */
    private String name;
    private long imuid;
    private String nickname;
    private String memoname;
    private String picurl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

	public long getImuid() {
		return imuid;
	}

	public void setImuid(long imuid) {
		this.imuid = imuid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMemoname() {
		return memoname;
	}

	public void setMemoname(String memoname) {
		this.memoname = memoname;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

    private long corpId;
    private String realname;
    private String email;
    private String mobile;
    private String seatNumber;
    /** parts of the phone number, e.g. {"010", "1234"} */
    private String[] completeTelNumber;
    /** the departments, outermost first */
    private String[] dept;

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this entity.
     */
    public String[] getCompleteTelNumber() {
        return completeTelNumber;
    }

    public void setCompleteTelNumber(String[] completeTelNumber) {
        // Stores the caller's array reference, not a copy; later changes by the caller show
        // through getCompleteTelNumber.
        this.completeTelNumber = completeTelNumber;
    }

    /**
     * Returns the stored array itself; index 0 is the outermost department, and the array may be
     * null or empty.
     */
    public String[] getDept() {
        return dept;
    }

    public void setDept(String[] dept) {
        this.dept = dept;
    }
}
