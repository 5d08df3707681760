/*
 * Stores the signed-in account's employee records in the employee table and answers the lookups
 * built on it. Instances are kept per account by getInstance. Entities map to and from rows
 * through toContentValues and cursorToEntity, and BaseDao uses fromCursor, toValues, getColumns
 * and getTable for its generic reads and writes. Several methods decide which employees must be
 * fetched again by comparing an employee's local update time with a time minus an interval; they
 * return EmployeeRequestEntity items holding the uid and the stored e_lm. The fill methods merge
 * incoming entities with stored rows and save them through replaceAll, which also refreshes
 * EmployeeCache.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.json.MedalsDataEntity;
import com.baidu.hi.eapp.entity.EmployeeRequestEntity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 员工dbutil
 * @see BaseDao 该类的子类
 */
public class EmployeeDbUtil extends BaseDao {
    
    /**
     * Log tag, also passed to reportCall in getInstance.
     */
    private static final String TAG = "EmployeeDBUtil";
    
    /**
     * Column projection BaseDao receives through getColumns; each name here is also a key written
     * by toContentValues and read by cursorToEntity, so adding a column means changing all three
     * places.
     */
    private static final String[] EMPLOYEE_COLUMNS = { "_id", "e_corp_id",
            "e_user_id", "e_lm", "e_name", "e_position",
            "e_department", "e_mobile", "e_email", "e_card_avatar",
            "e_attr", "e_local_update_time", "e_data_code", "e_status",
            "e_order", "e_contact_tree_flag", "e_medals", "e_topMgr" };

    // 部门内已验证好友成员的查询
    private final String deptMembersSql = "SELECT DISTINCT friends._id as _id,friends.bad_head,friends.baiduid,friends.birthday,friends.chat_opt,friends.dept_pinyin,friends.display_name,friends.email,friends.first_uflag,friends.friendee_relation,friends.gender,friends.get_latest,friends.head_md5,friends.identity,friends.is_baiduer,friends.last_update_staff_timestamp,friends.local_staff_timestamp,friends.monickername,friends.msg_first_merge,friends.msg_obtain_all,friends.msg_obtain_now,friends.msg_read_id,friends.msg_read_sbmi,friends.name,friends.nickname,friends.personal_comment,friends.personal_description,friends.phone,friends.q_type,friends.second_uflag,friends.staff_dept,friends.staff_detail,friends.staff_email,friends.staff_mobile,friends.staff_name,friends.staff_seat,friends.staff_timestamp,friends.status,friends.team_id,friends.terminal_type,friends.third_uflag,friends.timestamp,friends.timestamp_old,friends.validated,employee._id,employee.e_attr,employee.e_corp_id,employee.e_data_code,employee.e_department,employee.e_email,employee.e_lm,employee.e_local_update_time,employee.e_mobile,employee.e_name,employee.e_position,employee.e_user_id,employee.e_medals FROM employee_department, employee, friends WHERE employee_department.employee_id = employee._id AND employee_department.dept_id = ? AND employee_department.corp_id = ? AND friends.identity = 1 AND friends.validated = 1 AND friends._id = employee_department.employee_id ORDER BY status, display_name";

    /**
     * Lets BaseDao's generic finders, such as findOneWhere in getEmployeeById, turn each row into
     * an EmployeeEntity.
     */
    @Override
    protected Object fromCursor(Cursor cursor) {
        return cursorToEntity(cursor);
    }

    /**
     * Used by BaseDao writes such as replaceAll; any object passed in must be an EmployeeEntity,
     * or the cast throws ClassCastException.
     */
    @Override
    public ContentValues toValues(Object o) {
        return toContentValues((EmployeeEntity) o);
    }

    /**
     * Package-private; other code gets instances through getInstance, so there is one per account
     * id.
     */
    EmployeeDbUtil(String imid) {
        super(imid);
    }
    
    /**
     * Returns the instance cached in utilsCache under the account's imid plus a suffix, creating
     * it at most once under a class lock. The second lookup inside the lock stops two threads from
     * both creating one. When the imid is null or empty, no instance is made and null is returned,
     * so callers must handle null.
     */
    public static EmployeeDbUtil getInstance() {
        EmployeeDbUtil util = null;
        AccountUtil instance = AccountUtil.getInstance();
        String imidString = instance.getImidString();
        if (imidString != null && !imidString.isEmpty()) {
            final String key = imidString + "_EmployeeDBUtil";
            if ((util = (EmployeeDbUtil) utilsCache
                    .get(key)) == null) {
                synchronized (EmployeeDbUtil.class) {
                    if ((util = (EmployeeDbUtil) utilsCache
                            .get(key)) == null) {
                        util = new EmployeeDbUtil(imidString);
                        utilsCache.put(key, util);
                    }
                }
            }
        }
        reportCall(util, imidString, TAG);
        return util;
    }
    
    /**
     * Maps every entity field to its column; isTopMgr is stored as 1 or 0 because the column is
     * numeric, and cursorToEntity reads back only 1 as true.
     */
    public ContentValues toContentValues(final EmployeeEntity entity) {
        ContentValues values = new ContentValues();
        values.put("_id", entity.getUid());
        values.put("e_corp_id", entity.getCorpId());
        values.put("e_user_id", entity.getUserId());
        values.put("e_lm", entity.getLm());
        values.put("e_name", entity.getName());
        values.put("e_position", entity.getPosition());
        values.put("e_department", entity.getDepartments());
        values.put("e_mobile", entity.getMobile());
        values.put("e_email", entity.getEmail());
        values.put("e_card_avatar", entity.getCardAvatar());
        values.put("e_data_code", entity.getDataCode());
        values.put("e_attr", entity.getAttr());
        values.put("e_local_update_time", entity.getLocalUpdateTime());
        values.put("e_status", entity.getStatus());
        values.put("e_order", entity.getOrder());
        values.put("e_contact_tree_flag", entity.getContact_tree_flag());
        values.put("e_medals", entity.getMedals());
        values.put("e_topMgr", entity.isTopMgr() ? 1 : 0);
        return values;
    }
    
    /**
     * Looks columns up by name, so it works on any cursor that includes all these employee
     * columns, such as select * from employee. A missing column makes getColumnIndex return -1,
     * and the read then fails.
     */
    protected EmployeeEntity cursorToEntity(Cursor c) {
        EmployeeEntity entity = new EmployeeEntity();
        entity.setUid(c.getLong(c.getColumnIndex("_id")));
        entity.setCorpId(c.getLong(c.getColumnIndex("e_corp_id")));
        entity.setUserId(c.getString(c.getColumnIndex("e_user_id")));
        entity.setLm(c.getLong(c.getColumnIndex("e_lm")));
        entity.setName(c.getString(c.getColumnIndex("e_name")));
        entity.setPosition(c.getString(c.getColumnIndex("e_position")));
        // Uses the corp id read above, so this line must stay after setCorpId.
        entity.setDepartments(c.getString(c.getColumnIndex("e_department")), entity.getCorpId());
        entity.setMobile(c.getString(c.getColumnIndex("e_mobile")));
        entity.setEmail(c.getString(c.getColumnIndex("e_email")));
        entity.setCardAvatar(c.getString(c.getColumnIndex("e_card_avatar")));
        entity.setDataCode(c.getLong(c.getColumnIndex("e_data_code")));
        entity.setAttr(c.getString(c.getColumnIndex("e_attr")));
        entity.setLocalUpdateTime(c.getLong(c.getColumnIndex("e_local_update_time")));
        entity.setStatus(c.getLong(c.getColumnIndex("e_status")));
        entity.setOrder(c.getLong(c.getColumnIndex("e_order")));
        entity.setContact_tree_flag(c.getInt(c.getColumnIndex("e_contact_tree_flag")));
        entity.setMedals(c.getString(c.getColumnIndex("e_medals")));
        entity.setTopMgr(c.getInt(c.getColumnIndex("e_topMgr")) == 1);
        return entity;
    }
    
    @Override
    protected String[] getColumns() {
        return EMPLOYEE_COLUMNS;
    }
    
    @Override
    protected String getTable() {
        return "employee";
    }
    
    /**
     * Saves the rows through BaseDao, then puts the same entities into EmployeeCache so cache
     * reads, as in getEmployeeRequest, see them. fillEmployeeDetails and fillMissingFields persist
     * through this override.
     */
    @Override
    public void replaceAll(List entities) {
        super.replaceAll(entities);
        
        EmployeeCache.getInstance().putEmployees(entities);
    }
    
    /**
     * 获取e_data_code不为403的所有人员
     *
     * @return 用户列表
     */
    public List<EmployeeEntity> getAllEmployees() {
        // Rows with e_data_code 403 are excluded; the result is an empty list, never null, when
        // nothing matches.
        Cursor cursor = rawQuery("select * from employee where e_data_code <> 403", null);
        List<EmployeeEntity> users = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EmployeeEntity user = cursorToEntity(cursor);
                users.add(user);
                cursor.moveToNext();
            }
        }
        closeCursor(cursor);
        return users;
    }
    
    /**
     * @param uIDs         员工Uid
     * @param timeInterval 判断间隔
     * @return 需要请求eapp的api格式用户
     */
    public List<EmployeeRequestEntity> getEmployeesNeedingUpdate(List<Long> uIDs, long timeInterval) {

        // Null or empty input gives null, while any other input gives a list that may be empty.
        if (uIDs == null || uIDs.size() == 0) {
            return null;
        }

        LogUtil.i("EmployeeDBUtil", "XPLogin::getEmployeeRequestIds START = " + uIDs.size());

        // Threshold: rows whose e_local_update_time is before serverTime minus timeInterval count
        // as stale; for example, server time 10000 and interval 3600 give 6400.
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        serverTime-=timeInterval;
        List<EmployeeRequestEntity> eappEntities = null;
        StringBuilder idsBuilder = new StringBuilder();
        int idsCnt = uIDs.size();
        // Builds the IN list from positive ids only, comma-separated with no trailing comma; for
        // example, [5, -1, 7] becomes 5,7.
        for (int idIndex = 0; idIndex < idsCnt; idIndex++) {
            long userId = uIDs.get(idIndex);
            if (userId > 0) {
                if (idsBuilder.length() > 0) {
                    idsBuilder.append(',');
                }
                idsBuilder.append(userId);

            }
        }
        LogUtil.d(TAG, "XPLogin::getEmployeeRequestIds ORG = " + idsBuilder.toString());
        eappEntities = new ArrayList<>();
        // Only the three columns read by position below are selected: 0 is _id, 1 is e_lm and 2 is
        // e_local_update_time.
        Cursor cursor = rawQuery("SELECT _id,e_lm,e_local_update_time From employee WHERE _id IN ("
                + idsBuilder.toString()+")", null);
        String debugMsg = "XPLogin::getEmployeeRequestIds In DB size: "
                + (cursor != null ? cursor.getCount() : 0);
        LogUtil.d(TAG, debugMsg);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long userId = cursor.getLong(0);
                long lm = cursor.getLong(1);
                long localUpdateTime = cursor.getLong(2);

                // userId is a primitive long, so it boxes to Long and List.remove(Object) removes
                // the first equal element rather than an index. This mutates the caller's list,
                // which afterwards holds only the ids that were not found in the table.
                uIDs.remove(userId);
                // Stale rows are requested with their stored e_lm; fresh rows are skipped.
                if ( localUpdateTime < serverTime ) {
                    EmployeeRequestEntity requestEntity = new EmployeeRequestEntity();
                    requestEntity.setUid(userId);
                    requestEntity.setIms(lm);
                    eappEntities.add(requestEntity);
                    LogUtil.d(TAG, "XPLogin::getEmployeeRequestIds In DB query. " + userId);

                } else{
                    LogUtil.d(TAG, "XPLogin::getEmployeeRequestIds In DB not need query. " + userId);
                }
                cursor.moveToNext();
            }
        }
        closeCursor(cursor);
        LogUtil.d(TAG, "XPLogin::getEmployeeRequestIds Not Found = " + uIDs.size());

        // Ids left in uIDs have no row, so they are requested with ims 0; ids of zero or below
        // were never queried, so they remain in the list and are filtered out again here. Example:
        // input [5, 7, 9, -1], where 5 is stale, 7 is fresh and 9 is absent, yields requests for 5
        // with its e_lm and for 9 with 0.
        if(uIDs.size() > 0){
            for (long uid:uIDs) {
                if (uid>0) {
                    EmployeeRequestEntity requestEntity = new EmployeeRequestEntity();
                    requestEntity.setUid(uid);
                    requestEntity.setIms(0);
                    eappEntities.add(requestEntity);
                }
            }
        }
        LogUtil.i("EmployeeDBUtil", "XPLogin::getEmployeeRequestIds END = " + eappEntities.size());
        return eappEntities;
    }

    /**
     * 查询本地数据库中最后更新时间早于serverTime - interval的好友信息
     *
     * @param serverTime 当前服务器时间
     * @param interval   判断间隔
     * @return 需要请求eapp的api格式用户
     */
    public List<EmployeeRequestEntity> getStaleFriendRequests(long serverTime, long interval) {
        // Starts from friends with identity 1 and left-joins employee, so friends with no employee
        // row appear with a null update time and are caught by the is null test. Rows never
        // stamped (0) and rows stamped before serverTime minus interval are selected as well.
        Cursor cursor = null;
        // employee表中最后更新时间超过当前服务器时间减去interval的好友和本地没缓存的好友
        cursor = rawQuery("select temp_emp._id,temp_emp.identity,temp_emp.e_lm,temp_emp.e_local_update_time " +
                "from (select friends._id,friends.identity,employee.e_lm,employee.e_local_update_time " +
                "from friends " +
                "left join employee on friends._id=employee._id " +
                "where friends.identity==1) " +
                "as temp_emp " +
                "where temp_emp.e_local_update_time=0 " +
                "or temp_emp.e_local_update_time<? " +
                "or temp_emp.e_local_update_time is null", new String[]{String.valueOf(serverTime - interval)});

        // Stays null when nothing matches, unlike getAllEmployees, which returns an empty list;
        // callers must check for null.
        List<EmployeeRequestEntity> eappEntities = null;
        if (cursor != null && cursor.getCount() > 0) {
            eappEntities = new ArrayList<EmployeeRequestEntity>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long userId = cursor.getLong(0);
                // Column 2 is e_lm; column 1 (identity) is selected but not read.
                long lm = cursor.getLong(2);
                EmployeeRequestEntity requestEntity = new EmployeeRequestEntity();
                requestEntity.setUid(userId);
                requestEntity.setIms(lm);
                eappEntities.add(requestEntity);
                cursor.moveToNext();
            }
        }
        closeCursor(cursor);
        return eappEntities;
    }
    
    /**
     * 根据id获取电子名片的请求实体
     *
     * @param userId       用户id
     * @param currentTime  当前时间
     * @param timeInterval 时间间隔
     * @return 需要请求eapp的api格式用户
     */
    public EmployeeRequestEntity getEmployeeRequest(long userId, long currentTime, long timeInterval) {
        // Consults EmployeeCache only, not the table. A cached entry is requested with its e_lm
        // when its local time is before currentTime minus timeInterval; for example, local time
        // 6000 is before 10000 - 3600 = 6400. A cached entry newer than that gives null, and an
        // uncached id is always requested with ims 0.
        LogUtil.d(TAG, "XPLogin::getEmployeeRequestId");
        EmployeeRequestEntity requestEntity = null;

        EmployeeEntity employeeEntity = EmployeeCache.getInstance().getEmployee(userId);
        if (employeeEntity != null) {
            long localTime = employeeEntity.getLocalUpdateTime();
            if (localTime < currentTime - timeInterval) {
                requestEntity = new EmployeeRequestEntity();
                requestEntity.setUid(userId);
                requestEntity.setIms(employeeEntity.getLm());
            }

        } else {
            requestEntity = new EmployeeRequestEntity();
            requestEntity.setUid(userId);
            requestEntity.setIms(0);
        }

        return requestEntity;
    }
    
    /**
     * 根据员工ID获取员工信息
     *
     * @param uid 员工ID
     * @return 员工信息
     */
    public EmployeeEntity getEmployeeById(long uid) {
        // Delegates to BaseDao.findOneWhere with the id bound as a parameter; the cast relies on
        // rows being built through fromCursor.
        return (EmployeeEntity) findOneWhere(" _id=? ", new String[]{String.valueOf(uid) });
    }
    
    /**
     * Merges freshly received entities with their stored rows and saves them. Ids of non-null
     * entries are joined into one comma list for a single lookup, and entries are stamped with the
     * current server time. When a stored row exists, an entity whose data code is 304 is first
     * overwritten by copyFrom of that row, and in every matched case status, order, contact tree
     * flag and medals come from the stored row. Returns the same list, or null for null or empty
     * input.
     */
    public List<EmployeeEntity> fillEmployeeDetails(List<EmployeeEntity> employees) {
        if (employees != null && employees.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (EmployeeEntity employee : employees) {
                if (employee != null) {
                    sb.append(employee.getUid()).append(",");
                }
            }
            if (sb.length() > 0) {
                // Drops the trailing comma so the IN list is valid SQL.
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            LongSparseArray<EmployeeEntity> empArray = queryEmployeesByIds(sb.toString());
            long nowTime = ServerTimeLogic.getInstance().getServerTime();
            // Null means no stored row matched any id, so each entity only gets the timestamp.
            if (empArray != null) {
                EmployeeEntity temp = null;
                for (EmployeeEntity employee : employees) {
                    temp = empArray.get(employee.getUid());
                    if (temp != null) {
                        if (employee.getDataCode() == 304L){
                            employee.copyFrom(temp);
                        }
                        employee.setStatus(temp.getStatus());
                        employee.setOrder(temp.getOrder());
                        employee.setContact_tree_flag(temp.getContact_tree_flag());
                        employee.setLocalUpdateTime(nowTime);
                        employee.setMedals(temp.getMedals());
                    } else {
                        employee.setLocalUpdateTime(nowTime);
                    }
                }
            } else {
                for (EmployeeEntity employee : employees) {
                    employee.setLocalUpdateTime(nowTime);
                }
            }
            // Writes all entries to the table and EmployeeCache through the overridden replaceAll.
            replaceAll(employees);
        } else {
            employees = null;
        }
        return employees;
    }
    
    /**
     * ids is inserted as text into the IN clause, so it must already be a comma-separated list of
     * numbers. Returns a map from uid to stored entity, or null when no row matched. The finally
     * block closes the cursor on both paths, including after the early return.
     */
    LongSparseArray<EmployeeEntity> queryEmployeesByIds(String ids) {
        Cursor cursor = null;
        try {
            cursor = rawQuery(String.format("select * from employee where _id in (%s)", ids), new String[0]);
            if (cursor != null && cursor.moveToFirst()) {
                LongSparseArray<EmployeeEntity> map = new LongSparseArray<EmployeeEntity>();
                while (!cursor.isAfterLast()) {
                    EmployeeEntity employee = cursorToEntity(cursor);
                    map.put(employee.getUid(), employee);
                    cursor.moveToNext();
                }
                return map;
            }
        } finally {
            closeCursor(cursor);
        }
        return null;
    }
    
    /**
     * Prepares incoming entities for saving: each non-null entry gets the current server time and
     * contact tree flag 1. It keeps its own departments and medals unless they are empty; empty
     * ones are copied from the stored row when one exists. Results are saved through replaceAll,
     * and null or empty input does nothing.
     */
    public void fillMissingFields(List<EmployeeEntity> employees) {
        if (employees != null && employees.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (EmployeeEntity employee : employees) {
                if (employee != null) {
                    sb.append(employee.getUid()).append(",");
                }
            }
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            LongSparseArray<EmployeeEntity> empArray = queryEmployeesByIds(sb.toString());
            for (EmployeeEntity employee : employees) {
                if (employee != null){
                    employee.setLocalUpdateTime(ServerTimeLogic.getInstance().getServerTime());
                    employee.setContact_tree_flag(1);
                    // empArray is null when no stored row matched; the null and size checks cover
                    // that case before any lookup.
                    if (TextUtils.isEmpty(employee.getDepartments()) && empArray != null && empArray.size() > 0) {
                        EmployeeEntity temp = empArray.get(employee.getUid());
                        if (temp != null) {
                            employee.setDepartments(temp.getDepartments());
                        }
                    }
                    if (TextUtils.isEmpty(employee.getMedals()) && empArray != null && empArray.size() > 0) {
                        EmployeeEntity temp = empArray.get(employee.getUid());
                        if (temp != null) {
                            employee.setMedals(temp.getMedals());
                        }
                    }
                }
            }
            replaceAll(employees);
        }
    }
    
    /**
     * Reads by position, not by name. The indexes follow the select order shared by deptMembersSql
     * and the query in getContactTreeFriends (0 is friends._id, 6 display_name, 13 identity, 37
     * status, 43 validated), so reordering either select list breaks this mapping. Skipped
     * columns, including every employee column from 44 on, are left unread.
     */
    private static Friend cursorToFriend(Cursor c) {
        if (c == null) {
            return null;
        }

        Friend friend = new Friend();

        friend.imId = c.getLong(0);
        friend.badHead = c.getInt(1) == 1;
        friend.baiduId = c.getString(2);
        friend.birthday = c.getString(3);
        friend.chatOpt = c.getInt(4);
        friend.displayName = c.getString(6);
        friend.setFirstUflag(c.getInt(8));
        friend.setFriendeeRelation(c.getInt(9));
        friend.gender = c.getInt(10);
        friend.getLatest = c.getInt(11) == 1;
        friend.headMd5 = c.getString(12);
        friend.setIdentity(c.getInt(13));
        friend.isBaiduer = c.getInt(14) == 1;
        friend.monickerName = c.getString(17);
        friend.msgReadId = c.getInt(21);
        friend.msgReadSbmi = c.getInt(22);
        friend.name = c.getString(23);
        friend.nickname = c.getString(24);
        friend.personalComment = c.getString(25);
        friend.personalDescription = c.getString(26);
        friend.qType = c.getInt(28);
        friend.setSecondUflag(c.getLong(29));
        friend.staffTimestamp = c.getInt(36);
        friend.status = c.getInt(37);
        friend.teamId = c.getLong(38);
        friend.terminalType = c.getInt(39);
        friend.setThirdUflag(c.getInt(40));
        friend.timestamp = c.getInt(41);
        friend.validated = c.getInt(43);
        return friend;
    }
    
    /**
     * Expects a different, shorter projection than cursorToFriend (display name at 3, validated at
     * 11, status at 12, terminal type at 13). It does not fit the deptMembersSql layout, where
     * index 3 is birthday. Returns null for a null cursor.
     */
    public static Friend cursorToFriendBrief(Cursor c) {
        if (c == null) {
            return null;
        }
        Friend friend = new Friend();
        friend.imId = c.getLong(0);
        friend.badHead = c.getInt(1) == 1;
        friend.baiduId = c.getString(2);
        friend.displayName = c.getString(3);
        friend.headMd5 = c.getString(5);
        friend.setIdentity(c.getInt(6));
        friend.monickerName = c.getString(7);
        friend.name = c.getString(8);
        friend.nickname = c.getString(9);
        friend.validated = c.getInt(11);
        friend.status = c.getInt(12);
        friend.terminalType = c.getInt(13);
        return friend;
    }
    
    /**
     * Runs deptMembersSql, which lists members of the department in the given corp who are friends
     * with identity 1 and validated 1, sorted by status and then display name. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor queryDeptFriendsCursor(long deptId, long corpId) {
        return rawQuery(deptMembersSql,
                new String[]{String.valueOf(deptId), String.valueOf(corpId) });
    }
    
    /**
     * Runs the same query as queryDeptFriendsCursor and maps each row through cursorToFriend.
     * Exceptions while reading are printed and swallowed, so a failure yields the rows read so far
     * or an empty list, never null.
     */
    public List<Friend> getDeptFriends(long deptId, long corpId) {
        List<Friend> friendList = new ArrayList<Friend>();
        Cursor cursor = rawQuery(deptMembersSql,
                new String[]{String.valueOf(deptId), String.valueOf(corpId) });
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    friendList.add(cursorToFriend(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return friendList;
    }
    
    /**
     * Unlike getDeptFriends, this filters on e_contact_tree_flag 1 instead of identity and
     * validated. The select list keeps the exact column order that cursorToFriend relies on, and
     * errors are handled the same way.
     */
    public List<Friend> getContactTreeFriends(long deptId, long corpId) {
        List<Friend> friendList = new ArrayList<Friend>();
        Cursor cursor = rawQuery("SELECT DISTINCT friends._id as _id,friends.bad_head,friends.baiduid,"
                        + "friends.birthday,friends.chat_opt,friends.dept_pinyin,"
                        + "friends.display_name,friends.email,friends.first_uflag,"
                        + "friends.friendee_relation,friends.gender,friends.get_latest,"
                        + "friends.head_md5,friends.identity,friends.is_baiduer,"
                        + "friends.last_update_staff_timestamp,friends.local_staff_timestamp,friends.monickername,"
                        + "friends.msg_first_merge,friends.msg_obtain_all,friends.msg_obtain_now,"
                        + "friends.msg_read_id,friends.msg_read_sbmi,friends.name,"
                        + "friends.nickname,friends.personal_comment,friends.personal_description,"
                        + "friends.phone,friends.q_type,friends.second_uflag,"
                        + "friends.staff_dept,friends.staff_detail,friends.staff_email,"
                        + "friends.staff_mobile,friends.staff_name,friends.staff_seat,"
                        + "friends.staff_timestamp,friends.status,friends.team_id,"
                        + "friends.terminal_type,friends.third_uflag,friends.timestamp,"
                        + "friends.timestamp_old,friends.validated,employee._id,"
                        + "employee.e_attr,employee.e_corp_id,employee.e_data_code,"
                        + "employee.e_department,employee.e_email,employee.e_lm,"
                        + "employee.e_local_update_time,employee.e_mobile,employee.e_name,"
                        + "employee.e_position,employee.e_user_id,employee.e_medals " +
                        "FROM employee_department, employee, friends " +
                        "WHERE employee_department.employee_id = employee._id AND employee_department.dept_id = ? " +
                        "AND employee_department.corp_id = ? " +
                        "AND friends._id = employee_department.employee_id " +
                        "AND employee.e_contact_tree_flag = 1 " +
                "ORDER BY status, display_name",
                new String[]{String.valueOf(deptId), String.valueOf(corpId) });
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    friendList.add(cursorToFriend(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return friendList;
    }
    
    /**
     * Returns ids of employees in the department that have no friends row. EXCEPT also removes
     * duplicate ids. deptId is bound twice because it appears in both halves, and no corp filter
     * is applied.
     */
    public List<Long> getDeptOnlyEmployeeIds(long deptId) {
        List<Long> friendList = new ArrayList<Long>();
        Cursor cursor = rawQuery(
                "select employee_id from employee_department where dept_id=? except select _id from friends where _id in (select employee_id from employee_department where dept_id=?)",
                new String[]{String.valueOf(deptId), String.valueOf(deptId) });
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long empId = cursor.getLong(cursor.getColumnIndex("employee_id"));
                    friendList.add(empId);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return friendList;
    }
    
    /**
     * 根据员工ID删除员工信息
     *
     * @param employeeIds 逗号分隔的员工ID
     * @return 是否删除成功
     */
    public boolean deleteByIds(String employeeIds) {
        // employeeIds is placed into the SQL as text, so it must be a comma-separated list of
        // numeric ids; returns whatever execSql reports.
        return execSql(String.format("delete from employee where _id in (%s)", employeeIds));
    }
    
    /**
     * 更新员工medals
     */
    public void updateMedals(List<MedalsDataEntity> medalsDataEntities) {
        // Updates only e_medals, in one transaction. Entries with data code 200 store their medal
        // list as JSON, or an empty string when the list is null or empty. Entries with 403 have
        // their medals set to the empty string, and other codes leave the row untouched. Unlike
        // replaceAll, this writes only to the table, not to EmployeeCache.
        if (medalsDataEntities != null && medalsDataEntities.size() > 0) {
            SQLiteDatabase db = getHelper().getDatabase();
            db.beginTransaction();
            try {
                
                for (MedalsDataEntity medalsDataEntity : medalsDataEntities) {
                    if (medalsDataEntity.getData_code() == 200 || medalsDataEntity.getData_code() == 403) {
                        String medalsInfo = "";
                        if (medalsDataEntity.getData_code() == 200 && medalsDataEntity.getMedalsEntityList() != null && medalsDataEntity.getMedalsEntityList().size() > 0) {
                            medalsInfo = JSON.toJSONString(medalsDataEntity.getMedalsEntityList());
                        }
                        ContentValues values = new ContentValues();
                        values.put("e_medals", medalsInfo);
                        db.update(getTable(), values, "_id=" + medalsDataEntity.getUid(), null);
                    }
                }
                // Reached only if every update ran; an exception skips this call, so
                // endTransaction rolls back all updates and the error is only logged.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e(TAG, "updateEmployeesMedals:: " + e);
            } finally {
                db.endTransaction();
            }
        }
    }
    
}
