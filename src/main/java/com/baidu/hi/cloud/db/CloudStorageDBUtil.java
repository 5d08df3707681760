/*
 * Stores cloud-space list items per account in the cloud_storage table, one row per item keyed by
 * _id and grouped by list_type. getInstance hands out one cached instance per logged-in imid.
 * toContentValues and buildFromCursor map between CloudListItem and the six columns, and the
 * query, delete and update methods build on the BaseDao helpers. Reads catch any Exception or
 * Error, log it and return a result instead of throwing, and each cursor they open is closed in a
 * finally block.
 */
package com.baidu.hi.cloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Description: 云空间db
 */

public class CloudStorageDBUtil extends BaseDao<CloudListItem> {

    private static final String TAG = "CloudStorageDBUtil";

    /**
     * toContentValues and buildFromCursor address these names by position 0-5, so reordering the
     * array changes which item field lands in which column.
     */
    private static final String[] columnNames = {
            "_id",
            "cid",
            "data",
            "seq",
            "list_type",
            "status",
    };

    @Override
    protected CloudListItem fromCursor(Cursor cursor) {
        return buildFromCursor(cursor);
    }

    @Override
    public ContentValues toValues(CloudListItem item) {
        return toContentValues(item);
    }

    /**
     * Returns null when no account imid is available. Otherwise it reuses the instance cached
     * under imid + "_CloudStorageDBUtil", so each account gets its own DAO, and the second lookup
     * inside the lock stops two threads from both creating and caching one.
     */
    public static CloudStorageDBUtil getInstance() {
        String imidString = AccountUtil.getInstance().getImidString();
        CloudStorageDBUtil util = null;
        if (!TextUtils.isEmpty(imidString)) {
            String imidAndKey = imidString + "_CloudStorageDBUtil";
            util = (CloudStorageDBUtil) utilsCache.get(imidAndKey);
            if (util == null) {
                synchronized (CloudStorageDBUtil.class) {
                    util = (CloudStorageDBUtil) utilsCache.get(imidAndKey);
                    if (util == null) {
                        util = new CloudStorageDBUtil(imidString);
                        utilsCache.put(imidAndKey, util);
                    }
                }
            }
        }
        // Runs whether or not an instance was found, so it also sees the null case.
        reportCall(util, imidString, TAG);
        return util;

    }

    /**
     * 构造方法
     *
     * @param imid 当前用户的imid
     */
    private CloudStorageDBUtil(String imid) {
        super(imid);
    }

    /**
     * CloudListItem 转 contentvalues
     * @param item item
     * @return values
     */
    public ContentValues toContentValues(final CloudListItem item) {
        ContentValues values = new ContentValues();
        values.put(columnNames[0], item.getUniqueId());
        values.put(columnNames[1], item.getCid());
        values.put(columnNames[2], item.getData());
        values.put(columnNames[3], item.getSeq());
        values.put(columnNames[4], item.getListType());
        values.put(columnNames[5], item.getStatus());
        return values;
    }

    /**
     * 从cursor中获取数据
     * @param cursor cursor
     * @return item
     */
    protected CloudListItem buildFromCursor(Cursor cursor) {
        CloudListItem item = new CloudListItem();

        // Each column is found by name through getColumnIndex, so the result does not depend on
        // the column order that SELECT * returns.
        item.setUniqueId(cursor.getString(cursor.getColumnIndex(columnNames[0])));
        item.setCid(cursor.getLong(cursor.getColumnIndex(columnNames[1])));
        item.setData(cursor.getString(cursor.getColumnIndex(columnNames[2])));
        item.setSeq(cursor.getInt(cursor.getColumnIndex(columnNames[3])));
        item.setListType(cursor.getInt(cursor.getColumnIndex(columnNames[4])));
        item.setStatus(cursor.getInt(cursor.getColumnIndex(columnNames[5])));
        return item;
    }

    @Override
    protected String[] getColumns() {
        return columnNames;
    }

    @Override
    protected String getTable() {
        return "cloud_storage";
    }

    /**
     * 根据list_type获取云空间的内容
     *
     * @param listType 对应的listtype
     * @return 相应的列表
     */
    public List<CloudListItem> queryByListType(final String listType) {
        // A null or empty listType returns an immutable empty list without touching the database.
        if (TextUtils.isEmpty(listType)) {
            return Collections.emptyList();
        }

        String sql = "SELECT * FROM " + getTable() + " WHERE list_type = ?";
        Cursor cursor = rawQuery(sql, new String[]{listType});
        List<CloudListItem> result = null;
        try {
            if (cursor == null) {
                result = Collections.emptyList();
            } else {
                result = new ArrayList<>();
                CloudListItem item;
                // 游标从头部开始取
                if (cursor.moveToFirst()) {
                    do {
                        item = buildFromCursor(cursor);
                        if (null != item) {
                            result.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception | Error e) {
            LogUtil.e(TAG, e.getMessage());
            // Discards any rows already read. Like the null-cursor path, this returns an immutable
            // list, so only a successful read gives a mutable one.
            result = Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * 根据list_type得到云空间数据对应的sparse数组
     * @param listType list_type
     * @return LongSparseArray
     */
    public LongSparseArray<CloudListItem> queryMapByListType(String listType) {
        // The array is keyed by cid, so if two rows share a cid the row read later replaces the
        // earlier one. A null or empty listType gives an empty array.
        LongSparseArray<CloudListItem> listItems = new LongSparseArray<>();
        CloudListItem item;
        if (TextUtils.isEmpty(listType)) {
            return listItems;
        }
        String sql = "SELECT * FROM " + getTable() + " WHERE list_type = ?";
        Cursor cursor = rawQuery(sql, new String[]{listType});
        try {
            // 游标从头部开始取
            if (cursor.moveToFirst()) {
                do {
                    item = buildFromCursor(cursor);
                    if (null != item) {
                        listItems.put(item.getCid(), item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception | Error e) {
            // On failure the array keeps the entries read before the error rather than being
            // cleared.
            LogUtil.e(TAG, "", e);
        } finally {
            closeCursor(cursor);
        }
        return listItems;

    }

    /**
     * 根据listtype和cid删除相应的item数据
     * @param list_type listype
     * @param items 相应的items
     * @return 是否成功
     */
    public boolean deleteByListTypeAndCids(String list_type, List<CloudListItem> items) {
        // All deletes run in one transaction. setTransactionSuccessful is reached only when every
        // delete succeeds, so a failure makes endTransaction roll back the whole batch and the
        // method returns false.
        SQLiteDatabase sqLiteDatabase = getHelper().getDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (CloudListItem item : items) {
                // Each item deletes the rows matching both the list type and its cid; for example,
                // list_type "1" with cid 42 binds {"1", "42"}. A cid with no matching row deletes
                // nothing.
                sqLiteDatabase.delete(getTable(), "list_type=? and cid=?",
                        new String[]{list_type, String.valueOf(item.getCid())});
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return true;
    }

    /**
     * 根据listtype删除全部相应的item数据
     * @param list_type listype
     * @return 是否成功
     */
    public boolean deleteAllByListType(String list_type) {
        return deleteWhere("list_type=?", new String[] {list_type});
    }

    /**
     * 更新data数据的方法
     * @param list 云空间数据集合
     * @return 是否成功
     */
    public boolean updateData(List<CloudListItem> list) {
        // Only the data column is updated, matched by cid, and null items are skipped without
        // leaving gaps in cids.
        List<ContentValues> values = new ArrayList<>();
        int length = list.size();
        long[] cids = new long[length];
        ContentValues val;
        CloudListItem item;
        for (int i = 0; i < length; i++) {
            item = list.get(i);
            if (item != null) {
                val = new ContentValues();
                val.put("data", item.getData());
                // Writing at values.size() keeps cids aligned with values: for [a, null, b], cids
                // becomes {a.cid, b.cid, 0}, and the copyOf below trims it to {a.cid, b.cid}.
                cids[values.size()] = item.getCid();
                values.add(val);
            }
        }
        cids = Arrays.copyOf(cids, values.size());
        return super.updateBatch(values, "cid", cids);
    }
}
