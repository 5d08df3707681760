/*
 * Stores rows that each link an employee id to a department id within a corp, in the
 * employee_department table of the signed-in account, with one cached instance per account id from
 * getInstance. saveEmployeeDepartments reconciles incoming links with the stored ones by employee
 * and corp, reusing the ids of matching rows before writing them all with replaceAll. The other
 * public methods remove or list links by corp or department using raw SQL built from numbers only.
 * The corp or department id is a long, and comma-separated employee id strings are first reduced
 * to parsed numbers by toIdList.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.eapp.entity.EmployeeDepartmentEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EmployeeDepartmentDBUtil extends BaseDao {
    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String DEPARTMENT_ID_COLUMN = "dept_id";
    public static final String EMPLOYEE_ID_COLUMN = "employee_id";
    public static final String CORP_ID_COLUMN = "corp_id";

    private static final String[] EMPLOYEE_DEPARTMENT_COLUMNS = new String[]{
            ID_COLUMN,
            DEPARTMENT_ID_COLUMN,
            EMPLOYEE_ID_COLUMN,
            CORP_ID_COLUMN,
    };

    @Override
    public Object fromCursor(final Cursor cursor) {
        return toEmployeeDepartment(cursor);
    }

    @Override
    public ContentValues toValues(final Object object) {
        return toContentValues((EmployeeDepartmentEntity) object);
    }

    private EmployeeDepartmentDBUtil(final String imid) {
        super(imid);
    }

    /**
     * Returns null when no account id is available. The re-check inside the lock keeps concurrent
     * callers from creating two instances for the same account.
     */
    public static EmployeeDepartmentDBUtil getInstance() {
        String id = AccountUtil.getInstance().getImidString();
        EmployeeDepartmentDBUtil instance = null;
        if (!TextUtils.isEmpty(id) ) {
            String cacheKey = id + "_EmployeeDepartmentDBUtil";
            instance = (EmployeeDepartmentDBUtil) utilsCache.get(cacheKey);
            if (instance == null) {
                synchronized (EmployeeDepartmentDBUtil.class) {
                    instance = (EmployeeDepartmentDBUtil) utilsCache.get(cacheKey);
                    if (instance == null) {
                        instance = new EmployeeDepartmentDBUtil(id);
                        utilsCache.put(cacheKey, instance);
                    }
                }
            }
        }
        reportCall(instance, id, "EmployeeDepartmentDBUtil");
        return instance;
    }

    /**
     * A negative id leaves _id out of the values, so the row is written without an explicit id.
     * saveEmployeeDepartments sets a non-negative id when it finds a stored row to reuse.
     */
    public ContentValues toContentValues(EmployeeDepartmentEntity employeeDepartmentEntity) {
        ContentValues contentValues = new ContentValues();
        if (employeeDepartmentEntity.getId() >= 0) {
            contentValues.put(ID_COLUMN, employeeDepartmentEntity.getId());
        }
        contentValues.put(DEPARTMENT_ID_COLUMN, employeeDepartmentEntity.getDepartmentId());
        contentValues.put(EMPLOYEE_ID_COLUMN, employeeDepartmentEntity.getEmployeeId());
        contentValues.put(CORP_ID_COLUMN, employeeDepartmentEntity.getCorpId());
        return contentValues;
    }

    /**
     * Expects a non-null cursor positioned on a row that includes all four columns.
     */
    public EmployeeDepartmentEntity toEmployeeDepartment(Cursor cursor) {
        EmployeeDepartmentEntity employeeDepartmentEntity = new EmployeeDepartmentEntity();
        employeeDepartmentEntity.setId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
        employeeDepartmentEntity.setDepartmentId(cursor.getLong(cursor.getColumnIndex(DEPARTMENT_ID_COLUMN)));
        employeeDepartmentEntity.setEmployeeId(cursor.getLong(cursor.getColumnIndex(EMPLOYEE_ID_COLUMN)));
        employeeDepartmentEntity.setCorpId(cursor.getLong(cursor.getColumnIndex(CORP_ID_COLUMN)));
        return employeeDepartmentEntity;
    }

    @Override
    protected String[] getColumns() {
        return EMPLOYEE_DEPARTMENT_COLUMNS;
    }

    @Override
    protected String getTable() {
        return "employee_department";
    }

    /**
     * The argument order differs from the query: employee id comes first here, but the department
     * id binds first.
     */
    private EmployeeDepartmentEntity getByDeptAndEmployee(long employeeId, long departmentId, long corpId) {
        return (EmployeeDepartmentEntity)
                findOneWhere(DEPARTMENT_ID_COLUMN + "=? and " + EMPLOYEE_ID_COLUMN + "=? and " + CORP_ID_COLUMN + "=? ",
                        new String[]{String.valueOf(departmentId), String.valueOf(employeeId), String.valueOf(corpId)});
    }

    private List<EmployeeDepartmentEntity> getByEmployeeAndCorp(long employeeId, long corpId) {
        return findListBy(EMPLOYEE_ID_COLUMN + "=? and " + CORP_ID_COLUMN + "=? ",
                new String[]{String.valueOf(employeeId), String.valueOf(corpId)},
                null);
    }

    private void deleteByEmployeeAndCorp(long employeeId, long corpId) {
        deleteWhere(" " + EMPLOYEE_ID_COLUMN + "=? and " + CORP_ID_COLUMN + "=? ",
                new String[]{String.valueOf(employeeId), String.valueOf(corpId)});
    }

    /**
     * Null or empty input does nothing. For each link, the stored rows of the same employee and
     * corp are scanned. A row with the same department gives its id to the link, and any row with
     * another department deletes every stored row of that employee and corp. Example: stored rows
     * (id 100, dept 10) and (id 101, dept 20) exist for employee 7. Incoming dept 10 takes id 100,
     * dept 20 triggers the delete, the final lookup finds nothing, and replaceAll writes the link
     * back with id 100.
     */
    public void saveEmployeeDepartments(List<EmployeeDepartmentEntity> employeeDepartments) {
        if (employeeDepartments == null || employeeDepartments.size() <= 0) {
            return;
        }
        for (EmployeeDepartmentEntity employeeDepartment: employeeDepartments) {
            List<EmployeeDepartmentEntity> employeeDeptList = getByEmployeeAndCorp(employeeDepartment.getEmployeeId(), employeeDepartment.getCorpId());
            if (employeeDeptList != null && employeeDeptList.size() > 0) {
                for(EmployeeDepartmentEntity employeeDeptEntity:employeeDeptList) {
                    if (employeeDepartment.getDepartmentId() == employeeDeptEntity.getDepartmentId()) {
                        employeeDepartment.setId(employeeDeptEntity.getId());
                        continue;
                    }
                    deleteByEmployeeAndCorp(employeeDepartment.getEmployeeId(), employeeDepartment.getCorpId());
                }
            }
            EmployeeDepartmentEntity employeeDepartmentEntity
                    = getByDeptAndEmployee(employeeDepartment.getEmployeeId(), employeeDepartment.getDepartmentId(), employeeDepartment.getCorpId());
            if (employeeDepartmentEntity != null) {
                employeeDepartment.setId(employeeDepartmentEntity.getId());
            }
        }
        replaceAll(employeeDepartments);
    }

    /**
     * Removes this corp's links whose employee id is not the _id of an employee row in the same
     * corp. Both [1] markers become the corp id; for example, corp 5 gives corp_id=5 and
     * e_corp_id=5.
     */
    public void deleteOrphansByCorp(long corpId) {
        String sql = "delete from employee_department where employee_department.corp_id=[1]" +
                " and employee_department.employee_id not in (select distinct employee._id from employee where employee.e_corp_id=[1])";
        execSql(sql.replace("[1]", String.valueOf(corpId)));
    }

    /**
     * Lists the employee ids linked to the department that are not in the given list. The list is
     * rebuilt by toIdList, so only parsed numbers reach the SQL. Errors while reading are printed
     * and the ids gathered so far are returned, and the cursor is closed in every case.
     */
    public List<Long> getEmployeeIdsNotIn(long deptId, String employeeIds) {
        List<Long> orphanEmployeeIds = new ArrayList<>();
        String sql = String.format(Locale.US, "select employee_id from employee_department where dept_id=%d and employee_id not in (%s)",
                deptId, toIdList(employeeIds));
        Cursor cursor = rawQuery(sql, new String[0]);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex(EMPLOYEE_ID_COLUMN));
                    orphanEmployeeIds.add(id);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return orphanEmployeeIds;
    }

    /**
     * The id string also goes through toIdList before it reaches the SQL. The return value is
     * execSql's result.
     */
    public boolean deleteEmployeesNotIn(long deptId, String employeeIds) {
        String sql = String.format(Locale.US, "delete from employee_department where dept_id=%d and employee_id in (%s)",
                deptId, toIdList(employeeIds));
        return execSql(sql);
    }

    /**
     * Null returns an empty string. Tokens are trimmed, and blank or non-numeric ones are dropped,
     * including numbers too large for a long. The rest are joined with commas. Example: " 3,
     * x,,42" gives "3,42".
     */
    private static String toIdList(String employeeIds) {
        StringBuilder ids = new StringBuilder();
        if (employeeIds == null) {
            return ids.toString();
        }
        for (String token : employeeIds.split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            long id;
            try {
                id = Long.parseLong(trimmed);
            } catch (NumberFormatException e) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        return ids.toString();
    }

}
