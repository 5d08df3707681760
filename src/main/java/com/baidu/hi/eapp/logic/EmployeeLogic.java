/*
 * Fetches enterprise employee records, the visible department tree, employees per department,
 * medals and admin rights from the enterprise server, then stores the results in local databases,
 * in-memory caches and the current user account before posting bus events. The department-tree and
 * department-employee endpoints are paged: a 210 reply saves that page and requests the next one,
 * and a 200 reply marks the last page. Pages build up in pending lists that are written out or
 * cleared on that final page. Buddy lookups go out in batches of 50. Request, success and failure
 * counters let a finish event fire once every batch has replied, and each successful employee
 * batch starts a medal batch for the same uids. Single-employee lookups are throttled by a list of
 * uids queried in the last 60 seconds and run on the thread pool. Page numbers, counters and
 * pending lists are instance fields shared by every call on the singleton.
 */
package com.baidu.hi.eapp.logic;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.db.CorpDBUtil;
import com.baidu.hi.eapp.db.DepartmentDBUtil;
import com.baidu.hi.eapp.db.EmployeeDbUtil;
import com.baidu.hi.eapp.db.EmployeeDepartmentDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.DeptTreeEntity;
import com.baidu.hi.eapp.entity.EmployeeDepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.EmployeeRequestEntity;
import com.baidu.hi.eapp.entity.EmployeeTreeEntity;
import com.baidu.hi.eapp.entity.json.EmployeeJsonEntity;
import com.baidu.hi.eapp.entity.json.MedalsDataEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.eapp.event.GetAllEmployeeEvent;
import com.baidu.hi.eapp.event.GetAllEmployeeFinishEvent;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.event.GetGorpInfoEvent;
import com.baidu.hi.eapp.event.GetManageAuthorityEvent;
import com.baidu.hi.eapp.event.GetMyselfEmployeeInfoEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.entity.OnlineCount;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpResponseHandler;
import com.baidu.hi.logic.CacheListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.callback.EmployeeCallback;
import com.baidu.hi.luckymoney.channel.callback.ResponseCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人员信息模块
 */

public class EmployeeLogic implements CacheListener {

    private static final String TAG = "EmployeeLogic";

    /**
     * Lazily created singleton; it is assigned only inside the class-locked block in getInstance.
     */
    private static volatile EmployeeLogic instance = null;
    
    //获取用户企业信息
    static final String employeeQueryUrl = Constant.EAPP_SERVER_URL + "employee/get?v=2";

    //获取当前用户可见的组织机构树
    private static final String departmentsUrl = Constant.EAPP_SERVER_URL + "org/getDepartments";

    //获取部门下的员工
    private static final String deptEmployeesUrl = Constant.EAPP_SERVER_URL + "org/getEmployees?v=2";

    //获取是否管理员
    private static final String manageAuthorityUrl = Constant.EAPP_SERVER_URL + "invite/authority";

    //获取管理员的基本信息
    private static final String inviteInfoUrl = Constant.EAPP_SERVER_URL + "invite/info/get";

    //批量查询好友企业员工勋章信息
    private static final String medalsUrl = Constant.EAPP_SERVER_URL + "employee/medal/get";

    /**
     * 存放人员信息的缓存列表
     */
    public final LongSparseArray<OnlineCount> employeeCache =
            new LongSparseArray<>();

    /**
     * Wall-clock milliseconds when recentlyQueriedUids was last emptied by queryEmployeeInternal.
     * It starts at 0, so the first call always empties the list and stamps the current time.
     */
    private long lastCacheClearTime;

    /**
     * 正在查询的人员uid
     */
    final Set<Long> queryingUids =
            Collections.synchronizedSet(new HashSet<Long>());

    // 保存最后一个查询的id (通讯录部门树)
    private long currentDeptId = -1;

    // 暂存从服务器拿到的部门下的联系人 (通讯录部门树)
    private final List<EmployeeEntity> pendingDeptEmployees =  new ArrayList<>();

    // 总共查询次数 (人员)
    private int employeeQueryCount = 0;

    // 查询成功次数 (人员)
    private int employeeQuerySuccess = 0;

    // 查询失败次数 (人员)
    int employeeQueryFailCount = 0;

    // 总共查询次数 (勋章)
    private int medalQueryCount = 0;

    // 查询成功次数 (勋章)
    private int medalQuerySuccess = 0;

    // 查询失败次数 (勋章)
    int medalQueryFailCount = 0;

    // 组织架构树当前页 (通讯录部门树)
    int treeDeptPage = 1;

    // 部门下的员工查询数据的当前页 (通讯录部门树)
    int treeEmployeePage = 1;

    // 是否正在获取组织架构树 (通讯录部门树)
    volatile boolean treeDeptLoading = false;

    // 暂存从服务器拿到的部门 (通讯录部门树)
    private final List<DepartmentEntity> pendingDepartments = new ArrayList<>();

    // 用于记录最近60秒被查询过的uid
    private final List<Long> recentlyQueriedUids = new ArrayList<>();

    // 部门员工分批查询已回调的次数
    int currentPage = 0;

    /**
     * Receives the outcome of fetchInviteInfo. After a server reply, code is the JSON "code" value
     * (0 if the body could not be parsed) and managerInfo is the "data" object as a string, or ""
     * when the code is not 200. On a transport failure, code is the error id and managerInfo is
     * null.
     */
    public static interface InviteInfoCallback {
        void onGetInviteInfo(int code, @Nullable String managerInfo);
    }

    /**
     * Private so that getInstance is the only way to obtain the shared object, which holds all the
     * paging and counter state.
     */
    private EmployeeLogic() {
    }

    /**
     * 获取单例
     * @return EmployeeLogic
     */
    public static EmployeeLogic getInstance() {
        // Locks on the class for every call, not only the first one, so creation happens at most
        // once even when threads race.
        synchronized (EmployeeLogic.class) {
            if (instance == null) {
                instance = new EmployeeLogic();
            }
        }
        return instance;
    }

    /**
     * 通过id获取人员信息
     * @param uid uid
     * @return 人员信息
     */
    public EmployeeEntity getEmployeeById(long uid) {
        // Returns null and logs when the DB helper is unavailable, so callers must handle a
        // missing record and a missing database the same way.
        final EmployeeDbUtil helper = EmployeeDbUtil.getInstance();
        EmployeeEntity entity = null;
        if (helper != null) {
            entity = helper.getEmployeeById(uid);
        } else {
            LogUtil.E(TAG, "01 Get DB helper fail.");
        }
        return entity;
    }

    /**
     * 获得所有人员信息
     * @return 人员信息列表
     */
    public List<EmployeeEntity> getAllEmployees() {
        // Unlike the neighbouring lookups, this one calls the helper without checking it for null
        // first.
        return EmployeeDbUtil.getInstance().getAllEmployees();
    }

    /**
     * 从数据库中查询指定需要刷新的用户
     *
     * @return 刷新的用户
     */
    private List<EmployeeRequestEntity> getStaleEmployeeRequests() {
        // Asks the employee DB helper for friend records judged against the current server time
        // and a one-day window of 86,400,000 ms. The result becomes the input of the counted buddy
        // refresh. Returns null when the helper is unavailable, which queryBuddyEmployees treats
        // as nothing to query.
        final EmployeeDbUtil helper = EmployeeDbUtil.getInstance();
        List<EmployeeRequestEntity> uids = null;
        if (helper == null) {
            LogUtil.E(TAG, "02 Get DB helper fail.");
        } else {
            uids = helper.getStaleFriendRequests(
                    ServerTimeLogic.getInstance().getServerTime(),
                    86400000L);
        }
        return uids;
    }

    /**
     * 构建自己的联系人
     *
     * @param uid         uid
     * @param maxLifeTime 过期时间
     */
    EmployeeRequestEntity buildSelfRequest(long uid, long maxLifeTime) {
        // Builds a request for the signed-in user from the employee info held on the account
        // object instead of the employee table. It returns null when that info is still fresh,
        // meaning no network call is needed.
        LogUtil.d(TAG, "XPLogin::getUserEmployeeRequestId");
        EmployeeRequestEntity request = null;
        EmployeeEntity bae = AccountUtil.getInstance().
                getNowUser().getEmployeeInfo();
        if (bae != null) {
            // Stale when the last local update is older than server time minus maxLifeTime.
            // Example: maxLifeTime 7,200,000 (two hours), server time T. A local update at T-3h
            // satisfies T-3h < T-2h, so a request is built. A local update at T-1h does not, so
            // null is returned.
            if (bae.getLocalUpdateTime() <
                    ServerTimeLogic.getInstance().getServerTime() - maxLifeTime) {
                request = new EmployeeRequestEntity();
                request.setUid(uid);
                // ims carries the record's lm value, so the server can compare it with its own
                // copy.
                request.setIms(bae.getLm());
            }
        } else {
            // With no employee info on the account, the request is built unconditionally with ims
            // 0.
            request = new EmployeeRequestEntity();
            request.setUid(uid);
            request.setIms(0L);
        }
        return request;
    }

    /**
     * 构建员工联系人
     *
     * @param uid         uid
     * @param maxLifeTime 过期时间
     */
    EmployeeRequestEntity buildEmployeeRequest(long uid, long maxLifeTime) {
        EmployeeRequestEntity request = null;
        // The signed-in user's data lives on the account object, so that uid takes the
        // account-based path. Every other uid is checked against the employee table.
        if (uid == AccountUtil.getInstance().getImid()) {
            request = buildSelfRequest(uid, maxLifeTime);
        } else {
            final EmployeeDbUtil helper = EmployeeDbUtil.getInstance();
            if (helper == null) {
                LogUtil.E(TAG, "03 Get DB helper fail.");
            } else {
                //本地存在的员工数据
                request = helper.getEmployeeRequest(uid,
                        ServerTimeLogic.getInstance().getServerTime(),
                        maxLifeTime);
            }
        }
        return request;
    }

    /**
     * 构建需要查询的员工id(去重去过期)
     *
     * @param uids *
     * @return list
     */
    List<EmployeeRequestEntity> buildRequests(List<Long> uids) {
        // Delegates de-duplication and the staleness check to the DB helper with a fixed one-day
        // window of 86,400,000 ms. Returns null if the helper is missing.
        final EmployeeDbUtil helper = EmployeeDbUtil.getInstance();
        List<EmployeeRequestEntity> requests = null;
        if (helper == null) {
            LogUtil.E(TAG, "04 Get DB helper fail.");
        } else {
            requests = helper.getEmployeesNeedingUpdate(uids, 86400000L);
        }
        return requests;
    }

    /**
     * 重置 query count
     */
    void resetEmployeeCounters() {
        // Called before a counted round starts and again by finishEmployeeQueryIfDone once a round
        // completes, so that the equality test there starts from zero.
        employeeQueryCount = 0;
        employeeQuerySuccess = 0;
        employeeQueryFailCount = 0;

    }

    /**
     * 重置 medal query count
     */
    void resetMedalCounters() {
        // Counterpart of resetEmployeeCounters for medal batches. It is called by refreshBuddyInfo
        // and after finishMedalQueryIfDone fires.
        medalQueryCount = 0;
        medalQuerySuccess = 0;
        medalQueryFailCount = 0;
    }

    /**
     * 获取当前用户可见的组织机构树信息
     *
     * @param resultType 返回值类型
     * @param pageStart  开始页
     * @param pageCount  每页数量
     */
    public void fetchDeptTree(final int resultType, final int pageStart,
                               final int pageCount) {
        // Loads the department tree page by page, starting at pageStart. A 210 reply recurses with
        // the next page number, and a 200 reply ends the load. Departments from all pages are kept
        // in pendingDepartments and written to the database only when the 200 page is processed.
        CorpLogic corpLogic = CorpLogic.getInstance();
        // Only one department tree load runs at a time. The flag is set before the request and
        // cleared when the load ends, fails or moves on to the next page.
        if (!corpLogic.isCurrentCorpAuthed() || treeDeptLoading) {
            return;
        }
        treeDeptLoading = true;
        // The version saved after the last completed load is sent with the request. A 304 reply
        // only posts GetTreeDeptEvent(304) and saves nothing.
        final String version = PreferenceUtil.getContactTreeDeptRequestVersion();
        // Stored in the field so that the 210 branch can increment it for the next request.
        treeDeptPage = pageStart;
        // org.json put only throws for a null key or a non-finite number, so the catch just logs
        // and the request is still sent.
        JSONObject object = new JSONObject();
        try {
                object.put("result_type", resultType);
                object.put("current_page", pageStart);
                object.put("page_size", pageCount);
                object.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.D(TAG, "XPLogin::CTreeDebug::请求获取当前用户可见的组织架构树 "
                + object);
        HttpClientManager.getInstance().postJsonObject(departmentsUrl, object, null, new HttpCallback() {
            @Override
            public void receive(String body) {
                //保存部门及混合联系人数据并发送事件
                DeptTreeEntity deptTree = JSON.parseObject(body, DeptTreeEntity.class);
                if (deptTree != null) {
                    LogUtil.D(TAG, "XPLogin::CTreeDebug::请求获取当前用户可见的组织架构树成功 " + pageStart + " " + deptTree);
                    // Final page: saveDeptTree flushes every accumulated page to the database.
                    // Only after that is the new version stored, so an interrupted multi-page load
                    // keeps the old version for the next attempt.
                    if (deptTree.getCode() == 200) {
                        saveDeptTree(deptTree);
                        PreferenceUtil.setContactTreeDeptRequestVersion(deptTree.getVersion());
                        treeDeptLoading = false;
                    } else if (deptTree.getCode() == 210) {
                        saveDeptTree(deptTree);
                        treeDeptPage++;
                        treeDeptLoading = false;
                        fetchDeptTree(resultType, treeDeptPage, pageCount);
                    } else if (deptTree.getCode() == 304) {
                        HiApplication.getInstance().postBusEvent(new GetTreeDeptEvent(304));
                        treeDeptLoading = false;
                    } else {
                        treeDeptLoading = false;
                    }
                } else {
                    LogUtil.e(TAG, "XPLogin::CTreeDebug::请求获取当前用户可见的组织架构树失败 json null. " + pageStart);
                    treeDeptLoading = false;
                }
            }

            @Override
            public void fail(int errId, String msg) {
                LogUtil.e(TAG, "XPLogin::CTreeDebug::请求获取当前用户可见的组织架构树失败 page: "
                        + pageStart + " code: " + errId);
                // Transport failures post the no-argument GetTreeDeptEvent, which listeners can
                // tell apart from the 304 form.
                HiApplication.getInstance().postBusEvent(new GetTreeDeptEvent());
                treeDeptLoading = false;
            }
        });
    }

    /**
     * 保存部门到本地数据库
     *
     * @param deptResult 解析完成的部门entity
     */
    synchronized void saveDeptTree(DeptTreeEntity deptResult) {

        //相关参数，返回值code & 部门列表
        List<DepartmentEntity> departments = deptResult.getDepartments();
        // Synchronized because pendingDepartments is shared between successive page callbacks.
        int code = deptResult.getCode();

        if (departments != null) {
            //如果没有获取到新的部门返回，则不再保存
            int departmentCount = departments.size();
            // An empty page ends the method here, before the code check below, so nothing is
            // added, no corp-name event is posted and no flush runs for that reply.
            if (departmentCount == 0) {
                return;
            }
            // 更新当前page中获取的部门
            pendingDepartments.addAll(departments);
            String corpName = "";
            // The department with id 1 is treated as the root, and its name is posted as the corp
            // name. If this page lacks it, an empty name is still posted, once per non-empty page.
            for (DepartmentEntity dept : departments) {
                if (dept.getDepartmentId() == 1) {
                    corpName = dept.getDepartmentName();
                    break;
                }
            }
            //回调通知
            HiApplication.getInstance().postBusEvent(new GetGorpInfoEvent(corpName));
        }

        //全部分页加载完成之后，清空本地部门数据，保存pending中的所有数据
        if (code == 200) {
            //清空所有部门
            DepartmentDBUtil.getInstance().deleteAll();
            //将所有部门保存到数据库
            DepartmentDBUtil.getInstance().populateDepartments(pendingDepartments, true);
            LogUtil.d(TAG, "CTreeDebug::final DB dept size : "
                    + pendingDepartments.size());
            // Emptied so that the next tree load starts from a clean buffer.
            pendingDepartments.clear();

            //回调
            HiApplication.getInstance().postBusEvent(new GetTreeDeptEvent(code));
        }
    }

    /**
     * 获取当前用户可见的部门树下的员工信息
     *
     * @param resultType  返回值类型
     * @param currentPage 当前页
     * @param pageSize    每页数量
     * @param version     版本号
     * @param deptId      部门id
     * @param corpId      公司id
     */
    public void fetchDeptEmployees(final int resultType, final int currentPage,
                                    final int pageSize, final String version,
                                    final long deptId, final long corpId) {
        // Loads one department's employees page by page, as fetchDeptTree does for departments. No
        // loading flag guards it, so overlapping calls share treeEmployeePage.
        treeEmployeePage = currentPage;
        JSONObject object = new JSONObject();
        try {
            object.put("result_type", resultType);
            object.put("current_page", currentPage);
            object.put("page_size", pageSize);
            object.put("version", version);
            object.put("dept_id", deptId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.D(TAG, "XPLogin::CTreeDebug::请求获取部门下的员工: " + object);
        // The raw body is passed on to saveDeptEmployees along with the parsed entity, because the
        // employee list is re-parsed from the raw JSON there.
        HttpClientManager.getInstance().postJsonObject(deptEmployeesUrl, object, null, new HttpCallback() {
            @Override
            public void receive(String body) {
                EmployeeTreeEntity employeeResult = JSON.parseObject(body, EmployeeTreeEntity.class);
                LogUtil.D(TAG, "XPLogin::CTreeDebug::请求获取部门下的员工成功 "
                        + employeeResult);
                if (employeeResult != null) {
                    // 200 saves the final page. 210 saves the page and requests the next page
                    // number with the same version and department. 304 posts an event with size 0.
                    // Any other code is ignored without an event.
                    switch (employeeResult.getCode()) {
                        case 200:
                            saveDeptEmployees(employeeResult, corpId, deptId, body);
                            break;
                        case 210:
                            saveDeptEmployees(employeeResult, corpId, deptId, body);
                            treeEmployeePage++;
                            fetchDeptEmployees(resultType, treeEmployeePage, pageSize,
                                    version, deptId, corpId);
                            break;
                        case 304:
                            HiApplication.getInstance().postBusEvent(
                                    new GetTreeDeptEmployeeEvent(
                                            304, deptId, 0));
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void fail(int errId, String msg) {
                LogUtil.e(TAG, "XPLogin::CTreeDebug::请求获取部门下的员工失败 page: "
                        + currentPage + " code: " + errId);
                // Failures post code 0 with the department id, so a listener can stop waiting for
                // that department.
                HiApplication.getInstance().postBusEvent(
                        new GetTreeDeptEmployeeEvent(0, deptId, 0));
            }
        });
    }

    /**
     * 获取是否是管理员
     */
    void fetchManageAuthority() {
        // Only corp employees ask for admin rights. The request goes through getSync, while the
        // other requests in this class use the post methods.
        final UserAccount user = AccountUtil.getInstance().getNowUser();
        if (!user.isCorpEmployee()) {
            return;
        }

        HttpClientManager.getInstance().getSync(manageAuthorityUrl, (Map) null, (HttpHeader[]) null,
                (HttpResponseHandler) new HttpCallback() {
            @Override
            public void receive(String body) {
                LogUtil.d(TAG, "getManageAuthority :: "
                        + "Response: " + body);
                // An empty or blank body is ignored, leaving the stored authority unchanged.
                if (!StringUtil.hasNonBlankText(body)) {
                    return;
                }
                try {
                    final JSONObject jsonObject = new JSONObject(body);
                    // optInt yields 0 when "authority" is missing, so a reply without the field is
                    // stored as non-manager.
                    final int authority = jsonObject.optInt("authority");
                    String applyList = "";
                    final JSONObject menuObject = jsonObject.optJSONObject("menu");
                    if (menuObject != null) {
                        applyList = menuObject.optString("apply_list");
                    }

                    // 管理员必须带有申请列表地址，否则不保存也不通知
                    if (authority == 0
                            || (authority == 1 && StringUtil.hasNonBlankText(applyList))) {
                        final ContentValues cv = new ContentValues();
                        cv.put("corp_is_manager", authority);
                        cv.put("corp_application_url", applyList);
                        // Updates the corp row whose _id is the current user's corp id.
                        CorpDBUtil.getInstance().updateField(cv, "_id",
                                AccountUtil.getInstance().getNowUser().getCorpId());
                        HiApplication.getInstance().postBusEvent(
                                new GetManageAuthorityEvent(authority, applyList));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "getManageAuthority :: "
                            + "parse failed");
                }
            }

            @Override
            public void fail(int errId, String msg) {
                LogUtil.d(TAG, "getManageAuthority :: "
                        + "get response failed");
            }
        });
    }

    /**
     * 获取邀请信息（管理员信息）
     */
    public void fetchInviteInfo(final JSONObject object,
                                 final InviteInfoCallback callback) {
        // Non-employees return without the callback ever being invoked, so callers cannot rely on
        // a reply in that case.
        final UserAccount user = AccountUtil.getInstance().getNowUser();
        if (!user.isCorpEmployee()) {
            return;
        }

        HttpClientManager.getInstance().postJsonObject(inviteInfoUrl, object, null, new HttpCallback() {
            @Override
            public void receive(String body) {
                LogUtil.d(TAG, "getInviteInfo :: "
                        + "Response: " + body);
                // A blank body also returns before the try block, again without invoking the
                // callback.
                if (!StringUtil.hasNonBlankText(body)) {
                    return;
                }
                int code = 0;
                String managerInfo = "";
                try {
                    final JSONObject jsonObject = new JSONObject(body);
                    code = jsonObject.optInt("code");
                    if (200 == code) {
                        // On code 200, the "data" object is stored on the corp row as a JSON
                        // string and also handed to the callback.
                        managerInfo = jsonObject.optJSONObject("data").toString();
                        final ContentValues cv = new ContentValues();
                        cv.put("corp_manager_info", managerInfo);
                        CorpDBUtil.getInstance().updateField(cv, "_id",
                                AccountUtil.getInstance().getNowUser().getCorpId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "getInviteInfo :: "
                            + "parse failed");
                } finally {
                    // In finally so that once parsing begins, the callback runs even on a
                    // JSONException. In that case it reports code 0 and an empty managerInfo.
                    callback.onGetInviteInfo(code, managerInfo);
                }
            }

            @Override
            public void fail(int errId, String msg) {
                LogUtil.d(TAG, "getInviteInfo :: "
                        + "get response failed");
                // Transport failures pass the error id as the code and null as managerInfo, which
                // differs from the "" used after a reply.
                callback.onGetInviteInfo(errId, null);
            }
        });

    }

    /**
     * 保存部门员工信息
     *
     * @param employeeResult 解析完成的员工entity
     */
    void saveDeptEmployees(EmployeeTreeEntity employeeResult,
                            long corpId, long deptId, String body) {
        //首先解析员工json数据
        List<EmployeeJsonEntity> employeeJsonEntities = parseEmployeeJson(body); //得到服务器返回中json部分的员工信息
        // The employees are re-parsed from the raw body because parseEmployeeJson copies the
        // extattr and department arrays out of the raw JSON. An empty page returns here, so
        // handleDeptEmployeeResult never sees it and posts nothing for it.
        if (employeeJsonEntities == null || employeeJsonEntities.size() <= 0) {
            return;
        }
        //将json形式的员工转换成普通员工List
        List<EmployeeEntity> employees = toEmployeeEntities(employeeJsonEntities);
        if (employees == null || employees.size() <= 0) {
            return;
        }
        // Links are written before the result is handled. By the time a final page triggers
        // stale-link removal and the pending-id lookup, this page's links are already in the
        // table.
        saveDeptRelations(employees, deptId);
        handleDeptEmployeeResult(employees, corpId, deptId, employeeResult);
    }

    /**
     * 获取Pending员工
     *
     * @return List
     */
    private List<Long> getPendingEmployeeIds(long deptId) {
        // Returns an empty list, not null, when the employee DB helper is unavailable, so the size
        // checks in handleDeptEmployeeResult stay valid.
        List<Long> ids = new ArrayList<>();
        if (EmployeeDbUtil.getInstance() != null) {
            ids = EmployeeDbUtil.getInstance().getDeptOnlyEmployeeIds(deptId);
        }
        return ids;
    }

    /**
     * 发送根部门信息给前端
     */
    public void postRootDeptInfo() {
        // Reads the department row with _id 1, the same id saveDeptTree treats as the root. An
        // event is posted only if that row exists.
        DepartmentDBUtil departmentDBUtil = DepartmentDBUtil.getInstance();
        DepartmentEntity departmentEntity = (DepartmentEntity) departmentDBUtil.findOneWhere("_id=?",
                new String[]{String.valueOf(1)});

        if (departmentEntity != null) {
            GetGorpInfoEvent event = new GetGorpInfoEvent(departmentEntity.getDepartmentName());
            HiApplication.getInstance().postBusEvent(event);
        }
    }

    /**
     * 获取根部门
     */
    public DepartmentEntity getRootDepartment() {
        DepartmentDBUtil departmentDBUtil = DepartmentDBUtil.getInstance();
        // Same lookup as postRootDeptInfo, but the row is returned instead of posted. It is null
        // before any tree has been saved.
        return (DepartmentEntity) departmentDBUtil.findOneWhere("_id=?", new String[]{String.valueOf(1)});
    }

    /**
     * 获取本地存放的用户部门信息
     *
     * @return DepartmentEntity
     */
    public DepartmentEntity getCachedRootDepartment() {
        // Uses the signed-in user's own employee record rather than the department table. It
        // returns the first department parsed from that record, or null when the user, the info or
        // the list is missing.
        UserAccount nowUser = AccountUtil.getInstance().getNowUser();
        //获取本地存放的用户部门信息
        if (nowUser != null && nowUser.getEmployeeInfo() != null) {
            List<DepartmentEntity> departmentEntityList = nowUser.getEmployeeInfo().parseAndGetDepartmentEntities();
            if (departmentEntityList != null && departmentEntityList.size() > 0) {
                if (departmentEntityList.get(0) != null) {
                    return departmentEntityList.get(0);
                }
            }
        }
        return null;
    }

    /**
     * 查询好友的员工信息
     *
     * @param missingEmployees 数据库中缺失的
     * @param needCount        是否需要统计数量
     */
    public void queryBuddyEmployees(List<EmployeeRequestEntity> missingEmployees,
                                     final boolean needCount) {
        // With nothing to query, no replies will come. A counted round therefore finishes at once:
        // it ends the login log and posts GetAllEmployeeFinishEvent.
        if (missingEmployees == null || missingEmployees.size() == 0) {
            LogUtil.i(TAG, "XPLogin::结束：查询好友企业员工信息（not need）");
            if (needCount) {
                //最终回调
                XPLoginlogger.log(XPLoginlogger.LogTypeEnum.buddyStaffInfo, "end. (not need)");
                XPLoginlogger.xpLoginDone = true;
                XPLoginlogger.reportAndClear("xploginlog");

                HiApplication.getInstance().postBusEvent(new GetAllEmployeeFinishEvent());
            }
            return;
        }
        // Batches of 50. Example: 120 requests give the ranges 0-50, 50-100 and 100-120, so three
        // posts are sent and employeeQueryCount rises by 3.
        int size = 50;
        LogUtil.D(TAG, "XPLogin::开始查询好友企业员工数 = " + missingEmployees.size());
        for (int index = 0; index < missingEmployees.size(); index += size) {
            int endIndex = index + size;
            if (endIndex > missingEmployees.size()) {
                endIndex = missingEmployees.size();
            }
            // A subList view of the caller's list. The same view is captured by the callback and
            // passed to queryBuddyMedals, so the medal batch covers exactly these uids.
            final List<EmployeeRequestEntity> batchQueryList =
                    missingEmployees.subList(index, endIndex);

            if (batchQueryList.size() > 0) {
                final JSONArray array = new JSONArray();
                for (final EmployeeRequestEntity employeeJid : batchQueryList) {
                    if (employeeJid != null) {
                        JSONObject object = new JSONObject();
                        try {
                            // ims is the lm value from the local record, or 0 when nothing is
                            // stored, and is sent together with the uid.
                            object.put("ims", employeeJid.getIms());
                            object.put("uid", employeeJid.getUid());
                            array.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                final JSONObject object = new JSONObject();
                try {
                    object.put("param", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // One count per batch sent. finishEmployeeQueryIfDone compares this with successes
                // plus failures to detect the last reply.
                employeeQueryCount++;
                LogUtil.D(TAG, "XPLogin::请求查询好友企业员工");
                HttpClientManager.getInstance().postJsonObject(employeeQueryUrl, object, null, new HttpCallback() {
                    @Override
                    public void receive(String body) {
                        LogUtil.D(TAG, "XPLogin::查询好友企业员工信息成功 ");
                        //首先解析员工json数据
                        handleEmployeeResponse(body, needCount);
                        //查询勋章
                        queryBuddyMedals(batchQueryList, needCount);
                    }

                    @Override
                    public void fail(int errId, String msg) {
                        LogUtil.e(TAG, "XPLogin::查询好友企业员工信息失败" + errId);
                        // A failed batch counts as a reply so the round can still finish. It also
                        // empties the whole in-flight set, not just this batch, so any uid can be
                        // queued again by queryEmployees.
                        employeeQueryFailCount++;
                        queryingUids.clear();
                        if (needCount) {
                            finishEmployeeQueryIfDone();
                        }
                    }
                });
            }
        }
    }

    /**
     * 批量查询好友企业员工勋章信息
     *
     * @param missingEmployees 数据库中缺失的
     * @param needCount        是否需要统计数量
     */
    void queryBuddyMedals(final List<EmployeeRequestEntity> missingEmployees, final boolean needCount) {
        // Callers pass one employee batch of at most 50, so this usually makes a single request,
        // though longer lists are split the same way.
        int size = 50;
        for (int index = 0; index < missingEmployees.size(); index += size) {
            int endIndex = index + size;
            if (endIndex > missingEmployees.size()) {
                endIndex = missingEmployees.size();
            }
            final List<EmployeeRequestEntity> batchQueryList = missingEmployees.subList(index, endIndex);
            if (batchQueryList.size() <= 0) {
                continue;
            }
            final JSONArray array = new JSONArray();
            final JSONObject object = new JSONObject();
            try {
                JSONObject jsonObject;
                for (final EmployeeRequestEntity employeeJid : batchQueryList) {
                    if (employeeJid != null) {
                        jsonObject = new JSONObject();
                        jsonObject.put("uid", employeeJid.getUid());
                        array.put(jsonObject);
                    }
                }
                object.put("param", array);
            } catch (JSONException e) {
                LogUtil.e(TAG, "XPLogin::JSONException");
                // A JSON error returns from the whole method, so any later batches are skipped and
                // medalQueryCount is not raised for them.
                return;
            }
            // Counted before the post so that finishMedalQueryIfDone compares against every medal
            // request sent.
            medalQueryCount++;
            LogUtil.i(TAG, "XPLogin::请求批量查询好友企业员工勋章");
            HttpClientManager.getInstance().postJsonObject(medalsUrl, object, null, new HttpCallback() {

                @Override
                public void receive(final String body) {
                    LogUtil.i(TAG, "XPLogin::请求批量查询好友企业员工勋章成功 ");
                    //保存勋章数据并发送事件
                    handleMedalResponse(body, needCount);
                }

                @Override
                public void fail(int errId, String msg) {
                    LogUtil.e(TAG, "XPLogin::请求批量查询好友企业员工勋章失败" + errId);
                    medalQueryFailCount++;
                    if (needCount) {
                        finishMedalQueryIfDone();
                    }
                }
            });
        }
    }

    /**
     * 更新当前用户企业信息时，同时更新勋章
     *
     * @param imid imid
     */
    void querySelfMedals(final long imid) {
        // Medal request for a single uid. It is sent as a plain string body through
        // postStringSync. Besides its use for the signed-in user, queryEmployeeInternal calls it
        // for whichever uid it has just loaded.
        final JSONArray array = new JSONArray();
        final JSONObject jsonObject = new JSONObject();
        final JSONObject object = new JSONObject();
        try {
            jsonObject.put("uid", imid);
            array.put(jsonObject);
            object.put("param", array);
        } catch (JSONException e) {
            LogUtil.e(TAG, "XPLogin::JSONException");
            return;
        }
        LogUtil.i(TAG, "XPLogin::开始：查询自己度龄勋章");
        // The reply goes to handleSelfMedalResponse, which acts only when exactly one entry comes
        // back.
        HttpClientManager.getInstance().postStringSync(medalsUrl, object.toString(), null, new HttpCallback() {
            @Override
            public void receive(String body) {
                LogUtil.i(TAG, "XPLogin::查询自己度龄勋章信息成功 ");
                //保存勋章数据并发送事件
                handleSelfMedalResponse(body);
            }

            @Override
            public void fail(int errId, String msg) {
                LogUtil.e(TAG, "XPLogin::查询自己度龄勋章信息失败" + errId);
            }
        });
    }

    @Override
    public void clearCache() {
        // Emptying the throttle list lets the next queryEmployee call for any uid reach the
        // network again, even inside the current 60-second window.
        recentlyQueriedUids.clear();
    }

    /**
     * 根据uid得到员工信息
     *
     * @param uid uid
     *            <p/>
     *            注意：获取单个员工信息
     */
    public void queryEmployee(long uid) {
        // Uses a freshness window of 7,200,000 ms (two hours) and no callback.
        queryEmployeeInternal(uid, 7200000L, null);
    }

    /**
     * 根据uid得到员工信息，并指定缓存时间
     *
     * @param uid      uid
     * @param duration 指定缓存时间
     */
    public void queryEmployeeWithin(long uid, long duration) {
        queryEmployeeInternal(uid, duration, null);
    }

    /**
     * 根据uid得到员工信息， 并回调
     *
     * @param uid      uid
     * @param callback 回调接口
     */
    public void queryEmployeeWithCallback(long uid,
                                              EmployeeCallback callback) {
        // Same two-hour window as queryEmployee. The callback receives the first converted
        // employee only when the reply contains a usable record.
        queryEmployeeInternal(uid, 7200000L, callback);
    }

    /**
     * 根据uid得到员工信息， 并回调
     *
     * @param uid      uid
     * @param duration 更新过期判断时间
     * @param callback 回调接口
     */
    private void queryEmployeeInternal(final long uid, final long duration,
                                       final EmployeeCallback callback) {
        // Non-positive uids are ignored before they can enter the throttle list.
        if (uid <= 0) {
            return;
        }
        // The throttle list is emptied at most once every 60 seconds. Example: calls for uid 5 at
        // 0 s and 30 s send only one request. A call at 61 s finds the window expired, empties the
        // list and is allowed through.
        if (lastCacheClearTime + 60 * 1000 < System.currentTimeMillis()) {
            recentlyQueriedUids.clear();
            lastCacheClearTime = System.currentTimeMillis();
        }
        // A uid seen in the current window is skipped even if its stored data would count as
        // stale.
        if (recentlyQueriedUids.contains(uid)) {
            return;
        }
        recentlyQueriedUids.add(uid);
        // Everything from here on runs on the thread pool, including the auth check and the DB
        // lookups.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                CorpLogic corpLogic = CorpLogic.getInstance();
                if (!corpLogic.isCurrentCorpAuthed()) {
                    return;
                }
                final JSONArray array = new JSONArray();
                final JSONObject object = new JSONObject();

                final EmployeeRequestEntity employeeJid = buildEmployeeRequest(uid, duration);
                final JSONObject jsonObject = new JSONObject();
                // A null request means the stored record is still inside the duration window, so
                // no network call is made.
                if (employeeJid == null) {// 不需要请求网络
                    return;
                }
                try {
                    // Marks the uid as in flight so that queryEmployees skips it while it is
                    // pending.
                    queryingUids.add(uid);
                    object.put("ims", employeeJid.getIms());
                    object.put("uid", uid);
                    array.put(object);
                    jsonObject.put("param", array);

                } catch (JSONException e) {
                    LogUtil.e(TAG, "XPLogin::JSONException");
                    return;
                }
                LogUtil.i(TAG, "XPLogin::开始：查询企业信息");
                // postStringSync is called from inside the pool task, so the reply is handled in
                // that flow.
                HttpClientManager.getInstance().postStringSync(employeeQueryUrl, jsonObject.toString(), null, new HttpCallback() {
                    @Override
                    public void receive(String body) {
                        LogUtil.i(TAG, "XPLogin::查询企业信息成功 ");
                        List<EmployeeJsonEntity> employeeEntityFromServers = parseEmployeeJson(body);
                        List<EmployeeEntity> employees =
                                toEmployeeEntities(employeeEntityFromServers);
                        // parseEmployeeJson drops 304 entries, so an unchanged record produces an
                        // empty list here. In that case nothing is saved, no medals are requested
                        // and the callback is not called.
                        if (employees != null && employees.size() > 0) {
                            //使用单独的方法保存该用户
                            notifySingleEmployee(employees);
                            querySelfMedals(uid);
                            if (null != callback) {
                                callback.onEmployeeLoaded(employees.get(0));
                            }
                        }
                    }

                    @Override
                    public void fail(int errId, String msg) {
                        LogUtil.e(TAG, "XPLogin::查询企业信息失败" + errId);
                    }
                });
            }
        });
    }

    /**
     * 根据uid得到员工信息
     *
     * @param uids   uids
     * @param force  是否无视本地时间去查询，强制更新
     * @param update 当API返回时，是否更新UI界面
     */
    public void queryEmployees(Set<Long> uids,
                                final boolean force, final boolean update) {
        // Bulk lookup for a set of uids. Empty input and an unauthenticated corp both return
        // immediately.
        if (uids == null || uids.size() == 0) {
            return;
        }
        CorpLogic corpLogic = CorpLogic.getInstance();
        if (!corpLogic.isCurrentCorpAuthed()) {
            return;
        }

        LogUtil.d(TAG, "XPLogin::getEmployeesAsync START = " +
                uids.size());
        // 得到本次需要查询的uid
        List<Long> newQueringUids = new ArrayList<>();
        // Non-positive ids are skipped. Without force, ids already in queryingUids are skipped.
        // With force, every positive id is taken and re-added.
        for (Long employeeId : uids) {
            if (employeeId > 0) {
                if (!force) {
                    if (!queryingUids.contains(employeeId)) {
                        queryingUids.add(employeeId);
                        newQueringUids.add(employeeId);
                    }
                } else {
                    queryingUids.add(employeeId);
                    newQueringUids.add(employeeId);
                }
            }
        }
        // Every id was filtered out, so there is nothing to request.
        if (newQueringUids.size() == 0) {
            LogUtil.d(TAG, "XPLogin::getEmployeesAsync 1. nothing to do.");
            return;
        }
        // update doubles as needCount further down. Resetting here makes this call's batches the
        // counted round that ends in GetAllEmployeeFinishEvent.
        if (update) {
            resetEmployeeCounters();
        }
        // A private copy is handed to the pool task, so later changes to the local list do not
        // affect it.
        final List<Long> pending = new ArrayList<>(newQueringUids);
        LogUtil.d(TAG, "XPLogin::getEmployeesAsync END = " + pending.size());

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {

                // force only changes the in-flight filter above. The ids still pass through
                // buildRequests, with its one-day window, before anything is sent.
                List<EmployeeRequestEntity> employeeJids = buildRequests(pending);
                queryBuddyEmployees(employeeJids, update);
            }
        });

    }

    /**
     * 刷新好友信息 联系人+员工信息
     */
    void refreshBuddyInfo() {
        // Full buddy refresh. Both counter sets are reset, stale friend records go out as a
        // counted round, the signed-in user is queried separately, and the friend-info flag is
        // then turned off.
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
            return;
        }

        XPLoginlogger.log(XPLoginlogger.LogTypeEnum.buddyStaffInfo, "begin query buddys staff info");
        resetEmployeeCounters();
        resetMedalCounters();
        queryBuddyEmployees(getStaleEmployeeRequests(), true);
        queryEmployee(AccountUtil.getInstance().getImid());
        EmployeeGateLogic.setFriendInfoWanted(false);
    }

    /**
     * 处理服务端返回的员工信息
     *
     * @param body     body
     * @param needCount 是否要更新
     */
    void handleEmployeeResponse(String body, boolean needCount) {
        // Part of the counted round: the employees are saved with skipMyself true, so the
        // account-specific handling and the orphan cleanup in saveEmployeeList are skipped here.
        // The cleanup runs instead when the round finishes.
        List<EmployeeEntity> employees = null;
        //首先解析员工json数据
        List<EmployeeJsonEntity> employeeJsonEntities =
                parseEmployeeJson(body); //得到服务器返回中json部分的员工信息
        if (employeeJsonEntities != null) {
            //将json形式的员工转换成普通员工List
            employees = toEmployeeEntities(employeeJsonEntities);
            // The parsed JSON entities are no longer needed once converted, so the list is
            // cleared.
            employeeJsonEntities.clear(); //清空解析完成后的entity

            //使用统一的方法保存员工数据到数据库，与cache
            saveEmployeeList(employees, true);
            if (employees != null && employees.size() > 0) {
                HiApplication.getInstance().postBusEvent(new GetAllEmployeeEvent());
            }
        }
        // A reply counts as a success even when it held no employees, so an empty body still moves
        // the round toward completion.
        if (needCount) {
            employeeQuerySuccess++;
            finishEmployeeQueryIfDone();
        }
    }

    private void finishEmployeeQueryIfDone() {
        // The round ends once successes plus failures equal the batches sent. Example: 3 batches,
        // 2 replies and 1 failure gives 3 == 2 + 1, so the finish path runs once and the counters
        // reset.
        if (employeeQueryCount == employeeQuerySuccess + employeeQueryFailCount) {
            //清除员工部门关系
            clearEmployeeData();
            //最终回调
            LogUtil.i(TAG, "XPLogin::结束：查询好友企业员工信息  (suc: "
                    + employeeQuerySuccess + " fail: " + employeeQueryFailCount + ")");
            // Closes the login log with the final tallies and reports it before announcing
            // completion.
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.buddyStaffInfo, "end. (suc: "
                    + employeeQuerySuccess + ", fail: " + employeeQueryFailCount
                    + ", count: " + employeeQueryCount + ")");
            XPLoginlogger.xpLoginDone = true;
            XPLoginlogger.reportAndClear("xploginlog");

            HiApplication.getInstance().postBusEvent(new GetAllEmployeeFinishEvent());
            resetEmployeeCounters();
        }
    }


    /**
     * 处理服务端返回的勋章信息
     *
     * @param body      body
     * @param needCount 是否更新
     */
    void handleMedalResponse(String body, boolean needCount) {
        // Medals from counted or uncounted batches are saved with skipSelf true, so the signed-in
        // user's entry is written to the employee table like any other.
        List<MedalsDataEntity> medalsDataEntities = parseMedalsJson(body);
        if (null != medalsDataEntities) {
            saveMedalList(medalsDataEntities, true);
            if (medalsDataEntities.size() > 0) {
                HiApplication.getInstance().postBusEvent(new GetAllEmployeeEvent());
            }
        }
        if (needCount) {
            medalQuerySuccess++;
            finishMedalQueryIfDone();
        }
    }

    private void finishMedalQueryIfDone() {
        // Same completion test as the employee counters. This also posts
        // GetAllEmployeeFinishEvent, so a counted round that queried medals announces completion
        // from both paths.
        if (medalQueryCount == medalQuerySuccess + medalQueryFailCount) {
            LogUtil.i(TAG, "XPLogin::结束：查询好友企业员工勋章信息  (suc: "
                    + medalQuerySuccess + " fail: " + medalQueryFailCount + ")");
            HiApplication.getInstance().postBusEvent(new GetAllEmployeeFinishEvent());
            resetMedalCounters();
        }
    }

    /**
     * 单个员工信息通知
     *
     * @param employees employees
     */
    void notifySingleEmployee(@NonNull final List<EmployeeEntity> employees) {
        //使用统一的方法保存员工数据到数据库，与cache
        saveEmployeeList(employees, false);
        // 回调
        if (employees.size() == 1) {
            EmployeeEntity employee = employees.get(0);
            GetEmployeeEvent employeeEvent = new GetEmployeeEvent();
            employeeEvent.setEmployee(employee);
            // The employee is cached before the event is posted, so listeners that read
            // EmployeeCache find it there.
            EmployeeCache.getInstance().putEmployee(employee);
            HiApplication.getInstance().postBusEvent(employeeEvent);
        }
    }

    /**
     * 用于单独请求联系人的勋章
     *
     * @param body 返回的body
     */
    void handleSelfMedalResponse(String body) {
        // Acts only on a reply with exactly one entry. Multi-entry replies belong to
        // handleMedalResponse.
        List<MedalsDataEntity> medalsDataEntities = parseMedalsJson(body);
        if (medalsDataEntities == null || medalsDataEntities.size() != 1) {
            return;
        }
        MedalsDataEntity medalsDataEntity = medalsDataEntities.get(0);
        List<MedalsEntity> medalsEntityList = medalsDataEntity.getMedalsEntityList();
        // Serialized before saveMedalList runs, because that call can remove this entry from the
        // list when it is the signed-in user.
        String medalsString = JSON.toJSONString(medalsDataEntity.getMedalsEntityList());

        saveMedalList(medalsDataEntities, false);
        // The cached employee is patched and announced only when exactly one medal came back.
        // Other counts are saved but post no event.
        if (medalsEntityList != null && medalsEntityList.size() == 1) {
            EmployeeEntity employee = EmployeeCache.getInstance().loadEmployee(medalsDataEntity.getUid());
            if (employee != null) {
                employee.setMedals(medalsString);
                GetEmployeeEvent employeeEvent = new GetEmployeeEvent();
                employeeEvent.setEmployee(employee);
                HiApplication.getInstance().postBusEvent(employeeEvent);
            }
        }
    }

    /**
     * 保存员工信息到数据库，与cache
     *
     * @param employees  employees
     * @param skipMyself 是否需要跳过自己
     */
    private void saveEmployeeList(List<EmployeeEntity> employees, boolean skipMyself) {
        // Self handling: the signed-in user's entry is looked up by uid. This runs only when
        // skipMyself is false.
        if (!skipMyself && employees != null && employees.size() > 0) {
            EmployeeEntity deleteEntity = null;
            long imid = AccountUtil.getInstance().getImid();
            //保存自己的企业信息
            for (EmployeeEntity baiduEmployeeEntity : employees) {
                if (baiduEmployeeEntity != null && baiduEmployeeEntity.getUid() == imid) {
                    deleteEntity = baiduEmployeeEntity;
                    break;
                }
            }
            if (deleteEntity != null) {
                // A 304 entry for the signed-in user stays in the list and goes through the
                // generic save below.
                if (deleteEntity.getDataCode() != 304) {
                    employees.remove(deleteEntity);
                    // Stamped with server time because buildSelfRequest compares this value
                    // against server time minus maxLifeTime.
                    deleteEntity.setLocalUpdateTime(
                            ServerTimeLogic.getInstance().getServerTime());
                    UsersDbUtil.getInstance().setEmployeeEntity(deleteEntity);
                    //更新内存中的用户数据
                    AccountUtil.getInstance().getNowUser().
                            setEmployeeInfo(deleteEntity);
                    HiApplication.getInstance().
                            postBusEvent(new GetMyselfEmployeeInfoEvent(deleteEntity));
                }
            }
        }

        if (employees != null && employees.size() > 0 && EmployeeDbUtil.getInstance() != null) {
            // The DB helper returns the employees whose department data is processed below.
            // Departments and links are then built only from that returned list.
            List<EmployeeEntity> missingFields = EmployeeDbUtil.getInstance().fillEmployeeDetails(employees);//填充缺失的字段
            //员工关系数据的保存
            Map<String, DepartmentEntity> departmentEntityMap = new HashMap<>();
            Map<String, EmployeeDepartmentEntity> employeeDepartmentEntityMap = new HashMap<>();
            if (missingFields != null) {
                for (EmployeeEntity employee : missingFields) {
                    if (employee != null) {
                        //查询corp和department
                        List<DepartmentEntity> departmentEntityList =
                                employee.parseAndGetDepartmentEntities();
                        if (departmentEntityList != null && departmentEntityList.size() > 0) {
                            for (DepartmentEntity departmentEntity : departmentEntityList) {
                                if (departmentEntity != null) {
                                    //构建部门数据
                                    departmentEntityMap.put(
                                            "" + employee.getCorpId() + departmentEntity.getDepartmentId(),
                                            departmentEntity);

                                    //构建部门员工关系数据
                                    EmployeeDepartmentEntity employeeDepartmentEntity =
                                            new EmployeeDepartmentEntity();
                                    employeeDepartmentEntity.setCorpId(employee.getCorpId());
                                    employeeDepartmentEntity.setDepartmentId(
                                            departmentEntity.getDepartmentId());
                                    employeeDepartmentEntity.setEmployeeUid(employee.getUid());
                                    // The uid is appended to the same key, so each
                                    // employee-department pair is stored once per batch.
                                    employeeDepartmentEntityMap.put(
                                            "" + employee.getCorpId() + departmentEntity.getDepartmentId()
                                                    + employee.getUid(),
                                            employeeDepartmentEntity);
                                }
                            }

                        }
                    }
                }
            }

            //保存部门员工关系
            if (employeeDepartmentEntityMap.size() > 0 && EmployeeDepartmentDBUtil.getInstance() != null) {
                ArrayList<EmployeeDepartmentEntity> employeeDepartmentEntities =
                        new ArrayList<>(employeeDepartmentEntityMap.values());
                EmployeeDepartmentDBUtil.getInstance().
                        saveEmployeeDepartments(employeeDepartmentEntities);
            }
            //保存部门数据
            if (departmentEntityMap.size() > 0 && DepartmentDBUtil.getInstance() != null) {
                ArrayList<DepartmentEntity> departmentEntities =
                        new ArrayList<>(departmentEntityMap.values());
                // Written with the replace flag false, unlike the full replace in saveDeptTree,
                // which sets it after deleteAll.
                DepartmentDBUtil.getInstance().populateDepartments(departmentEntities, false);
            }


        }

        // Orphan cleanup follows only self-handling saves. Counted rounds clean up in
        // finishEmployeeQueryIfDone instead.
        if (!skipMyself) {
            clearEmployeeData();
        }
    }

    /**
     * 保存勋章信息到数据库
     *
     * @param medalsDataEntities 员工勋章信息
     * @param skipSelf           是否跳过自己
     */
    private void saveMedalList(List<MedalsDataEntity> medalsDataEntities, boolean skipSelf) {
        // When skipSelf is false, the signed-in user's entry is always removed from the list. Its
        // medals reach the account only for data code 200 (serialized list, or "" if the list is
        // null) or 403 (""). Other codes are dropped without being saved.
        if (!skipSelf && null != medalsDataEntities && medalsDataEntities.size() > 0) {
            MedalsDataEntity deleteEntity = null;
            long imid = AccountUtil.getInstance().getImid();
            for (MedalsDataEntity medalsDataEntity : medalsDataEntities) {
                if (medalsDataEntity.getUid() == imid) {
                    deleteEntity = medalsDataEntity;
                    break;
                }
            }
            if (deleteEntity != null) {
                medalsDataEntities.remove(deleteEntity);
                if (deleteEntity.getData_code() == 200) {
                    UsersDbUtil.getInstance().setEmployeeMedals(deleteEntity);
                    if (deleteEntity.getMedalsEntityList() != null) {
                        AccountUtil.getInstance().getNowUser().setEmployeeMedals(
                                JSON.toJSONString(deleteEntity.getMedalsEntityList()));
                    } else {
                        AccountUtil.getInstance().getNowUser().setEmployeeMedals("");
                    }
                } else if (deleteEntity.getData_code() == 403) {
                    UsersDbUtil.getInstance().setEmployeeMedals(deleteEntity);
                    AccountUtil.getInstance().getNowUser().setEmployeeMedals("");
                }
            }
        }
        // The remaining entries update the employee table. Cached EmployeeEntity objects are then
        // patched in memory, so screens reading EmployeeCache see the change without a reload.
        if (null != medalsDataEntities && medalsDataEntities.size() > 0 && EmployeeDbUtil.getInstance() != null) {
            //更新数据库
            EmployeeDbUtil.getInstance().updateMedals(medalsDataEntities);
            //更新内存中的数据
            for (MedalsDataEntity medalsDataEntity : medalsDataEntities) {
                EmployeeEntity employee = EmployeeCache.getInstance().loadEmployee(medalsDataEntity.getUid());
                if (employee != null) {
                    // 200 stores the serialized medal list and 403 clears it. Any other code
                    // leaves the cached value as it was.
                    if (medalsDataEntity.getData_code() == 200) {
                        employee.setMedals(JSON.toJSONString(medalsDataEntity.getMedalsEntityList()));
                    } else if (medalsDataEntity.getData_code() == 403) {
                        employee.setMedals("");
                    }
                }
            }
        }
    }

    /**
     * 维护部门与员工的关系
     *
     * @param employees employees
     * @param deptId    deptId
     */
    private void saveDeptRelations(List<EmployeeEntity> employees, long deptId) {
        // Each employee is linked to the requested deptId, whatever department list the JSON gave
        // for them.
        if (employees != null && employees.size() > 0 && EmployeeDbUtil.getInstance() != null) {
            //填充字段
            EmployeeDbUtil.getInstance().fillMissingFields(employees);

            //建立部门员工关系
            List<EmployeeDepartmentEntity> departmentEmployees = new ArrayList<>();
            for (EmployeeEntity employee : employees) {
                EmployeeDepartmentEntity employeeDepartmentEntity = new EmployeeDepartmentEntity();
                employeeDepartmentEntity.setCorpId(employee.getCorpId());
                employeeDepartmentEntity.setDepartmentId(deptId);
                employeeDepartmentEntity.setEmployeeUid(employee.getUid());
                departmentEmployees.add(employeeDepartmentEntity);
            }

            //保存部门员工关系
            if (EmployeeDepartmentDBUtil.getInstance() != null) {
                EmployeeDepartmentDBUtil.getInstance().
                        saveEmployeeDepartments(departmentEmployees);
            }
        }
    }

    /**
     * handle from dept to employees result
     */
    private synchronized void handleDeptEmployeeResult(
            final List<EmployeeEntity> employees, final long corpId,
            final long deptId, final EmployeeTreeEntity result) {
        // Synchronized because pendingDeptEmployees and currentDeptId are shared by page
        // callbacks.
        int code = result.getCode();
        final int codeTemp = code;
        if (code == 210) {
            // A change of department empties the buffer, so pages of different departments never
            // mix.
            if (currentDeptId != deptId) {
                currentDeptId = deptId;
                pendingDeptEmployees.clear();
            }

            pendingDeptEmployees.addAll(employees);

        } else if (code == 200) {
            if (currentDeptId != deptId) {
                currentDeptId = deptId;
                pendingDeptEmployees.clear();
            }

            pendingDeptEmployees.addAll(employees);

            //清除部门中不再存在的员工关系
            removeStaleDeptRelations(pendingDeptEmployees, deptId);

            //需要请求的部门关联员工
            List<Long> uids = getPendingEmployeeIds(deptId);
            LogUtil.d(TAG, "CTreeQuery::need query size: " + uids.size());
            if (uids.size() > 0) {
                /**
                 * 计数，一共的query次数与回调次数相同后，发送结束事件
                 */
                currentPage = 0;
                // Ceiling division into batches of 50. Example: 120 ids gives 120 / 50 = 2 with a
                // remainder of 20, so page becomes 3 and the batches are 0-50, 50-100 and 100-120.
                int page = uids.size() / 50;
                if (uids.size() % 50 > 0) {
                    page += 1;
                }
                LogUtil.d(TAG, "CTreeQuery::query page size: " + page);
                for (int i = 0; i < page; i++) {
                    int start = i * 50;
                    int end = (i + 1) * 50;
                    // The last batch is clamped to the list end. When the size is an exact
                    // multiple of 50, every batch is full.
                    if (end >= uids.size()) {
                        end = uids.size();
                    }
                    List<Long> subUids = uids.subList(start, end);
                    LogUtil.d(TAG, "CTreeQuery::sub query size: " + subUids.size());
                    final int totalPages = page;
                    // Every batch callback shares the currentPage counter, which is reset to 0
                    // above. A non-null friend posts an event with size -1. When the count reaches
                    // totalPages, checkAuth runs once with this result's version.
                    final ResponseCallback callback = new ResponseCallback() {
                        @Override
                        public void onResponse(Friend friend) {
                            if (null != friend) {
                                HiApplication.getInstance().postBusEvent(new GetTreeDeptEmployeeEvent(
                                        codeTemp, deptId, -1));
                            }
                            currentPage++;
                            LogUtil.d(TAG, "CTreeQuery::callback: " + currentPage);
                            if (totalPages == currentPage) {
                                //所有分批查询都回调后再检查
                                CorpAuthDataLogic.getInstance().checkAuth(result.getVersion(),
                                        deptId, corpId);
                            }
                        }
                    };
                    ContactLogic.getInstance().queryLuckyMoneyUsers(callback, subUids);
                }
            } else {
                // With no ids to query, the auth check runs at once instead of after the
                // callbacks.
                CorpAuthDataLogic.getInstance().checkAuth(result.getVersion(),
                        deptId, corpId);
            }

            // Reports the total accumulated size with the waiting flag set. It is posted after the
            // contact batches are dispatched.
            int size = pendingDeptEmployees.size();
            GetTreeDeptEmployeeEvent event = new GetTreeDeptEmployeeEvent(
                    code, deptId, size);
            event.setWaitingContactQuery(true);
            HiApplication.getInstance().postBusEvent(event);
            // Cleared so that the next load of the same department starts empty.
            pendingDeptEmployees.clear();
        }
    }

    /**
     * 清除部门中不再存在的员工
     *
     * @param employees employees
     * @param deptId    deptId
     */
    private void removeStaleDeptRelations(List<EmployeeEntity> employees, long deptId) {
        // Joins the current uids into a comma list. Example: uids 11 and 22 become "11,22". It
        // then asks for the ids linked to deptId outside that list.
        int deleteRelationCount = employees.size();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < deleteRelationCount; i++) {
            stringBuilder.append(employees.get(i).getUid());
            if (i != deleteRelationCount - 1) {
                stringBuilder.append(",");
            }
        }
        // With no current employees the string is empty, so nothing is deleted.
        if (!TextUtils.isEmpty(stringBuilder.toString())) {
            List<Long> deletingEmployeeIds = EmployeeDepartmentDBUtil.getInstance().
                    getEmployeeIdsNotIn(deptId, stringBuilder.toString());
            deleteRelationCount = deletingEmployeeIds.size();
            if (deleteRelationCount > 0) {
                // The same builder pattern turns the ids to remove into a comma list for the two
                // deletes below.
                stringBuilder = new StringBuilder();
                for (int i = 0; i < deleteRelationCount; i++) {
                    stringBuilder.append(deletingEmployeeIds.get(i));
                    if (i != deleteRelationCount - 1) {
                        stringBuilder.append(",");
                    }
                }
                if (EmployeeDepartmentDBUtil.getInstance() != null) {
                    EmployeeDepartmentDBUtil.getInstance().
                            deleteEmployeesNotIn(deptId, stringBuilder.toString());
                }
                if (EmployeeDbUtil.getInstance() != null) {
                    //依据ID删除员工信息
                    EmployeeDbUtil.getInstance().deleteByIds(stringBuilder.toString());
                }
            }
        }
    }


    /**
     * 将json的entity列表转换成员工列表
     *
     * @param entities 从json中解析出来的员工实体列表
     * @return list
     */
    List<EmployeeEntity> toEmployeeEntities(List<EmployeeJsonEntity> entities) {
        // Null input gives null. Otherwise each JSON entity maps one-to-one to an EmployeeEntity,
        // and no entries are skipped.
        if (null != entities) {
            com.alibaba.fastjson.JSONObject extattrJsonObject;
            List<EmployeeEntity> employeeEntityList = new ArrayList<>();
            for (EmployeeJsonEntity jsonEntity : entities) {
                EmployeeEntity employee = new EmployeeEntity();

                employee.setCorpId(jsonEntity.getCorp_id());
                employee.setDataCode(jsonEntity.getData_code());
                // The department array string stored by parseEmployeeJson is parsed together with
                // the corp id.
                employee.setDepartments(jsonEntity.getDepartment_json(), jsonEntity.getCorp_id());
                employee.setEmail(jsonEntity.getEmail());
                employee.setLm(jsonEntity.getLm());
                employee.setMobile(jsonEntity.getMobile());
                employee.setName(jsonEntity.getName());
                employee.setCardAvatar(jsonEntity.getCard_avatar());
                employee.setPosition(jsonEntity.getPosition());
                employee.setUid(jsonEntity.getUid());
                employee.setUserId(jsonEntity.getUser_id());
                employee.setTopMgr(jsonEntity.isTopMgr());

                // Only the "attrs" array of extattr is kept, re-serialized as a string. A missing
                // or empty extattr leaves attr unset.
                if (!TextUtils.isEmpty(jsonEntity.getExtattr_json())) {
                    extattrJsonObject = JSON.parseObject(jsonEntity.getExtattr_json());
                    if (extattrJsonObject != null) {
                        com.alibaba.fastjson.JSONArray jsonArray = extattrJsonObject.getJSONArray("attrs");
                        if (null != jsonArray) {
                            employee.setAttr(jsonArray.toJSONString());
                        }
                    }
                }
                employee.setStatus(jsonEntity.getStatus());
                employee.setOrder(jsonEntity.getOrder());

                employeeEntityList.add(employee);
            }
            return employeeEntityList;
        }
        return null;
    }

    /**
     * 解析员工信息
     *
     * @param body body
     * @return list
     */
    List<EmployeeJsonEntity> parseEmployeeJson(String body) {
        // Null for an empty body or a missing or empty "employees" array. A body that is not JSON
        // is not caught here.
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        com.alibaba.fastjson.JSONObject result =
                com.alibaba.fastjson.JSONObject.parseObject(body); //解析得到json对象
        com.alibaba.fastjson.JSONArray employees =
                result.getJSONArray("employees"); //得到服务器返回中json部分的员工信息
        if (employees == null || employees.size() <= 0) {
            return null;
        }

        //将员工json解析成员工实例
        List<EmployeeJsonEntity> employeeEntityFromServers = JSON.parseArray(
                employees.toJSONString(), EmployeeJsonEntity.class); //解析目前为json部分
        // The typed list must match the raw array in length, because the loop reads raw entries by
        // the same index.
        if (null != employeeEntityFromServers
                && employeeEntityFromServers.size() == employees.size()) {
            EmployeeJsonEntity jsonEntity;
            com.alibaba.fastjson.JSONObject employee;
            com.alibaba.fastjson.JSONArray departmentJsonArray;
            com.alibaba.fastjson.JSONObject extattr;
            // Iterates backwards so that removing an entry never shifts the entries still to be
            // visited. Example: [A 200, B 304, C 200]: index 2 reads C's raw object, index 1
            // removes B, and index 0 reads A's raw object. Indices stay aligned throughout.
            for (int index = employeeEntityFromServers.size() - 1; index >= 0; --index) {
                jsonEntity = employeeEntityFromServers.get(index);
                if (null != jsonEntity) {
                    // 304 marks a record that has not changed, so it is dropped and callers never
                    // overwrite local data with it.
                    if (jsonEntity.getData_code() == 304) {
                        employeeEntityFromServers.remove(index);
                    } else {
                        employee = employees.getJSONObject(index);
                        // The raw extattr and department JSON is copied only for entries with a
                        // positive corp id.
                        if (null != employee && jsonEntity.getCorp_id() > 0) {
                            extattr = employee.getJSONObject("extattr");
                            if (null != extattr) {
                                jsonEntity.setExtattr_json(extattr.toJSONString());
                            }
                            departmentJsonArray = employee.getJSONArray("department");
                            if (departmentJsonArray != null) {
                                jsonEntity.setDepartment_json(departmentJsonArray.toJSONString());
                            }
                        }
                    }
                }
            }
        }
        return employeeEntityFromServers;
    }

    /**
     * 解析勋章信息
     *
     * @param body body
     * @return JSONObject
     */
    private List<MedalsDataEntity> parseMedalsJson(String body) {
        // Any exception during parsing is logged and turned into a null result.
        try {
            if (!TextUtils.isEmpty(body)) {
                com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(body);//解析得到json对象
                com.alibaba.fastjson.JSONArray medalsArray = result.getJSONArray("data");
                if (medalsArray != null && medalsArray.size() > 0) {
                    //将员工json解析成勋章list实例
                    List<MedalsDataEntity> medalsDataEntities = JSON.parseArray(
                            medalsArray.toJSONString(), MedalsDataEntity.class);
                    // Index alignment between the typed list and the raw array is required before
                    // the medals are read back out of the raw JSON.
                    if (null != medalsDataEntities && medalsDataEntities.size() == medalsArray.size()) {
                        MedalsDataEntity medalsDataEntity;
                        for (int index = 0; index < medalsArray.size(); index++) {
                            medalsDataEntity = medalsDataEntities.get(index);
                            /**
                             * 以数据是否有data_code作为判断是否有勋章数据的依据
                             * 200表示有勋章，403表示无勋章
                             */
                            if (medalsDataEntity.getData_code() == 200) {
                                com.alibaba.fastjson.JSONObject medalJson = medalsArray.getJSONObject(index);
                                if (null != medalJson) {
                                    com.alibaba.fastjson.JSONArray medalArray = medalJson.getJSONArray("medals");
                                    //将uid和勋章列表信息封存到勋章数据实体中
                                    if (null != medalArray) {
                                        List<MedalsEntity> medalsEntityList = JSON.parseArray(
                                                medalArray.toJSONString(), MedalsEntity.class);
                                        // An empty medals array leaves the entity's list unset, so
                                        // saveMedalList later serializes whatever value the entity
                                        // holds by default.
                                        if (medalsEntityList != null && medalsEntityList.size() > 0) {
                                            medalsDataEntity.setMedalsEntityList(medalsEntityList);
                                        }
                                    }
                                }
                            } else if (medalsDataEntity.getData_code() == 403) {
                                LogUtil.d(TAG, "清除本地勋章信息");
                            } else {
                                LogUtil.d(TAG, "parseMedalsDataJson::"
                                        + medalsDataEntity.getData_code());
                            }
                        }
                    }
                    return medalsDataEntities;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取一个部门下所有成员
     *
     * @param corpId 公司ID
     * @param deptId 部门ID
     * @return 成员列表
     */
    public List<Friend> getFriendsByDept(long corpId, long deptId) {
        // Direct DB passthrough. The helper is called without a null check.
        return EmployeeDbUtil.getInstance().getDeptFriends(corpId, deptId);
    }

    /**
     * 获取一个部门下所有成员
     *
     * @param corpId 公司ID
     * @param deptId 部门ID
     * @return 成员列表
     */
    public List<Friend> getDeptContacts(long corpId, long deptId) {
        // Passthrough for the contact-tree view of a department, again without a helper null
        // check.
        return EmployeeDbUtil.getInstance().getContactTreeFriends(corpId, deptId);
    }

    public void clearEmployeeCache() {
        // Clears only this object's employeeCache array. The EmployeeCache singleton used
        // elsewhere is not touched.
        employeeCache.clear();
    }

    @Nullable
    @WorkerThread
    public Friend findContactByUserId(@NonNull final String userId) {
        // Looks the employee up by the e_user_id column, caches them, and then maps their uid to a
        // Friend. The result is null for an empty id, an unknown user or no matching friend.
        Friend friend = null;
        if (!TextUtils.isEmpty(userId)) {
            /*
             * 根据userId查询员工信息
             */
            EmployeeEntity employee = (EmployeeEntity) EmployeeDbUtil.getInstance().findOneWhere("e_user_id=?", new String[]{userId});
            if (null != employee) { // 本地有此人的数据
                // 放入缓存
                EmployeeCache.getInstance().putEmployee(employee);
                //根据uid拿出对应的Friend数据
                friend = ContactManager.getInstance().getFriendByUid(employee.getUid());
            }
        }
        return friend;
    }

    void clearEmployeeData() {
        LogUtil.D(TAG, "XPLogin::cleanEmployeeAndDepartment");
        // Deletes orphaned employee-department rows for the signed-in user's corp. It runs at the
        // end of counted rounds and after self-handling saves.
        EmployeeDepartmentDBUtil.getInstance().
                deleteOrphansByCorp(AccountUtil.getInstance().getCorpId());
    }

}
