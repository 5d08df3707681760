/*
 * Maps app entities to and from rows of the eapp table for the signed-in account and runs the
 * queries the app list needs. getInstance hands out one cached instance per account id, and
 * fromCursor, toValues, getColumns and getTable give the inherited BaseDao the entity mapping,
 * column list and table name. The agent id is stored in the _id column, so every lookup by agent
 * id matches on _id. Whether a row counts as visible depends on whether the current corp is
 * authed: if it is, rows of the account's corp and of corp 0 are returned; if not, only corp 0
 * rows. Rows with _id above 50 can be flagged by makeEappsTempInvalidate and cleared one by one
 * through setTempValidate, and deleteInvalidEapps drops the rows that are still flagged.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.eapp.entity.EappEditedResult;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappIdsJsonEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class EappDBUtil extends BaseDao {
    public static final String EA_ID = BaseColumns._ID;
    public static final String EA_APP_AGENTID = "ea_app_agentid";
    public static final String EA_PUID = "ea_puid";
    public static final String EA_CORP_ID = "ea_corp_id";
    public static final String EA_TYPE = "ea_type";
    public static final String EA_NAME = "ea_name";
    public static final String EA_MD5 = "ea_md5";
    public static final String EA_DESCRIPTION = "ea_description";
    public static final String EA_LOGO = "ea_logo";
    public static final String EA_JS_PERMISSION = "ea_js_permission";
    public static final String EA_ALERTS = "ea_alerts";
    public static final String EA_ORDER = "ea_order";
    public static final String EA_M_INSTALL_TYPE = "ea_m_install_type";
    public static final String EA_M_INSTALL_VER = "ea_m_install_ver";
    public static final String EA_MOBILE_URL = "ea_mobile_url";
    public static final String EA_WEB_URL = "ea_web_url";
    public static final String EA_FUNC = "ea_func";
    public static final String EA_LM = "ea_lm";
    public static final String EA_POSITION = "ea_position";
    public static final String EA_STATE = "ea_state";
    public static final String EA_PATH = "ea_path";
    public static final String EA_TEMP_VALIDATE = "ea_temp_validate";
    public static final String EA_MSG_UNREAD_COUNT = "ea_msg_unread_count";
    public static final String EA_LU = "ea_lu";
    public static final String AUTH_CONFIRM = "auth_confirm_status";
    public static final String EXTENSION_NEW = "extension";
    public static final String CLASS_ID = "class_id";
    public static final String COMMON_TYPE = "spec_class_id";
    public static final String IS_NEW = "is_new";

    public static final String NEED_BEEP_GESTURE = "need_beep_gesture";

    public static final String DOMAIN = "domain";

    /**
     * Column list returned by getColumns. updateEapps takes element 0 as its key column, so EA_ID
     * must stay first.
     */
    private static final String[] EAPP_COLUMNS = new String[]{
            EA_ID,
            EA_APP_AGENTID,
            EA_CORP_ID,
            EA_ALERTS,
            EA_DESCRIPTION,
            EA_FUNC,
            EA_JS_PERMISSION,
            EA_LM,
            EA_LOGO,
            EA_MD5,
            EA_M_INSTALL_TYPE,
            EA_M_INSTALL_VER,
            EA_MOBILE_URL,
            EA_NAME,
            EA_ORDER,
            EA_PUID,
            EA_TYPE,
            EA_WEB_URL,
            EA_POSITION,
            EA_STATE,
            EA_PATH,
            EA_TEMP_VALIDATE,
            EA_MSG_UNREAD_COUNT,
            EA_LU,
            AUTH_CONFIRM,
            EXTENSION_NEW,
            CLASS_ID,
            COMMON_TYPE,
            IS_NEW,
            NEED_BEEP_GESTURE,
            DOMAIN
    };

    @Override
    public Object fromCursor(final Cursor cursor) {
        return toEappEntity(cursor);
    }

    @Override
    public ContentValues toValues(final Object object) {
        return toContentValues((EappEntity) object);
    }

    private EappDBUtil(final String imid) {
        super(imid);
    }

    /**
     * Returns null when no account id is available. Otherwise the instance is looked up in
     * utilsCache under the id plus a class suffix, and the second lookup inside the lock stops two
     * threads from each creating one. Because the key includes the account id, switching accounts
     * gives a different instance. reportCall is reached on both paths.
     */
    public static EappDBUtil getInstance() {
        String id = AccountUtil.getInstance().getImidString();
        EappDBUtil instance = null;
        if (!TextUtils.isEmpty(id)) {
            String cacheKey = id + "_EappDBUtil";
            instance = (EappDBUtil) utilsCache.get(cacheKey);
            if (instance == null) {
                synchronized (EappDBUtil.class) {
                    instance = (EappDBUtil) utilsCache.get(cacheKey);
                    if (instance == null) {
                        instance = new EappDBUtil(id);
                        utilsCache.put(cacheKey, instance);
                    }
                }
            }
        }
        reportCall(instance, id, "EappDBUtil");
        return instance;
    }

    /**
     * Booleans are written as 1 or 0, and toEappEntity treats only 1 as true. Several columns hold
     * fields with other names: appGroupId goes in ea_js_permission, appLevel in
     * ea_msg_unread_count, appVersionCode in ea_lu, isHidden in auth_confirm_status and isPinned
     * in need_beep_gesture. Any change here must be mirrored in toEappEntity.
     */
    public ContentValues toContentValues(EappEntity entity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(EA_ID, entity.getAgentId());
        contentValues.put(EA_APP_AGENTID, entity.getAppAgentId());
        contentValues.put(EA_PUID, entity.getPuid());
        contentValues.put(EA_CORP_ID, entity.getCorpId());
        contentValues.put(EA_TYPE, entity.getType());
        contentValues.put(EA_NAME, entity.getName());
        contentValues.put(EA_MD5, entity.getMd5());
        contentValues.put(EA_DESCRIPTION, entity.getDescription());
        contentValues.put(EA_LOGO, entity.getLogo());
        contentValues.put(EA_JS_PERMISSION, entity.getAppGroupId());
        contentValues.put(EA_ALERTS, entity.getAlerts());
        contentValues.put(EA_ORDER, entity.getOrder());
        contentValues.put(EA_M_INSTALL_TYPE, entity.getAppMode());
        contentValues.put(EA_M_INSTALL_VER, entity.getAppKind());
        contentValues.put(EA_MOBILE_URL, entity.getAppUrl());
        contentValues.put(EA_WEB_URL, entity.getAppSource());
        contentValues.put(EA_FUNC, entity.getAppTime());
        contentValues.put(EA_LM, entity.getLm());
        contentValues.put(EA_POSITION, entity.getPosition());
        contentValues.put(EA_STATE, entity.getState());
        contentValues.put(EA_PATH, entity.getPath());
        contentValues.put(EA_TEMP_VALIDATE, entity.getAppRank());
        contentValues.put(EA_MSG_UNREAD_COUNT, entity.getAppLevel());
        contentValues.put(EA_LU, entity.getAppVersionCode());
        contentValues.put(AUTH_CONFIRM, entity.isHidden() ? 1 : 0);
        contentValues.put(EXTENSION_NEW, entity.getExtension());
        contentValues.put(CLASS_ID, entity.getClassId());
        contentValues.put(COMMON_TYPE, entity.getCommonType());
        contentValues.put(IS_NEW, entity.isNew() ? 1 : 0);
        contentValues.put(NEED_BEEP_GESTURE, entity.isPinned() ? 1 : 0);
        contentValues.put(DOMAIN, entity.getDomain());
        return contentValues;
    }

    /**
     * Returns null for a null cursor. Otherwise it reads the row the cursor is on, so callers must
     * position the cursor first, and the query must have selected every column in EAPP_COLUMNS
     * because each one is read by name.
     */
    public EappEntity toEappEntity(Cursor cursor) {
        EappEntity entity = null;
        if (cursor != null) {
            entity = new EappEntity();
            entity.setAgentId(cursor.getLong(cursor.getColumnIndex(EA_ID)));
            entity.setAppAgentId(cursor.getLong(cursor.getColumnIndex(EA_APP_AGENTID)));
            entity.setAlerts(cursor.getInt(cursor.getColumnIndex(EA_ALERTS)));
            entity.setCorpId(cursor.getLong(cursor.getColumnIndex(EA_CORP_ID)));
            entity.setDescription(cursor.getString(cursor.getColumnIndex(EA_DESCRIPTION)));
            entity.setMd5(cursor.getString(cursor.getColumnIndex(EA_MD5)));
            entity.setAppTime(cursor.getLong(cursor.getColumnIndex(EA_FUNC)));
            entity.setAppGroupId(cursor.getLong(cursor.getColumnIndex(EA_JS_PERMISSION)));
            entity.setLm(cursor.getLong(cursor.getColumnIndex(EA_LM)));
            entity.setLogo(cursor.getString(cursor.getColumnIndex(EA_LOGO)));
            entity.setAppMode(cursor.getInt(cursor.getColumnIndex(EA_M_INSTALL_TYPE)));
            entity.setAppKind(cursor.getInt(cursor.getColumnIndex(EA_M_INSTALL_VER)));
            entity.setAppUrl(cursor.getString(cursor.getColumnIndex(EA_MOBILE_URL)));
            entity.setName(cursor.getString(cursor.getColumnIndex(EA_NAME)));
            entity.setOrder(cursor.getLong(cursor.getColumnIndex(EA_ORDER)));
            entity.setPuid(cursor.getLong(cursor.getColumnIndex(EA_PUID)));
            entity.setType(cursor.getInt(cursor.getColumnIndex(EA_TYPE)));
            entity.setAppSource(cursor.getString(cursor.getColumnIndex(EA_WEB_URL)));
            entity.setPosition(cursor.getInt(cursor.getColumnIndex(EA_POSITION)));
            entity.setState(cursor.getInt(cursor.getColumnIndex(EA_STATE)));
            entity.setPath(cursor.getString(cursor.getColumnIndex(EA_PATH)));
            entity.setAppRank(cursor.getInt(cursor.getColumnIndex(EA_TEMP_VALIDATE)));
            entity.setAppLevel(cursor.getInt(cursor.getColumnIndex(EA_MSG_UNREAD_COUNT)));
            entity.setAppVersionCode(cursor.getLong(cursor.getColumnIndex(EA_LU)));
            entity.setHidden((cursor.getInt(cursor.getColumnIndex(AUTH_CONFIRM)) == 1));
            entity.setExtension(cursor.getString(cursor.getColumnIndex(EXTENSION_NEW)));
            entity.setClassId(cursor.getInt(cursor.getColumnIndex(CLASS_ID)));
            entity.setCommonType(cursor.getInt(cursor.getColumnIndex(COMMON_TYPE)));
            entity.setNew((cursor.getInt(cursor.getColumnIndex(IS_NEW)) == 1));
            entity.setPinned((cursor.getInt(cursor.getColumnIndex(NEED_BEEP_GESTURE)) == 1));
            entity.setDomain(cursor.getString(cursor.getColumnIndex(DOMAIN)));
        }
        return entity;
    }

    @Override
    protected String[] getColumns() {
        return EAPP_COLUMNS;
    }

    @Override
    protected String getTable() {
        return "eapp";
    }

    /**
     * Flags every row with _id above 50. Rows at or below 50 are never flagged here, so
     * deleteInvalidEapps does not remove them unless setTempValidate set their flag to 1.
     */
    public void makeEappsTempInvalidate() {
        LogUtil.d("eappdbutil", "-----EappDBUtil.makeEappsTempInvalidate-----");
        String sql = "UPDATE eapp SET " + EA_TEMP_VALIDATE + " = 1 WHERE " + EA_ID + " > 50";
        execSql(sql);
    }

    /**
     * Removes every row whose flag is still 1, whether makeEappsTempInvalidate or setTempValidate
     * with state 1 set it.
     */
    public void deleteInvalidEapps() {
        LogUtil.d("eappdbutil", "-----EappDBUtil.deleteInvalidtaeEapp-----");
        String sql = "DELETE FROM eapp WHERE " + EA_TEMP_VALIDATE + " = 1";
        execSql(sql);
    }

    public void saveEapps(List<EappEntity> eapps) {
        replaceAll(eapps);
    }

    public void saveEapp(EappEntity eapp) {
        LogUtil.d("eappdbutil", "-----EappDBUtil.saveEapp-----agentId--->" + eapp.getAgentId()
                + "-----state--->" + eapp.getState());
        replaceOne(eapp);
    }

    /**
     * Reads ea_lm from the first row with this agent id. It returns 0 when the row is missing or
     * the cursor is null, so a missing row cannot be told apart from a stored 0.
     */
    public long getLmByAgentId(long agentId) {
        Cursor cursor = queryColumnsLimited(new String[]{EA_LM},
                EA_ID + " = ?", new String[]{String.valueOf(agentId)}, null, "1");
        long firstColumn = 0;
        if (cursor != null && cursor.moveToFirst()) {
            firstColumn = cursor.getLong(0);
        }
        closeCursor(cursor);
        return firstColumn;
    }

    /**
     * Same lookup as getLmByAgentId but for ea_lu, again with 0 when no row is found.
     */
    public long getLuByAgentId(long agentId) {
        Cursor cursor = queryColumnsLimited(new String[]{EA_LU},
                EA_ID + " =?", new String[]{String.valueOf(agentId)}, null, "1");
        long firstColumn = 0;
        if (cursor != null && cursor.moveToFirst()) {
            firstColumn = cursor.getLong(0);
        }
        closeCursor(cursor);
        return firstColumn;
    }

    /**
     * Writes only ea_lu on the row keyed by this agent id and leaves the other columns as they
     * are.
     */
    public void updateLu(long agentId, long lu) {
        ContentValues values = new ContentValues();
        values.put(EA_LU, lu);
        updateField(values, EA_ID, agentId);
    }

    /**
     * Example: if corp 12 is current and authed, rows with ea_corp_id 12 or 0 come back ordered by
     * ea_order. If it is not authed, only corp 0 rows come back.
     */
    public List<EappEntity> getVisibleEapps() {
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            return findListBy(EA_CORP_ID + " = ? OR " + EA_CORP_ID + " = ? ",
                    new String[]{String.valueOf(AccountUtil.getInstance().getCorpId()), String.valueOf(0)},
                    EA_ORDER);
        } else {
            return findListBy(EA_CORP_ID + " = ? ", new String[]{String.valueOf(0)}, EA_ORDER);
        }
    }

    /**
     * Returns the same rows as getVisibleEapps. Here the OR is wrapped in parentheses and the corp
     * id is turned into text by concatenation.
     */
    public List<EappEntity> getVisibleEappsWithCorpFilter() {
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            return findListBy(" (" + EA_CORP_ID + " = ? OR " + EA_CORP_ID + " = ? ) ",
                    new String[] {AccountUtil.getInstance().getCorpId() + "", "0"},
                    EA_ORDER);
        } else {
            return findListBy(EA_CORP_ID + " = ? ", new String[] {String.valueOf(0)},
                    EA_ORDER);
        }
    }

    /**
     * Adds spec_class_id = 1 to the visible filter. The inner parentheses apply the OR before the
     * AND, so a corp 0 row with any other spec_class_id is excluded.
     */
    public List<EappEntity> getVisibleSpecEapps() {
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            return findListBy(" ((" + EA_CORP_ID + " = ? OR " + EA_CORP_ID + " = ? ) AND "
                            + COMMON_TYPE + " = ? ) ",
                    new String[] {String.valueOf(AccountUtil.getInstance().getCorpId()), String.valueOf(0), String.valueOf(1)},
                    EA_ORDER);
        } else {
            return findListBy(" (" + EA_CORP_ID + " = ? AND " + COMMON_TYPE + " = ? ) ",
                    new String[]{String.valueOf(0), String.valueOf(1)}, EA_ORDER);
        }
    }

    public void setEappState(long agentId, int state) {
        LogUtil.d("eappdbutil", "-----EappDBUtil.setEappState-----agentId--->" + agentId
                + "-----state--->" + state);
        ContentValues values = new ContentValues();
        values.put(EA_STATE, state);
        updateField(values, EA_ID, agentId);
    }

    /**
     * Matches rows whose ea_path starts with the package name followed by ';'. Example: package
     * com.a matches path com.a;x but not com.ab;x. String.valueOf turns a null package into the
     * text null.
     */
    public void setEappStateByPackage(String packageName, int state) {
        LogUtil.d("eappdbutil", "-----EappDBUtil.setEappState-----packageName--->" + packageName
                + "-----state--->" + state);
        // Quotes are doubled so the package name stays inside the SQL literal
        String sql = "UPDATE eapp SET " + EA_STATE + " = " + state
                + " WHERE " + EA_PATH + " LIKE '" + String.valueOf(packageName).replace("'", "''") + ";%'";
        execSql(sql);
    }

    /**
     * Any state other than 1 keeps the row out of deleteInvalidEapps. State 1 marks it for
     * deletion.
     */
    public void setTempValidate(EappIdsJsonEntity eapp, int state) {
        ContentValues values = new ContentValues();
        values.put(EA_TEMP_VALIDATE, state);
        updateField(values, EA_ID, eapp.getAgentId());
    }

    /**
     * The count goes into ea_msg_unread_count, the same column toContentValues fills from
     * appLevel.
     */
    public void setMsgUnreadCount(long agentId, int msgUnreadCount) {
        ContentValues values = new ContentValues();
        values.put(EA_MSG_UNREAD_COUNT, msgUnreadCount);
        updateField(values, EA_ID, agentId);
    }

    /**
     * Uses the same ea_path prefix match as setEappStateByPackage. It returns the _id of the first
     * matching row, or -1 when nothing matches.
     */
    public long getAgentIdByPath(String appPackageName) {
        // Quotes are doubled so the package name stays inside the SQL literal
        Cursor cursor = rawQuery("SELECT " + EA_ID + " FROM eapp WHERE "
                + EA_PATH + " LIKE '" + String.valueOf(appPackageName).replace("'", "''") + ";%'", null);
        long res = -1;
        if (cursor != null && cursor.moveToFirst()) {
            int agentIdIndex = cursor.getColumnIndex(EA_ID);
            res = cursor.getLong(agentIdIndex);
        }
        closeCursor(cursor);
        return res;
    }

    /**
     * The column is looked up by the exact expression text written in queryUnreadCount, so the two
     * strings must be changed together. The agent ids passed in are left out of the sum.
     */
    public int getUnreadCountSum(long... exception) {
        Cursor cursor = queryUnreadCount(exception);
        int totalCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            totalCount = cursor.getInt(cursor.getColumnIndex("SUM ( " + EA_MSG_UNREAD_COUNT + " )"));
        }
        closeCursor(cursor);
        return totalCount;
    }

    /**
     * When the current corp is authed, the sum covers rows with spec_class_id = 1; otherwise it
     * covers rows with class_id = 0. Example: exception ids 3 and 7 append and _id not in (3,7),
     * and with no arguments nothing is appended. The ids are longs, so they are written into the
     * SQL as digits.
     */
    public Cursor queryUnreadCount(long... exception) {
        StringBuilder sql = new StringBuilder();
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            sql.append(" SELECT SUM ( " + EA_MSG_UNREAD_COUNT + " )"
                    + " FROM eapp WHERE " + COMMON_TYPE + " = 1");
        } else {
            sql.append(" SELECT SUM ( " + EA_MSG_UNREAD_COUNT + " )"
                    + " FROM eapp WHERE " + CLASS_ID + " = 0");
        }

        if (exception != null && exception.length > 0) {
            sql.append(" and " + EA_ID + " not in (");
            for (int i = 0; i < exception.length; i++) {
                sql.append(exception[i]);
                if (i < exception.length - 1) {
                    sql.append(',');
                }
            }
            sql.append(')');
        }
        return rawQuery(sql.toString(), null);
    }

    /**
     * Returns the _id of the row with this app agent id in this corp, or -1 when there is none.
     */
    public long getAgentIdByAppAgentId(long appAgentId, long corpId) {
        Cursor cursor = queryColumnsLimited(new String[]{EA_ID},
                EA_APP_AGENTID + " = ? AND " + EA_CORP_ID + " = ? ",
                new String[]{String.valueOf(appAgentId), String.valueOf(corpId)}, null, "1");
        long firstColumn = -1;
        if (cursor != null && cursor.moveToFirst()) {
            firstColumn = cursor.getLong(0);
        }
        closeCursor(cursor);
        LogUtil.d("eappdbutil", "-----EappDBUtil.getAgentIdByAppAgentId-----appAgentId--->" + appAgentId
                + "-----agentId--->" + firstColumn);
        return firstColumn;
    }

    public EappEntity getEappByAppAgentId(long appAgentId, long corpId) {
        return (EappEntity) findOneWhere(" " + EA_APP_AGENTID + " = ? AND " + EA_CORP_ID + " = ? ",
                new String[]{String.valueOf(appAgentId), String.valueOf(corpId)});
    }

    public EappEntity getEappByAgentId(long agentId, long corpId) {
        return (EappEntity) findOneWhere(" " + EA_ID + " = ? AND " + EA_CORP_ID + " = ? ",
                new String[]{String.valueOf(agentId), String.valueOf(corpId)});
    }

    public EappEntity getEappById(long agentId) {
        return (EappEntity) findOneWhere(" " + EA_ID + " = ? ",
                new String[]{String.valueOf(agentId)});
    }

    /**
     * Both sides go through LOWER, so the name match ignores letter case. The corp must match
     * exactly.
     */
    public EappEntity getEappByName(String name, long corpId) {
        return (EappEntity) findOneWhere(" LOWER(" + EA_NAME + ") = LOWER(?) AND " + EA_CORP_ID + " = ? ",
                new String[]{name, String.valueOf(corpId)});
    }

    /**
     * Agent ids above 50 must also match the corp. Ids up to 50, the range makeEappsTempInvalidate
     * leaves alone, match in any corp. In both cases the row needs ea_state 5 or ea_m_install_type
     * -1. Example: agentId 60 with corp 3 needs _id 60 in corp 3, while agentId 10 ignores corpId.
     */
    public EappEntity getInstallableEapp(long agentId, long corpId) {
        String sql;
        String[] args;
        if (agentId > 50) {
            sql = EA_ID + " = ? AND " + EA_CORP_ID + " = ? AND (" + EA_STATE + " = 5"
                    + " OR " + EA_M_INSTALL_TYPE + " = -1)";
            args = new String[]{String.valueOf(agentId), String.valueOf(corpId)};
        } else {
            sql = EA_ID + " = ? AND (" + EA_STATE + " = 5"
                    + " OR " + EA_M_INSTALL_TYPE + " = -1)";
            args = new String[]{String.valueOf(agentId)};
        }
        return (EappEntity) findOneWhere(sql, args);
    }


    /**
     * Null or empty input returns true without opening the database. All updates run in one
     * transaction: an exception stops the loop, nothing is committed, and false is returned.
     * Example: class id 5 with order 3 sets class_id 5, spec_class_id 0 and ea_order 3. Class id 2
     * sets spec_class_id 2 and leaves class_id as it was.
     */
    public boolean updateEapps(List<EappEditedResult> eappEditedResults) {
        LogUtil.I("EappDBUtil", "updateEapps:: eappEditedResults->" + eappEditedResults);
        boolean result = false;
        if (eappEditedResults == null || eappEditedResults.size() == 0) {
            return true;
        }
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            EappEditedResult eappEditedResult;
            for (int i = 0; i < eappEditedResults.size(); i++) {
                eappEditedResult = eappEditedResults.get(i);
                ContentValues cv = new ContentValues();
                // Class ids 1 and 2 are kept in spec_class_id, others in class_id
                if (eappEditedResult.getClass_id() == 2 || eappEditedResult.getClass_id() == 1) {
                    cv.put(COMMON_TYPE, eappEditedResult.getClass_id() + "");
                } else {
                    cv.put(CLASS_ID, eappEditedResult.getClass_id() + "");
                    cv.put(COMMON_TYPE, "0");
                }
                cv.put(EA_ORDER, eappEditedResult.getOrder() + "");
                // getColumns()[0] is EA_ID, so each item updates the row whose _id equals its
                // agent id.
                db.update(getTable(), cv, getColumns()[0] + "=?", new String[]{eappEditedResult.getAgentId() + ""});
            }
            db.setTransactionSuccessful();
            LogUtil.I("EappDBUtil", "updateEapps:: 更新成功");
            result = true;
        } catch (Exception e) {
            LogUtil.I("EappDBUtil", "updateEapps:: Exception->" + e.getMessage());
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise the updates
            // are rolled back.
            db.endTransaction();
        }
        return result;
    }

    /**
     * Writes is_new as 1 or 0 and writes appLevel into the unread count column, the same mapping
     * toContentValues uses. It returns updateField's result.
     */
    public boolean updateNewAndUnread(EappEntity eapp) {
        ContentValues cv = new ContentValues();
        cv.put(IS_NEW, eapp.isNew() ? 1 : 0);
        cv.put(EA_MSG_UNREAD_COUNT, eapp.getAppLevel());
        return updateField(cv, EA_ID, eapp.getAgentId());
    }

    /**
     * Unlike getEappByAppAgentId, this does not filter by corp. The parameter holds an app agent
     * id and is matched against ea_app_agentid.
     */
    public EappEntity getEappByAppAgentIdSimple(long packageName) {
        String where = EA_APP_AGENTID + " = ? ";
        String[] whereArgs = new String[]{packageName + ""};
        return (EappEntity) findOneWhere(where, whereArgs);
    }


}
