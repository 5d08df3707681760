/*
 * Shows an InComingLogic display for incoming calls from colleagues. On a ringing broadcast it
 * strips leading zeros from the number. When logged in on Wi-Fi it searches corporate users online
 * by the last seven digits; otherwise, or if that search fails, it searches local friends. Each
 * candidate must pass matchesNumber, and only a single confirmed match is shown, through
 * showIncomingCall on the main thread. Any non-ringing state hides the display.
 */
package com.baidu.hi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.listener.SearchListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.InComingLogic;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.highlight.CorpuserSearchLogic;
import com.baidu.hi.search.highlight.PagedSearchCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UnifiedSearchReport;

import java.util.HashMap;
import java.util.List;

/**
 * 监听来电广播
 * 
 */
public class InComingCallReceiver extends BroadcastReceiver {
	private static final String TAG = "InComingCallReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Continues only for an authenticated corp; if the check itself throws, the error is
			// logged and processing goes on.
			if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
				return;
			}
		} catch (Exception e) {
			LogUtil.E(TAG, e.getMessage(), e);
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null)
			return;

		// The call state comes from TelephonyManager, not from the intent; any state other than
		// ringing hides the display.
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:// 电话进来时
			// 获取来电电话
			String number = null;
			if (null != intent.getExtras()) {
				number = intent.getExtras().getString(
						TelephonyManager.EXTRA_INCOMING_NUMBER);
			}
			if (TextUtils.isEmpty(number))
				return;
			// Leading zeros are stripped, e.g. 0012345678 becomes 12345678.
			while (number.length() > 0 && "0".equals(number.substring(0, 1))) {
				number = number.substring(1);
			}
			LogUtil.D(TAG, "number-->" + number);

			// Online search needs the ready login state and a Wi-Fi connection; in every other
			// case the local friend search runs.
			if (HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY &&
                    NetworkUtil.isConnected() && NetworkUtil.isWifiConnected()) {
                // 查找号码
                final String callerNumber = number;
                // Numbers longer than six characters are searched by their last seven, e.g.
                // 12345678 searches 2345678; shorter ones are searched whole. The full number is
                // kept for matching.
                CorpuserSearchLogic.getInstance().searchCorpusers(
                        number.length() > 6 ? number.substring(number.length() - 7) : number,
                        new PagedSearchCallback() {
                            @Override
                            public void onSearchResult(String searchWords,
                                          List entities, int searchWhere,
                                          int corpIdNumbers) {
                                // Zero or null results do nothing here; only the failure callback
                                // falls back to the local search.
                                LogUtil.D(TAG, "在线搜索成功:" + (entities == null ? "" : entities.size()));
                                // 只有搜索到一个才显示
                                if (entities != null && entities.size() == 1) {
                                    handleSingleOnline(callerNumber, (ContactEntity) entities.get(0));
                                } else if (entities != null && entities.size() > 1) {
                                    handleMultipleOnline(callerNumber, entities);
                                }
                            }

                            @Override
                            public void onSearchFailed(String searchWords, int presetSum,
                                          int suggestedSum, int deptSum,
                                          int groupSum) {
                                LogUtil.E(TAG, "在线搜索失败");
                                // 失败的话查找是否是好友
                                searchLocalNumber(callerNumber);
                            }
                        }
                );
            } else {
                searchLocalNumber(number);
            }
			break;
		default:
			InComingLogic.getInstance().hide();
			break;
		}
	}

	/**
	 * 本地搜索号码，判断是不是好友的号码
	 * @param number
	 */
	void searchLocalNumber(final String number) {
		// Results arrive in onSearchUpdate; the other two callbacks only log or do nothing.
		ContactLogic.getInstance().searchValidatedFriends(number, new SearchListener() {
			@Override
			public void onSearchUpdate(String searchWord, SparseArray<HashMap<String, String>> results) {
				LogUtil.D(TAG, "本地搜索结果:" + results.size());
				// Index 0 is not counted as a match. After a trailing type_roam_msg_divide_end
				// entry is dropped, resultNum is the number of entries from index 1 on. E.g. three
				// entries ending in that marker give 2 - 1 = 1, so index 1 is read.
				int resultNum = results.size()-1;
				if (resultNum > -1
						&& "type_roam_msg_divide_end".equals(results.valueAt(resultNum).get("match_TYPE"))) {
					resultNum--;
				}
				// Exactly one entry is used; more than one is logged and ignored, and none does
				// nothing.
				if (resultNum == 1) {
					HashMap<String, String> corpUser = results.valueAt(1);
					String type = corpUser.get("match_TYPE");
					LogUtil.D(TAG, "type:" + type);
					switch (type) {
					case "type_friends":
						// Friend entries are confirmed through the employee cache; a uid not in
						// the cache shows nothing.
						long uid = Long.parseLong(corpUser
								.get("_id"));
						EmployeeEntity entity = EmployeeCache.getInstance()
								.getEmployee(uid);
						if (entity != null) {
							List<DepartmentEntity> entitySize = entity
									.parseAndGetDepartmentEntities();
							LogUtil.D(TAG, "entitySize:" + entitySize.size());
							// 只取第一个非空的部门
							for (DepartmentEntity e : entitySize) {
								// Null departments are skipped. The break below ends the loop
								// after the first non-null department whether or not the number
								// matched, and that department's name is displayed.
								if (e == null) {
									continue;
								}
								String mobile = corpUser.get("staff_mobile");
								String phone = corpUser.get("staff_tel");
								// matchesNumber checks both numbers the same way, so the order of
								// the mobile and phone arguments does not change the result.
								if (matchesNumber(number, mobile, phone)) {
									long id = Long.parseLong(corpUser.get("_id"));
									String departName = e.getDepartmentName();
									String mName = corpUser.get("staff_detail");
									String headUrl = corpUser.get("head_md5");
									showIncomingCall(id, departName, mName, headUrl);
								}
								break;
							}
						}
						break;
					// Staff entries carry their details under different keys and need no cache
					// lookup.
					case "type_staffs":
						String phone = corpUser
								.get("phone");
						String mobile = corpUser
								.get("mobile");

						if (matchesNumber(number, phone, mobile)) {
							long id = Long.parseLong(corpUser.get("uid"));
							String departName = corpUser.get("dept");
							String mName = corpUser.get("name");
							String headUrl = corpUser.get("headUrl");
							showIncomingCall(id, departName, mName, headUrl);
						}
						break;
					}
				} else if (resultNum > 1) {
					// 多于1个时忽略
					LogUtil.e(TAG, "本地搜索结果多于一个");
				}
			}

			@Override
			public void onSearchResult(String key, SparseArray<HashMap<String, String>> result, UnifiedSearchReport.SearchProcess searchProcess) {
				LogUtil.e(TAG, "onGlobalSearchFinish call wrong method");
			}

			@Override
			public void onSearchError(String key) {

			}
		}, true);
	}

	/**
	 * 处理多人在线搜索的情况
	 * @param callerNumber
	 * @param entities
	 */
	void handleMultipleOnline(String callerNumber, List<ContactEntity> entities) {
		// Counts contacts whose phone or mobile matches, and shows one only when exactly one
		// matches; e.g. two matching contacts log 2 and show nothing.
		int count = 0;
		ContactEntity entity = null;
		for (ContactEntity e : entities) {
			if (matchesNumber(callerNumber, e.getPhone(), e.getMobile())) {
				count++;
				entity = e;
			}
		}
		if (count == 1) {
			// 显示搜索到的号码
			showIncomingCall(entity.getUid(), entity.getDept(), entity.getName(), entity.getHeadMd5());
		} else {
			LogUtil.e(TAG, "onlineMore-->" + count);
		}
	}

	/**
	 * 处理单人在线搜索的情况
	 * @param number
	 * @param friend
	 */
	void handleSingleOnline(String number, ContactEntity friend) {
		// A lone search hit must still match the caller number before it is shown.
		if (matchesNumber(number, friend.getPhone(), friend.getMobile())) {
			// 显示搜索到的号码
			showIncomingCall(friend.getUid(), friend.getDept(), friend.getName(), friend.getHeadMd5());
		}
	}

	/**
	 * 满足其中之一即可
	 * @param number
	 * @param phoneNumber
	 * @param mobileNumber
	 * @return
	 */
	boolean matchesNumber(String number, String phoneNumber, String mobileNumber) {
		LogUtil.D(TAG, "mobile:" + mobileNumber + "  phone:" + phoneNumber);

		boolean result = false;
		// Each non-empty number is stripped of spaces, <em> tags and hyphens. It matches when it
		// contains the caller number or is a suffix of it, and sameCallerId agrees. E.g.
		// <em>234</em>-5678 becomes 2345678, a suffix of 12345678. One matching number is enough.
		if (!TextUtils.isEmpty(mobileNumber)) {
			String mobile = mobileNumber.replaceAll(" ", "").replaceAll("<em>", "").replaceAll("</em>", "")
					.replaceAll("-", "");
			if ((mobile.contains(number) || number.endsWith(mobile)) && sameCallerId(mobile, number)) {
				result = true;
			}
		}

		if (!TextUtils.isEmpty(phoneNumber)) {
			String phone = phoneNumber.replaceAll(" ", "").replaceAll("<em>", "").replaceAll("</em>", "")
					.replaceAll("-", "");
			if ((phone.contains(number) || number.endsWith(phone)) && sameCallerId(phone, number)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 是否相同的来电显示id，最小匹配7位
	 * @param a
	 * @param b
	 * @return
	 */
	private boolean sameCallerId(String a, String b) {
		boolean sample = true;

		// Empty input never matches. Otherwise the first seven characters of each
		// toCallerIDMinMatch result must be equal, or the whole result when it is shorter.
		if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
			sample = false;
		} else {
			// 最小匹配7位
			String aMinMatch = PhoneNumberUtils.toCallerIDMinMatch(a);
			String bMinMatch = PhoneNumberUtils.toCallerIDMinMatch(b);
			if (aMinMatch.length() > 6) {
				aMinMatch = aMinMatch.substring(0, 7);
			}
			if (bMinMatch.length() > 6) {
				bMinMatch = bMinMatch.substring(0, 7);
			}
			sample = bMinMatch.equals(aMinMatch);
		}

		return sample;
	}

	/**
	 * 显示来电提醒
	 * @param uid
	 * @param dept
	 * @param name
	 * @param headMd5
	 */
	void showIncomingCall(final long uid, final String dept, final String name, final String headMd5) {
		// Searches finish asynchronously, so the call state is checked again on the main thread,
		// and nothing shows once the phone has stopped ringing.
		HiApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				TelephonyManager tm = (TelephonyManager) HiApplication.context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm == null)
					return;
				if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {// 电话进来时
					InComingLogic.getInstance().show(uid, dept, name, headMd5);
				}
			}
		});
	}
}
