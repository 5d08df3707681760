/*
 * Builds a group-finish system message from the base response's gid, imid, baiduid and base
 * message id, all at construction.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;

import com.baidu.hi.entity.SysMessage;

public class GroupFinishResponse extends BaseResponse {
	private final long gid;
	private final long imid;
	private final String baiduId;
	private final long baseMsgId;
	private final SysMessage sysMessage;

	public GroupFinishResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		gid = response.getLong("gid");
		imid = response.getLong("imid");
		baiduId = response.getString("baiduid");
		baseMsgId = response.getLong("s_basemsgid");
		sysMessage = new SysMessage();
		sysMessage.setVerType(2);
		sysMessage.setReqType(10003);
		sysMessage.setBaseMsgId(baseMsgId);
		// Message time is the base message id shifted right by 20 bits, e.g. 3145728 >> 20 gives
		// "3".
		sysMessage.setMsgTime((baseMsgId >> 20) + "");
		sysMessage.setToAccount(gid+"");
		sysMessage.setFinisherUid(imid);
		// fromAccount is left untouched when baiduid is null or empty.
		if(!TextUtils.isEmpty(baiduId)){
			sysMessage.setFromAccount(baiduId);
		}
	}

	public long getGid() {
		return gid;
	}

	public long getImid() {
		return imid;
	}

	public String getBaiduId() {
		return baiduId;
	}
}
