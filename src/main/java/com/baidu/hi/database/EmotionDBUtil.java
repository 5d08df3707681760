/*
 * Stores and reads emoticons in the Emotions table for the logged-in account, converting between
 * CustomEmotion objects and rows with toContentValues and parseEmotion. Rows whose package_id is 0
 * form the default set, which most queries and updates filter on, while other package ids hold
 * emoticons that belong to a package. getInstance hands out one instance per account id from the
 * shared utilsCache, and each query or write goes through that instance. Multi-row writes run
 * inside one database transaction, so a caught failure rolls back the whole batch. saveEmotions
 * first looks up stored ids by md5 so that matching default rows keep their _id.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 表情数据库操作类.
 */
public class EmotionDBUtil extends BaseDao {
    @Override
    protected Object fromCursor(Cursor cursor) {
        return parseEmotion(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((CustomEmotion) object);
    }

    /**
     * Private, so instances are created only through getInstance.
     */
    private EmotionDBUtil(String imid) {
        super(imid);
    }

    /**
     * 返回缓存的EmotionDBUtil.
     */
    public static EmotionDBUtil getInstance() {
        EmotionDBUtil util = null;
        String imid = AccountUtil.getInstance().getImidString();
        // Without an account id no instance is built and null is returned, so callers must handle
        // a null result.
        if (null != imid && !imid.isEmpty()) {
            // The key includes the account id, so switching accounts yields a separate instance
            // constructed with that id.
            String key = imid + "_EmotionDBUtil";
            util = (EmotionDBUtil) utilsCache.get(key);
            if (null == util) {
                synchronized (EmotionDBUtil.class) {
                    // Checked again under the class lock so two threads that both missed the first
                    // lookup create only one instance.
                    util = (EmotionDBUtil) utilsCache.get(key);
                    if (null == util) {
                        util = new EmotionDBUtil(imid);
                        utilsCache.put(key, util);
                    }
                }
            }
        }
        // Runs even when util is null, passing along the imid that was read.
        reportCall(util, imid, "EmotionDBUtil");
        return util;
    }

    /**
     * 数据库表需要的值转化为ContentValues格式.
     * @param emotion 表情信息
     */
    public ContentValues toContentValues(CustomEmotion emotion) {
        ContentValues values = new ContentValues();
        // _id is written only for positive ids, so a new emotion with id 0 leaves the key out;
        // saveEmotions fills in stored ids first so matching rows carry their _id.
        if (emotion.getId() > 0) {
            values.put("_id", emotion.getId());
        }
        values.put("package_id", emotion.getPackageId());
        values.put("name", emotion.getName());
        values.put("type", emotion.getType());
        values.put("md5", emotion.getMd5());
        values.put("official", emotion.getOfficial());
        values.put("cid", emotion.getCid());
        values.put("order_num", emotion.getOrder());
        values.put("seq", emotion.getSequence());
        values.put("size", emotion.getSize());
        values.put("status", emotion.getStatus());
        values.put("fid", emotion.getFid());
        return values;
    }

    /**
     * 数据库表的值转化为CustomEmotion.
     * @param cursor 数据库cursor
     */
    protected CustomEmotion parseEmotion(Cursor cursor) {
        CustomEmotion emotion = new CustomEmotion();
        // Columns are looked up by name, so the cursor may come from SELECT * or any projection
        // that contains all twelve names.
        emotion.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        emotion.setPackageId(cursor.getInt(cursor.getColumnIndex("package_id")));
        emotion.setName(cursor.getString(cursor.getColumnIndex("name")));
        emotion.setType(cursor.getString(cursor.getColumnIndex("type")));
        emotion.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
        emotion.setOfficial(cursor.getInt(cursor.getColumnIndex("official")));
        emotion.setCid(cursor.getLong(cursor.getColumnIndex("cid")));
        emotion.setOrder(cursor.getInt(cursor.getColumnIndex("order_num")));
        emotion.setSequence(cursor.getInt(cursor.getColumnIndex("seq")));
        emotion.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        emotion.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        emotion.setFid(cursor.getString(cursor.getColumnIndex("fid")));
        return emotion;
    }

    @Override
    protected String[] getColumns() {
        // Positions matter: deleteByIds uses index 1 (package_id) and deleteByMd5AndPackage uses
        // index 4 (md5), so reordering this array changes which column they delete on.
        return new String[]{
                "_id", "package_id", "name", "type",
                "md5", "official", "cid",
                "order_num", "size", "seq",
                "status", "fid"
        };
    }

    @Override
    protected String getTable() {
        return "Emotions";
    }

    /**
     * 默认表情的md5和Id映射map.
     * @return Map&lt;String,Integer&gt;
     */
    public Map<String, Integer> getMd5IdMap() {
        // Only default rows (package_id 0) are read; if two rows share an md5, the row read later
        // overwrites the earlier id in the map.
        String sql = "SELECT _id, md5 FROM Emotions WHERE package_id=0";
        Cursor cursor = rawQuery(sql, null);
        try {
            // A null cursor yields an empty immutable map, and the finally block still runs on
            // this path.
            if (null == cursor) {
                return Collections.emptyMap();
            }
            Map<String, Integer> map = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    // Keys are the stored md5 text as is, so lookups in this map are
                    // case-sensitive, unlike the COLLATE NOCASE queries further down.
                    map.put(md5, id);
                } while (cursor.moveToNext());
            }
            return map;
        } catch (Exception | Error e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return Collections.emptyMap();
    }

    /**
     * 获取所有默认表情的md5和Emotion映射map.
     *
     * @return Map&lt;String, CustomEmotion&gt;
     */
    public Map<String, CustomEmotion> getDefaultEmotionsByMd5() {
        // Every default row is returned keyed by md5; a later row with the same md5 replaces an
        // earlier one.
        String sql = "SELECT * FROM Emotions WHERE package_id=0";
        Cursor cursor = rawQuery(sql, null);
        try {
            if (null == cursor) {
                return Collections.emptyMap();
            }
            Map<String, CustomEmotion> map = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    CustomEmotion emotion = parseEmotion(cursor);
                    if (null != emotion) {
                        map.put(emotion.getMd5(), emotion);
                    }
                } while (cursor.moveToNext());
            }
            return map;
        } catch (Exception | Error e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return Collections.emptyMap();
    }

    /**
     * 默认表情根据状态分组.
     * @param status int
     * @return List&lt;CustomEmotion&gt;
     */
    public List<CustomEmotion> getEmotionsByStatus(int status) {
        // Rows come out by seq descending, then order_num and _id ascending; e.g. rows (seq 5,
        // order 2), (seq 5, order 1), (seq 3, order 0) are returned as (5,1), (5,2), (3,0).
        String sql = "SELECT * FROM Emotions WHERE package_id=0 AND status=" + status
                + " ORDER BY seq DESC , order_num ASC , _id ASC ";
        Cursor cursor = rawQuery(sql, null);
        try {
            if (null == cursor) {
                return Collections.emptyList();
            }
            List<CustomEmotion> list = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    CustomEmotion emotion = parseEmotion(cursor);
                    if (null != emotion) {
                        list.add(emotion);
                    }
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception | Error e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return Collections.emptyList();
    }

    /**
     * 获取收藏中md5相对应的表情.
     * @param md5 md5 值
     * @return CustomEmotion
     */
    public CustomEmotion getCustomStickerByMd5(String md5) {
        // md5 matches ignoring letter case and only default rows qualify; only the first matching
        // row is parsed.
        final String sql = "select * from Emotions where md5 = ? COLLATE NOCASE and package_id = '0'";
        Cursor cursor = null;
        try {
            cursor = getHelper().getDatabase().rawQuery(sql, new String[]{md5});
        } catch (Exception e) {
            LogUtil.e("EmotionDBUtil", "getCustomStickerByMD5-rawQuery");
        }

        CustomEmotion entity = null;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            entity = parseEmotion(cursor);
        }
        closeCursor(cursor);
        return entity;
    }

    /**
     * 默认表情分组.
     *
     * @return List&lt;CustomEmotion&gt;
     */
    public List<CustomEmotion> getDefaultEmotions() {
        // Same ordering as getEmotionsByStatus, but across every status.
        return findListBy("package_id=?",
                new String[]{String.valueOf(0)},
                "seq DESC , order_num ASC , _id ASC ");
    }

    /**
     * 获取未删除的默认表情列表.
     */
    public List<CustomEmotion> getActiveDefaultEmotions() {
        // Rows with status 1 are left out; every other default row is returned in the same order
        // as getDefaultEmotions.
        return findListBy("package_id=? AND status<>1",
                new String[]{String.valueOf(0)}, "seq DESC , order_num ASC , _id ASC ");
    }

    /**
     * 获取表情包对应的表情.
     * @param packageId 表情包Id
     * @return List&lt;CustomEmotion&gt;
     */
    public List<CustomEmotion> getEmotionsByPackageId(int packageId) {
        String selection = "package_id=? ";
        String[] selectionArgs = new String[]{String.valueOf(packageId)};
        String orderBy = "seq DESC , order_num ASC , _id ASC ";
        // Passing 0 returns the same rows as getDefaultEmotions.
        return findListBy(selection, selectionArgs, orderBy);
    }

    /**
     * 根据md5获取表情种类.
     * @param md5 String
     * @param isDefault boolean
     * @return Cursor
     */
    public Cursor queryEmotionCursorByMd5(String md5, boolean isDefault) {
        String sql;
        // isDefault selects package 0; otherwise only rows from a non-zero package match, and both
        // forms compare md5 case-insensitively.
        if (isDefault) {
            sql = "select * from Emotions where md5 = ? COLLATE NOCASE and package_id = '0'";
        } else {
            sql = "select * from Emotions where md5 = ? COLLATE NOCASE and package_id <> '0'";
        }
        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = getHelper().getDatabase().rawQuery(sql, new String[]{md5});
        } catch (Exception e) {
            LogUtil.e("EmotionDBUtil", "getEmotionInfoByMD5-rawQuery");
        }
        // The caller owns the returned cursor and must close it; it is null if the query threw.
        return cursor;
    }

    /**
     * 根据表情包id删除表情.
     * @param ids long[]
     * @return 是否删除成功
     */
    public boolean deleteByIds(long[] ids) {
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            // Each id is a package id, since getColumns()[1] is package_id, so every emotion of
            // those packages is deleted; an empty array deletes nothing and still returns true.
            for (long id : ids) {
                db.delete(getTable(), getColumns()[1] + "=?",
                        new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception | Error e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            // Ending without setTransactionSuccessful, as happens after a caught failure, rolls
            // back every delete done so far.
            db.endTransaction();
        }
        return false;
    }

    /**
     * 根据md5删除表情.
     * @param list List&lt;CustomEmotion&gt;
     * @param packageId int
     * @return 是否删除成功
     */
    public boolean deleteByMd5AndPackage(List<CustomEmotion> list, int packageId) {
        SQLiteDatabase db = getHelper().getDatabase();
        // Index 4 of getColumns() is md5.
        String column = getColumns()[4];
        db.beginTransaction();
        try {
            for (CustomEmotion emotion : list) {
                String md5 = emotion.getMd5();
                // packageId is an int written into the text while md5 is bound as a parameter and
                // matched case-insensitively, so each row of that package with that md5 is
                // removed.
                String sql = "DELETE FROM " + getTable() + " WHERE "
                        + column + "=? COLLATE NOCASE and "
                        + "package_id = '" + packageId + "'";
                db.execSQL(sql, new Object[]{md5});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception | Error e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * 将默认表情中处于指定状态的表情更新为新状态.
     * @param oldStatus int 原状态
     * @param status int 新状态
     * @return 是否更新成功
     */
    public boolean updateStatusByPackage(int oldStatus, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        String selection = "package_id=? AND status=?";
        String[] selectionArgs = new String[]{
        		"0", String.valueOf(oldStatus)
        };
        SQLiteDatabase db = getHelper().getDatabase();
        // True only when at least one default row had oldStatus; with no row in that state the
        // update changes 0 rows and false is returned.
        return db.update(getTable(), values, selection, selectionArgs) > 0;
    }

    /**
     * 默认表情根据md5更新大小以及md5值.
     * @param oldMd5 旧的md5
     * @param newMd5 新的md5
     * @param size 大小
     * @return 是否更新成功
     */
    public boolean updateMd5AndSize(String oldMd5, String newMd5, long size) {
        ContentValues values = new ContentValues();
        values.put("md5", newMd5);
        values.put("size", size);
        // Here md5 is compared exactly, without COLLATE NOCASE, so a different letter case finds
        // no row and the method returns false.
        String selection = "package_id=? AND md5=?";
        String[] selectionArgs = new String[]{"0", oldMd5};
        SQLiteDatabase db = getHelper().getDatabase();
        return db.update(getTable(), values, selection, selectionArgs) > 0;
    }

    /**
     * 根据md5更新fid、status和size.
     * @param emotion CustomEmotion
     * @return 是否更新成功
     */
    public boolean updateFidSizeStatus(CustomEmotion emotion) {
        ContentValues values = new ContentValues();
        values.put("fid", emotion.getFid());
        values.put("size", emotion.getSize());
        values.put("status", emotion.getStatus());
        // Matches md5 in every package, not only package 0, so each row with this md5 gets the
        // same fid, size and status.
        String selection = "md5=?";
        String[] selectionArgs = new String[]{emotion.getMd5()};
        SQLiteDatabase db = getHelper().getDatabase();
        return db.update(getTable(), values, selection, selectionArgs) > 0;
    }

    /**
     * 根据md5更新cid和status.
     * @param list List&lt;CustomEmotion&gt;
     * @return 是否更新成功
     */
    public boolean updateCidAndStatus(List<CustomEmotion> list) {
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            boolean result = false;
            for (CustomEmotion emotion : list) {
                String selection = "md5=?";
                String[] selectionArgs = new String[]{emotion.getMd5()};
                ContentValues values = new ContentValues();
                values.put("cid", emotion.getCid());
                values.put("status", emotion.getStatus());
                // result is overwritten on each pass, so the return value tells only whether the
                // last emotion's update touched a row; an empty list commits and returns false.
                result = db.update(getTable(), values, selection, selectionArgs) > 0;
            }
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * 保存默认表情列表.
     * @param emotions 默认表情列表
     * @return 是否保存成功
     */
    public boolean saveEmotions(List<CustomEmotion> emotions) {
    	// Null or empty input returns false before any transaction is opened.
    	if (null == emotions || emotions.size() == 0) {
    		return false;
    	}
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            // Each incoming emotion whose md5 is already stored takes that row's _id; e.g. if the
            // table holds md5 "abc" with _id 7, an incoming "abc" emotion is given id 7 and
            // toContentValues then includes _id 7.
            Map<String, Integer> md5IdMap = getMd5IdMap();
            for (CustomEmotion emotion : emotions) {
                String md5 = emotion.getMd5();
                Integer id = md5IdMap.get(md5);
                if (null != id) {
                    emotion.setId(id);
                }
            }
            // The passed emotions were changed in place, so the caller's objects keep the ids set
            // above even if the transaction later rolls back.
            replaceAll(emotions);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.e("EmotionDBUtil", e.getMessage());
        } finally {
            db.endTransaction();
        }
        return false;
    }
}
