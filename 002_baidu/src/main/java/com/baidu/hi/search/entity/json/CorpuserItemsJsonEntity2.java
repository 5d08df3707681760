package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;

/**
 * 搜索联系人结果JSON数据
 *
 */
class CorpuserItemsJsonEntity2 extends BaseEntity {

    /**
     * This class is package-private and usable only inside this package.
     */
    private String name;
    /**
     * Primitive long, so an unset value reads as 0.
     */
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
}
