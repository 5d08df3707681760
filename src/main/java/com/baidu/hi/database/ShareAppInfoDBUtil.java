/*
 * Caches share-app records in the share_app_info table per account, looked up by API key. save
 * stamps a record with the current server time, then updates the row that findByKey finds or
 * inserts a new one.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ShareAppInfo;
import com.baidu.hi.logic.ServerTimeLogic;

public class ShareAppInfoDBUtil extends BaseDao {

    private static final String[] columns = new String[]{
            "app_id", "app_key", "app_info", "app_last_time"
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return parseEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toValues((ShareAppInfo) object);
    }

    private ShareAppInfoDBUtil(String imid) {
        super(imid);
    }

    /**
     * Same per-account cache as the other DAOs, created once under the class lock; null when no
     * account id is known.
     */
    public static ShareAppInfoDBUtil getInstance(){
        ShareAppInfoDBUtil dao = null;
        final String imid = AccountUtil.getInstance().getImidString();
        if (imid != null && !imid.isEmpty()) {
            final String key = imid + "_ShareAppInfoDBUtil";
            dao = (ShareAppInfoDBUtil) utilsCache.get(key);
            if (dao == null) {
                synchronized (ShareAppInfoDBUtil.class) {
                    dao = (ShareAppInfoDBUtil) utilsCache.get(key);
                    if (dao == null) {
                        dao = new ShareAppInfoDBUtil(imid);
                        utilsCache.put(key, dao);
                    }
                }
            }
        }
        reportCall(dao, imid, "ShareAppInfoDBUtil");
        return dao;
    }

    /**
     * Writes key, JSON and time but no app_id, so save has to supply the id of an existing row
     * from its lookup.
     */
    public ContentValues toValues(ShareAppInfo info) {
        ContentValues values = new ContentValues();
        values.put("app_key", info.getApiKey());
        values.put("app_info", info.getJson());
        values.put("app_last_time",info.getExpireTime());
        return values;
    }

    /**
     * The JSON in app_info builds the base object, then the app_id and app_last_time columns
     * overwrite its id and time.
     */
    public ShareAppInfo parseEntity(Cursor cursor) {
        ShareAppInfo shareAppInfo = ShareAppInfo.parseShareInfo(cursor.getString(cursor
                .getColumnIndex("app_info")));
        shareAppInfo.setAppId(cursor.getLong(cursor.getColumnIndex("app_id")));
        shareAppInfo.setExpireTime(cursor.getLong(cursor.getColumnIndex("app_last_time")));
        return shareAppInfo;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "share_app_info";
    }

    public ShareAppInfo findByKey(String key){
        return (ShareAppInfo) findOneWhere("app_key=?", new
                String[]{key});
    }

    /**
     * The caller's expire time is replaced by the server clock before writing, so the stored time
     * marks the last save.
     */
    public void save(ShareAppInfo shareAppInfo) {
        shareAppInfo.setExpireTime(ServerTimeLogic.getInstance().getServerTime());
        ShareAppInfo cache = findByKey(shareAppInfo.getApiKey());
        if (cache != null) {
            updateById(shareAppInfo, cache.getAppId());
        } else {
            insertValue(shareAppInfo);
        }
    }
}
