/*
 * Stores departments in the department_eapp table, with one instance per account id obtained
 * through getInstance. toContentValues and readEntity map entities to and from rows, and BaseDao
 * calls them through toValues and fromCursor. populateDepartments is the bulk write. Unless told
 * to cover everything, it first reads matching local rows through queryMapByIds and copies their
 * tree, order, count and version fields onto the incoming entities, then hands the whole list to
 * replaceAll. Two small updates change the employee count or the version of one department,
 * matched by both department id and company id.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.kx.util.UtilPinyin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 部门信息DBUtil.
 */

public class DepartmentDBUtil extends BaseDao {

    /**
     * Ten columns; all_count is not among them and is read only when a query supplies it.
     */
    private static final String[] columns = {
            "_id", "dept_name", "corp_id", "dept_displayname", "dept_pid",
            "dept_path", "dept_count_emp", "dept_order", "dept_lm", "dept_version",
    };

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((DepartmentEntity) object);
    }

    DepartmentDBUtil(final String imid) {
        super(imid);
    }

    /**
     * 单例模式， 获取DepartmentDBUtil实例.
     *
     * @return DepartmentDBUtil实例
     */
    public static DepartmentDBUtil getInstance() {
        DepartmentDBUtil result = null;
        String imid = AccountUtil.getInstance().getImidString();
        if (imid != null) {
            if (!imid.isEmpty()) {
                // Same per-account caching as the other DB utilities: null when the account id is
                // null or empty, otherwise keyed by the id plus "_DepartmentDBUtil". The key is
                // checked again inside the lock so only one instance is cached per account.
                String cacheKey = imid + "_DepartmentDBUtil";

                result = (DepartmentDBUtil) utilsCache.get(cacheKey);
                if (result == null) {
                    synchronized (DepartmentDBUtil.class) {
                        result = (DepartmentDBUtil) utilsCache.get(cacheKey);
                        if (result == null) {
                            result = new DepartmentDBUtil(imid);
                            utilsCache.put(cacheKey, result);
                        }
                    }
                }
            }
        }
        reportCall(result, imid, "DepartmentDBUtil");
        return result;
    }

    /**
     * 将DepartmentEntity转换
     *
     * @param departmentEntity 部门实体
     */
    public ContentValues toContentValues(DepartmentEntity departmentEntity) {
        ContentValues values = new ContentValues();
        values.put("_id", departmentEntity.getDepartmentId());
        values.put("dept_name", departmentEntity.getDepartmentName());
        values.put("corp_id", departmentEntity.getCorpId());
        // The display name column always gets the pinyin form of the department name, or an empty
        // string when the name is null or empty. The entity's own display name is not written.
        values.put("dept_displayname", (TextUtils.isEmpty(departmentEntity.getDepartmentName()) ? "" :
                UtilPinyin.toPinyin(departmentEntity.getDepartmentName())));
        values.put("dept_pid", departmentEntity.getPid());
        values.put("dept_path", departmentEntity.getPath());
        values.put("dept_count_emp", departmentEntity.getCountEmp());
        values.put("dept_order", departmentEntity.getOrder());
        values.put("dept_lm", departmentEntity.getLm());
        values.put("dept_version", departmentEntity.getVersion());
        return values;
    }

    /**
     * 将 cursor 转成部门实体.
     *
     * @param cursor 游标
     * @return 部门实体
     */
    protected DepartmentEntity readEntity(Cursor cursor) {
        DepartmentEntity departmentEntity = new DepartmentEntity();
        // A null or empty cursor yields an entity with default field values rather than null.
        // getColumnIndexOrThrow throws IllegalArgumentException if any of the ten columns is
        // missing.
        if (cursor != null && cursor.getCount() != 0) {
            departmentEntity.setDepartmentId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            departmentEntity.setDepartmentName(cursor.getString(cursor.getColumnIndexOrThrow("dept_name")));
            departmentEntity.setCorpId(cursor.getLong(cursor.getColumnIndexOrThrow("corp_id")));
            departmentEntity.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("dept_displayname")));
            departmentEntity.setPid(cursor.getInt(cursor.getColumnIndexOrThrow("dept_pid")));
            departmentEntity.setPath(cursor.getString(cursor.getColumnIndexOrThrow("dept_path")));
            departmentEntity.setCountEmp(cursor.getInt(cursor.getColumnIndexOrThrow("dept_count_emp")));
            departmentEntity.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("dept_order")));
            departmentEntity.setLm(cursor.getLong(cursor.getColumnIndexOrThrow("dept_lm")));
            departmentEntity.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("dept_version")));
            // all_count is optional because only some queries add it; a missing column gives index
            // -1 and leaves the entity's count unset.
            int nIdx = cursor.getColumnIndex("all_count");
            if (nIdx >= 0) {
                departmentEntity.setAllCount(cursor.getInt(nIdx));
            }
        }
        return departmentEntity;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "department_eapp";
    }

    /**
     * 批量覆盖插入部门
     *
     * @param departments 部门队列
     * @param coverAll    是否全量刷入本地数据库
     */
    public void populateDepartments(List<DepartmentEntity> departments, boolean coverAll) {
        if (departments != null && departments.size() > 0) {
            // With coverAll true the list is written exactly as given. Otherwise local values for
            // pid, path, count, order, lm and version replace the incoming ones.
            if (!coverAll) {
                // Builds a comma list of ids, skipping null entries. For ids 5 and 7 the loop
                // gives "5,7," and the trailing comma is then removed, leaving "5,7".
                StringBuilder ids = new StringBuilder();
                for (DepartmentEntity department : departments) {
                    if (department != null) {
                        ids.append(department.getDepartmentId()).append(",");
                    }
                }
                if (ids.length() > 0) {
                    ids.deleteCharAt(ids.length() - 1);
                }

                // Null here means none of the ids exist locally, so every department keeps its
                // incoming values.
                HashMap<String, DepartmentEntity> localDepartments = queryMapByIds(ids.toString());
                if (localDepartments != null) {
                    for (DepartmentEntity department : departments) {
                        if (department == null) {
                            continue;
                        }
                        // The key pairs company id and department id, for example "3@5", so a
                        // local row matches only a department of the same company.
                        DepartmentEntity localDepartment = localDepartments.get(department.getCorpId() +
                                "@" + department.getDepartmentId());
                        if (localDepartment != null) {
                            department.setPid(localDepartment.getPid());
                            department.setPath(localDepartment.getPath());
                            department.setCountEmp(localDepartment.getCountEmp());
                            department.setOrder(localDepartment.getOrder());
                            department.setLm(localDepartment.getLm());
                            department.setVersion(localDepartment.getVersion());
                        }
                    }
                }
            }
            // Runs in both modes and after the merge, so the merged values are the ones stored.
            replaceAll(departments);
        }
    }

    /**
     * 按部门id查询本地部门，key 为 "corpId@departmentId"
     */
    HashMap<String, DepartmentEntity> queryMapByIds(String ids) {
        // ids goes into the IN list unchanged, so it must already be a comma-separated list of
        // numbers, as built by populateDepartments.
        String sql = String.format("select * from department_eapp where _id in (%s)", ids);
        Cursor cursor = rawQuery(sql, new String[0]);
        if (cursor != null) {
            try {
                // An empty result returns null rather than an empty map; the finally block still
                // closes the cursor.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                HashMap<String, DepartmentEntity> results = new HashMap<>();
                while (!cursor.isAfterLast()) {
                    DepartmentEntity departmentEntity = readEntity(cursor);
                    // Rows with the same company and department id overwrite earlier ones, so the
                    // last one wins.
                    results.put(departmentEntity.getCorpId() + "@" + departmentEntity.getDepartmentId(), departmentEntity);
                    cursor.moveToNext();
                }
                return results;
            } finally {
                closeCursor(cursor);
            }
        }
        closeCursor(cursor);
        return null;
    }

    /**
     * 更新部门人数
     *
     * @param countEmp     部门人数
     * @param departmentId 部门id
     * @param corpId       公司id
     * @return 更新结果
     */
    public boolean updateEmployeeCount(int countEmp, long departmentId, long corpId) {
        // Locale.US keeps %d output to plain ASCII digits whatever the device locale is. The
        // boolean comes straight from execSql.
        String sql = String.format(Locale.US,
                "update department_eapp set dept_count_emp=%d where _id=%d and corp_id=%d", countEmp, departmentId, corpId);
        return execSql(sql);
    }

    /**
     * 更新部门版本号
     *
     * @param version      版本号
     * @param departmentId 部门id
     * @param corpId       公司id
     * @return 更新结果
     */
    public boolean updateVersion(String version, long departmentId, long corpId) {
        // 转义单引号，避免拼接进 SQL 时出错
        String safeVersion = version == null ? "NULL" : "'" + version.replace("'", "''") + "'";
        // %s inserts safeVersion unchanged, so it already carries either its own quotes or the
        // bare NULL keyword. For example, the version it's becomes 'it''s'.
        String sql = String.format(Locale.US,
                "update department_eapp set dept_version=%s where _id=%d and corp_id=%d", safeVersion, departmentId, corpId);
        return execSql(sql);
    }

}
