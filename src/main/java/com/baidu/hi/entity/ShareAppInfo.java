/*
 * Parses a share-app JSON response into one ShareAppInfo, copying only the fields that are present
 * and recording an error code. parseShareInfo never returns null: empty input, a non-object value,
 * or a missing error_code all give code 200. appId and expireTime are not read from the JSON and
 * are only set through their setters.
 */
package com.baidu.hi.entity;

import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareAppInfo {

	private long appId;

	private String json;

	private String apiKey;

	private String appName; // "第三方应用名",

	private String logoUrl; // "应用logo地址"

	private String pkgName; // "应用包名(端上)",

	private String keyHashes; // "keyhash(端上)",

	private String errorMsg; // "错误信息",

	private int errorCode; // "错误码"

	private long expireTime;// 过期时间

	@NonNull
	public static ShareAppInfo parseShareInfo(String content) {
		ShareAppInfo value = new ShareAppInfo();
		
		if (content == null || content.length() == 0) {
			value.errorCode = 200;
			return value;
		}
		
		// The raw text is kept even if parsing fails below.
		value.json = content;
		JSONTokener jsonTokener = new JSONTokener(content);
		try {			
			Object nextValue = jsonTokener.nextValue();
            if (!(nextValue instanceof JSONObject)) {
            	value.errorCode = 200;
            	return value;
            }
			JSONObject jsonObject = (JSONObject) nextValue;

			// A response without error_code is given 200, the same code used above for empty or
			// non-object input.
			if (!jsonObject.has("error_code")) {
				value.errorCode = 200;
			} else {
				value.errorCode = jsonObject.getInt("error_code");
			}

			if (jsonObject.has("error_msg")) {
                value.errorMsg = jsonObject.getString("error_msg");
            }

			if (jsonObject.has("app_name")) {
                value.appName = jsonObject.getString("app_name");
            }

			if (jsonObject.has("app_logo")) {
				String logo = jsonObject.getString("app_logo");
				// A blank or invalid logo is appended to a fixed store prefix. Example: "abc.png"
				// fails the URL check and becomes the prefix followed by abc.png.
				if (!StringUtil.isNotBlank(logo) || !URLUtil.isValidUrl(logo)) {
					String prefix = "http://apps.static.example/store/static/kvt/";
					String suffix = logo == null ? "" : logo;
					logo = prefix + suffix;
				}
				value.logoUrl = logo;
			}

			if (jsonObject.has("pkgname")) {
				value.pkgName = jsonObject.getString("pkgname");
            }

			if (jsonObject.has("key_hashes")) {
				value.keyHashes = jsonObject.getString("key_hashes");
            }

			if (jsonObject.has("api_key")) {
				value.apiKey = jsonObject.getString("api_key");
            }
		} catch (JSONException e) {
			// Fields parsed before the error are kept. Example: malformed text such as "{bad"
			// throws inside nextValue, so errorCode stays at its default of 0 instead of 200.
			e.printStackTrace();
			LogUtil.e("ShareAppInfo", e.getMessage());
		}
		return value;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getJson() {
		return json;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getAppName() {
		return appName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getKeyHashes() {
		return keyHashes;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

}
