/*
 * Keeps the local store of enterprise apps and public accounts in line with the server, and
 * handles launches, searches, extension lookups and common-app edits for those apps. A sync runs
 * as a chain: fetchEapps decides which stored hashes to clear, requestEappInfo posts the id-list
 * request, processListResponse resets validity marks and hands off to processPublicAndAppIds on a
 * worker thread, which revalidates listed ids, queues stale ones and starts batched detail
 * requests that processDetailResponse stores. Two preference hashes and the responseMd5 field
 * carry state between these steps. As a CommandReceiver it also drives the paged login-time
 * corporation query through LoginSyncTask.
 */
package com.baidu.hi.eapp.logic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Share;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.QueryStatusDataCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.QueryStatusResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.sync.StaffInfoSyncTask;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.database.WebCacheDBUtil;
import com.baidu.hi.debug.WebAppLogger;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.AgentImsEntity;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappEditedResult;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.ImsPuidEntity;
import com.baidu.hi.eapp.entity.json.EappAndPublicComplexJsonEntity;
import com.baidu.hi.eapp.entity.json.EappCategoryJsonEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.eapp.entity.json.EappIdsJsonEntity;
import com.baidu.hi.eapp.entity.json.PublicIdsJsonEntity;
import com.baidu.hi.eapp.event.ChangeStateEvent;
import com.baidu.hi.eapp.event.GetAllEappEvent;
import com.baidu.hi.eapp.event.GetAllPublicAccountEvent;
import com.baidu.hi.eapp.event.GetCorpEvent;
import com.baidu.hi.eapp.event.GetEappFinishEvent;
import com.baidu.hi.eapp.event.GetPublicAccountsEvent;
import com.baidu.hi.eapp.event.SearchEappEvent;
import com.baidu.hi.eapp.event.UpdateEappViewEvent;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileAppChooseItem;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.luckymoney.Loading;
import com.baidu.hi.menu.ExtensionMenu;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.NetRequestUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.WebAppLogReport;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方应用逻辑类
 */
public class EappLogic implements CommandReceiver {

	static final String TAG = EappLogic.class.getSimpleName();

	static final String ADD_APP_URL = Constant.EAPP_BASE_URL + "app/add";			// 添加第三方应用

	static final String DELETE_APP_URL = Constant.EAPP_BASE_URL + "app/delete";	// 删除第三方应用

	/**
	 * Posted by searchEapps with the query, a fixed page size of 20 and the page number; a
	 * response code of 210 is read as more pages to come.
	 */
	private static final String SEARCH_APP_URL = Constant.EAPP_BASE_URL + "app/search";

	private static final String HIDE_REMOVE_URL = Constant.EAPP_BASE_URL + "app/hide/remove";

	private static final String NEW_REMOVE_URL = Constant.EAPP_BASE_URL + "app/new/remove";		// 解除新应用标志

	private static final String APP_IDS_URL = Constant.EAPP_BASE_URL + "v3/app/ids";				// 获取第三方应用id

	private static final String USUAL_SET_URL = Constant.EAPP_BASE_URL + "v3/app/usual/set"; 		// 常用应用更新状态接口

	public static final String GET_APP_URL = Constant.EAPP_BASE_URL + "v3/app/get";			// 获取第三方应用信息

	/**
	 * Serves both the single-account lookup in requestPublicAccounts and the batched detail
	 * requests of fetchPublicAccountDetails; both send a "param" array of puid and ims pairs.
	 */
	private static final String PUBLIC_ACCOUNT_GET_URL = Constant.EAPP_BASE_URL + "public_account/get";

	private static final String PUBLIC_ACCOUNT_SUGGEST_URL = Constant.EAPP_BASE_URL + "public_account/suggest";

	/**
	 * Hash from the most recent id-list response. processListResponse saves it as the main hash at
	 * once, and it is copied into the sub-hash only when the sync's data is complete, by
	 * processPublicAndAppIds or processDetailResponse.
	 */
	private String responseMd5;

	private boolean launching = false;

	/**
	 * 上一次打开的应用ID agentid
	 */
	private long lastAgentId;

	private List<EappCategoryJsonEntity> categories;

    /**
     * 应用的缓存
     */
    private final LongSparseArray<EappEntity> eappCache = new LongSparseArray<>();

	/**
	 * instance
	 */
	private static volatile EappLogic instance = null;

    /**
     * 同步xp指令task
     */
    private LoginSyncTask syncTask;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private EappLogic() {
	}

	/**
	 * @return the lastAgentId
	 */
	public long getLastAgentId() {
		return lastAgentId;
	}

	/**
	 * @return instance
	 */
	public static EappLogic getInstance() {
		// Double-checked locking: the unsynchronized read skips the lock once the instance exists,
		// and the volatile field keeps another thread from seeing the reference before
		// construction has finished.
		if (instance == null) {
			synchronized (EappLogic.class){
				if (instance == null) {
					instance = new EappLogic();
				}
			}
		}
		return instance;
	}

    /**
     * 聊天列表去掉了某应用的卡片消息（appType 52）后通知这里；应用侧没有保存卡片，只记日志
     */
    public void removeCard(String appId) {
        LogUtil.d(TAG, "removeCard appId:" + appId);
    }

    /**
     * Group apps (the app row of a group's page) are a corp feature: only a user verified in the
     * current corp has them.
     */
    public boolean isGroupAppEnabled() {
        return CorpLogic.getInstance().isCurrentCorpAuthed();
    }

    /**
     * Runs once for each accepted page of the corporation query, after handleLoginResponse has
     * already sent the request for any next page. A null response does nothing. Corp and auth data
     * and events are handled on every page; the corp event and the three gate query steps run only
     * on the last page.
     */
    void onXpLoginFinished(QueryStatusResponse queryStatusResponse) {
        if (queryStatusResponse != null) {

            // 保存企业列表信息、Auth信息
            CorpLogic.getInstance().saveCorpAuth(queryStatusResponse.getNextQueryId(), queryStatusResponse.getCorporation(), queryStatusResponse.getEmployeeAuth());

            final UserAccount user = AccountUtil.getInstance().getNowUser();
            // The permission refresh is scheduled only for a current user whose corp id is above
            // zero; users without one skip it.
            if (null != user && user.getCorpId() > 0) {
                SharePermissionLogic.getInstance().scheduleCorpPermissionRefresh();
            }

            if (queryStatusResponse.getEvents() != null
                && queryStatusResponse.getEvents().size() > 0) {
                CorpLogic.getInstance().processEvents(queryStatusResponse.getEvents());
            }
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.selfStaffInfo, "end");
            StaffInfoSyncTask.unregister();
            // hasNext false marks the last page of the chain, so with three pages GetCorpEvent and
            // EmployeeGateLogic steps 1, 2 and 3 fire once, on the third page, after its data is
            // saved.
            if (!queryStatusResponse.hasNext()) {
                HiApplication.getInstance().postBusEvent(new GetCorpEvent());
                EmployeeGateLogic.queryStep(1);
                EmployeeGateLogic.queryStep(2);
                EmployeeGateLogic.queryStep(3);
            }
            LogUtil.i(TAG, "XPLogin::结束：查询企业信息");
        }
    }

    /**
     * 同步企业信息（登录流程）
     */
    void startSyncCorpInfo() {
        // Builds a new LoginSyncTask on each call and replaces the field, so onResponse forwards
        // later responses only to the newest task. With no logged-in user nothing is sent and any
        // older task stays in place.
        LogUtil.i(TAG, "XPLogin::开始：查询企业信息");
        final UserAccount user = AccountUtil.getInstance().getNowUser();

        if (null != user) {
            long qtid = user.getQtid();
            String machineCode = PreferenceUtil.getDeviceId();
            String deviceSession = AccountUtil.getInstance().getAuthToken();
            syncTask = new LoginSyncTask(machineCode, deviceSession, qtid);
            syncTask.start();
        }
    }

    /**
     * Registers only the corporation query command key, so onResponse and onTimeout are reached
     * only for that command.
     */
    @Override
    public List<String> getKeys() {
        final List<String> keys = new ArrayList<>();
        keys.add(QueryStatusDataCommand.getCommandKey());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand baseCommand) {
        // nothing
    }

    /**
     * Responses that are not a QueryStatusResponse, or that arrive before startSyncCorpInfo
     * created a task, are dropped; the task itself then filters by request id.
     */
    @Override
    public void onResponse(BaseResponse baseResponse, ProtocolCommand baseCommand) {
        if (baseResponse instanceof QueryStatusResponse && syncTask != null) {
            syncTask.handleLoginResponse((QueryStatusResponse) baseResponse);
        }
    }

    /*
     * 登录过程中同步企业数据的任务
     */
    private class LoginSyncTask {

        private final String machineCode;

        private final String deviceSession;

        /**
         * Starts as the user's qtid and is replaced by the next query id of each page that reports
         * another page, so the chain moves forward one page per response.
         */
        private long qtId;

        /**
         * Sequence number NetManager returned for the latest request; handleLoginResponse accepts
         * only a response whose seq equals it, so a reply to an earlier page is ignored once the
         * next page has been requested.
         */
        private int requestId;

        LoginSyncTask(String machineCode, String deviceSession, long qtId) {
            this.machineCode = machineCode;
            this.deviceSession = deviceSession;
            this.qtId = qtId;
        }

        void start() {
            sendLoginRequest(qtId, machineCode, deviceSession);
        }

        private void sendLoginRequest(long id, String machineCode, String deviceSession) {
            QueryStatusDataCommand command = new QueryStatusDataCommand(String.valueOf(id), machineCode, deviceSession);
            NetManager netManager = NetManager.getInstance();
            requestId = netManager.sendCommand(command);
        }

        void handleLoginResponse(QueryStatusResponse response) {
            // 只处理解析成功的本次请求的响应
            if (requestId == response.seq && 200 == response.code && response.getParseStatus() == 0) {
                // When another page remains, its request goes out before this page is handled, so
                // requestId already points at the new request by the time onXpLoginFinished runs.
                // A response with a non-200 code, a nonzero parse status or another seq ends the
                // chain without a retry.
                if (response.hasNext()) {
                    qtId = response.getNextQueryId();
                    sendLoginRequest(qtId, machineCode, deviceSession);
                }
                onXpLoginFinished(response);
            }
        }
    }

	/**
	 * 根据AgentId查询一个通用型应用
	 */
	public void loadEappByAgentId(final long agentId, final EappDetailCallback callback) {
		// Reads the app by agent id in the current account's corp on a pool thread and always
		// answers on the main thread: onEappLoaded with the row, or onFail when no row matches.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				long corpId = AccountUtil.getInstance().getCorpId();
				final EappEntity eapp = EappDBUtil.getInstance().getEappByAgentId(agentId, corpId);
				if(eapp != null){
					HiApplication.getInstance().runOnMainThread(new Runnable() {

						@Override
						public void run() {
							callback.onEappLoaded(eapp);
						}
					});
				}else{
					HiApplication.getInstance().runOnMainThread(new Runnable() {

						@Override
						public void run() {
							callback.onFail();
						}
					});
				}

			}
		});

	}

	/**
	 * 根据AppAgentId查询一份通用型应用
	 *
	 * @param appAgentId AppAgentId
	 * @param callback callback
	 */
	public void loadEappByPuid(final long appAgentId, final EappDetailCallback callback){
		// Same thread handling as loadEappByAgentId, but the row is looked up by app agent id
		// within the current corp, through getEappByAppAgentId.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				long corpId = AccountUtil.getInstance().getCorpId();
				final EappEntity eapp = EappDBUtil.getInstance().getEappByAppAgentId(appAgentId, corpId);
				if (eapp != null) {
					HiApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							callback.onEappLoaded(eapp);
						}
					});
				} else {
					HiApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							callback.onFail();
						}
					});
				}
			}
		});
	}

	/**
	 * 重新拉取所有应用
	 */
	public void reloadEapps() {
		// A sync without the manual-refresh reset; the stored hashes survive unless
		// forceFullUpdate is set or the 24-hour window has passed.
		fetchEapps(false);
	}
	/**
	 * 拉取所有应用
	 */
	public void fetchEapps(boolean isRefresh) {
		// Settles which stored hashes survive, then sends the single id-list request. A fresh
		// PendingRequestCounter and two empty lists are made per call, so overlapping calls never
		// share them; the lists are filled in processPublicAndAppIds and drained by the detail
		// requests.
		LogUtil.i(TAG, "XPLogin::准备：拉取应用信息");
        PendingRequestCounter pendingRequestCounter = new PendingRequestCounter();
		// When CommonUtils.forceFullUpdate is set, both stored hashes are cleared on every fetch, so the
		// id-list request always carries an empty hash.
		if (CommonUtils.forceFullUpdate) {
			saveMd5("");
			saveSubMd5("");
		}
		// A manual refresh clears both hashes and restarts the 24-hour window from now, so the
		// automatic runs that follow keep their hashes for another day.
		if (isRefresh) {
			LogUtil.d(TAG,"getEapps：：用户在应用中心页面手动刷新");
			saveMd5("");
			saveSubMd5("");
			PreferenceUtil.setLastGetEappTimestamp(System.currentTimeMillis());
		}

		// 86400000 ms is 24 hours. Example: a stored timestamp at 09:00 one day and a call at
		// 10:00 the next give 90000000 ms, above the limit, so both hashes are cleared and the
		// timestamp moves to now.
		if(System.currentTimeMillis() - PreferenceUtil.getLastGetEappTimestamp() > 86400000L){
			LogUtil.d(TAG,"超过24小时了，清空时间戳，保存当前时间");
			saveMd5("");
			saveSubMd5("");
			PreferenceUtil.setLastGetEappTimestamp(System.currentTimeMillis());
		}

		// md5 is the hash of the last list response; subMd5 is only written once that list's data
		// was complete, so the two differ while a sync is unfinished or after one failed.
		final String md5 = getSavedMd5();
		final String subMd5 = getSavedSubMd5();

		List<AgentImsEntity> agentImsEntities = new ArrayList<>();
		final List<ImsPuidEntity> imsPuidEntities = new ArrayList<>();

		// All three branches send the same request; only when the hashes differ, for example md5
		// "a" and subMd5 "b", is the sub-hash cleared first, and requestEappInfo sends the
		// sub-hash as the request's hash. With equal hashes the stored sub-hash goes out
		// unchanged.
		if (TextUtils.isEmpty(md5) && TextUtils.isEmpty(subMd5)) {
			requestEappInfo(agentImsEntities, imsPuidEntities, pendingRequestCounter);
			LogUtil.d(TAG,"---listEapp case 1---");
		} else if (md5.equals(subMd5)) {
			requestEappInfo(agentImsEntities, imsPuidEntities, pendingRequestCounter);
			LogUtil.d(TAG,"---listEapp case 2---");
		} else {
			saveSubMd5("");
			requestEappInfo(agentImsEntities, imsPuidEntities, pendingRequestCounter);
			LogUtil.d(TAG,"---listEapp case 3---");
		}
	}

	/**
	 * Counts one pending list request, then posts the id-list request with the sub-hash and the
	 * client version. A 200 body goes on to processListResponse; any other outcome posts
	 * GetEappFinishEvent and stops the chain there.
	 */
	private void requestEappInfo(final List<AgentImsEntity> agentImsEntities, final List<ImsPuidEntity> imsPuidEntities, PendingRequestCounter pendingRequestCounter) {
        // step 1:
        // 将一个需要结束的请求标记为pending
        // 当所有的请求都完成后，代表所有的应用都已经得到
        synchronized (pendingRequestCounter) {
            pendingRequestCounter.pendingCount++;
        }

		// step 2: 拉取应用列表
		LogUtil.d(TAG,"XPLogin::请求：拉取应用信息");
		// Building the body cannot stop the request: a JSONException is only logged and the
		// request is still posted with whatever fields were put.
		JSONObject object = new JSONObject();
		try {
			// The sub-hash, not the main hash, is sent, so after a sync left the sub-hash empty
			// the request carries an empty hash.
			object.put("md5", getSavedSubMd5());
			object.put("client_ver", DeviceInfo.AppVersion.getAppVersion(HiApplication.context));
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		HttpClientManager.getInstance().postJsonObject(APP_IDS_URL, object, null, new HttpCallback() {

			@Override
			public void receive(String response) {
				LogUtil.I(TAG, "-STEP-1::receive");
				// Empty bodies and every code other than 200 end here; of those, only a 304 body
				// also asks AppCenterLogic for the latest app centers. GetEappFinishEvent is
				// posted on every path of this branch so listeners stop waiting.
				if (TextUtils.isEmpty(response) || isErrorResponse(response)) {
					LogUtil.I(TAG, "- 收到 response->");
					if (isNotModified(response)) {
						AppCenterLogic.getInstance().sendGetLatestAppCenters();
						LogUtil.D(TAG, "after hasNoChange call msg route");
						LogUtil.d(TAG,"---code->304---appcenter.sendGetLastestAppCenters");
					}
					HiApplication.getInstance().postBusEvent(new GetEappFinishEvent());
					LogUtil.E(TAG, "----listEapp:EappListFinishEvent---: " + (TextUtils.isEmpty(response)?"":response));
					return;
				}
				// step 3: 处理应用与公众号id列表

                processListResponse(response, agentImsEntities, imsPuidEntities, pendingRequestCounter);

			}

			@Override
			public void fail(int errType, String errMsg) {
				// Only the main hash is cleared on failure. Traced through fetchEapps: md5 "" with
				// subMd5 "b" fails both the both-empty test and the equality test, so case 3
				// clears the sub-hash and the next request carries an empty hash.
				saveMd5("");
				LogUtil.e(TAG, "XPLogin::Eapp失败" + errType + "---" + errMsg + "--" + getSavedSubMd5());
				HiApplication.getInstance().postBusEvent(new GetEappFinishEvent());
			}

		});
	}

    /**
     * eapp排序的排序器
     *
     * @param list 需要排序的应用
     * @return 排序完毕的列表
     */
    private List<EappExtensionEntity> sortByOrder(List<EappExtensionEntity> list) {
        // Sorts the given list in place by ExtArgs order through CommonUtils.compare and returns
        // the same list object. Collections.sort is stable, so extensions with equal order keep
        // their parsed order. Every entry needs non-null ExtArgs.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                EappExtensionEntity lhs_entry = (EappExtensionEntity) lhs;
                EappExtensionEntity rhs_entity = (EappExtensionEntity) rhs;
                return CommonUtils.compare(lhs_entry.getExtArgs().getOrder(), rhs_entity.getExtArgs().getOrder());
            }
        });
        return list;
    }

    /**
     * Returns null for a null input and an empty list for an empty one. The caller's list is
     * itself reordered by ascending agent id; the result holds each app's "dialog_panel"
     * extensions sorted by order, app after app. Example: apps with agent ids 9 and 4 give app 4's
     * panels first, then app 9's, each group in extension order.
     */
    public List<EappExtensionEntity> collectDialogPanelExtensions(List<EappEntity> eappEntities) {
        List<EappExtensionEntity> allPanelExtensions = null;
        if (null != eappEntities) {
            allPanelExtensions = new ArrayList<>();
            Collections.sort(eappEntities, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    EappEntity lhs_entry = (EappEntity) lhs;
                    EappEntity rhs_entity = (EappEntity) rhs;
                    return CommonUtils.compare(lhs_entry.getAgentId(), rhs_entity.getAgentId());
                }
            });
            for (EappEntity eapp : eappEntities) {
                List<EappExtensionEntity> dialogPanelExtensions = new ArrayList<>();
                // An empty extension string or the literal "[]" is skipped before getExtensions is
                // called, so such an app adds nothing.
                if (!TextUtils.isEmpty(eapp.getExtension()) && !eapp.getExtension().equals("[]")) {
                    List<EappExtensionEntity> eappExtensionEntities = eapp.getExtensions();
                    for (EappExtensionEntity entry : eappExtensionEntities) {
                        if ("dialog_panel".equals(entry.getExtPoint())) {
                            dialogPanelExtensions.add(entry);
                        }
                    }
                }
                allPanelExtensions.addAll(sortByOrder(dialogPanelExtensions));
            }
        }
        return allPanelExtensions;
    }

    /**
     * Runs on the HTTP callback thread. It saves the list's hash as the main hash, resets the
     * validity marks of stored apps and accounts so that only ids re-marked from this list escape
     * cleanup, and replaces the stored categories before processPublicAndAppIds runs, because
     * markNewAndClass reads category membership from the database. The id work then moves to a
     * pool thread; GetEappFinishEvent follows once it returns, which is after detail requests are
     * sent, not after their answers arrive.
     */
    void processListResponse(String response, List<AgentImsEntity> agentImsEntities, List<ImsPuidEntity> imsPuidEntities, PendingRequestCounter pendingRequestCounter) {
        LogUtil.I(TAG, "processNewEappsAndPublicResponseFromList:: step 2");
        com.alibaba.fastjson.JSONObject step_1_resp = com.alibaba.fastjson.JSONObject.parseObject(response);
        responseMd5 = step_1_resp.getString("md5");
        saveMd5(responseMd5);
        // 为本次拉取入库做准备，核销本地保存的所有应用
        EappDBUtil.getInstance().makeEappsTempInvalidate();
        PublicAccountLogic.getInstance().setAllTempValidated();
        List<EappCategoryJsonEntity> eappCategories = null;
        // Categories are replaced only when "app_classes" is present and parses to a non-empty
        // list; otherwise saveCategories keeps the stored ones.
        if (step_1_resp.containsKey("app_classes")) {
            String eappClasses = step_1_resp.getString("app_classes");
            eappCategories = JSON.parseArray(eappClasses, EappCategoryJsonEntity.class);
        }
        saveCategories(eappCategories);
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                processPublicAndAppIds(response, agentImsEntities, imsPuidEntities, pendingRequestCounter);
                HiApplication.getInstance().postBusEvent(new GetEappFinishEvent());
            }
        });
    }

    /**
     * True only for code 210, which search responses use to announce another page; 200 means the
     * last page.
     */
    boolean hasNext(String response) {
        com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
        int code = object.getIntValue("code");
        return code == 210;
    }

    /**
     * Anything other than exactly code 200 counts as an error, including 210, 304 and a body that
     * fails to parse. Example: a body with code 304 returns true here while isNotModified also
     * returns true.
     */
    boolean isErrorResponse(String response) {
        boolean isErrorResponse = true;
        try {
            com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
            int code = object.getIntValue("code");
            if (code == 200) {
                isErrorResponse = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isErrorResponse;
    }

    /**
     * Accepts 200 and 210, so a search page that announces a further page still counts as success;
     * an unparseable body returns false.
     */
    public boolean isSuccessResponse(String response) {
        try {
            com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
            int code = object.getIntValue("code");
            if (code == 210 || code == 200) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for code 304; a parse failure returns false.
     */
    boolean isNotModified(String response) {
        boolean isNotModified = false;
        try {
            com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
            int code = object.getIntValue("code");
            if (code == 304) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNotModified;
    }

    /**
     * Tracks one kind of detail fetch, apps or public accounts, within one sync, guarded by
     * synchronizing on the object itself. pendingRequests counts batches sent and not yet
     * processed; allFetched is set once the last batch is being prepared. processDetailResponse
     * treats the kind as complete only when both say so, so an early batch that finishes before
     * later batches are counted does not count as the end.
     */
    class DetailFetchState {
        boolean allFetched = false;
        int pendingRequests = 0;
    }

    /**
     * Counts outstanding id-list requests of one fetchEapps call; requestEappInfo raises it and
     * processPublicAndAppIds lowers it, both under the object's monitor, and cleanup runs only
     * when it returns to zero.
     */
    class PendingRequestCounter {
        int pendingCount = 0;
        final boolean flag = true;
    }

    /**
     * Runs on a pool thread. Each listed public account and app is marked valid again; those
     * missing locally or with a newer server lm are queued for detail requests, while up-to-date
     * apps are re-classified from this response and saved. When the counter returns to zero, rows
     * still left unmarked are cleaned up and either the sub-hash is completed or the detail
     * fetches begin.
     */
    void processPublicAndAppIds(String result, List<AgentImsEntity> agentImsEntities, List<ImsPuidEntity> imsPuidEntities, PendingRequestCounter pendingRequestCounter) {
        // step 4: 处理公众号与应用的id
        // 本地已过期的公众号、应用加入待请求列表

        ArrayList<EappEntity> allUpdateEapps = new ArrayList<>();
        com.alibaba.fastjson.JSONObject object;
        try {
            object = com.alibaba.fastjson.JSONObject.parseObject(result);
            LogUtil.I(TAG, "-STEP-3-2::receive:: parse apps->");
            // new_flag is the list of agent ids the server flags as new; it goes to
            // markNewAndClass both for up-to-date apps here and for fetched details later.
            List<PublicIdsJsonEntity> publicIdsJsonEntities = JSON.parseArray(object.getString("public_accounts"), PublicIdsJsonEntity.class);
            List<EappIdsJsonEntity> agents = JSON.parseArray(object.getString("apps"), EappIdsJsonEntity.class);
            List<Long> newFlags = JSON.parseArray(object.getString("new_flag"), Long.class);

            if (null != publicIdsJsonEntities && publicIdsJsonEntities.size() != 0) {
                for (PublicIdsJsonEntity publicIdsJsonEntity : publicIdsJsonEntities) {
                    // Clears the mark set in processListResponse, so this account is no longer
                    // among those still marked when clearTempValidate runs; staleness is checked
                    // separately and does not affect this.
                    PublicAccountLogic.getInstance().setTempValidate(publicIdsJsonEntity.getPuid(), 0);
                    if (isPublicAccountStale(publicIdsJsonEntity)) {
                        imsPuidEntities.add(newPublicIdEntry(publicIdsJsonEntity.getPuid()));
                    }
                }
            } else {
                LogUtil.E(TAG, "processNewEappAndPublicDetailResponse:: did not get the public ids.");
            }

            if (null != agents && agents.size() != 0) {
                for (EappIdsJsonEntity agent : agents) {
                    LogUtil.d(TAG, "---eappdbutil.setInvalidate---agentId->" + agent.getAgentId());
                    EappDBUtil.getInstance().setTempValidate(agent, 0);
                    // Stale means no local row or a server lm above the local one. Example: server
                    // lm 7 with local lm 7 is current and reused; server lm 8 with local lm 7, or
                    // no local row, is queued with the local lm as its ims.
                    if (isEappStale(agent)) {
                        agentImsEntities.add(newAppIdEntry(agent.getAgentId()));
                        LogUtil.d(TAG, "---发get请求的agentid->" + agent.getAgentId());
                    } else {
                        // Current apps are not fetched again, but category and new flags still
                        // come from this list response, so each goes through markNewAndClass and
                        // all are saved in one saveEapps call below.
                        final EappEntity eapp = (EappEntity) EappDBUtil.getInstance().get(agent.getAgentId());
                        if (eapp != null) {
                            EappEntity toAdd = markNewAndClass(eapp, newFlags);
                            allUpdateEapps.add(toAdd);
                        }
                    }
                }
                if (allUpdateEapps.size() > 0) {
                    saveEapps(allUpdateEapps);    // 更新数据库中app信息
                }
            }

            // Under the counter's monitor; with one list request per call this is the only
            // decrement, so the cleanup block runs once per successful list response.
            synchronized (pendingRequestCounter) {
                pendingRequestCounter.pendingCount--;
                if (pendingRequestCounter.pendingCount == 0) {
                    // step 6: 清理无效的公众号和应用
                    EappDBUtil.getInstance().deleteInvalidEapps();
                    // Public accounts are cleaned through PublicAccountLogic, and GetAllEappEvent
                    // is posted before any details are fetched, so listeners first see the list
                    // after cleanup.
                    PublicAccountLogic.getInstance().clearTempValidate();
                    postGetAllEapp();

                    // With nothing stale the local store already matches this list, so the
                    // sub-hash takes the response hash at once; otherwise it waits for
                    // processDetailResponse to finish the batches.
                    if (agentImsEntities.size() == 0 && imsPuidEntities.size() == 0) {
                        saveSubMd5(responseMd5);
                        AppCenterLogic.getInstance().sendGetLatestAppCenters();
                        LogUtil.d(TAG, "appcenter.sendGetLatestAppCenters");
                    } else {
                        // 应用或公众号详细信息需要拉取
                        // DetailFetchState记录请求是否全部结束
                        DetailFetchState detailFetchEapp = new DetailFetchState();
                        // Separate states let the app and account batches complete independently;
                        // each completion runs the sub-hash update in processDetailResponse.
                        DetailFetchState detailFetchPublic = new DetailFetchState();
                        // step 6-2 处理应用详细信息
                        fetchEappDetails(agentImsEntities, detailFetchEapp, newFlags);

                        // step 6-3 处理公众号详细信息
                        fetchPublicAccountDetails(imsPuidEntities, detailFetchPublic);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the queued app ids in batches of 20, each a "param" array of agent_id and ims plus the
     * client version. Example: 45 ids give batches of 20, 20 and 5, and allFetched is set while
     * the third is prepared. newFlags goes along to processDetailResponse for every batch.
     */
    private void fetchEappDetails(List<AgentImsEntity> agentImsEntities, final DetailFetchState detailFetchEapp, List<Long> newFlags) {
        LogUtil.I(TAG, "getEapp:: list->" + agentImsEntities);
        if (agentImsEntities == null || agentImsEntities.size() == 0) {
            return;
        }
        int g_step_size = 20;
        for (int i = 0; i < agentImsEntities.size(); i += g_step_size) {
            int next;
            if (i + g_step_size < agentImsEntities.size()) {
                next = i + g_step_size;
            } else {
                next = agentImsEntities.size();
            }
            List<AgentImsEntity> request_list = agentImsEntities.subList(i, next);
            if (next >= agentImsEntities.size()) {
                // 最后一批请求，标记全部已发出
                synchronized (detailFetchEapp) {
                    detailFetchEapp.allFetched = true;    // already fetch all the agents' details..
                }
            }
            if (request_list.size() > 0) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                for (AgentImsEntity agentImsEntity : request_list) {
                    if (null != agentImsEntity) {
                        JSONObject itemObj = new JSONObject();
                        try {
                            itemObj.put("agent_id", agentImsEntity.getAgentId());
                            itemObj.put("ims", agentImsEntity.getIms());
                            array.put(itemObj);
                        } catch (JSONException e) {
                            LogUtil.e(TAG, "", e);
                        }
                    }
                }
                try {
                    object.put("param", array);
                    object.put("client_ver", DeviceInfo.AppVersion.getAppVersion(HiApplication.context));
                } catch (JSONException e) {
                    LogUtil.e(TAG, "", e);
                }
                // Counted just before posting, under the same monitor processDetailResponse uses
                // to count down.
                synchronized (detailFetchEapp) {
                    detailFetchEapp.pendingRequests++;
                }
                HttpClientManager.getInstance().postJsonObject(GET_APP_URL, object, null, new HttpCallback() {

                    @Override
                    public void receive(String response) {
                        // An empty body clears the main hash, which makes the next fetchEapps drop
                        // the sub-hash, and shows a failure toast on the main thread; any
                        // non-empty body is handed to processDetailResponse without a code check.
                        if (TextUtils.isEmpty(response)) {
                            saveMd5("");
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HiApplication.context, R.string.eapp_get_detail_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            processDetailResponse(response, detailFetchEapp, newFlags);
                        }
                    }

                    @Override
                    public void fail(int errType, String errMsg) {
                        // A failed batch clears the main hash, with the same effect on the next
                        // sync as an empty body.
                        saveMd5("");
                    }
                });
            }
        }
    }

    /**
     * Fire-and-forget lookup of one account: success posts GetPublicAccountsEvent with a
     * one-element list, failure is ignored.
     */
    public void fetchPublicAccount(long puid) {
        fetchPublicAccountById(puid, new PublicAccountCallback() {
            @Override
            public void onFail() {
            }
            @Override
            public void onsuccess(PublicAccount publicAccount) {
                if (null != publicAccount) {
                    GetPublicAccountsEvent event = new GetPublicAccountsEvent();
                    List<PublicAccount> publicAccounts = new ArrayList<>();
                    publicAccounts.add(publicAccount);
                    event.setPublicAccounts(publicAccounts);
                    HiApplication.getInstance().postBusEvent(event);
                }
            }
        });
    }

    public interface PublicAccountCallback {
        void onsuccess(PublicAccount publicAccount);
        void onFail();
    }

    /**
     * Used by loadEappByAgentId and loadEappByPuid, which call exactly one of these methods, on
     * the main thread.
     */
    public interface EappDetailCallback {
        void onEappLoaded(EappEntity eapp);
        void onFail();
    }

    /**
     * With a callback, a puid of 0 or less reports onFail and sends no request.
     */
    public void fetchPublicAccountById(long puid, PublicAccountCallback publicAccountCallback) {
        // The early return needs a non-null callback; with a null callback the request is still
        // built and sent.
        if (puid <= 0 && null != publicAccountCallback) {
            publicAccountCallback.onFail();
            return;
        }
        // ims is sent as 0 for this single lookup, the same value newPublicIdEntry uses during a
        // sync.
        ImsPuidEntity imsPuidEntity = new ImsPuidEntity();
        imsPuidEntity.setIms(0L);
        imsPuidEntity.setPuid(puid);
        List<ImsPuidEntity> list = new ArrayList<>();
        list.add(imsPuidEntity);
        requestPublicAccounts(list, publicAccountCallback, null);
    }

    /**
     * Sends all given entries in one request without batching; a null or empty list sends nothing
     * and calls no callback. On success the first account goes to callback and the whole list to
     * publicCallback; each call is wrapped so an exception in one does not stop the other.
     */
    private void requestPublicAccounts(final List<ImsPuidEntity> imsPuidEntities, final PublicAccountCallback callback, final PublicAccountsCallback publicCallback) {
        if (null != imsPuidEntities && imsPuidEntities.size() != 0) {
            int g_step_size = imsPuidEntities.size();

            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            for (ImsPuidEntity entity : imsPuidEntities) {
                if (null != entity) {
                    JSONObject itemObj = new JSONObject();
                    try {
                        itemObj.put("puid", entity.getPuid());
                        itemObj.put("ims", entity.getIms());
                        array.put(itemObj);
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "", e);
                    }
                }
            }
            try {
                object.put("param", array);
            } catch (JSONException e) {
                LogUtil.e(TAG, "", e);
            }
            HttpClientManager.getInstance().postJsonObject(PUBLIC_ACCOUNT_GET_URL, object, null, new HttpCallback() {

                @Override
                public void receive(String response) {
                    if (TextUtils.isEmpty(response)) {
                        onFail();
                    } else {
                        List<EappAndPublicComplexJsonEntity> jsonEntities = null;
                        List<PublicAccount> publicAccounts = new ArrayList<PublicAccount>();
                        try {
                            com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(response);
                            jsonEntities = JSON.parseArray(object.getString("public_accounts"), EappAndPublicComplexJsonEntity.class);
                            // A missing or empty "public_accounts" array is a failure; a parse
                            // exception instead falls through to onSuccess with the accounts
                            // collected so far, which fails when there are none.
                            if (jsonEntities == null || jsonEntities.size() == 0) {
                                onFail();
                                return;
                            }
                            for (EappAndPublicComplexJsonEntity resp_public_ntity : jsonEntities) {
                                // Entries with data code 304 produce no PublicAccount; if every
                                // entry has it, the empty list makes onSuccess report onFail.
                                if (304 != resp_public_ntity.getData_code()) {
                                    PublicAccount publicAccount = toPublicAccount(resp_public_ntity);
                                    publicAccounts.add(publicAccount);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onSuccess(publicAccounts);
                    }
                }
                @Override
                public void fail(int errType, String errMsg) {
                    onFail();
                }

                void onFail() {
                    try {
                        if (null != callback) {
                            callback.onFail();
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "Exception", e);
                    }
                    try {
                        if (null != publicCallback) {
                            publicCallback.onFail();
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "Exception", e);
                    }
                }
                void onSuccess(List<PublicAccount> publicAccounts) {
                    if (null == publicAccounts || 0 == publicAccounts.size()) {
                        onFail();
                        return;
                    }
                    final PublicAccount publicAccount = publicAccounts.get(0);
                    try {
                        if (null != callback) {
                            callback.onsuccess(publicAccount);
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "Exception", e);
                    }
                    try {
                        if (null != publicCallback) {
                            publicCallback.onPublicAccounts(publicAccounts);
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "Exception", e);
                    }
                }
            });
        }
    }

    interface PublicAccountsCallback {
        void onFail();
        void onPublicAccounts(List<PublicAccount> publicAccounts);
    }

    /**
     * Same batching as fetchEappDetails, 20 entries per request with a "param" array of puid and
     * ims, using a separate DetailFetchState. Empty bodies and failures are dropped without
     * touching the main hash.
     */
    private void fetchPublicAccountDetails(List<ImsPuidEntity> imsPuidEntities, final DetailFetchState fetchPublic) {
        if (imsPuidEntities == null || imsPuidEntities.size() == 0) {
            return;
        }
        int g_step_size = 20;
        for (int i = 0; i < imsPuidEntities.size(); i += g_step_size) {
            int next;
            if (i + g_step_size < imsPuidEntities.size()) {
                next = i + g_step_size;
            } else {
                next = imsPuidEntities.size();
            }
            List<ImsPuidEntity> eapp_perHeep_list = imsPuidEntities.subList(i, next);
            if (next >= imsPuidEntities.size()) {
                synchronized (fetchPublic) {
                    fetchPublic.allFetched = true;
                }
            }

            if (eapp_perHeep_list.size() > 0) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                for (ImsPuidEntity entity : eapp_perHeep_list) {
                    if (null != entity) {
                        JSONObject itemObj = new JSONObject();
                        try {
                            itemObj.put("puid", entity.getPuid());
                            itemObj.put("ims", entity.getIms());
                            array.put(itemObj);
                        } catch (JSONException e) {
                            LogUtil.e(TAG, "", e);
                        }
                    }
                }
                try {
                    object.put("param", array);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "", e);
                }
                synchronized (fetchPublic) {
                    fetchPublic.pendingRequests++;
                }
                HttpClientManager.getInstance().postJsonObject(PUBLIC_ACCOUNT_GET_URL, object, null, new HttpCallback() {

                    @Override
                    public void receive(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            processEappDetailResponse(response, fetchPublic);
                        }
                    }

                    @Override
                    public void fail(int errType, String errMsg) {
                    }
                });
            }
        }
    }

    /**
     * Routes public-account batches into processDetailResponse with null newFlags, so
     * markNewAndClass leaves the new flag of any app in the body as parsed.
     */
    void processEappDetailResponse(String result, DetailFetchState fetchPublic) {
        processDetailResponse(result, fetchPublic, null);
    }


    /**
     * Handles one detail batch: the "apps" and "public_accounts" arrays are merged and split by
     * type, 1 becoming a PublicAccount and 2 or 3 an EappEntity, with data code 304 entries
     * skipped. Categories, apps and accounts are saved, then the batch is counted down; when no
     * batch of this kind is outstanding and allFetched is set, the sub-hash takes responseMd5 and
     * app centers are refreshed. A parse or storage exception clears the main hash.
     */
    void processDetailResponse(String result, DetailFetchState fetchDetail, List<Long> newFlags) {
        LogUtil.I(TAG, "processEappAndPublicResponseFromGet:: step 5");
        List<PublicAccount> newPublics = new ArrayList<>();
        List<EappEntity> newEapps = new ArrayList<>();

        LogUtil.I(TAG, "-STEP-5::receive:: response->");
        try {
            com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(result);
            LogUtil.I(TAG, "-STEP-5::receive:: apps->");

            List<EappAndPublicComplexJsonEntity> apps = JSON.parseArray(object.getString("apps"), EappAndPublicComplexJsonEntity.class);
            List<EappCategoryJsonEntity> currentPageCategories = null;
            if (object.containsKey("app_class")) {
                String categories = object.getString("app_class");
                currentPageCategories = JSON.parseArray(categories, EappCategoryJsonEntity.class);
            }
            List<EappAndPublicComplexJsonEntity> publicAccountsFromApp = JSON.parseArray(object.getString("public_accounts"), EappAndPublicComplexJsonEntity.class);

            List<EappAndPublicComplexJsonEntity> playloadEappEntities = new ArrayList<EappAndPublicComplexJsonEntity>();
            if (apps != null) {
                playloadEappEntities.addAll(apps);
            }

            if (publicAccountsFromApp != null) {
                playloadEappEntities.addAll(publicAccountsFromApp);
            }

            // A body with neither array, or with both empty, returns here before anything is saved
            // or counted.
            if (playloadEappEntities.size() == 0) {
                return;
            }

            for (EappAndPublicComplexJsonEntity element : playloadEappEntities) {
                // Types other than 1, 2 and 3 are skipped.
                if (element.getType() == 1 && element.getData_code() != 304) {
                    PublicAccount publicAccount = toPublicAccount(element);
                    newPublics.add(publicAccount);
                } else if((element.getType() == 2 || element.getType() == 3)
                        && element.getData_code() != 304){

                    EappEntity tmp = toEappEntity(element);
                    EappEntity toSave = markNewAndClass(tmp, newFlags);
                    newEapps.add(toSave);
                    LogUtil.d(TAG,"---get回的agentId->"+toSave.getAgentId());
                }
            }

            // Page categories replace the stored ones only when "app_class" is present and
            // non-empty, and only after this batch's apps were classified with the categories
            // stored before.
            saveCategories(currentPageCategories);
            saveEapps(newEapps);
            savePublicAccounts(newPublics);

            synchronized (fetchDetail) {
                fetchDetail.pendingRequests--;
                if (fetchDetail.pendingRequests == 0 && fetchDetail.allFetched) {
                    saveSubMd5(responseMd5);
                    // step 7 全部详情拉取完毕后，刷新消息路由
                    AppCenterLogic.getInstance().sendGetLatestAppCenters();
                    LogUtil.d(TAG,"---appcenterlogic.sendGetLatestAppCenters---");
                }
            }
        } catch (Exception e) {
            saveMd5("");
            LogUtil.e(TAG, "", e);
            e.printStackTrace();
        }
    }

    /**
     * Derives class and common type from the stored categories that list this agent id. One
     * category: it becomes classId and commonType 0. Two with one of them 1: 1 becomes commonType
     * and the other classId, so [1,7] and [7,1] both give common 1, class 7. Two without a 1, such
     * as [4,7], or zero or three or more, leave both fields as parsed. A null newFlags leaves the
     * new flag alone; otherwise it is set exactly when the id is listed.
     */
    private EappEntity markNewAndClass(EappEntity eappEntity, List<Long> newFlags) {
        List<Integer> classIds = getClassIds(eappEntity.getAgentId());
        if (classIds.size() == 1) {
            // belong to just one category
            eappEntity.setClassId(classIds.get(0));
            eappEntity.setCommonType(0);
        } else if (classIds.size() == 2) {
            // belong to two categories
            if (classIds.get(0) == 1) {
                eappEntity.setCommonType(classIds.get(0));
                eappEntity.setClassId(classIds.get(1));
            } else if (classIds.get(1) == 1) {
                eappEntity.setCommonType(classIds.get(1));
                eappEntity.setClassId(classIds.get(0));
            }
        }

        if (null != newFlags) {
            LogUtil.d(TAG,"-----eapplogic.processEappAndPublicResponseFromGet----- set new: " + newFlags.toString());
            if (newFlags.contains(eappEntity.getAgentId())) {
                eappEntity.setNew(true);
            } else {
                eappEntity.setNew(false);
            }
        }
        return eappEntity;
    }

    /**
     * A null or empty list keeps the stored categories; a non-empty one replaces all of them.
     */
    private void saveCategories(List<EappCategoryJsonEntity> eappCategories) {
        if (null != eappCategories && eappCategories.size() != 0) {
            EappCategoryDBUtil.getInstance().deleteAll();
            EappCategoryDBUtil.getInstance().replaceAll(eappCategories);
        }
    }

    /**
     * Merges server rows with the stored rows returned by getVisibleEapps, keyed by agent id, then
     * deletes cached icons, writes the rows and web cache rules, and posts GetAllEappEvent and
     * GetEappFinishEvent. An empty list returns before any of this, so no events are posted.
     */
    private void saveEapps(List<EappEntity> newEapps) {
        if (newEapps.size() == 0) {
            return;
        }

        LogUtil.d(TAG,"XPLogin::saveEapp size:" + newEapps.size());
        final LongSparseArray<EappEntity> originalEapps = new LongSparseArray<>();
        List<EappEntity> eappEntitiesPreviusSaved = EappDBUtil.getInstance().getVisibleEapps();
        for (EappEntity eapp : eappEntitiesPreviusSaved)  {
            originalEapps.put(eapp.getAgentId(), eapp);
        }

        // For a row with a stored copy: a higher server appKind sets state 6; otherwise the stored
        // state is kept when the mode is unchanged and is neither 1 nor 3, else mode 1 gives 5 and
        // other modes 1, raised to 5 for mode 3 when its package is installed. Example: stored
        // mode 2 in state 5 and incoming mode 2 keep 5; a row changed from mode 2 to mode 4 gets
        // 1.
        for (EappEntity eapp : newEapps) {
            EappEntity originalEapp = originalEapps.get(eapp.getAgentId());
            if (originalEapp != null) {
                // 服务端版本更高时标记为待更新
                if (originalEapp.getAppKind() < eapp.getAppKind()) {
                    // appLevel comes from the stored row on both branches, so the server's value
                    // never replaces it for an app already stored.
                    eapp.setState(6);
                    eapp.setAppLevel(originalEapp.getAppLevel());
                } else {
                    if (eapp.getAppMode() == originalEapp.getAppMode() && eapp.getAppMode() != 1 && eapp.getAppMode() != 3) {
                        eapp.setState(originalEapp.getState());
                    } else {
                        eapp.setState(eapp.getAppMode() == 1 ? 5 : 1);
                        // 检查是否原生
                        if (eapp.getAppMode() == 3) {
                            boolean isInstalled = EappInstallLogic.getInstance().isPackageInstalled(HiApplication.context, eapp.getPackageName());
                            if (isInstalled) {
                                eapp.setState(5);
                            }
                        }
                    }
                    eapp.setAppLevel(originalEapp.getAppLevel());
                }
                // Modes 2 and 4 keep the stored path, which for mode 4 replaces the package path
                // toEappEntity set.
                if (eapp.getAppMode() == 2 || eapp.getAppMode() == 4) {
                    eapp.setPath(originalEapp.getPath());
                }

                // type为3的应用保留本地信息
                if (eapp.getType() == 3) {
                    eapp.setAlerts(originalEapp.getAlerts());
                    eapp.setDescription(originalEapp.getDescription());
                    eapp.setAppTime(originalEapp.getAppTime());

                    eapp.setAppGroupId(originalEapp.getAppGroupId());
                    eapp.setAppMode(originalEapp.getAppMode());
                    eapp.setAppKind(originalEapp.getAppKind());
                    eapp.setAppUrl(originalEapp.getAppUrl());

                    eapp.setName(originalEapp.getName());
                    eapp.setOrder(originalEapp.getOrder());
                    eapp.setPosition(originalEapp.getPosition());
                    eapp.setPuid(originalEapp.getPuid());
                    eapp.setState(originalEapp.getState());

                    eapp.setPath(originalEapp.getPath());

                    eapp.setAppRank(originalEapp.getAppRank());
                    eapp.setAppLevel(originalEapp.getAppLevel());
                    eapp.setAppVersionCode(originalEapp.getAppVersionCode());
                    eapp.setMd5(originalEapp.getMd5());

                    eapp.setAppSource(originalEapp.getAppSource());

                    // 其他标志
                    eapp.setNew(originalEapp.isNew());
                    eapp.setPinned(originalEapp.isPinned());
                    eapp.setCorpId(originalEapp.getCorpId());
                }

                // Removing the matched entry means a second row with the same agent id later in
                // newEapps finds no stored copy and is treated as new.
                originalEapps.remove(eapp.getAgentId());
            } else {
                // A row with no stored copy gets the same initial state as a changed mode: 5 for
                // mode 1, otherwise 1, or 5 for a mode 3 app whose package is installed.
                eapp.setState(eapp.getAppMode() == 1 ? 5
                        : 1);
                // 检查是否原生
                if (eapp.getAppMode() == 3) {
                    boolean isInstalled = EappInstallLogic.getInstance().isPackageInstalled(HiApplication.context, eapp.getPackageName());
                    if (isInstalled) {
                        eapp.setState(5);
                    }
                }
            }
            // appRank is reset to 0 for every saved row, stored or new, after the type 3 branch
            // copied the stored rank.
            eapp.setAppRank(0);

            LogUtil.d(TAG,"---入库的agentid->"+eapp.getAgentId());
        }
        // Cached extension icons of every saved row are deleted before the rows are written.
        deleteCachedIcons(newEapps);
        EappDBUtil.getInstance().saveEapps(newEapps);
        WebCacheDBUtil.getInstance().saveCacheRules(newEapps);

        LogUtil.D(TAG, "after saveEapp list called msg route");

        postGetAllEapp();
        HiApplication.getInstance().postBusEvent(new GetEappFinishEvent());
    }




    /**
     * True only when some extension of the app has ext point "me_menu"; a null entity, an empty
     * extension string or "[]" give false.
     */
    private boolean isInvalidEapp(EappEntity entity) {
        boolean result = false;
        if(entity == null) {
            LogUtil.D(TAG,"entity is null");
            return result;
        }
        // 检查隐藏应用
        if (!TextUtils.isEmpty(entity.getExtension()) && !entity.getExtension().equals("[]")) {
            List<EappExtensionEntity> list = entity.getExtensions();
            for (EappExtensionEntity item : list) {
                // 如果应用存在ext_point为me_menu类型的扩展点，隐藏此应用
                if ("me_menu".equals(item.getExtPoint())) {
                    LogUtil.d(TAG, "invalidate app: " + entity.toString());
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Filters the caller's list in place. Removed are apps with a "me_menu" extension, mode 1 apps
     * without a non-blank app URL, and mode -1 apps, the mode toEappEntity gives a native app
     * whose API level is not met. A null list is left alone.
     */
    public void removeHiddenEapps(List<EappEntity> list) {
        LogUtil.D(TAG,"del don't need show items.size->"+ (list == null?"items is null":String.valueOf(list.size())));
        if(list == null) {
            return;
        }
        // 从尾部删除，避免下标前移
        for (int i = list.size() - 1; i >= 0; i--) {
            EappEntity entity = list.get(i);
            if(isInvalidEapp(entity)) {
                list.remove(i);
                continue;
            }
            // 过滤没有url的应用
            if (entity.getAppMode() == 1 && !StringUtil.hasNonBlankText(entity.getAppUrl())) {
                list.remove(i);
                continue;
            }
            if (entity.getAppMode() == -1) {
                list.remove(i);
            }
        }
    }

    /**
     * 对应用发送文件
     */
    public void sendFileToApp(Context context, String filePath, EappEntity eappEntity) {
        // Packs the file, if it exists, into a one-entry "files" JSON array; a missing path still
        // opens the app with an empty array. The page opened is the action URL of the app's
        // "msg_menu" extension with func 3; when that URL is blank only a failure toast is shown.
        List<FileAppChooseItem> fShareFiles = new ArrayList<>();
        File file = new File(filePath);
        if (file.exists()) {
            FileAppChooseItem fileAppChooseItem = new FileAppChooseItem();
            fileAppChooseItem.setFileName(file.getName());
            fileAppChooseItem.setFileSize(file.length());
            fileAppChooseItem.setMime(FileUtil.getFileExtension(file.getName()));
            fileAppChooseItem.setFileID(file.getAbsolutePath());
            byte[] content = BosFileUtil.readBytes(file);
            // The md5 is taken over the raw bytes. An unreadable file is hashed as empty.
            fileAppChooseItem.setMd5(MobileUtil.toMd5(null == content ? new byte[0] : content, false));
            // The sha256 comes from BosFileUtil.readForSha256, a separate read from the readBytes
            // used for the md5.
            fileAppChooseItem.setSha256(StringUtil.sha256(BosFileUtil.readForSha256(file)));
            fShareFiles.add(fileAppChooseItem);
        }
        com.alibaba.fastjson.JSONObject fileJson = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSONArray.parseArray(com.alibaba.fastjson.JSON.toJSONString(fShareFiles));
        fileJson.put("files", array);
        LogUtil.d(TAG, "file response: " + fileJson.toString());
        String url = EappLogic.getInstance().getMsgMenuUrl(eappEntity, 3);
        if (StringUtil.hasNonBlankText(url)) {
            Intent newIntent = new Intent(context, HiAppActivity_.class);
            newIntent.putExtra("hi_app_url", url);
            newIntent.putExtra("hiAppKey", String.valueOf(eappEntity.getAgentId()));
            newIntent.putExtra("send_to_app_file_data", fileJson.toString());
            newIntent.putExtra("is_root", true);
            newIntent.putExtra("type", 0);
            context.startActivity(newIntent);
        } else {
            Toast.makeText(context, R.string.send_to_app_send_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 文件群发
     */
    public void sendFilesToApp(Context context, ContentType sharedContent, List<String> paths, EappEntity eappEntity) {
        // Multi-file variant: SYS_IMAGE paths are relative to Constant.SYS_IMAGE_PATH, missing
        // files are skipped, and the target URL comes from the "contact_selector" extension with
        // func 2 instead of "msg_menu".
        List<FileAppChooseItem> fShareFiles = new ArrayList<>();
        for (String filePath : paths) {

            File file;
            if (ContentType.SYS_IMAGE.equals(sharedContent)) {
                file = new File(Constant.SYS_IMAGE_PATH + filePath);
            } else {
                file = new File(filePath);
            }

            if (file.exists()) {
                FileAppChooseItem fileAppChooseItem = new FileAppChooseItem();
                fileAppChooseItem.setFileName(file.getName());
                fileAppChooseItem.setFileSize(file.length());
                fileAppChooseItem.setMime(FileUtil.getFileExtension(file.getName()));
                fileAppChooseItem.setFileID(file.getAbsolutePath());
                byte[] content = BosFileUtil.readBytes(file);
                fileAppChooseItem.setMd5(MobileUtil.toMd5(null == content ? new byte[0] : content, false));
                fileAppChooseItem.setSha256(StringUtil.sha256(BosFileUtil.readForSha256(file)));
                fShareFiles.add(fileAppChooseItem);
            }
        }
        com.alibaba.fastjson.JSONObject fileJson = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSONArray.parseArray(com.alibaba.fastjson.JSON.toJSONString(fShareFiles));
        fileJson.put("files", array);
        LogUtil.d(TAG, "file response: " + fileJson.toString());
        String url = EappLogic.getInstance().getContactSelectorUrl(eappEntity, 2);
        if (StringUtil.hasNonBlankText(url)) {
            Intent newIntent = new Intent(context, HiAppActivity_.class);
            newIntent.putExtra("hi_app_url", url);
            newIntent.putExtra("hiAppKey", String.valueOf(eappEntity.getAgentId()));
            newIntent.putExtra("send_to_app_file_data", fileJson.toString());
            newIntent.putExtra("is_root", true);
            newIntent.putExtra("type", 0);
            // NEW_TASK with CLEAR_TASK starts the app page in a task cleared of its previous
            // activities.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(newIntent);
        } else {
            Toast.makeText(context, R.string.send_to_app_send_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 以消息文件的形式对应用分享文件
     */
    public void shareFilesToEapp(final Context context, List<ChatInformation> chatInformationList, EappEntity eapp) {
        // Sends one fetchEappContext request per chat item, and each successful answer opens the
        // app page with that single file, so several items can open several pages. With no network
        // only a toast is shown. Items that are neither file shares nor images are still sent,
        // with only sender and source type.
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(context, context.getString(R.string.chat_net_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog cannot be cancelled; each response or failure dismisses it if
        // showing, so it can close while later requests are still pending.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.view_loading_dialog);
        dialog.setCancelable(false);
        if (null != dialog.getWindow()) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        Loading loading = (Loading) dialog.findViewById(R.id.loading);
        if (null != loading) {
            loading.startRotateAnimation();
            loading.setDesc(R.string.loading);
        }
                for (final ChatInformation information : chatInformationList) {
                    com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
                    if (information.isShareFileType()) {
                        FShareFile fShareFile = information.getFileShareFile();
                        obj.put("fname", fShareFile.fileName);
                        obj.put("fsize", fShareFile.fileSize + 0L);
                        obj.put("fid", fShareFile.fileId);
                        obj.put("fmd5", fShareFile.fileId);
                        obj.put("ftype", "3");
                        obj.put("fsubtype", 0);
                    } else if (information.isImageShare()) {
                        // An image is named after its shared title without extension, falling back
                        // to the file name; size 0 is sent and the name also fills the id and md5
                        // fields.
                        String fileName = FileUtil.getFileNameWithoutExtension(information.getSharedTitle());
                        if (StringUtil.isNull(fileName)) {
                            fileName = FileUtil.getFileNameWithoutExtension(information.getFileName());
                        }
                        obj.put("fname", fileName);
                        obj.put("fsize", 0);
                        obj.put("fid", fileName);
                        obj.put("fmd5", fileName);
                        obj.put("ftype", "1");
                        obj.put("fsubtype", 4);
                    }

                    // Outgoing messages name the current user as sender; incoming ones name the
                    // other side's uid.
                    if (information.isMsgInOut()) {
                        obj.put("fsender", AccountUtil.getInstance().getImid());
                    } else {
                        obj.put("fsender", information.getOppositeUid());
                    }
                    obj.put("source_type", 1);
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    EnterpriseCloudLogic.getInstance().fetchEappContext(context, eapp.getAgentId(), obj, new HttpCallback() {
                        @Override
                        public void receive(String s) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Only code 200 opens the app; any other code just leaves the dialog
                            // closed. The session id under "data" is passed on with the file.
                            com.alibaba.fastjson.JSONObject json = JSON.parseObject(s);
                            if (json.getIntValue("code") == 200) {
                                List<FileAppChooseItem> fileAppChooseItems = new ArrayList<>();
                                FileAppChooseItem fileAppChooseItem = new FileAppChooseItem();
                                if (information.isShareFileType()) {
                                    FShareFile fShareFile = information.getFileShareFile();
                                    fileAppChooseItem.setFileName(fShareFile.fileName);
                                    fileAppChooseItem.setFileSize(fShareFile.fileSize);
                                } else if (information.isImageShare()) {
                                    fileAppChooseItem.setFileName(StringUtil.hasNonBlankText(information.getSharedTitle()) ? information.getSharedTitle()
                                            : information.getFileName());
                                }
                                fileAppChooseItem.setSessionID(json.getJSONObject("data").getString("session_id"));
                                if (information.isMsgInOut()) {
                                    fileAppChooseItem.setOwnerID(AccountUtil.getInstance().getImid());
                                    // The owner name is the current user's employee name, or empty
                                    // when there is no employee info.
                                    fileAppChooseItem.setOwnerName(null == AccountUtil.getInstance().getNowUser().getEmployeeInfo() ? ""
                                            : AccountUtil.getInstance().getNowUser().getEmployeeInfo().getName());
                                } else {
                                    fileAppChooseItem.setOwnerID(information.getOppositeUid());
                                    String subtitle = "";
                                    // For system messages the subtitle comes from the cached
                                    // public account, otherwise from the friend entry; either
                                    // missing leaves it empty.
                                    if (information.isSystemMsg()) {
                                        PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(information.getOppositeUid());
                                        if (null != publicAccount) {
                                            subtitle = publicAccount.getSubtitle();
                                        }
                                    } else {
                                        Friend friend = ContactManager.getInstance().getFriend(information.getOppositeUid(), information.getOppositeOwner());
                                        if (null != friend) {
                                            subtitle = friend.getSubtitle();
                                        }
                                    }
                                    fileAppChooseItem.setOwnerName(subtitle);
                                }
                                fileAppChooseItems.add(fileAppChooseItem);
                                com.alibaba.fastjson.JSONObject fileJson = new com.alibaba.fastjson.JSONObject();
                                com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSONArray.parseArray(com.alibaba.fastjson.JSON.toJSONString(fileAppChooseItems));
                                fileJson.put("files", array);
                                LogUtil.d(TAG, "file response: " + fileJson.toString());
                                String url = EappLogic.getInstance().getMsgMenuUrl(eapp, 3);
                                if (StringUtil.hasNonBlankText(url)) {
                                    Intent newIntent = new Intent(context, HiAppActivity_.class);
                                    newIntent.putExtra("hi_app_url", url);
                                    newIntent.putExtra("hiAppKey", String.valueOf(eapp.getAgentId()));
                                    newIntent.putExtra("send_to_app_file_data", fileJson.toString());
                                    newIntent.putExtra("is_root", true);
                                    newIntent.putExtra("type", 0);
                                    context.startActivity(newIntent);
                                } else {
                                    Toast.makeText(context, R.string.send_to_app_send_failure, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void fail(int i, String s) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
    }

	/**
	 * Find contact selector.
	 *
	 * @param entity
	 * @return EappExtensionEntity
	 */
	public static EappExtensionEntity findContactSelectorExtension(EappEntity entity, int type) {
		// Returns the first "contact_selector" extension whose func list contains type, or null;
		// apps with an empty or "[]" extension string return null without parsing.
		EappExtensionEntity result = null;
		if (entity == null) {
			LogUtil.D(TAG, "entity is null");
			return result;
		}
        if ( !TextUtils.isEmpty(entity.getExtension())
                && !entity.getExtension().equals("[]") ) {
			List<EappExtensionEntity> applist = entity.getExtensions();
			for (EappExtensionEntity item : applist) {
				if ("contact_selector".equals(item.getExtPoint())
                        && (null != item.getExtFuncs() && item.getExtFuncs().contains(type))) {
					LogUtil.d(TAG, "app: " + entity.toString());
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Find msg menu extension.
	 *
	 * @param entity 应用
	 * @return EappExtensionEntity 小程序扩展
	 */
	static EappExtensionEntity findMsgMenuExtension(EappEntity entity) {
		// Same search with ext point "msg_menu" and the func fixed at 3; static so
		// ExtensionLoadTask can call it.
		EappExtensionEntity result = null;
		if (entity == null) {
			LogUtil.D(TAG, "entity is null");
			return result;
		}
		if (!TextUtils.isEmpty(entity.getExtension()) && !entity.getExtension().equals("[]")) {
			List<EappExtensionEntity> applist = entity.getExtensions();
			for (EappExtensionEntity item : applist) {
				if ("msg_menu".equals(item.getExtPoint())
						&& (item.getExtFuncs() != null && item.getExtFuncs().contains(3))) {
					LogUtil.d(TAG, "app: " + entity.toString());
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Find msg menu extension by func.
	 *
	 * @param entity
	 * @return EappExtensionEntity
	 */
	private EappExtensionEntity findMsgMenuExtensionByFunc(EappEntity entity, int func) {
		// Like findMsgMenuExtension but for any func; the first match wins.
		EappExtensionEntity result = null;
		if (entity == null) {
			LogUtil.D(TAG, "entity is null");
			return result;
		}
		if (!TextUtils.isEmpty(entity.getExtension()) && !entity.getExtension().equals("[]")) {
			List<EappExtensionEntity> applist = entity.getExtensions();
			for (EappExtensionEntity item : applist) {
				if ("msg_menu".equals(item.getExtPoint())
						&& (null != item.getExtFuncs() && item.getExtFuncs().contains(func))) {
					LogUtil.d(TAG, "app: " + entity.toString());
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Find extension by point.
	 *
	 * @param entity
	 * @param extPoint
	 * @return EappExtensionEntity
	 */
	private EappExtensionEntity findExtensionByPoint(EappEntity entity, String extPoint) {
		// Matches on ext point alone, whatever the funcs; extPoint must be non-null because equals
		// is called on it.
		EappExtensionEntity result = null;
		if (entity == null) {
			LogUtil.D(TAG, "entity is null");
			return result;
		}
		if (!TextUtils.isEmpty(entity.getExtension()) && !entity.getExtension().equals("[]")) {
			List<EappExtensionEntity> applist = entity.getExtensions();
			for (EappExtensionEntity item : applist) {
				if (extPoint.equals(item.getExtPoint())) {
					LogUtil.d(TAG, "app: " + entity.toString());
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the extension name.
	 *
	 * @param entity
	 *            the entity
	 * @param extPoint
	 *            the ext point
	 * @param funcId
	 *            the func id
	 * @return the extension name
	 */
	public static String getExtensionName(EappEntity entity, String extPoint, int funcId) {
		// Falls back to the literal default name when no extension matches. When several match,
		// the last one with non-null ExtArgs wins. The Chinese name is used only when the app
		// locale equals Locale.CHINESE (zh) or Locale.CHINA (zh_CN); zh_TW, for example, gets the
		// i18n name.
		String result = "未知应用";
		if (entity == null || TextUtils.isEmpty(entity.getExtension()) || entity.getExtension().equals("[]")) {
			return result;
		}
		List<EappExtensionEntity> applist = entity.getExtensions();
		for (EappExtensionEntity item : applist) {
			if (extPoint.equals(item.getExtPoint()) && item.getExtFuncs() != null
					&& item.getExtFuncs().contains(funcId)) {
				LogUtil.d(TAG, "app: " + entity.toString());
				if(item.getExtArgs() != null) {
					// 国际化相关内容
                    Locale language = HiApplication.getAppLocale();
					if(Locale.CHINESE.equals(language) || Locale.CHINA.equals(language)){
						result = item.getExtArgs().getName();
					} else{
						result = item.getExtArgs().getI18nName();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the contact selector url.
	 *
	 * @param entity
	 *            the entity
	 * @param funcId
	 *            the func id
	 * @return the contact selector url
	 */
	private String getContactSelectorUrl(EappEntity entity, int funcId) {
		// Returns the action URL of the last "contact_selector" extension with this func, or an
		// empty string; findContactSelectorExtension, by contrast, stops at the first match.
		String result = "";
        if (null == entity) {
            return result;
        }
		if (TextUtils.isEmpty(entity.getExtension()) || entity.getExtension().equals("[]")) {
			return result;
		}
		List<EappExtensionEntity> applist = entity.getExtensions();
		for (EappExtensionEntity item : applist) {
			if ("contact_selector".equals(item.getExtPoint()) && item.getExtFuncs() != null && item.getExtFuncs().contains(funcId)) {
				LogUtil.d(TAG, "app: " + entity.toString());
				if(item.getExtArgs() != null) {
					result = item.getExtArgs().getActionUrl();
				}
			}
		}
		return result;
	}

	/**
	 * Gets the msg menu url.
	 *
	 * @param entity
	 *            the entity
	 * @param funcId
	 *            the func id
	 * @return the msg menu url
	 */
	String getMsgMenuUrl(EappEntity entity, int funcId) {
		// Same rule for "msg_menu": the last match's action URL, or empty.
		String result = "";
		if (entity == null || TextUtils.isEmpty(entity.getExtension()) || entity.getExtension().equals("[]")) {
			return result;
		}
		List<EappExtensionEntity> applist = entity.getExtensions();
		for (EappExtensionEntity item : applist) {
			if ("msg_menu".equals(item.getExtPoint()) && item.getExtFuncs() != null && item.getExtFuncs().contains(funcId)) {
				LogUtil.d(TAG, "app: " + entity.toString());
				if(item.getExtArgs() != null) {
					result = item.getExtArgs().getActionUrl();
				}
			}
		}
		return result;
	}

	/**
	 * Puts each app's extension into a message's long-press menu, named in the app's language and
	 * placed by the extension's order.
	 */
	public void fillExtensionNames(LongClickMenuBuilder menu, Map<EappEntity, EappExtensionEntity> extensions) {
		Locale language = HiApplication.getAppLocale();
		boolean chinese = Locale.CHINESE.equals(language) || Locale.CHINA.equals(language);
		for (Map.Entry<EappEntity, EappExtensionEntity> entry : extensions.entrySet()) {
			EappExtensionEntity.ExtArgs args = entry.getValue().getExtArgs();
			menu.addPrintItem(chinese ? args.getName() : args.getI18nName(), entry.getKey(), args.getOrder());
		}
	}

	/**
	 * ExtensionMenu variant of the method above with the same locale rule; each value must have
	 * non-null ExtArgs.
	 */
	public void fillExtensionNames(ExtensionMenu map, Map<EappEntity, EappExtensionEntity> hashMap){
		Locale language = HiApplication.getAppLocale();
		for(EappEntity entity: hashMap.keySet()){
		if(Locale.CHINESE.equals(language) || Locale.CHINA.equals(language)){
			map.addItem(hashMap.get(entity).getExtArgs().getName(), entity, hashMap.get(entity).getExtArgs().getOrder());
		} else{
			map.addItem(hashMap.get(entity).getExtArgs().getI18nName(), entity, hashMap.get(entity).getExtArgs().getOrder());
		}
	}
	}

    /**
     * A fresh task is built on each call, so its status is always PENDING and the RUNNING check
     * always passes. The task runs on the shared thread pool and reports through onPostExecute on
     * the main thread; a null callback starts nothing.
     */
    public void loadExtensionsAsync(ExtensionLoadCallback callback) {
        if (null != callback) {
            ExtensionLoadTask task = new ExtensionLoadTask(callback);
            if (task.getStatus() != AsyncTask.Status.RUNNING) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Uses func 2 while the second activity is Share and func 3 otherwise, and reports whether any
     * corp-filtered app offers a "contact_selector" extension with that func.
     */
    public boolean hasShareExtension() {
		int funcId;
		boolean isInContact = null != BaseBridgeActivity.getSecondActivity() && BaseBridgeActivity.getSecondActivity() instanceof Share;
		if (isInContact) {
			funcId = 2;
		} else {
			funcId = 3;
		}
		boolean has_next = false;
		List<EappEntity> eappEntities = EappDBUtil.getInstance().getVisibleEappsWithCorpFilter();
		for (EappEntity elem : eappEntities) {
			if (null != EappLogic.findContactSelectorExtension(elem, funcId)) {
				has_next = true;
				break;
			}
		}
		return has_next;
	}

	/**
	 * 判断是否有联动中心的三方应用
	 *
	 * @return boolean
	 */
	public boolean hasDeviceLinkageExtension(String type) {
		// type is the ext point name matched by findExtensionByPoint; any func counts.
		LogUtil.d(TAG, "hasDeviceLinkageExtension");
		boolean has_next = false;
		List<EappEntity> eappEntities = EappDBUtil.getInstance().getVisibleEappsWithCorpFilter();
		for (EappEntity elem : eappEntities) {
			if (null != findExtensionByPoint(elem, type)) {
				has_next = true;
				break;
			}
		}
		return has_next;
	}

	/**
	 * 通过msgmenu对应用进行排序
	 * @param app_name
	 * @param func
	 * @return
	 */
	public List<EappEntity> getSortedExtensionNames(List<String> app_name, int func){
		// Collects each corp-filtered app's "msg_menu" extension for func, sorts by extension
		// order and returns the apps in that order, appending their localized names to app_name in
		// the same order so both lists line up by index. app_name is appended to, not cleared.
		// Ties in order keep the HashMap's iteration order.
		List<EappEntity> entities = EappDBUtil.getInstance().getVisibleEappsWithCorpFilter();
		Map<EappEntity,EappExtensionEntity> toCheck = new HashMap<>();
		for(EappEntity entry: entities){
			EappExtensionEntity shareEntry = findMsgMenuExtensionByFunc(entry, func);
			if(null != shareEntry) {
				toCheck.put(entry, shareEntry);
			}
		}
		List<Map.Entry<EappEntity, EappExtensionEntity>> sortExtension = new ArrayList<>(toCheck.entrySet());
		Collections.sort(sortExtension, new Comparator() {
			public int compare(Object o1, Object o2) {
				Map.Entry<EappEntity, EappExtensionEntity> obj1 = (Map.Entry<EappEntity, EappExtensionEntity>) o1;
				Map.Entry<EappEntity, EappExtensionEntity> obj2 = (Map.Entry<EappEntity, EappExtensionEntity>) o2;
				return CommonUtils.compare(obj1.getValue().getExtArgs().getOrder(), obj2.getValue().getExtArgs().getOrder());
			}});
        Locale language = HiApplication.getAppLocale();
		boolean isCN = false;
		if(Locale.CHINESE.equals(language) || Locale.CHINA.equals(language)){
			isCN = true;
		}
		for(Map.Entry<EappEntity, EappExtensionEntity> entry: sortExtension){
			EappExtensionEntity tmpEntity = entry.getValue();
			EappExtensionEntity.ExtArgs args = tmpEntity.getExtArgs();
			app_name.add(isCN ? args.getName() : args.getI18nName());
		}
		List<EappEntity> entries = new ArrayList<>();
		for(Map.Entry<EappEntity, EappExtensionEntity> entry: sortExtension){
			entries.add(entry.getKey());
		}

		return entries;
	}

	/**
	 * Same selection and sort, returned as a LinkedHashMap from agent id to localized name, so
	 * iteration follows extension order.
	 */
	public LinkedHashMap<Long, String> getExtensionNameMap(int func){
        List<EappEntity> entities = EappDBUtil.getInstance().getVisibleEappsWithCorpFilter();
        Map<EappEntity,EappExtensionEntity> toCheck = new HashMap<>();
        for(EappEntity entry: entities){
            EappExtensionEntity shareEntry = findMsgMenuExtensionByFunc(entry, func);
            if(null != shareEntry) {
                toCheck.put(entry, shareEntry);
			}
		}
		List<Map.Entry<EappEntity, EappExtensionEntity>> sortExtension = new ArrayList<>(toCheck.entrySet());
		Collections.sort(sortExtension, new Comparator() {
			public int compare(Object o1, Object o2) {
				Map.Entry<EappEntity, EappExtensionEntity> obj1 = (Map.Entry<EappEntity, EappExtensionEntity>) o1;
				Map.Entry<EappEntity, EappExtensionEntity> obj2 = (Map.Entry<EappEntity, EappExtensionEntity>) o2;
				return CommonUtils.compare(obj1.getValue().getExtArgs().getOrder(), obj2.getValue().getExtArgs().getOrder());
			}});
		LinkedHashMap<Long, String> map = new LinkedHashMap<>();
        Locale language = HiApplication.getAppLocale();
        boolean isCN = false;
        if(Locale.CHINESE.equals(language) || Locale.CHINA.equals(language)){
            isCN = true;
        }
        for(Map.Entry<EappEntity, EappExtensionEntity> entry: sortExtension){
            EappExtensionEntity tmpEntity = entry.getValue();
            EappExtensionEntity.ExtArgs args = tmpEntity.getExtArgs();
            String appName = isCN ? args.getName() : args.getI18nName();
            map.put(entry.getKey().getAgentId(), appName);
		}
		return map;
	}

	/**
	 * 清理第三方应用的缓存图标文件
	 * @param entities 应用列表
	 */
	private void deleteCachedIcons(List<EappEntity> entities){
		// Each extension icon is cached at EAPP_ICON_CACHE_PATH plus the hex md5 of its icon URL
		// plus ".png"; that file is deleted if present, and a failed delete is only logged.
		for(EappEntity entity: entities){
			if(TextUtils.isEmpty(entity.getExtension())){
				continue;
			};
			if(entity.getExtension().equals("[]")){
				continue;
			};
			List<EappExtensionEntity> exts = entity.getExtensions();
			if(exts == null || exts.size() == 0){
				continue;
			};
			for(EappExtensionEntity ext: exts){
				if(null == ext || null == ext.getExtArgs()) {
					continue;
				}
				String urlMd5 = StringUtil.md5Hex(ext.getExtArgs().getIcon());
				String cachePath = Constant.EAPP_ICON_CACHE_PATH + urlMd5 + ".png";
				File pictrue = new File(cachePath);
				if(pictrue.exists()){
					LogUtil.D(TAG, "---delete cache ---- " + cachePath);
					if (!pictrue.delete()) {
						LogUtil.e(TAG, "delete file failed:" + pictrue.getName());
					}
				}
			}
		}


	}

	private void postGetAllEapp() {
		HiApplication.getInstance().postBusEvent(new GetAllEappEvent());
	}

	/**
	 * Null or empty input saves nothing and posts no GetAllPublicAccountEvent.
	 */
	private void savePublicAccounts(List<PublicAccount> newPublics) {
		if (newPublics != null && newPublics.size() > 0) {
			LogUtil.d(TAG,"XPLogin::saveEPaccount size:" + newPublics.size());
			PublicAccountLogic.getInstance().addOrUpdate(newPublics);
			HiApplication.getInstance().postBusEvent(new GetAllPublicAccountEvent());
		}
	}

	/**
	 * Maps one server record to an app row. Several fields land in differently named columns:
	 * js_permission in appGroupId, web_url in appSource, func in appTime, data_code in appFlags
	 * and web_cache in appIntro. hidden is set for auth_confirm_status 1 and pinned for
	 * nopwd_status 1.
	 */
	public EappEntity toEappEntity(EappAndPublicComplexJsonEntity eapp) {
		EappEntity entity = new EappEntity();
		entity.setAgentId(eapp.getAgent_id());
        entity.setCorpId(eapp.getCorp_id());
		entity.setPuid(eapp.getPuid());
		entity.setType(eapp.getType());
		entity.setName(eapp.getName());
		entity.setDescription(eapp.getDescription());
		entity.setLogo(eapp.getLogo());
		entity.setAlerts(eapp.getAlerts());
		entity.setAppGroupId(eapp.getJs_permission());
		entity.setOrder(eapp.getOrder());
		entity.setAppSource(eapp.getWeb_url());
		entity.setAppTime(eapp.getFunc());

		entity.setLm(eapp.getLm());

		entity.setHidden(eapp.getAuth_confirm_status() == 1);

		entity.setAppFlags(eapp.getData_code());
		entity.setAppAgentId(eapp.getApp_agent_id());
		entity.setExtension(eapp.getExtension());
		entity.setClassId(eapp.getClass_id());
		entity.setCommonType(eapp.getSpec_class_id());

		// 设置新标志
		entity.setNew(eapp.isNew());
		entity.setPinned(eapp.getNopwd_status() == 1);
		//设置webcache缓存规则
		entity.setAppIntro(eapp.getWeb_cache());

		// Domains are joined with a trailing comma, so ["a","b"] becomes "a,b,"; a null list
		// leaves the field unset.
		if(eapp.getDomain() != null){
			StringBuilder builder = new StringBuilder();
			for(String domain : eapp.getDomain()){
				builder.append(domain).append(",");
			}
			entity.setDomain(builder.toString());
		}

		// android_type 3 keeps mode 3 only when isAndroidVersionSupported accepts the package
		// spec, else mode -1; types 3 and 4 take version, URL, path and md5 from the Android
		// fields. Every other android_type takes mode, version, URL and md5 from the frame fields
		// and sets no path.
		switch (eapp.getAndroid_type()) {
		case 3:
			if(isAndroidVersionSupported(eapp.getAndroid_pkg_name())) {
				entity.setAppMode(eapp.getAndroid_type());
			} else {
				entity.setAppMode(-1);
			}
			entity.setAppKind(eapp.getAndroid_ver());
			entity.setAppUrl(eapp.getAndroid_url());
			entity.setPath(eapp.getAndroid_pkg_name());
			entity.setMd5(eapp.getAndroid_md5());
			break;
		case 4:
			entity.setAppMode(eapp.getAndroid_type());
			entity.setAppKind(eapp.getAndroid_ver());
			entity.setAppUrl(eapp.getAndroid_url());
			entity.setPath(eapp.getAndroid_pkg_name());
			entity.setMd5(eapp.getAndroid_md5());
			break;
		default:
			entity.setAppMode(eapp.getFrame_type());
			entity.setAppKind(eapp.getFrame_ver());
			entity.setAppUrl(eapp.getFrame_url());
			entity.setMd5(eapp.getFrame_md5());
			break;
		}
		return entity;
	}

	/**
	 * Maps a type 1 record to a PublicAccount: pic_url goes into status text, profile into actions
	 * JSON and menu into menu JSON; state is always 0.
	 */
	PublicAccount toPublicAccount(EappAndPublicComplexJsonEntity element) {
		PublicAccount publicAccount = new PublicAccount();
		publicAccount.setId(element.getPuid());
		publicAccount.setAgentId(element.getAgent_id());
        publicAccount.setCorpId(element.getCorp_id());
		publicAccount.setName(element.getName());
		publicAccount.setDescription(element.getDescription());
		publicAccount.setStatusText(element.getPic_url());
		publicAccount.setVerifyInfo(element.getVerify_info());

		publicAccount.setBlock(element.getBlock());
		publicAccount.setOrder(element.getOrder());
		publicAccount.setActionsJson(element.getProfile());
		publicAccount.setMenuJson(element.getMenu());
		publicAccount.setAbility(element.getAbility());

		publicAccount.setUpdateTime(element.getLast_update_time());

		publicAccount.setLm(element.getLm());

		publicAccount.setState(0);

		publicAccount.setFollowed(element.isFollowed());
		return publicAccount;
	}

	/**
	 * ims carries the lm currently stored for this agent id.
	 */
	private AgentImsEntity newAppIdEntry(long appId) {
		AgentImsEntity eapp = new AgentImsEntity();
		eapp.setAgentId(appId);
		eapp.setIms(EappDBUtil.getInstance().getLmByAgentId(appId));
		return eapp;
	}

	/**
	 * Public account requests always send ims 0.
	 */
	private ImsPuidEntity newPublicIdEntry(long publicId) {
		ImsPuidEntity publicEntry = new ImsPuidEntity();
		publicEntry.setIms(0l);
		publicEntry.setPuid(publicId);
		return publicEntry;
	}

	private String getSavedMd5() {
		return PreferenceUtil.getEappListMd5();
	}

	/**
	 * Also public; writing an empty value here sends the next fetchEapps into case 3 whenever the
	 * sub-hash is set.
	 */
	public void saveMd5(String md5) {
		LogUtil.d(TAG,"---eapplogic.saveMD5---md5--->" + md5);
		PreferenceUtil.setEappListMd5(md5);
	}

	String getSavedSubMd5() {
		return PreferenceUtil.getEappListSubMd5();
	}

	/**
	 * Written with responseMd5 once a sync's data is complete, and with an empty string whenever
	 * fetchEapps drops it.
	 */
	public void saveSubMd5(String md5) {
		LogUtil.d(TAG,"---eappLogic.saveSubMD5-----md5--->" + md5);
		PreferenceUtil.setEappListSubMd5(md5);
	}

	/**
	 * Stale unless a stored account exists and the listed lm is at most the stored lm.
	 */
	private boolean isPublicAccountStale(PublicIdsJsonEntity publicIdsJsonEntity) {
		boolean isStale = true;
		final PublicAccount publicAccount = (PublicAccount) PublicAccountDBUtil.getInstance().get(publicIdsJsonEntity.getPuid());
		if (publicAccount != null && publicIdsJsonEntity.getLm() <= publicAccount.getLm()) {
			isStale = false;
		}
		return isStale;
	}

	private boolean isEappStale(EappIdsJsonEntity agent) {
		boolean isStale = true;
		final EappEntity entity = (EappEntity) EappDBUtil.getInstance().get(agent.getAgentId());
		if (entity != null && agent.getLm() <= entity.getLm()) {
			isStale = false;
		}
		return isStale;
	}

	/**
	 * 搜索第三方应用
	 *
	 * @param keyword 关键字
	 * @param page 页码
	 */
	public void searchEapps(final String keyword, final int page, final boolean autoLoadOn) {
		// A null keyword omits "query". fail posts a SearchEappEvent with a null result for every
		// error type, 413 included. Empty bodies and codes other than 200 or 210 are dropped
		// without an event.
		JSONObject object = new JSONObject();
		try {
			if (keyword != null) {
				object.put("query", keyword);
			}
			object.put("page_size", 20);
			object.put("current_page", page);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		HttpClientManager.getInstance().postJsonObject(SEARCH_APP_URL, object, null, new HttpCallback() {

			@Override
			public void fail(int errType, String errMsg) {
				SearchEappEvent event;
				if(errType == 413){
					event = new SearchEappEvent();
					event.setKeyWord(keyword);
					event.setPage(page);
					event.setResult(null);
					HiApplication.getInstance().postBusEvent(event);
				}else {
					LogUtil.d(TAG,"-----eapplogic.searchEappList.receive-----拉取失败-----");
					event = new SearchEappEvent();
					event.setKeyWord(keyword);
					event.setPage(page);
					event.setResult(null);
                    HiApplication.getInstance().postBusEvent(event);
				}
			}

			@Override
			public void receive(String result) {
				if (TextUtils.isEmpty(result) || !isSuccessResponse(result)) {
					return;
				}
				processSearchResponse(keyword, page, result, autoLoadOn);
			}
		});
	}

	/**
	 * Parses the page on a pool thread, drops mode -1 apps and posts a SearchEappEvent only when
	 * at least one app remains, with isLast true unless the code was 210. The next-page check runs
	 * at once on the calling thread; with autoLoadNext each 210 page requests page + 1, so the
	 * chain continues until a page answers 200.
	 */
	void processSearchResponse(final String keyword, final int page, final String result, boolean autoLoadNext) {
		final List<EappEntity> entries = new ArrayList<>();
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				List<EappAndPublicComplexJsonEntity> jsonEntities = null;
				com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(result);
				jsonEntities = JSON.parseArray(object.getString("apps"), EappAndPublicComplexJsonEntity.class);
				if (jsonEntities == null || jsonEntities.size() == 0) {
					return;
				}
				for (EappAndPublicComplexJsonEntity element : jsonEntities) {
					EappEntity tmp = toEappEntity(element);
					if(tmp.getAppMode() != -1) {
						entries.add(tmp);
					}
				}

				if (entries.size() > 0) {
					SearchEappEvent event = new SearchEappEvent();
					event.setKeyWord(keyword);
					event.setPage(page);
					event.setResult(entries);
					event.setLast(!hasNext(result));
                    HiApplication.getInstance().postBusEvent(event);
				}
			}
		});
		if (hasNext(result) && autoLoadNext) {
			LogUtil.d(TAG,"-----eapplogic.processResponseFromSearchlist-----还有下一页-----");
			searchEapps(keyword, page + 1, true);
		}
	}

	/**
	 * Expects "package;activity;apiLevel". Example: "p;a;21" is supported on API 23 but not on API
	 * 19. Fewer than three parts give false quietly; a non-numeric third part gives false and a
	 * toast on the main thread.
	 */
	private boolean isAndroidVersionSupported(String andrRequest) {
		boolean isSupported = false;
		if (! TextUtils.isEmpty(andrRequest)
				&& andrRequest.split(";").length >= 3 ) {

			try {
				int level = Integer.parseInt( andrRequest.split(";")[2]);
				if(Build.VERSION.SDK_INT >= level) {
					isSupported = true;
				}
			} catch (Exception e) {
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(HiApplication.context, "启动包名配置错误,包名格式为：\"packageName;activityName;requestApiLevel\"", Toast.LENGTH_LONG).show();
					}

				});
			}
		}
		return isSupported;
	}

	/**
	 * 启动应用
	 *
	 * @param activityContext context，Activity的引用
	 * @param entity 第三方应用实体类
	 */
	public void startEapp(final Context activityContext, final EappEntity entity) {
		startEappWithParam(activityContext,entity,null);
	}

	/**
	 * 通过AgentID启动应用
	 *
	 * @param activityContext context，Activity的引用
	 * @param agentId agentid
	 */
	public void startEappById(final Context activityContext, final long agentId, final String param) {
		// Goes straight to startEappByAgentId, so the pinned-app verification in
		// startEappWithParam is not applied here.
		startEappByAgentId(activityContext, agentId, param);
	}

	/**
	 * 启动应用
	 *
	 * @param activityContext context，Activity的引用
	 * @param entity 第三方应用实体类
	 * @param param 命令字包含的参数
	 */
	public void startEappWithParam(final Context activityContext, final EappEntity entity, final String param) {
		// A pinned app in mode 1 is handed to BeepLogic.verifyThirdApp instead of being opened;
		// any other app is looked up again by agent id and launched by mode. A null context or
		// entity does nothing.
		if (activityContext == null || entity == null) {
			return;
		}
		if (entity.isPinned() && entity.getAppMode() == 1) {
			BeepLogic.getInstance().verifyThirdApp(activityContext,entity.getName(), entity.getAgentId(), param);
		} else {
			startEappByAgentId(activityContext, entity.getAgentId(), param);
		}
	}

	/**
	 * 启动应用并传递链接
	 *
	 * @param activityContext context，Activity的引用
	 * @param urlItem 传入的链接
	 */
	public void startEappFromUrlItem(final Context activityContext, UrlItem urlItem, EappEntity entity){
		// Opens the link's selector ref in the web container whatever the app's mode; a null
		// argument or empty ref only logs.
		if (urlItem == null || activityContext == null || entity == null) {
			LogUtil.d(TAG,"startEapp null");
			return;
		}
		String uri = urlItem.getSelector().ref;
		if (TextUtils.isEmpty(uri)) {
			LogUtil.e(TAG, "startEApp invalid params");
			return;
		}
		LogUtil.d(TAG, "startEApp by urlitem: " + uri);
		Intent intent = new Intent(activityContext, HiAppActivity_.class);
		intent.putExtra("hi_app_url", uri);
		intent.putExtra("hiAppKey", String.valueOf(entity.getAgentId()));
		intent.putExtra("is_root", true);
		intent.putExtra("title", entity.getName());
		intent.putExtra("type", 0);
		activityContext.startActivity(intent);
	}

	/**
	 * 通过AgentID启动正常应用
	 *
	 * @param activityContext context，Activity的引用
	 * @param param params
	 */
	public void startEappByAgentId(final Context activityContext, final long agentId, final String param) {
		// Looks up by primary agent id first, then by app agent id; when neither exists nothing
		// happens.
		EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(agentId);
		if (eappEntity == null) {
			eappEntity = EappDBUtil.getInstance().getEappByAppAgentIdSimple(agentId);
			if (eappEntity == null) {
				return;
			}
		}
		startEappByType(activityContext, param, eappEntity);
	}

	/**
	 * 通过应用的Type属性跳转
	 *
	 * @param activityContext context，Activity的引用
	 * @param param params
	 * @param eappEntity the eapp entity
	 */
	public void startEappByType(final Context activityContext, final String param, final EappEntity eappEntity) {
		// lastAgentId is set before dispatch, even when the launch below does nothing. Modes other
		// than -1, 1, 2 and 3 open nothing.
		lastAgentId = eappEntity.getAgentId();
		switch (eappEntity.getAppMode()) {
		// Mode -1 opens only a param starting with "http", a test that also covers "https"; with
		// no param nothing opens.
		case -1:// 只打开http链接
			if (!TextUtils.isEmpty(param)) {
				Intent intent = new Intent(activityContext, HiAppActivity_.class);
				if (!TextUtils.isEmpty(param) && (param.startsWith("http") || param.startsWith("https"))) {
					intent.putExtra("hi_app_url", param);
					intent.putExtra("hiAppKey", String.valueOf(eappEntity.getAgentId()));
					intent.putExtra("is_root", true);
					intent.putExtra("title", eappEntity.getName());
					intent.putExtra("type", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activityContext.startActivity(intent);
				}
			}
			break;
		case 1:// 远程应用
			Intent remoteIntent = new Intent(activityContext, HiAppActivity_.class);
			if (!TextUtils.isEmpty(param) && (param.startsWith("http") || param.startsWith("https"))) {
				remoteIntent.putExtra("hi_app_url", param);
			} else if (!TextUtils.isEmpty(eappEntity.getAppUrl())) {
				// A param that is not an http link is appended as a path to the app URL's scheme,
				// host and port: a missing scheme becomes http, a port of 0 or -1 is left out, and
				// the app URL's own path and query are dropped. Example: scheme https, host h,
				// port 8080 and param "p" give the scheme, "://", "h", ":8080", "/" and "p" joined
				// in that order.
				if (!TextUtils.isEmpty(param)) {
					Uri uri = Uri.parse(eappEntity.getAppUrl());
					String scheme = uri.getScheme();
					String host = uri.getHost();
					int port = uri.getPort();
					String url = "" + (TextUtils.isEmpty(scheme) ? "http" : scheme) + "://" + (TextUtils.isEmpty(host) ? "" : host)
							+ ((port != 0 && port != -1) ? (":" + port) : "") + "/" + param;
					remoteIntent.putExtra("hi_app_url", url);
				} else {
					remoteIntent.putExtra("hi_app_url", eappEntity.getAppUrl());
				}
			} else {
				// With no app URL and a non-link param, the param itself is passed as the URL,
				// which may be empty.
				remoteIntent.putExtra("hi_app_url", param);
			}
			remoteIntent.putExtra("hiAppKey", String.valueOf(eappEntity.getAgentId()));
			remoteIntent.putExtra("is_root", true);
			remoteIntent.putExtra("title", eappEntity.getName());
			remoteIntent.putExtra("type", 0);
			remoteIntent.putExtra("is_index", true);

			WebAppLogReport.getInstance().setType(3);
			WebAppLogReport.getInstance().setTimestamp(eappEntity.getAgentId());
			WebAppLogReport.getInstance().setAgentId(eappEntity.getAppAgentId() + "");
			WebAppLogReport.getInstance().setSessionId(eappEntity.getCorpId());

			setLaunching(true);
			remoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityContext.startActivity(remoteIntent);
			LogUtil.d("eapplogic-startEapp", "---type->" + eappEntity.getAppMode());
			break;
		case 2:
			LogUtil.d(TAG, "-----eapplogic.startEapp-----path = " + eappEntity.getPath());
			Intent intent = new Intent(activityContext, HiAppActivity_.class);
			if (!TextUtils.isEmpty(param)) {
                // 以file://开头的参数直接作为地址，否则拼接应用本地路径
                if (param.startsWith("file://")) {
                    intent.putExtra("hi_app_url", param);
                } else {
                    intent.putExtra("hi_app_url", "file://" + eappEntity.getPath() + "/" + param);
                }
            } else {
				intent.putExtra("hi_app_url", "file://" + eappEntity.getPath() + "/index.html");
			}
			intent.putExtra("root_path", "file://" + eappEntity.getPath() + "/");
			intent.putExtra("hiAppKey", String.valueOf(eappEntity.getAgentId()));
			intent.putExtra("is_root", true);
			intent.putExtra("title", eappEntity.getName());
			intent.putExtra("type", 2);

			WebAppLogReport.getInstance().setType(3);
			WebAppLogReport.getInstance().setTimestamp(eappEntity.getAgentId());
			WebAppLogReport.getInstance().setAgentId(eappEntity.getAppAgentId() + "");
			WebAppLogReport.getInstance().setSessionId(eappEntity.getCorpId());

			try {
				setLaunching(true);
				activityContext.startActivity(intent);
			} catch (Exception e) {
				LogUtil.E("eapplogic-startEapp", "start-EAPP_TYPE_HYBRID-fail");
			}
			LogUtil.d("eapplogic-startEapp", "---type->" + eappEntity.getAppMode());
			break;
		case 3:
			// 参数格式为：包名;Activity名;最低API级别
			String[] args;
			// A present param replaces the stored spec. split drops trailing empty parts, so
			// "p;;21" gives three parts with an empty activity, while "p;a;" gives two and is
			// rejected below.
			if (TextUtils.isEmpty(param)) {
				args = eappEntity.getPath().split(";");
			} else {
				try {
					args = param.split(";");
				} catch (Exception e) {
					args = eappEntity.getPath().split(";");
				}
			}
			Intent nativeEappIntent = new Intent();
			if (args.length != 3) {
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(HiApplication.context, R.string.eapp_package_name_error, Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
			// A package equal, ignoring case, to the first literal is replaced by the second
			// literal before any lookup.
			if ("com.baidu.hi".equalsIgnoreCase(args[0])) {
				args[0] = "com.baidu.hi.duenergy";
			}
			LogUtil.D(TAG, "EAPP_TYPE_NATIVE args intent component:" + args[0] + "/" + args[1]);
			// An empty activity, or one the package manager cannot resolve, falls back to the
			// package's launch intent; if that is also missing, a toast shows and the method
			// returns before the closing log.
			if(isPackageInstalled(activityContext, args[0])) {
				if (!TextUtils.isEmpty(args[1])) {
					nativeEappIntent.setClassName(args[0], args[1]);
					if (HiApplication.context.getPackageManager().queryIntentActivities(nativeEappIntent, 0).size() < 1) {
						nativeEappIntent = activityContext.getPackageManager().getLaunchIntentForPackage(args[0]);
					}
				} else {
					nativeEappIntent = activityContext.getPackageManager().getLaunchIntentForPackage(args[0]);
				}
				if (nativeEappIntent == null) {
					HiApplication.getInstance().runOnMainThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(HiApplication.context, R.string.eapp_package_no_main_activity, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				nativeEappIntent.putExtra("bdhi_entry_flag", 1);
				// The two in-app activities named here start without these flags; every other
				// target gets NEW_TASK and RESET_TASK_IF_NEEDED.
				if(TextUtils.isEmpty(args[1]) || (!args[1].equals("com.baidu.hi.task.views.TaskListActivity") && !args[1].equals("com.baidu.hi.activities.Chat"))) {
					nativeEappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				}
				// Opening the chat activity adds fixed chat extras and reports a file-helper stat
				// event.
				if(args[1].equals("com.baidu.hi.activities.Chat")){
					nativeEappIntent.putExtra("chatUserImid", 2248282820L);
					nativeEappIntent.putExtra("chat_intent_type", 1);
					nativeEappIntent.putExtra("chat_unread_nums", 0);
					StatEventReportUtil.reportFileHelperByApp();
				}

				try {
					setLaunching(true);
					OATaskLogic.reportTodoEvent(-1, 1);
					activityContext.startActivity(nativeEappIntent);
				} catch (Exception e) {
					LogUtil.E("eapplogic-startEapp", "start-EAPP_TYPE_NATIVE-fail");
				}
			} else {
				// 应用未安装，更新状态并打开详情页
				EappDBUtil.getInstance().setEappState(eappEntity.getAgentId(), 1);
				// The package is not installed: the state becomes 1 in the database and on the
				// entity, the detail page opens, and a ChangeStateEvent with state 6 is posted.
				eappEntity.setState(1);
				openEappDetail(activityContext, eappEntity);
				HiApplication.getInstance().postBusEvent(new ChangeStateEvent(eappEntity.getAgentId(), 6));
			}
			break;
		default:
			break;
		}
		WebAppLogger.log(WebAppLogger.LogTypeEnum.startWebApp, "[END]finish.");
	}

	/**
	 * The app is handed to the detail page through ActiveEappManager; the intent carries no
	 * extras.
	 */
	private void openEappDetail(Context context, EappEntity entity) {
		ActiveEappManager.getInstance().setCurrentEapp(entity);
		Intent intent = new Intent(context, EappDetailActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 通过应用的MenuType属性跳转
	 *
	 * @param activityContext context，Activity的引用
	 * @param param params
	 * @param agentId        the agent id
	 * @param menuType       the menu type
	 * @return true, if successful
	 */
	public boolean startEappByMenuType(final Context activityContext, final long agentId, final String menuType, final String param) {
		// Looks up by app agent id: ids up to 50 with corp 0, larger ids in the current corp. Menu
		// type 1 always launches; types 2 to 4 launch only in state 5 and otherwise open the
		// detail page. Returns true only when the app exists and the type is 1 to 4; an unknown
		// app, another type or a non-numeric menuType, whose parse exception is caught, give
		// false.
		boolean isCustomMenu = false;
		try {
			long corpId = 0;
			if (agentId <= 50) {
				corpId = 0;
			} else {// agentId大于50时需要企业id
				corpId = AccountUtil.getInstance().getCorpId();
			}
			EappEntity eappEntity = EappDBUtil.getInstance().getEappByAppAgentId(agentId, corpId);
			if (eappEntity != null) {
				switch (Integer.parseInt(menuType)) {
					case 1:
						startEappWithParam(activityContext, eappEntity, param);
						isCustomMenu = true;
						break;
					case 2:
						if(eappEntity.getState() == 5) {
							startEappWithParam(activityContext, eappEntity, param);
						} else {
							openEappDetail(activityContext, eappEntity);
						}
						isCustomMenu = true;
						break;
					case 3:
						if(eappEntity.getState() == 5) {
							startEappWithParam(activityContext, eappEntity, param);
						} else {
							openEappDetail(activityContext, eappEntity);
						}
						isCustomMenu = true;
						break;
					case 4:
						if(eappEntity.getState() == 5) {
							startEappWithParam(activityContext, eappEntity, param);
						} else {
							openEappDetail(activityContext, eappEntity);
						}
						isCustomMenu = true;
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "Exception", e);
		}
		return isCustomMenu;
	}

	/**
	 * Compares names case-insensitively against every installed package; a null context or empty
	 * name is false.
	 */
	private boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		if (context == null || TextUtils.isEmpty(packageName)) {
			return false;
		}
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> infoList = manager.getInstalledPackages(0);
		for (int i = 0 ; i < infoList.size(); i++) {
			if (infoList.get(i).packageName.equalsIgnoreCase(packageName)) {
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

    /**
     * Returns the cached row when its corp matches; otherwise reloads from the database and caches
     * the result. Example: agent 5 cached for corp 1 but asked for corp 2 is reloaded with corp 2.
     * When the database has no row, null is returned and the cached entry stays.
     */
    public EappEntity getEappCached(long agentId, long corpId) {
        EappEntity entity = eappCache.get(agentId);
        if (null == entity || entity.getCorpId() != corpId) {
            entity = EappDBUtil.getInstance().getEappByAgentId(agentId, corpId);
            if (null != entity) {
                eappCache.put(agentId, entity);
            }
        }
        return entity;
    }

    public EappEntity getEappByPackage(String packageName, long corpId) {
        return EappDBUtil.getInstance().getEappByName(packageName, corpId);
    }
    /**
     * 构建搜索结果
     */
    public SparseArray<HashMap<String, String>> buildSearchResults(List<EappEntity> entries, String searchToken, List<byte[]> matchIndexList, int resultCount) {
        // Keys run consecutively from 40002: the divider first, then one per shown app, then the
        // load-more footer. With resultCount above zero only three apps are shown and the footer
        // follows when there are more. Example: five matches with resultCount 1 give divider
        // 40002, apps 40003 to 40005 and footer 40006; with resultCount 0 the apps take 40003 to
        // 40007 and there is no footer. matchIndexList must line up with entries by index.
        if(entries == null || entries.size() == 0|| matchIndexList == null){
            return null;
        }

        int startId = 40002;
        SparseArray<HashMap<String, String>> resultMap = new SparseArray<>();
        HashMap<String, String> groupTip = new HashMap<String, String>();
        groupTip.put("match_TYPE", "type_eapp_divide");
        resultMap.put(startId++, groupTip);
        // 仅搜索总的时候，限制显示数量
        int size = resultCount > 0 ? Math.min(entries.size(), 3) : entries.size();
        // A null entry is skipped without using a key, but its index still selects the matching
        // entry of matchIndexList.
        for (int i = 0; i < size; i++) {
            EappEntity eappEntity = entries.get(i);
            if(eappEntity == null){
                continue;
            }
            HashMap<String, String> eappItem = buildSearchItem(eappEntity, searchToken, matchIndexList.get(i));
            resultMap.put(startId++, eappItem);
        }
        if (resultCount > 0 && entries.size() > 3) {
            HashMap<String, String> loadMoreTip = new HashMap<String, String>();
            loadMoreTip.put("match_TYPE", "type_roam_msg_divide_end");
            loadMoreTip.put("match_load_more_type", "eapp");
            resultMap.put(startId, loadMoreTip);
        }
        return resultMap;
    }

    /**
     * "head" carries the app's md5 and "id" its agent id; the match indexes are encoded by
     * ContactLogic.buildMatchIndexes.
     */
    public static HashMap<String, String> buildSearchItem( @NonNull EappEntity eappEntity, String searchToken, byte[] matchIndexList) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", eappEntity.getName());
        map.put("desc", eappEntity.getDescription());
        map.put("logo", eappEntity.getLogo());
        map.put("head", eappEntity.getMd5());
        map.put("id", String.valueOf(eappEntity.getAgentId()));
        map.put("match_indexs", ContactLogic.buildMatchIndexes(matchIndexList));
        map.put("match_TYPE", "type_eapp");
        map.put("match_keywords", searchToken);
        return map;
    }

    /**
     * 匹配应用名称
     *
     * @param searchToken 搜索词
     * @param entity 应用
     * @return match indexes
     */
    public static byte[] matchEappName(String searchToken, EappEntity entity) {
        // Returns the index array filled by NetRequestUtils.sendPacketSimple when that call
        // returns nonzero, else null; a null or empty name or token gives null. The token is cut
        // to 50 chars and copied into a zero-terminated code-point array of 51.
        String eappName = entity.getName();
        if (eappName == null || eappName.length() == 0 || searchToken == null) {
            return null;
        }
        int keyLen = searchToken.length();
        if (keyLen == 0) {
            return null;
        }
        if (keyLen > 50) {
            searchToken = searchToken.substring(0, 50);
            keyLen = searchToken.length();
        }
        int[] key = new int[51];
        byte[] index = new byte[50];
        int i;
        for (i = 0; i < keyLen; i++) {
            key[i] = searchToken.codePointAt(i);
        }
        key[i] = 0;
        int[] matchStr = ContactLogic.toCodePoints(eappName);
        boolean isSuccess = NetRequestUtils.sendPacketSimple(matchStr, key, index) != 0;
        return isSuccess ? index : null;
    }

    /**
     * Synchronized on the instance, so overlapping local searches run one at a time. totalCount is
     * the number of visible apps left after removeHiddenEapps, plus one. With a null callback the
     * call only scans.
     */
    public synchronized void searchLocal(final String searchToken, final SearchCallback callback, int resultCount) {
        List<EappEntity> allEapp = EappDBUtil.getInstance().getVisibleEapps();
        EappLogic.getInstance().removeHiddenEapps(allEapp);
        List<byte[]> eappMatchList = new ArrayList<>();
        List<EappEntity> matchEapps = new ArrayList<>();
        for (EappEntity eapp : allEapp) {
            if(eapp == null){
                continue;
            }
            byte[] matchIndexes = matchEappName(searchToken, eapp);
            if (matchIndexes != null) {
                eappMatchList.add(matchIndexes);
                matchEapps.add(eapp);
            }
        }
        if (matchEapps.size() > 0) {
            if (callback != null) {
                callback.onSearchResult(searchToken, buildSearchResults(matchEapps, searchToken, eappMatchList, resultCount),
                        allEapp.size() + 1);
            }
        } else {
            if (callback != null) {
                callback.onSearchEmpty(searchToken);
            }
        }
    }

    public interface SearchCallback {
        void onSearchResult(String searchToken, SparseArray<HashMap<String, String>> result, int totalCount);
        void onSearchEmpty(String searchToken);
    }

	// 启动应用时置为true
	private void setLaunching(boolean isLaunching) {
		launching = isLaunching;
	}

	public void setCategories(List<EappCategoryJsonEntity> categoryJsonEntities) {
		categories = categoryJsonEntities;
	}

	/**
	 * Returns false and sends nothing when object or callback is null; true means the request was
	 * posted, not that it succeeded.
	 */
	public boolean editEapps(JSONObject object, final EditCallback callback) {
        return editEappsWithCallback(object, callback, null);
	}

    interface EditSuccessCallback {
        void onEditSucceeded();
    }

    /**
     * Only code 200 counts as success; the extra success callback runs before
     * callback.onEditSuccess, and every failure calls onEditFailed(false).
     */
    boolean editEappsWithCallback(JSONObject object, final EditCallback callback, final EditSuccessCallback editSuccessCallback) {
        LogUtil.I(TAG, "editEappsFinished:: ");
        boolean result = false;
        if (object != null && callback != null) {
            result = true;
            LogUtil.I(TAG, "editEappsFinished:: 发送请求");
            HttpClientManager.getInstance().postJsonObject(USUAL_SET_URL, object, null, new HttpCallback() {
                @Override
                public void receive(String response) {
                    if (TextUtils.isEmpty(response) || isErrorResponse(response)) {
                        callback.onEditFailed(false);
                        return;
                    }
                    if (editSuccessCallback != null) {
                        editSuccessCallback.onEditSucceeded();
                    }
                    callback.onEditSuccess();
                }

                @Override
                public void fail(int errType, String errMsg) {
                    LogUtil.E(TAG, "editEappsFinished:: fail" + errType );
                    callback.onEditFailed(false);
                }
            });
        }
        return result;
    }

    public interface EditCallback {
        void onEditSuccess();
        void onEditFailed(boolean needReload);
    }

	/**
	 * Any received body, whatever its code, posts UpdateEappViewEvent for the app; a transport
	 * failure is only logged.
	 */
	public void removeNewMark(@NonNull final EappEntity eapp) {
		JSONObject object = new JSONObject();
		try {
			object.put("agent_id",eapp.getAgentId());
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		HttpClientManager.getInstance().postJsonObject(NEW_REMOVE_URL, object, null, new HttpCallback() {

			@Override
			public void receive(String s) {
				LogUtil.d(TAG, "Eapp removeNewMark Result -> " + s);
				HiApplication.getInstance().postBusEvent(new UpdateEappViewEvent(eapp.getAgentId()));
			}

			@Override
			public void fail(int i, String s) {
				LogUtil.e(TAG, "Eapp removeNewMark Error:" + i);
			}
		});
	}

    /**
     * 获取应用中心Item的未读状态
     *
     * @return first表示item, second表示全局
     */
    public Pair<Boolean, Boolean> getUnreadSummary(long... excludedAgentIds) {
        // For an authed corp, one query finds the top row by unread count among common apps
        // (spec_class_id 1) with unread messages and new apps in the category named by the
        // literal, minus excluded ids. Unread above zero gives (true, false); a new app alone
        // gives (false, true) in an authed official corp and (false, false) otherwise; no row
        // gives null. Without corp auth the result is (total unread above zero, false).
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            int eappClassId = EappCategoryDBUtil.getInstance().findClassIdByName("推荐应用");
            StringBuilder where = new StringBuilder();
            where.append("((spec_class_id=? and ea_msg_unread_count>?) or (is_new=? and class_id=").append(eappClassId).append("))");
            // Example: excluded ids 3 and 9 append " and _id not in (3,9)".
            if (null != excludedAgentIds && excludedAgentIds.length > 0) {
                where.append(" and _id not in (");
                for (int index = 0; index < excludedAgentIds.length; index ++) {
                    where.append(excludedAgentIds[index]);
                    if (index < excludedAgentIds.length - 1) {
                        where.append(',');
                    }
                }
                where.append(')');
            }
            // The three bound values fill the placeholders in order, spec_class_id 1, unread above
            // 0 and is_new 1; the category id is written into the string directly.
            Cursor cursor = EappDBUtil.getInstance().queryColumnsLimited(new String[]{"ea_msg_unread_count"}, where.toString(), new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(1)}, "ea_msg_unread_count desc", "1");
            Pair<Boolean, Boolean> markUnread = null;
            if (cursor != null && cursor.moveToFirst()) {
                if(cursor.getInt(0) > 0){
                    markUnread = Pair.create(true, false);
                }else if(CorpLogic.getInstance().isOfficialCorpAuthed()) {
                    markUnread = Pair.create(false, true);
                } else {
                    markUnread = Pair.create(false, false);
                }
            }
            BaseDao.closeCursor(cursor);
            return markUnread;
        } else {
            return Pair.create(EappDBUtil.getInstance().getUnreadCountSum(excludedAgentIds) > 0, false);
        }
    }

	/**
	 * Searches the second list before the first and returns the first match, or null.
	 */
	private EappEntity findEappInList(long keyAt, List<EappEntity> eappEntityList1, List<EappEntity> eappEntities) {
		for (EappEntity elem1 : eappEntities) {
			if (elem1.getAgentId() == keyAt) {
				return elem1;
			}
		}
		for (EappEntity elem1 : eappEntityList1) {
			if (elem1.getAgentId() == keyAt) {
				return elem1;
			}
		}
		return null;
	}

	/**
	 * True when both are null, or when both have the same size and the same agent id at each
	 * position; a different order returns false.
	 */
	private boolean isSameAgentIds(List<EappEntity> eappEntities1, List<EappEntity> eappEntities2) {
		boolean result = false;
		if (null == eappEntities1 && null == eappEntities2) {
			result = true;
		} else if (null != eappEntities1 && null != eappEntities2 && eappEntities1.size() == eappEntities2.size()) {
			for (int index = 0; index < eappEntities1.size(); index ++) {
				if (eappEntities1.get(index).getAgentId() != eappEntities2.get(index).getAgentId()) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Returns apps in the common category (class 1) of one layout but not the other; empty when
	 * the ids match in order or when only the order changed. Example: original [A, B] and current
	 * [B, C] give [C, A]: C is only in the current list, A only in the original.
	 */
	private List<EappEntity> diffEapps(List<EappItem> originalEappItems, List<EappItem> currentEappItems) {
		Map<Integer, List<EappEntity>> originallyGroupedEapps = groupByClass(originalEappItems);
		Map<Integer, List<EappEntity>> nowGroupedEapps = groupByClass(currentEappItems);
		List<EappEntity> result = new ArrayList<>();
		List<EappEntity> eappEntityList1 = originallyGroupedEapps.get(1);
		List<EappEntity> eappEntityList2 = nowGroupedEapps.get(1);
		// With the common group missing on one side, every app of the other side is returned.
		if (null == eappEntityList1 && null != eappEntityList2) {
			result.addAll(eappEntityList2);
		} else if (null == eappEntityList2 && null != eappEntityList1) {
			result.addAll(eappEntityList1);
		} else if (!isSameAgentIds(originallyGroupedEapps.get(1), nowGroupedEapps.get(1))) {
			// 找出两个集合中不同的元素
			if (originallyGroupedEapps.get(1).size() < nowGroupedEapps.get(1).size()) {
				eappEntityList1 = nowGroupedEapps.get(1);
				eappEntityList2 = originallyGroupedEapps.get(1);
			}
			// 用 1 标识仅在较大集合中
			// 用 2 标识两个集合中都有
			LongSparseArray<Integer> eappList = new LongSparseArray<>();
			// After the swap above, list1 is the larger group, the original on ties; every id
			// starts at 1 and ids also found in list2 become 2, while ids only in list2 go
			// straight to the result.
			if (null != eappEntityList1) {
				for (EappEntity eappEntity : eappEntityList1) {
					eappList.put(eappEntity.getAgentId(), 1);
				}
			}
			if (null != eappEntityList2) {
				for (EappEntity eappEntity : eappEntityList2) {
					if (eappList.indexOfKey(eappEntity.getAgentId()) >= 0) {
						eappList.put(eappEntity.getAgentId(), 2);
					} else {
						result.add(eappEntity);
					}
				}
			}
			// Ids still at 1 are only in the larger group; each is looked up in both lists and
			// added.
			for (int index = 0; index < eappList.size(); index++) {
				if (1 == eappList.valueAt(index)) {
					EappEntity originalElem = findEappInList(eappList.keyAt(index), originallyGroupedEapps.get(1), nowGroupedEapps.get(1));
					result.add(originalElem);
				}
			}
		}
		return result;
	}

	/**
	 * Writes each changed app's class id and order with one database call per app.
	 */
	public void saveEditedOrder(List<EappItem> originalEappItem, List<EappItem> changedEappItems) {
		List<EappEntity> changedEapps = diffEapps(originalEappItem, changedEappItems);
		if (null != changedEapps && changedEapps.size() > 0) {
			for (EappEntity eappEntity : changedEapps) {
				EappEditedResult result = new EappEditedResult();
				result.setAgentId(eappEntity.getAgentId());
				result.setApp_agent_id(eappEntity.getAppAgentId());
				result.setClass_id(eappEntity.getClassId());
				result.setOrder((int) eappEntity.getOrder());
				List<EappEditedResult> saved = new ArrayList<>();
				saved.add(result);
				EappDBUtil.getInstance().updateEapps(saved);
			}
		}
	}

	/**
	 * Types 6 and 7 send an EappReport before the app is set as common; other types only set it.
	 */
	public void reportAndSetCommon(final EappEntity eappEntity, final EditCallback callback, int type) {
		if (type == 7 || type == 6){
			EappReport report = new EappReport(type);
			LogReporter.getInstance().reportLogDirect(report);
		}

		setCommonEapp(eappEntity, callback);
	}

	/**
	 * Clears a new flag first: the row is updated and, unless the app sits in the category named
	 * by the literal within an official corp, the stored new-app count drops by one before the
	 * mark is removed on the server. Then, on a pool thread, all common apps plus this one, given
	 * commonType 1, are sent as "agent_ids"; common apps 3 and 8 plus app 5 send [3,8,5]. On
	 * success the order is synced and category 1 takes the same ids.
	 */
	public void setCommonEapp(final EappEntity eappEntity, final EditCallback callback) {
		if (eappEntity == null || callback == null) {
			LogUtil.e(TAG, "setCommonEapp :: eappEntity is null! or callback is null!");
			return;
		}
        if (eappEntity.isNew()) {
            eappEntity.setNew(false);
            EappLogic.getInstance().updateNewEapp(eappEntity, new UpdateCallback() {
                @Override
                public void onUpdated(boolean succeeded) {
                    if (!EappCategoryDBUtil.getInstance().getNameById(eappEntity.getClassId()).equals("推荐应用") ||
                            !CorpLogic.getInstance().isOfficialCorp()) {
                        PreferenceUtil.setNewNumExceptSuggested(PreferenceUtil.getNewNumExceptSuggested() - 1);
                    }
                    EappLogic.getInstance().removeNewMark(eappEntity);
                }
            });
        }
		LogUtil.I(TAG, "setCommonEapp:: ");
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                List<EappEntity> allSpecEapps = EappDBUtil.getInstance().getVisibleSpecEapps();
	            eappEntity.setCommonType(1);
	            allSpecEapps.add(eappEntity);
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                final List<Long> agentIds = new ArrayList<Long>();
                try {
                    for (EappEntity elem : allSpecEapps) {
                        array.put(elem.getAgentId());
                        agentIds.add(elem.getAgentId());
                    }
                    object.put("agent_ids", array);

                    LogUtil.I(TAG, "setCommonEapp:: 准备发送请求");
                    EappLogic.getInstance().editEappsWithCallback(object, callback, new EditSuccessCallback() {
                        @Override
                        public void onEditSucceeded() {
                            EappLogic.getInstance().syncOrder(eappEntity);
                            EappCategoryDBUtil.getInstance().updateAgentIds(1, agentIds);
                        }
                    });
                } catch (JSONException e) {
                    LogUtil.e(TAG, "", e);
                }
            }
        });
	}


	/**
	 * 异步保存应用的常用分类和排序
	 */
	void syncOrder(final EappEntity entity) {
		// Writes commonType as the class id, unlike saveEditedOrder, which writes classId.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				EappEditedResult result = new EappEditedResult();
				result.setAgentId(entity.getAgentId());
				result.setApp_agent_id(entity.getAppAgentId());
				result.setClass_id(entity.getCommonType());
				result.setOrder((int) entity.getOrder());
				List<EappEditedResult> saved = new ArrayList<>();
				saved.add(result);
				EappDBUtil.getInstance().updateEapps(saved);
			}
		});
	}

	/**
	 * True when any item is a category header (EappCategoryEntity); null or empty is false.
	 */
	private boolean containsEappEntry(List<EappItem> eappItems) {
		if (null == eappItems || eappItems.size() == 0) {
			return false;
		}
		for (EappItem elem : eappItems) {
			if (elem instanceof EappCategoryEntity) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a layout list into groups by class id, in order of first appearance. A list with no
	 * headers puts every app under the first item's class id, or gives an empty map when the first
	 * item is not an app. With headers, each header opens a group; an app joins it when its class
	 * id or common type equals the header's, and otherwise closes it and opens a group for its own
	 * class id. Example: [header 1, app(class 4, common 1), header 4, app(class 4)] gives {1:
	 * [first app], 4: [second app]}.
	 */
	public Map<Integer, List<EappEntity>> groupByClass(List<EappItem> eappItems) {
		Map<Integer, List<EappEntity>> class2App = new LinkedHashMap();
		if (null == eappItems || eappItems.size() == 0) {
			return class2App;
		}
		if (!containsEappEntry(eappItems)) {// 搜索结果是不分组列表
			if (!(eappItems.get(0) instanceof EappEntity)) {
				return class2App;
			}
			int currentClassId = ((EappEntity) eappItems.get(0)).getClassId();
			EappCategoryEntity category = new EappCategoryEntity();
			category.setClassId(currentClassId);
			List<EappEntity> eappEntityList = new ArrayList<EappEntity>();
			for (EappItem item : eappItems) {
				if (item instanceof EappEntity) {
					eappEntityList.add((EappEntity) item);
				}
			}
			class2App.put(category.getClassId(), eappEntityList);
			return class2App;
		}
		EappCategoryEntity category = null;
		List<EappEntity> eappEntityList = null;
		// Items before the first header are skipped, a header followed directly by another header
		// or the end adds no entry, and a later group with an existing class id replaces the
		// earlier list.
		for (EappItem eapp : eappItems) {
			if (eapp instanceof EappCategoryEntity) {// 分组头
				if (category != null && eappEntityList != null) {// 上一个分组添加到字典中
					class2App.put(category.getClassId(), eappEntityList);
				}
				category = (EappCategoryEntity) eapp;
				eappEntityList = null;
				continue;
			}
			if (null == eappEntityList) {
				eappEntityList = new ArrayList<>();
			}
			if (null == category) {
				continue;
			}
			if (eapp instanceof EappEntity) {// 分组内容
				if (((EappEntity) eapp).getClassId() == category.getClassId()
						|| ((EappEntity) eapp).getCommonType() == category.getClassId()) {
					eappEntityList.add((EappEntity) eapp);
				} else {
					class2App.put(category.getClassId(), eappEntityList);
					category = new EappCategoryEntity();
					category.setClassId(((EappEntity) eapp).getClassId());
					eappEntityList = new ArrayList<EappEntity>();
					eappEntityList.add((EappEntity) eapp);
				}
			}
		}
		if (category != null && eappEntityList != null) {
			class2App.put(category.getClassId(), eappEntityList);
		}
		return class2App;
	}
	/**
	 * Returns an empty object unless the common group changed, compared by element equals in
	 * order; then "agent_ids" lists every common-type-1 app of the moved list in its order. Null
	 * inputs give an empty object.
	 */
	public JSONObject buildEditJson(List<EappItem> eappItems, List<EappItem> movedEappItems){
		JSONObject object = new JSONObject();
		if (null == eappItems || null == movedEappItems) {
			return object;
		}
		Map<Integer, List<EappEntity>> seq0_class2Apps = groupByClass(eappItems);
        Map<Integer, List<EappEntity>> seq1_class2Apps = groupByClass(movedEappItems);
		try {
            if (!sameEappList(seq0_class2Apps.get(1), seq1_class2Apps.get(1))) {
				// 常用应用有变化时，提交新的常用应用列表
				JSONArray array = new JSONArray();
                for (EappItem elem : movedEappItems) {
                    if (elem instanceof EappEntity && ((EappEntity) elem).getCommonType() == 1) {
						array.put(((EappEntity) elem).getAgentId());
					}
				}
				object.put("agent_ids", array);
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		return object;
	}

    /**
     * Element-wise equals in the same order; both null is true, one null or different sizes is
     * false.
     */
    public boolean sameEappList(List<EappEntity> src, List<EappEntity> des) {
        boolean result = false;
        if (null == src && null == des) {
            result = true;
        } else if (null != src && null != des && src.size() == des.size()) {
            for (int index = 0; index < src.size(); index ++) {
                if (! src.get(index).equals(des.get(index))) {
                    return result;
                }
            }
            result = true;
	}
        return result;
}

	/**
	 * Returns false and does nothing for a null entity or callback; otherwise updates the row on a
	 * pool thread and calls the callback there, not on the main thread.
	 */
	public boolean updateNewEapp(final EappEntity entity, final UpdateCallback callback) {
		boolean result = false;
		LogUtil.I(TAG, "updateNewEapp:: eappEntity->" + entity);
		if (entity != null && callback != null) {
			result = true;
			ThreadPoolManager.getInstance().addTask(new Runnable() {
				@Override
				public void run() {
					boolean result = EappDBUtil.getInstance().updateNewAndUnread(entity);
					callback.onUpdated(result);
				}
			});
		}
		return result;
	}

    public interface UpdateCallback {
        void onUpdated(boolean result);
    }

    /**
     * Never returns null; empty or null input gives an empty list.
     */
    public List<EappCategoryEntity> toCategoryEntities(List<EappCategoryJsonEntity> currentPageItemEntities) {
        List<EappCategoryEntity> entities = null;
        LogUtil.I(TAG, "JsonToEntityCategories:: ");
        if (currentPageItemEntities != null && currentPageItemEntities.size() != 0) {
            entities = new ArrayList<EappCategoryEntity>();
            for (EappCategoryJsonEntity entry : currentPageItemEntities) {
                EappCategoryEntity categoryEntity = new EappCategoryEntity();
                categoryEntity.setName(entry.getName());
                categoryEntity.setOrder(entry.getOrder());
                categoryEntity.setClassId(entry.getClassId());
                categoryEntity.setAgentIds(entry.getAgentIds());
                entities.add(categoryEntity);
            }
        } else {
            entities = new ArrayList<EappCategoryEntity>();
        }
        return entities;
    }

    /**
     * Counts new apps among eappItems, which is returned, and in eappEntityList, and stores the
     * difference as the count outside the suggested list. Example: 5 new in the full list and 2 in
     * the items store 3 and return 2. An empty or null eappEntityList returns 0 and leaves the
     * stored count alone, even when the items contain new apps.
     */
    public int countNewEapps(List<EappEntity> eappEntityList, List<EappItem> eappItems) {
        int num = 0;
        int suggestNum = 0;
        if (null != eappEntityList && eappEntityList.size() != 0) {
            if (null != eappItems && !eappItems.isEmpty()) {
                for (EappItem elem : eappItems) {
                    if (elem instanceof EappEntity) {
                        if (((EappEntity) elem).isNew()) {
                            suggestNum++;
                        }
                    }
                }
            }
            for (EappItem eappEntity : eappEntityList) {
                num += (((EappEntity) eappEntity).isNew() ? 1 : 0);
            }
            LogUtil.I(TAG, "getNewEappNum:: num->" + suggestNum);

            LogUtil.I(TAG, "getAllNewEappNum:: allNum->" + num);

            int allNumExceptSuggested = num - suggestNum;
            PreferenceUtil.setNewNumExceptSuggested(allNumExceptSuggested);

            LogUtil.I(TAG, "getAllNewEappNumExceptSuggested:: allNumExceptSuggested->" + allNumExceptSuggested);
        }
        return suggestNum;
    }


    /**
     * 计算应用中心主页的未读数
     * @param itemList 应用中心列表
     * @return 未读数之和
     */
    public int sumUnreadMsgCount(List<EappItem> itemList) {
        // Adds up appLevel of every app entry, the field saveEapps carries over from the stored
        // row; headers and other items add 0.
        int num = 0;
        if (null != itemList && !itemList.isEmpty()) {
            for (EappItem eappEntity : itemList) {
                num += (eappEntity instanceof EappEntity) ? ((EappEntity) eappEntity).getAppLevel() : 0;
            }
            LogUtil.I(TAG, "getMsgUnreadCountSum:: num->" + num);
        } else {
            LogUtil.I(TAG, "getMsgUnreadCountSum:: num->" + num);
        }

        return num;
    }

    /**
     * 批量更新数据库中，原生应用对应的状态
     *
     * @param entities 需要修改的应用列表
     */
    public void correctNativeStates(List entities) {
        // Non-app items are skipped; each app goes through correctNativeState.
        for (Object entity : entities) {
            if (entity instanceof EappEntity) {
                correctNativeState((EappEntity) entity);
            }
        }
    }

    /**
     * 修正应用对应的状态
     *
     * @param eappEntity 需要修正的应用
     */
    public void correctNativeState(EappEntity eappEntity) {
        // Only mode 3 apps whose puid is neither 0 nor 1 and that have a package name are checked.
        // An uninstalled package in state 5 moves to 1, an installed one in any other state moves
        // to 5; the update itself runs asynchronously.
        if (eappEntity.getAppMode() == 3
            && eappEntity.getPuid() != 0 && eappEntity.getPuid() != 1
            && !TextUtils.isEmpty(eappEntity.getPackageName())) {
            if (!EappLogic.getInstance().isPackageInstalled(HiApplication.context, eappEntity.getPackageName())) {
                if (eappEntity.getState() == 5) {
                    LogUtil.d(TAG, "correctNativeEappState :: change to EAPP_STATE_INSTALLED_NOT_DOWNLOADED");
                    EappLogic.getInstance().updateEappState(eappEntity.getPackageName(), 1);
                }
            } else {
                if (eappEntity.getState() != 5) {
                    LogUtil.d(TAG, "correctNativeEappState :: change to EAPP_STATE_UNZIPPED");
                    EappLogic.getInstance().updateEappState(eappEntity.getPackageName(), 5);
                }
            }
        }
    }

    /**
     * 异步更新某个应用的应用状态
     *
     * @param packageName 应用包名
     * @param state 状态
     */
    public void updateEappState(final String packageName, final int state) {
        // An agent id of -1 means no row has this package path, and then nothing is updated or
        // posted; otherwise the database, the active app and listeners all get the new state.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                long agentId = EappDBUtil.getInstance().getAgentIdByPath(packageName);
                if (agentId != -1) {
                    EappDBUtil.getInstance().setEappStateByPackage(packageName, state);
                    ActiveEappManager.getInstance().setActiveEappState(agentId, state);
                    HiApplication.getInstance().postBusEvent(new ChangeStateEvent(agentId, state));
                }
            }
        });
    }

	/**
	 * Reads every category from the database on each call and collects the ids of those listing
	 * the agent, in listAll order; markNewAndClass therefore reads them once per app.
	 */
	private List<Integer> getClassIds(long agentId) {
		List<Integer> classIds = new ArrayList<>();
		List<EappCategoryJsonEntity> jsonEntities = EappCategoryDBUtil.getInstance().listAll();
		for (EappCategoryJsonEntity elem : jsonEntities) {
			if (elem.getAgentIds().contains(agentId)) {
				classIds.add(elem.getClassId());
			}
		}
		return classIds;
	}

    public static interface ExtensionLoadCallback {
        void onExtensionsLoaded(Map<EappEntity, EappExtensionEntity> eappExtensionEntityMap);
        void onExtensionsEmpty();
    }

    /**
     * Static, so it holds no reference to EappLogic; it reports only through the callback given at
     * construction.
     */
    static class ExtensionLoadTask extends AsyncTask<Integer, Void, Map<EappEntity, EappExtensionEntity>> {
        private final ExtensionLoadCallback callback;

        ExtensionLoadTask(ExtensionLoadCallback callback) {
            this.callback = callback;
        }

        @Override protected Map<EappEntity, EappExtensionEntity> doInBackground(Integer... funcId) {
            return loadExtensionMap(funcId);
        }

        /**
         * The funcId arguments are passed along, but the lookup goes through findMsgMenuExtension,
         * which fixes func 3. Entries are sorted by extension order and copied into a
         * LinkedHashMap to keep that order.
         */
        protected Map<EappEntity, EappExtensionEntity> loadExtensionMap(Integer... funcId) {
            List<EappEntity> entities = EappDBUtil.getInstance().getVisibleEappsWithCorpFilter();
            Map<EappEntity,EappExtensionEntity> toCheck = new HashMap<>();
            for(EappEntity entry: entities){
                EappExtensionEntity shareEntry = EappLogic.findMsgMenuExtension(entry);
                if(shareEntry != null) {
                    toCheck.put(entry, shareEntry);
                }
            }
            List<Map.Entry<EappEntity, EappExtensionEntity>> sortExtension = new ArrayList<>(toCheck.entrySet());
            Collections.sort(sortExtension, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Map.Entry<EappEntity, EappExtensionEntity> obj1 = (Map.Entry<EappEntity, EappExtensionEntity>) o1;
                    Map.Entry<EappEntity, EappExtensionEntity> obj2 = (Map.Entry<EappEntity, EappExtensionEntity>) o2;
                    return CommonUtils.compare(obj1.getValue().getExtArgs().getOrder(), obj2.getValue().getExtArgs().getOrder());
                }});
            toCheck = new LinkedHashMap<>();
            for(Map.Entry<EappEntity, EappExtensionEntity> entry: sortExtension){
                toCheck.put(entry.getKey(), entry.getValue());
			}
			return toCheck;
		}

        @Override protected void onPostExecute(Map<EappEntity, EappExtensionEntity> extensionEntityMap) {
            notifyResult(extensionEntityMap);
        }

        /**
         * An empty map calls onExtensionsEmpty; loadExtensionMap never returns null, so the map is
         * always present.
         */
        protected void notifyResult(Map<EappEntity, EappExtensionEntity> extensionEntityMap) {
            if (extensionEntityMap.isEmpty()) {
                callback.onExtensionsEmpty();
            } else {
                callback.onExtensionsLoaded(extensionEntityMap);
            }
        }
    }

    /**
     * 按agent ID过滤应用
     *
     * @param agentIds 需要过滤的id
	 * @return 过滤结果
     */
    public List<EappEntity> filterEappsByIds(List<EappEntity> eappList, List<Long> agentIds) {

        // Keeps the order of agentIds, skips ids with no app and repeats an app for a repeated id.
        // Example: apps with ids 1, 2 and 3 and agentIds [3, 9, 1] give [app 3, app 1].
        List<EappEntity> filterEappList = new ArrayList<>();

        for (Long eappId : agentIds) {
            if(findEappById(eappList, eappId) != null) {
                filterEappList.add(findEappById(eappList, eappId));
            }
        }

        return filterEappList;
    }

    /**
     * Has the app's entry drawn again wherever it is shown.
     */
    public void notifyEappChanged(EappEntity eapp) {
        if (eapp != null) {
            HiApplication.getInstance().postBusEvent(new UpdateEappViewEvent(eapp.getAgentId()));
        }
    }

    /**
     * Sends a user whose company is not authenticated yet to the authentication page; returns
     * whether a page was opened or the step deferred.
     */
    public boolean checkAuth(Context context) {
        return CorpLogic.getInstance().gotoAuthPage(context);
    }

    /**
     * 查找某一应用
     *
     * @param eappList 应用列表
     * @return id对应的应用
     */
    private EappEntity findEappById(List<EappEntity> eappList, Long id) {
	    // Returns the first app whose agent id equals id after unboxing, or null.
	    for (EappEntity eapp :
        eappList) {
            if (eapp.getAgentId() == id) {
                return eapp;
            }
        }
        return null;
    }
}
