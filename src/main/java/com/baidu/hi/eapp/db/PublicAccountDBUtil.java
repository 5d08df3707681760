/*
 * Persists public accounts in the pubaccounts table for one signed-in account and keeps
 * PublicAccountCache in step with the writes made through it. The Object-typed BaseDao hooks cast
 * to PublicAccount and forward to typed methods, which touch the cache and then call the base
 * implementation. Writes of whole entities put the entity into the cache before the database call.
 * Deletes and partial field updates instead evict the cached entry by id, so a stale copy is not
 * served. buildValues and parseCursor translate between entity and row, and getInstance hands out
 * one instance per account id.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.cache.PublicAccountCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.utils.LogUtil;
import com.baidu.kx.util.UtilPinyin;

import java.util.List;

public class PublicAccountDBUtil extends BaseDao {

    /**
     * Column list returned by getColumns; it names each of the twenty columns that buildValues
     * writes and parseCursor reads, so a new column must be added here as well as in both methods.
     */
    private static final String[] COLUMNS = {"_id", "name", "timestamp", "head_url", "verify_info", "block",
            "sequnce", "func", "menu", "profile", "description", "msg_read_sbmi", "last_update",
            "lm", "agent_id", "corp_id", "sort_pinyin", "temp_validate", "block_scheme", "followed"};
    /**
     * The update, replace and insert overrides below cast their argument to PublicAccount, so any
     * other type throws ClassCastException, and route through typed methods that put the entity
     * into PublicAccountCache before the base write.
     */
    @Override
    public boolean updateByColumn(String idKey, Object value, long id) {
        return updateEntityWhere(idKey, (PublicAccount) value, id);
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    @Override
    public boolean updateById(Object value, long id) {
        return updateEntityById((PublicAccount) value, id);
    }

    @Override
    public boolean updateByKey(Object value, String key) {
        return updateEntityByKey((PublicAccount) value, key);
    }

    @Override
    public ContentValues toValues(Object object) {
        return buildValues((PublicAccount) object);
    }

    /**
     * Goes through deleteEntity, which puts the entity into the cache and then calls the base
     * replaceOne.
     */
    @Override
    public boolean replaceOne(Object object) {
        return deleteEntity((PublicAccount) object);
    }

    @Override
    public long insertValue(Object object) {
        return insertEntity((PublicAccount)object);
    }
    private PublicAccountDBUtil(String imid) {
        super(imid);
    }

    /**
     * 获取单实例对象
     *
     * @return 单实例对象
     */
    public static PublicAccountDBUtil getInstance() {
        // Returns null when no account id is available, so callers must handle a null instance.
        PublicAccountDBUtil dbUtil = null;
        String imid = AccountUtil.getInstance().getImidString();
        if (imid != null && !imid.isEmpty()) {
            // One instance per account id: for id "123" the cache key is
            // "123_PublicAccountDBUtil", so switching accounts yields a separate instance with its
            // own database.
            String name = imid + "_PublicAccountDBUtil";
            dbUtil = (PublicAccountDBUtil) utilsCache.get(name);
            if (dbUtil == null) {
                // Double-checked lookup: the second get inside the lock stops two threads that
                // both missed the cache from each creating and storing an instance.
                synchronized (PublicAccountDBUtil.class) {
                    dbUtil = (PublicAccountDBUtil) utilsCache.get(name);
                    if (dbUtil == null) {
                        dbUtil = new PublicAccountDBUtil(imid);
                        utilsCache.put(name, dbUtil);
                    }
                }
            }
        }
        // Runs for both outcomes, including the null result for a missing id.
        reportCall(dbUtil, imid, "PublicAccountDBUtil");
        return dbUtil;
    }

    /**
     * 构建数据库数据
     *
     * @param pubAcc 数据实例对象
     * @return ContentValues对象
     */
    public ContentValues buildValues(PublicAccount pubAcc) {
        ContentValues values = new ContentValues();

        values.put("_id", pubAcc.getId());

        values.put("name",pubAcc.getName());
        // Column names differ from entity property names (timestamp holds source, head_url holds
        // status text, block_scheme holds auth mode); parseCursor must read the same columns back
        // into the same properties.
        values.put("timestamp", pubAcc.getSource());
        values.put("description", pubAcc.getDescription());
        values.put("head_url", pubAcc.getStatusText());
        values.put("verify_info", pubAcc.getVerifyInfo());
        values.put("block", pubAcc.getBlock());
        values.put("block_scheme", pubAcc.getAuthMode());
        values.put("sequnce", pubAcc.getOrder());
        values.put("func",pubAcc.getAbility());
        values.put("profile", pubAcc.getActionsJson());
        values.put("menu", pubAcc.getMenuJson());
        values.put("msg_read_sbmi", pubAcc.getLastMessageSeq());
        values.put("last_update",pubAcc.getUpdateTime());
        values.put("lm",pubAcc.getLm());

        values.put("agent_id",pubAcc.getAgentId());

        values.put("corp_id",pubAcc.getCorpId());
        // Null or empty names store an empty sort key instead of calling the pinyin converter.
        values.put("sort_pinyin", TextUtils.isEmpty(pubAcc.getName())?"":UtilPinyin.toSortPinyin(pubAcc.getName()));
        values.put("temp_validate", pubAcc.getState());
        values.put("followed", pubAcc.isFollowed() ? 1 : 0);
        return values;
    }

    /**
     * 实例化获取的数据信息
     *
     * @param cursor 数据缓存
     * @return 数据实例对象
     */
    public PublicAccount parseCursor(Cursor cursor) {
        // The cursor must carry every column below; getColumnIndex gives -1 for a missing one, and
        // the get calls that follow do not check for it.
        int columnIndexId = cursor.getColumnIndex("_id");
        int columnIndexName = cursor.getColumnIndex("name");
        int columnIndexTimestamp = cursor.getColumnIndex("timestamp");
        int columnIndexIntroduction = cursor.getColumnIndex("description");
        int columnIndexHeadUrl = cursor.getColumnIndex("head_url");
        int columnIndexVerifyInfo = cursor.getColumnIndex("verify_info");
        int columnIndexBlock = cursor.getColumnIndex("block");
        int columnIndexBlockScheme = cursor.getColumnIndex("block_scheme");
        int columnIndexSequnce = cursor.getColumnIndex("sequnce");
        int columnIndexFunc = cursor.getColumnIndex("func");
        int columnIndexLm = cursor.getColumnIndex("lm");
        int columnIndexAgentId = cursor.getColumnIndex("agent_id");
        int columnIndexMenu = cursor.getColumnIndex("menu");
        int columnIndexProfile = cursor.getColumnIndex("profile");
        int columnIndexCorpId = cursor.getColumnIndex("corp_id");
        int columnIndexSbmi = cursor.getColumnIndex("msg_read_sbmi");
        int columnIndexLastUpdate = cursor.getColumnIndex("last_update");
        int columnIndexSortPinyin = cursor.getColumnIndex("sort_pinyin");
        int columnTempValidate = cursor.getColumnIndex("temp_validate");
        int columnFollowed = cursor.getColumnIndex("followed");

        // Values are read from the cursor's current row, so the caller positions the cursor before
        // calling.
        PublicAccount publicAccount = new PublicAccount();
        publicAccount.setId(cursor.getLong(columnIndexId));
        publicAccount.setSource(cursor.getInt(columnIndexTimestamp));
        publicAccount.setDescription(cursor.getString(columnIndexIntroduction));
        publicAccount.setName(cursor.getString(columnIndexName));
        publicAccount.setStatusText(cursor.getString(columnIndexHeadUrl));
        publicAccount.setVerifyInfo(cursor.getString(columnIndexVerifyInfo));
        publicAccount.setBlock(cursor.getInt(columnIndexBlock));
        publicAccount.setAuthMode(cursor.getInt(columnIndexBlockScheme));
        publicAccount.setOrder(cursor.getInt(columnIndexSequnce));
        publicAccount.setAbility(cursor.getInt(columnIndexFunc));
        publicAccount.setMenuJson(cursor.getString(columnIndexMenu));
        publicAccount.setActionsJson(cursor.getString(columnIndexProfile));
        publicAccount.setLastMessageId(cursor.getLong(columnIndexSbmi));
        publicAccount.setUpdateTime(cursor.getInt(columnIndexLastUpdate));

        publicAccount.setLm(cursor.getLong(columnIndexLm));
        publicAccount.setAgentId(cursor.getLong(columnIndexAgentId));
        publicAccount.setCorpId(cursor.getLong(columnIndexCorpId));
        publicAccount.setGreeting(cursor.getString(columnIndexSortPinyin));
        publicAccount.setState(cursor.getInt(columnTempValidate));
        // Followed is stored as 1 or 0 by buildValues; any stored value other than 1 maps to not
        // followed.
        publicAccount.setFollowed(cursor.getInt(columnFollowed) == 1);
        return publicAccount;
    }

    /**
     * 根据Id查询数据
     *
     * @param id 标识
     * @return 数据实例对象
     */
    public PublicAccount findById(long id) {
        // The id goes in as a bound argument rather than being concatenated into the SQL.
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(id)};
        return (PublicAccount) findOneWhere(where, whereArgs);
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        return "pubaccounts";
    }

    @Override
    public boolean deleteById(long id) {
        // Evicts the cached entry before deleting the row so cache lookups do not return the
        // removed account.
        PublicAccountCache.getInstance().removePublicAccount(id);
        return super.deleteById(id);
    }

    @Override
    public boolean deleteIds(Long[] accountIds) {
        // Unboxes each Long, so a null element throws NullPointerException before any row is
        // deleted, with the entries before it already evicted from the cache.
        for (long accountId : accountIds) {
            PublicAccountCache.getInstance().removePublicAccount(accountId);
        }

        return super.deleteIds(accountIds);
    }

    /**
     * 插入数据
     *
     * @param publicAccount 数据实例对象
     * @return 父类插入操作的返回值
     */
    public long insertEntity(PublicAccount publicAccount) {
        // The cache is updated first, whatever the insert then returns.
        PublicAccountCache.getInstance().putPublicAccount(publicAccount);
        return super.insertValue(publicAccount);
    }

    /**
     * 根据Id修改数据
     *
     * @param pubAcc 数据实例对象
     * @param id     标识
     * @return 成功为true，否则false
     */
    public boolean updateEntityById(PublicAccount pubAcc, long id) {
        PublicAccountCache.getInstance().putPublicAccount(pubAcc);
        return super.updateById(pubAcc, id);
    }

    /**
     * 根据Key修改数据
     *
     * @param pubAcc 数据实例对象
     * @param key    键
     * @return 成功为true，否则false
     */
    public boolean updateEntityByKey(PublicAccount pubAcc, String key) {
        PublicAccountCache.getInstance().putPublicAccount(pubAcc);
        return super.updateByKey(pubAcc, key);
    }

    /**
     * 根据条件修改数据
     *
     * @param idKey  条件
     * @param pubAcc 数据实例对象
     * @param id     标识
     * @return 成功为true，否则false
     */
    public boolean updateEntityWhere(String idKey, PublicAccount pubAcc, long id) {
        PublicAccountCache.getInstance().putPublicAccount(pubAcc);
        return super.updateByColumn(idKey, pubAcc, id);
    }

    @Override
    public boolean updateField(ContentValues values, String key, long id) {
        // Only some fields change here, so the cached entity is evicted rather than patched.
        PublicAccountCache.getInstance().removePublicAccount(id);
        return super.updateField(values, key, id);
    }

    @Override
    public boolean updateFieldWithValue(ContentValues values, String key, String value) {
        // value is parsed as an account id only to evict the cache: "42" evicts account 42, a
        // non-numeric value logs the exception and evicts nothing, and 0 evicts nothing; the
        // update runs in every case.
        long id = 0;
        try {
            id = Long.parseLong(value);
            if (id != 0) {
                PublicAccountCache.getInstance().removePublicAccount(id);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return super.updateFieldWithValue(values, key, value);
    }

    @Override
    public boolean updateWhere(ContentValues values, String where, String[] args) {
        // Every where argument is tried as an account id: "15" evicts account 15, while a
        // non-numeric argument or "0" evicts nothing; args must not be null or the loop throws
        // before the update.
        for (String ids : args) {
            long id = 0;
            try {
                id = Long.parseLong(ids);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (id != 0) {
                PublicAccountCache.getInstance().removePublicAccount(id);
            }
        }
        return super.updateWhere(values, where, args);
    }


    /**
     * 查找msg_read_sbmi最大值
     */
    public long findMaxMsgReadSbmi(){
        // Stays 0 when the query throws or returns no rows.
        long result = 0;
        Cursor cursor = null;
        try {
            // MAX over the whole table; the alias is not used because the value is read by column
            // index 0.
            cursor = getHelper().getDatabase().rawQuery("select max(msg_read_sbmi) as smbi from pubaccounts",  null);
        } catch (Exception e){
            LogUtil.e("PublicAccountDBUtil", "findMessageByIds-rawQuery");
            return result;
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(0);
            }
        } finally {
            // The cursor is closed even if reading the value throws.
            closeCursor(cursor);
        }

        return result;
    }

    @Override
    public void replaceAll(List list) {
        // Unchecked cast: a non-PublicAccount element throws ClassCastException partway, after
        // earlier elements were cached and before the base replace runs.
        for (final PublicAccount acc : (List<PublicAccount>) list) {
            PublicAccountCache.getInstance().putPublicAccount(acc);
        }
        super.replaceAll(list);
    }

    /**
     * 写入缓存后交由父类处理
     *
     * @param pubAcc 数据实例对象
     * @return 成功为true，否则false
     */
    public boolean deleteEntity(PublicAccount pubAcc) {
        PublicAccountCache.getInstance().putPublicAccount(pubAcc);
        return super.replaceOne(pubAcc);
    }
}
