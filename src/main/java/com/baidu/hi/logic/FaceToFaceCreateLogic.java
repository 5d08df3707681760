/*
 * Drives the face-to-face group flow over HTTP. fetchCode gets a numeric invitation code, and
 * createTempGroup opens a temporary group for that code. getTempGroupMembers and quitTempGroup
 * read or leave that group by its tmpGroupId, and joinGroup turns it into a real group or topic.
 * Every request runs asynchronously through the shared HttpClientManager with the same header
 * array. Each callback reads the JSON "status" field and reports only by posting a UIEvent, so
 * callers learn results from events, not return values. The tmpGroupId carried by the
 * createTempGroup success event is what the member, quit and join calls take.
 */
package com.baidu.hi.logic;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.F2FMembersEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class FaceToFaceCreateLogic {
	private static final String TAG = "FaceToFaceCreateLogic";

	/**
	 * 请求邀请码
	 */
	private final static String codeUrl = Constant.WEB_BASE_URL + "/f2f-group/code";

	/**
	 * 创建临时群 请求
	 */
	private final static String tmpGroupUrl = Constant.WEB_BASE_URL + "/f2f-group/tmp-group";

	/**
	 * 临时群群成员获取
	 */
	private final static String tmpGroupMembersUrl = Constant.WEB_BASE_URL + "/f2f-group/tmp-group/{tmpGroupId}/members";

	/**
	 * 退出临时群
	 */
	private final static String quitTmpGroupUrl = Constant.WEB_BASE_URL + "/f2f-group/tmp-group/{tmpGroupId}/members";

	/**
	 * 加群 请求
	 */
	private final static String joinGroupUrl = Constant.WEB_BASE_URL + "/f2f-group/group";

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built object to
	 * other threads.
	 */
	private volatile static FaceToFaceCreateLogic instance = null;

	/**
	 * Sent as the only header on every request: "baiduhi_android/" followed by the version
	 * ClientInfoHelper reports for the application context, then an opening parenthesis.
	 */
	final HttpHeader userAgentHeader = new HttpHeader("User-Agent", "baiduhi_android/"
			+ ClientInfoHelper.getAppVersion(HiApplication.context) + "(");
	final HttpHeader[] requestHeaders = {userAgentHeader};

	/**
	 * Static, so the value last passed to createTempGroup is shared by every caller.
	 */
	static String code;

	/**
	 * Returns the single lazily created instance; the second null check inside the lock stops two
	 * threads that both saw null from each constructing one.
	 */
	public static FaceToFaceCreateLogic getInstance() {
		if (instance == null) {
			synchronized (FaceToFaceCreateLogic.class) {
				if (instance == null) {
					instance = new FaceToFaceCreateLogic();
				}
			}
		}
		return instance;
	}

	/**
	 * 请求邀请码
	 */
	public void fetchCode() {
		HttpClientManager.getInstance().getAsync(codeUrl, null, requestHeaders, new HttpCallback() {
			@Override
			public void receive(String responseMessage) {
				LogUtil.d(TAG, "getCode response: " + responseMessage);
				JSONObject obj = JSONObject.parseObject(responseMessage);
				// Only the "status" field picks the event here; transport failures go to fail
				// below, which reuses the default event.
				switch (obj.getIntValue("status")) {
					case 200: //成功
						String codeStr = "";
						// The code is left-padded to four digits: 7 becomes "0007", 42 becomes
						// "0042", 123 becomes "0123". Zero, negatives and values of 1000 or more
						// fall to the last branch unchanged, so 0 yields "0" and 12345 yields
						// "12345".
						int codeInt = obj.getJSONObject("result").getIntValue("code");
						//不足四位的邀请码前面补0
						if (codeInt > 0 && codeInt < 10) {
							codeStr = "000" + codeInt;
						} else if (codeInt >= 10 && codeInt < 100) {
							codeStr = "00" + codeInt;
						} else if (codeInt >= 100 && codeInt < 1000) {
							codeStr = "0" + codeInt;
						} else {
							codeStr = String.valueOf(codeInt);
						}
						// Posts the padded string, which is the form createTempGroup accepts back
						// as codeStr.
						UIEvent.getInstance().sendWithString(262168, codeStr);
						break;
					case 400:
						UIEvent.getInstance().send(16416);
						break;
					case 503:
						UIEvent.getInstance().send(16409);
						break;
					default:
						UIEvent.getInstance().send(16417);
						break;
				}
			}

			@Override
			public void fail(int errorCode, String responseMessage) {
				LogUtil.e(TAG, "getCode fail code --> " + errorCode);
				UIEvent.getInstance().send(16417);
			}
		});
	}

	/**
	 * 请求创建临时群
	 * @param codeStr 邀请码
	 */
	public void createTempGroup(final String codeStr) {
		code = codeStr;
		// head is the current user's avatar value; everything from the first dot on is cut, so
		// "abc.jpg" becomes "abc", while a blank value or one without a dot is sent as is.
		String avatarMd5 = AccountUtil.getInstance().getNowUser().head;
		//去掉avatar MD5后面的尾缀
		if (StringUtil.isNotBlank(avatarMd5) && avatarMd5.contains(".")) {
			avatarMd5 = avatarMd5.substring(0, avatarMd5.indexOf("."));
		}
		org.json.JSONObject params = new org.json.JSONObject();
		try {
			// Integer.valueOf drops the padding, so "0042" is sent as 42; codeStr must be numeric,
			// since a NumberFormatException is not caught by the JSONException handler below.
			params.put("code", Integer.valueOf(codeStr));
			params.put("avatarMd5", avatarMd5);
		} catch (JSONException e) {
			// A JSONException while building the body is only logged, and the request is still
			// sent with whatever fields were put.
			LogUtil.e(TAG, "", e);
			e.printStackTrace();
		}

		LogUtil.d(TAG, "URL--> " + tmpGroupUrl + " params-->" + params);
		HttpClientManager.getInstance().postJsonObject(tmpGroupUrl, params, requestHeaders, new HttpCallback() {
			@Override
			public void receive(String responseMessage) {
				LogUtil.d(TAG, "sendCreateTempGroup response: " + responseMessage);
				try {
					JSONObject obj = JSON.parseObject(responseMessage);
					switch (obj.getIntValue("status")) {
						case 200: //成功
							int tmpGroupId = obj.getJSONObject("result").getIntValue("tmpGroupId");
							Bundle bundle = new Bundle();
							// The success bundle carries the original padded code string and the
							// server's tmpGroupId, the id that the member, quit and join calls
							// take.
							bundle.putString("code", codeStr);
							bundle.putInt("tmpGroupId", tmpGroupId);
							UIEvent.getInstance().sendBundle(16390, bundle);
							break;
						case 400:
							UIEvent.getInstance().send(16418);
							break;
						case 503:
							UIEvent.getInstance().send(16391);
							break;
						default:
							UIEvent.getInstance().send(16404);
							break;
					}
				} catch (com.alibaba.fastjson.JSONException e) {
					// Malformed JSON is only logged, so no event reaches the UI for it.
					LogUtil.e(TAG, "", e);
					e.printStackTrace();
				}
			}

			@Override
			public void fail(int errorCode, String responseMessage) {
				LogUtil.e(TAG, "sendCreateTempGroup fail code --> " + errorCode);
				UIEvent.getInstance().send(16404);
			}
		});
	}

	/**
	 * 获取临时群群成员
	 * @param tmpGroupId 临时群id
	 */
	public void getTempGroupMembers(int tmpGroupId) {
		// Same path as the quit URL. Only the HTTP method differs: GET here, DELETE in
		// quitTempGroup.
		final String url = tmpGroupMembersUrl.replace("{tmpGroupId}", String.valueOf(tmpGroupId));
		HttpClientManager.getInstance().getAsync(url, null, requestHeaders, new HttpCallback() {
			@Override
			public void receive(String responseMessage) {
				LogUtil.d(TAG, "sendGetTempGroupMembers response: " + responseMessage);
				try {
					JSONObject obj = JSON.parseObject(responseMessage);
					switch (obj.getIntValue("status")) {
						case 200: //成功
							JSONObject result = obj.getJSONObject("result");
							String groupIdStr = result.getString("groupId");
							long groupId = 0;
							// A blank groupId or the literal text "null" maps to 0; otherwise
							// Long.valueOf parses it, so "98765" gives 98765.
							if (!StringUtil.isNotBlank(groupIdStr) || groupIdStr.equals("null")) {
								groupId = 0;
							} else {
								groupId = Long.valueOf(groupIdStr);
							}
							String type = result.getString("type");
							// The users array is serialized back to text and parsed into
							// F2FMembersEntity objects, then reordered in place so the current
							// user comes first.
							List<F2FMembersEntity> members = JSON.parseArray(result.getJSONArray("users").toString(),
									F2FMembersEntity.class);
							//成员排序，将自己放在最上边
							sortMembersSelfFirst(members);
							Bundle bundle = new Bundle();
							bundle.putLong("groupId", groupId);
							bundle.putString("type", type);
							// The cast requires JSON.parseArray to have returned an ArrayList,
							// because putParcelableArrayList accepts only that type.
							bundle.putParcelableArrayList("members", (ArrayList<F2FMembersEntity>) members);
							UIEvent.getInstance().sendBundle(16392, bundle);
							break;
						default:
							UIEvent.getInstance().send(16404);
							break;
					}
				} catch (com.alibaba.fastjson.JSONException e) {
					LogUtil.e(TAG, "", e);
					e.printStackTrace();
				}
			}

			@Override
			public void fail(int errorCode, String responseMessage) {
				LogUtil.e(TAG, "sendGetTempGroupMembers fail code --> " + errorCode);
				UIEvent.getInstance().send(16404);
			}
		});
	}

	/**
	 * 退出临时群
	 * @param tmpGroupId 临时群id
	 */
	public void quitTempGroup(int tmpGroupId) {
		final String url = quitTmpGroupUrl.replace("{tmpGroupId}", String.valueOf(tmpGroupId));
		// Same URL as the member query, sent as DELETE; any status other than 200, and any
		// transport failure, posts the shared failure event.
		HttpClientManager.getInstance().deleteAsync(url, requestHeaders, new HttpCallback() {
			@Override
			public void receive(String responseMessage) {
				LogUtil.d(TAG, "sendQuitTempGroup response:" + responseMessage);
				JSONObject obj = JSON.parseObject(responseMessage);
				switch (obj.getIntValue("status")) {
					case 200:
						UIEvent.getInstance().send(16393);
						break;
					default:
						UIEvent.getInstance().send(16404);
						break;

				}
			}

			@Override
			public void fail(int errorCode, String responseMessage) {
				LogUtil.e(TAG, "sendQuitTempGroup fail code --> " + errorCode);
				UIEvent.getInstance().send(16404);
			}
		});
	}

	/**
	 * 请求加群
	 * @param tmpGroupId 临时群id
	 * @param type 群类型
	 */
	public void joinGroup(final int tmpGroupId, final String type) {
		// A JSONException while building the body is only logged; the request goes out regardless.
		org.json.JSONObject params = new org.json.JSONObject();
		try {
			params.put("tmpGroupId", tmpGroupId);
			params.put("type", type);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
			e.printStackTrace();
		}
		HttpClientManager.getInstance().sendJsonAsync(joinGroupUrl, params, requestHeaders, new HttpCallback() {
			@Override
			public void receive(String responseMessage) {
				LogUtil.d(TAG, "sendJoinGroup response: " + responseMessage);
				JSONObject obj = JSON.parseObject(responseMessage);
				switch (obj.getIntValue("status")) {
					case 200: //成功
						JSONObject result = obj.getJSONObject("result");
						// groupId, type and the created flag go to handleJoinResult, which chooses
						// the event to post.
						long groupId = result.getLong("groupId");
						String type = result.getString("type");
						boolean flag = result.getBoolean("created");
						handleJoinResult(groupId, type, flag);
						break;
					// 401, 402 and 403 each map to their own event; every other status and
					// transport failures share the generic failure event.
					case 401:
						UIEvent.getInstance().send(16402);
						break;
					case 402:
						UIEvent.getInstance().send(16403);
						break;
					case 403:
						UIEvent.getInstance().send(16419);
						break;
					default:
						UIEvent.getInstance().send(16404);
						break;
				}
			}

			@Override
			public void fail(int errorCode, String responseMessage) {
				LogUtil.e(TAG, "sendJoinGroup fail code --> " + errorCode);
				UIEvent.getInstance().send(16404);
			}
		});
	}

	/**
	 * 处理加群返回
	 * @param groupId 群id
	 * @param type 群类型
	 * @param flag 服务端返回的created字段
	 */
	void handleJoinResult(long groupId, String type, boolean flag) {
		// Nothing is posted when type is null, when groupId is 0, or for any type other than
		// "topic" or "group".
		if (!StringUtil.isNull(type) && groupId != 0) {
			//跳转讨论组
			if (type.equals("topic")) {
				Bundle bundle = new Bundle();
				// For a topic, created true and created false post different events, both carrying
				// the id under "topic_id".
				bundle.putLong("topic_id", groupId);
				if (flag) {
					UIEvent.getInstance().sendBundle(12354, bundle);
				} else {
					UIEvent.getInstance().sendBundle(12403, bundle);
				}
			} else if (type.equals("group")) { //跳转普通群
				// For a normal group missing from GroupLogic's cache, quitGroup is called on that
				// id before posting; created then chooses between two events that carry the id as
				// an object.
				if (GroupLogic.getInstance().getGroupCached(groupId) == null) {
					GroupLogic.getInstance().quitGroup(groupId);
				}
				if (flag) {
					UIEvent.getInstance().sendWithObject(4124, groupId);
				} else {
					UIEvent.getInstance().sendWithObject(16401, groupId);
				}
			}
		}
	}

	/**
	 * 将云端返回的群成员排序，将自己放在第一个
	 */
	void sortMembersSelfFirst(List<F2FMembersEntity> list) {
		// Sorts by F2FMembersEntity's natural order, then moves the first entry whose uid equals
		// the current account's imid to index 0. The loop breaks right after the move, so the list
		// is not iterated again once modified. With no matching member the sorted order stands.
		Collections.sort(list);
		for (F2FMembersEntity entity : list) {
			if (entity.getUid() == AccountUtil.getInstance().getImid()) {
				list.remove(entity);
				list.add(0, entity);
				break;
			}
		}
	}
}
