/*
 * Sends the share of an uploaded file to its target through /user/set/share on
 * Constant.FILE_SHARE_BASE_URL. The constructor copies the target id, file id, name and size out
 * of the FShareFile and derives the wire category from its targetType. It then calls buildParams
 * to put them in a JSON POST body, with expire fixed at 0.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户分享：完成上传之后发送分享
 * 功能:按照服务端逻辑参数类型传输数据
 *
 */
public class UserSetShareLoader extends FileShareLoader {

    /**
     * 文件接受者
     */
    private final long receiverId;

	/**
	 * 文件名
	 */
	private final String fileName;

	/**
	 * 文件大小（分片文件的总大小）
	 */
	private final long fileSize;

	/**
	 * 分享类型（目标类型为1时为0，否则为2）
	 */
	private final int category;
	
	/**
	 * 文件id
	 */
	private final String fid;

	/**
	 * 过期时间，固定为0
	 */
	private final long expire;

	/**
	 * 构造方法:设置默认参数
	 * @param fShareFile 要分享的文件
	 */
	public UserSetShareLoader(FShareFile fShareFile) {
		this.relativeUrl = "/user/set/share";
		this.baseUrl = Constant.FILE_SHARE_BASE_URL;
		this.receiverId = fShareFile.targetId;
		// targetType 1 maps to category 0, and every other type, including 7, maps to 2. For
		// example, targetType 7 with targetId 42 sends receiver 42 and category 2, and also adds
		// 42 as the x-xplat-account-id form field below.
		if(fShareFile.targetType == 1 ){
			this.category = 0;
		}else{
			this.category = 2;
		}
		this.fid = fShareFile.fileId;
		this.fileName = fShareFile.fileName;
		this.fileSize = fShareFile.fileSize;
		this.expire = 0;
		this.setMethod(FSHARE_METHOD_TYPE.POST);
		buildParams();
		if(fShareFile.targetType == 7){
        	addFormField("x-xplat-account-id", fShareFile.targetId);
        }
	}

	public boolean buildParams() {
		boolean result = false;
		JSONObject json = new JSONObject();
		try {
			json.put("receiver", receiverId);
			json.put("category", category);
			json.put("fid", fid);
			json.put("fname", fileName);
			json.put("fsz", fileSize);
			json.put("expire", expire);
			setParams(json.toString());
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String getOperationName() {
		return "UserSetShareLoader";
	}
	
	public String toString(){
		return "UserSetShareLoader "
				+ "[fileName=" + fileName
				+ ", fileSize=" + fileSize
				+ ", category=" + category
				+ ", expire=" + expire
				+ ", baseUrl=" + baseUrl
				+ ", relativeUrl=" + relativeUrl
				+ ", method=" + method
				+ ", params=" + params
				+ "]";
	}

}
