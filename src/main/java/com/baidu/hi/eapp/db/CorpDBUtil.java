/*
 * Maps company records between CorpInfoEntity and the corp table, keeping one instance per account
 * id from AccountUtil. getInstance caches that instance by account. BaseDao reaches the two
 * mapping methods through fromCursor and toValues, and uses getColumns and getTable to pick the
 * table and columns. Column names differ from the entity fields: corp_entire_name holds the
 * abbreviation, corp_is_manager the type, corp_application_url the contact, corp_manager_info the
 * staff invite info and corp_qrcode the introduction. Both mapping methods follow this same
 * pairing, so a row round-trips unchanged.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.eapp.entity.CorpInfoEntity;

/**
 * 公司信息DBUtil
 */
public class CorpDBUtil extends BaseDao {

    /**
     * Column list returned by getColumns; these names must match the keys written by
     * toContentValues and read by readEntity.
     */
    private static final String[] columns = {//所有项目
            "_id", "corp_name", "corp_entire_name", "corp_logo", "corp_is_manager",
            "corp_application_url", "corp_manager_info", "corp_qrcode"
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return readEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object o) {
        return toContentValues((CorpInfoEntity) o);
    }

    private CorpDBUtil(final String imid) {
        super(imid);
    }

    /**
     * 单例模式， 获取CorpDBUtil实例
     *
     * @return CorpDBUtil实例
     */
    public static CorpDBUtil getInstance() {
        // Stays null when the account id is null or empty. Otherwise the cache key is the id plus
        // a suffix, for example "123_CorpDBUtil". The second lookup inside the lock stops two
        // threads from both creating and caching an instance for the same account.
        CorpDBUtil result = null;
        String imid = AccountUtil.getInstance().getImidString();
        if (imid != null) {
            if (!imid.isEmpty()) {
                String cacheKey = imid + "_CorpDBUtil";

                result = (CorpDBUtil) utilsCache.get(cacheKey);
                if (result == null) {
                    synchronized (CorpDBUtil.class) {
                        result = (CorpDBUtil) utilsCache.get(cacheKey);
                        if (result == null) {
                            result = new CorpDBUtil(imid);
                            utilsCache.put(cacheKey, result);
                        }
                    }
                }
            }
        }
        // Runs on every call, including the path where result is null.
        reportCall(result, imid, "CorpDBUtil");
        return result;
    }

    /**
     * 将CorpInfoEntity转换
     */
    public ContentValues toContentValues(CorpInfoEntity corpInfoEntity) {
        ContentValues values = new ContentValues();
        values.put("_id", corpInfoEntity.getCorpId());
        values.put("corp_name", corpInfoEntity.getCorpName());
        values.put("corp_entire_name", corpInfoEntity.getCorpAbbr());
        values.put("corp_logo", corpInfoEntity.getLogo());
        values.put("corp_is_manager", corpInfoEntity.getCorpType());
        values.put("corp_application_url", corpInfoEntity.getCorpContact());
        values.put("corp_manager_info", corpInfoEntity.getStaffInviteInfo());
        values.put("corp_qrcode", corpInfoEntity.getCorpIntro());

        return values;
    }

    /**
     * 将 cursor 转成 CorpInfoEntity
     */
    public CorpInfoEntity readEntity(Cursor cursor) {
        CorpInfoEntity corpInfoEntity = new CorpInfoEntity();
        // getColumnIndex is used without a check, so the cursor must contain every one of these
        // columns and already be positioned on a row.
        corpInfoEntity.setCorpId(cursor.getLong(cursor.getColumnIndex("_id")));
        corpInfoEntity.setCorpName(cursor.getString(cursor.getColumnIndex("corp_name")));
        corpInfoEntity.setCorpAbbr(cursor.getString(cursor.getColumnIndex("corp_entire_name")));
        corpInfoEntity.setLogo(cursor.getString(cursor.getColumnIndex("corp_logo")));
        corpInfoEntity.setCorpType(cursor.getInt(cursor.getColumnIndex("corp_is_manager")));
        corpInfoEntity.setCorpContact(cursor.getString(cursor.getColumnIndex("corp_application_url")));
        corpInfoEntity.setStaffInviteInfo(cursor.getString(cursor.getColumnIndex("corp_manager_info")));
        corpInfoEntity.setCorpIntro(cursor.getString(cursor.getColumnIndex("corp_qrcode")));

        return corpInfoEntity;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "corp";
    }
}
