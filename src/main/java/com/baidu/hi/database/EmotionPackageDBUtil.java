/*
 * Persists emoticon packages in the EmotionPackage table for the logged-in account, converting
 * EmotionPackage fields to and from rows through toContentValues and parsePackage. getInstance
 * keeps one instance per account id in the shared utilsCache. Readers return downloaded packages
 * (status 3) as a list or as an id-keyed SparseArray, or return a display cursor that the caller
 * must close. getMaxOrderNum and clearRecommendations read and reset ordering columns across the
 * whole table. replaceOne is routed through updateEntity, which calls the inherited replaceOne
 * directly.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

/**
 * 表情包表数据库操作类.
 */
public class EmotionPackageDBUtil extends BaseDao {
    @Override
    protected Object fromCursor(Cursor cursor) {
        return parsePackage(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((EmotionPackage) object);
    }

    @Override
    public boolean replaceOne(Object object) {
        // updateEntity calls super.replaceOne rather than this method, so the two do not call each
        // other in a loop.
        return updateEntity((EmotionPackage) object);
    }

    private EmotionPackageDBUtil(String imid) {
        super(imid);
    }

    /**
     * 返回缓存的EmotionPackageDBUtil.
     */
    public static EmotionPackageDBUtil getInstance() {
        EmotionPackageDBUtil util = null;
        String imid = AccountUtil.getInstance().getImidString();
        // No account id means no instance is built and null is returned.
        if (null != imid && !imid.isEmpty()) {
            String key = imid + "_EmotionPackageDBUtil";
            util = (EmotionPackageDBUtil) utilsCache.get(key);
            if (null == util) {
                synchronized (EmotionPackageDBUtil.class) {
                    // Checked again under the class lock so concurrent first calls create only one
                    // instance per account.
                    util = (EmotionPackageDBUtil) utilsCache.get(key);
                    if (null == util) {
                        util = new EmotionPackageDBUtil(imid);
                        utilsCache.put(key, util);
                    }
                }
            }
        }
        reportCall(util, imid, "EmotionPackageDBUtil");
        return util;
    }

    /**
     * 将表情包信息转化为数据库表需要的值格式.
     * @param emotionPackage EmotionPackage
     * @return ContentValues
     */
    public ContentValues toContentValues(EmotionPackage emotionPackage) {
        ContentValues values = new ContentValues();
        // _id is always written from emotionId, even when it is 0, unlike the emotion table where
        // a non-positive id is left out.
        values.put("_id", emotionPackage.emotionId);
        values.put("name", emotionPackage.name);
        values.put("amount", emotionPackage.amount);
        values.put("size", emotionPackage.size);
        values.put("description", emotionPackage.description);
        values.put("isRecommendation", emotionPackage.recommendation);
        values.put("status", emotionPackage.status);
        values.put("type", emotionPackage.type);
        values.put("download_url", emotionPackage.url);
        values.put("thumbnail_md5", emotionPackage.thumbnail);
        values.put("price", (emotionPackage.price));
        values.put("rank", emotionPackage.rank);
        values.put("order_num", emotionPackage.order);
        return values;
    }

    /**
     * 将表情包数据库值解析为表情包对象.
     * @param cursor Cursor
     * @return EmotionPackage
     */
    protected EmotionPackage parsePackage(Cursor cursor) {
        EmotionPackage emotionPackage = new EmotionPackage();
        emotionPackage.emotionId = cursor.getInt(cursor.getColumnIndex("_id"));
        emotionPackage.name = cursor.getString(cursor.getColumnIndex("name"));
        emotionPackage.amount = cursor.getInt(cursor
                .getColumnIndex("amount"));
        emotionPackage.size = cursor.getLong(cursor.getColumnIndex("size"));
        emotionPackage.description = cursor.getString(cursor
                .getColumnIndex("description"));
        emotionPackage.recommendation = cursor.getInt(cursor
                .getColumnIndex("isRecommendation"));
        emotionPackage.status = cursor.getInt(cursor.getColumnIndex("status"));
        emotionPackage.type = cursor.getInt(cursor.getColumnIndex("type"));
        emotionPackage.url = cursor.getString(cursor.getColumnIndex("download_url"));
        emotionPackage.thumbnail = cursor.getString(cursor
                .getColumnIndex("thumbnail_md5"));
        emotionPackage.price = cursor.getString(cursor.getColumnIndex("price"));
        emotionPackage.rank = cursor.getInt(cursor.getColumnIndex("rank"));
        emotionPackage.order = (cursor.getInt(cursor.getColumnIndex("order_num")));
        return emotionPackage;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        return "EmotionPackage";
    }

    @Override
    public void replaceAll(List objectList) {
        super.replaceAll(objectList);
    }

    /**
     * 更新表情包状态等.
     * @param emotionPackageEntity EmotionPackage
     * @return 是否更新成功
     */
    public boolean updateEntity(EmotionPackage emotionPackageEntity) {
        return super.replaceOne(emotionPackageEntity);
    }

    /**
     * Order matches the keys written by toContentValues.
     */
    private static final String[] COLUMNS = new String[]{
            "_id", "name", "amount", "size", "description",
            "isRecommendation", "status", "type", "download_url",
            "thumbnail_md5", "price", "rank", "order_num"
    };

    /**
     * 获取已下载成功的表情包.
     * @return List&lt;EmotionPackage&gt;
     */
    public List<EmotionPackage> getDownloadedPackages() {
        // Selects status 3 rows ordered by order_num ascending and hands the cursor straight to
        // readList.
        String sql = "SELECT * FROM EmotionPackage WHERE status=3 ORDER BY order_num";
        Cursor cursor = rawQuery(sql, null);
        return readList(cursor);
    }

    /**
     * 已下载的表情包列表, 以表情包Id为key, 表情包为value.
     * @return SparseArray &lt; EmotionPackage &gt;
     */
    public SparseArray<EmotionPackage> getDownloadedPackageMap() {
        SparseArray<EmotionPackage> map = new SparseArray<>();
        // Rows come unordered; the SparseArray keys them by emotionId, and a repeated id keeps the
        // row read last.
        String sql = "SELECT * FROM EmotionPackage WHERE status=3";
        Cursor cursor = rawQuery(sql, null);
        try {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        EmotionPackage packageEntity = parsePackage(cursor);
                        Integer id = packageEntity.emotionId;
                        map.put(id, packageEntity);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception | Error e) {
            // On failure the entries added so far are still returned, and the cursor is closed in
            // finally.
            LogUtil.e("EmotionPackageDBUtil", e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        closeCursor(cursor);
        return map;
    }

    /**
     * 获取最大的order值.
     * @return int
     */
    public int getMaxOrderNum() {
        int max = 0;
        // A null cursor leaves max at 0; otherwise, e.g., order_num values 1, 4 and 2 give 4.
        String sql = "SELECT MAX(order_num) FROM EmotionPackage";
        Cursor cursor = rawQuery(sql, null);
        if (null != cursor && cursor.moveToFirst()) {
            max = cursor.getInt(0);
            cursor.close();
        }
        closeCursor(cursor);
        return max;
    }

    /**
     * 发现表情包界面所需数据游标.
     * @return Cursor
     */
    public Cursor queryPackagesForDisplay() {
        // Recommended packages, those with the higher isRecommendation value, come first, then
        // rank ascending; the caller must close the returned cursor.
        String sql = "SELECT * FROM EmotionPackage ORDER BY isRecommendation DESC , rank ASC ";
        return rawQuery(sql, null);
    }

    /**
     * 清空推荐标记.
     */
    public void clearRecommendations() {
        // Resets the flag on every row, after which queryPackagesForDisplay orders by rank alone.
        String sql = "UPDATE EmotionPackage SET isRecommendation = 0 ";
        execSql(sql);
    }
}
