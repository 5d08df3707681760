/*
 * Per-account data access for upload parts in the file_part table, each part identified by
 * file_id, upload_id and its number pn. It converts FShareFilePart to and from rows and lists a
 * file's parts in pn order. getMaxPartNum works out how far an upload got by checking that the
 * completed parts form an unbroken run. getInstance caches one instance per account imid.
 */
package com.baidu.hi.file.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

/**
 * 文件分块数据库存取操作类
 * 
 *
 */
public class FilePartDao extends BaseDao {

    private static final String[] COLUMNS = { "file_id", "upload_id", "type", "pn", "md5", "sign", "etag", "start", "size" };

    private static final String TAG = "file_part_db";

    private FilePartDao(String imid) {
        super(imid);
    }

    /**
     * Same double-checked lookup as the other DAOs, keyed by imid + "_FilePartDBUtil"; it returns
     * null when the account has no imid.
     */
    public static FilePartDao getInstance() {
        FilePartDao fileDBUtil = null;
        String dbFlag = AccountUtil.getInstance().getImidString();
        if (dbFlag != null && !dbFlag.isEmpty()) {
            String key = dbFlag + "_FilePartDBUtil";
            fileDBUtil = (FilePartDao) utilsCache.get(key);
            if (fileDBUtil == null) {
                synchronized (FilePartDao.class) {
                    fileDBUtil = (FilePartDao) utilsCache.get(key);
                    if (fileDBUtil == null) {
                        fileDBUtil = new FilePartDao(dbFlag);
                        utilsCache.put(key, fileDBUtil);
                    }
                }
            }
        }
        reportCall(fileDBUtil, dbFlag, "FilePartDBUtil");
        return fileDBUtil;
    }

    /**
     * readPart must read back the same columns this writes. The part number is stored as pn.
     */
    public ContentValues toContentValues(FShareFilePart p) {
        ContentValues values = new ContentValues();
        values.put("file_id", p.getFileId());
        values.put("upload_id", p.getUploadId());
        values.put("type", p.getType());
        values.put("pn", p.getNum());
        values.put("md5", p.getMd5());
        values.put("sign", p.getSign());
        values.put("etag", p.getETag());
        values.put("start", p.getStart());
        values.put("size", p.getSize());
        return values;
    }

    /**
     * A null cursor gives null. type and pn are read as int, and start and size as long, matching
     * the values toContentValues writes.
     */
    public FShareFilePart readPart(Cursor cursor) {
        FShareFilePart part = null;
        if (cursor != null) {
            part = new FShareFilePart();
            part.setFileId(cursor.getString(cursor.getColumnIndex("file_id")));
            part.setUploadId(cursor.getString(cursor.getColumnIndex("upload_id")));
            part.setType(cursor.getInt(cursor.getColumnIndex("type")));
            part.setNum(cursor.getInt(cursor.getColumnIndex("pn")));
            part.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
            part.setSign(cursor.getString(cursor.getColumnIndex("sign")));
            part.setETag(cursor.getString(cursor.getColumnIndex("etag")));
            part.setStart(cursor.getLong(cursor.getColumnIndex("start")));
            part.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        }
        return part;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    public void removePart(FShareFilePart part) {
        replaceOne(part);
    }

    /**
     * Ordered by pn so parts come back in sequence; both ids are bound as arguments, not
     * concatenated.
     */
    public List<FShareFilePart> findParts(String fileId, String uploadId) {
        return findListBy("file_id=? and upload_id=?", new String[] { fileId, uploadId }, "pn");
    }

    /*
     * 返回已上传完成的最大分块号；若与已上传完成的分块数不一致，返回0
     */
    public int getMaxPartNum(String fidId, String uploadId) {
        int result = 0;
        Cursor cursor = null;
        Cursor cursorCount = null;
        // If either id is null or empty, 0 is returned before any query runs.
        if (TextUtils.isEmpty(fidId) || TextUtils.isEmpty(uploadId)) {
            LogUtil.e(TAG, "fidId==0||uploadId==0");
            return result;
        }

        String sql = "SELECT MAX( pn ) AS max_num FROM file_part WHERE file_id = ?"
                + " AND upload_id = ?"
                + " AND sign IS NOT NULL AND etag IS NOT NULL";
        String sqlCount = "SELECT COUNT(*) AS count FROM file_part WHERE file_id = ?"
                + " AND upload_id = ?"
                + " AND sign IS NOT NULL AND etag IS NOT NULL";
        String[] args = new String[] { fidId, uploadId };
        try {
            cursor = rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor
                        .getColumnIndex("max_num"));
            }
            cursorCount = rawQuery(sqlCount, args);
            int count = 0;
            if (cursorCount != null && cursorCount.moveToFirst()) {
                count = cursorCount.getInt(cursorCount
                        .getColumnIndex("count"));
            }
            // Any mismatch resets the result to 0. That covers a gap, and also numbering that
            // starts at 0, where parts 0, 1, 2 give max 2 against count 3.
            if (result != count) {
                result = 0;
                LogUtil.e(TAG, "max_num!=count");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getMaxPartNum exception");
        } finally {
            // Both cursors are closed in finally even when a query threw; closeCursor receives
            // null for any query that never ran.
            closeCursor(cursor);
            closeCursor(cursorCount);
        }

        return result;
    }

    @Override
    protected String getTable() {
        return "file_part";
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readPart(cursor);
    }

    @Override
    public ContentValues toValues(Object entity) {
        return toContentValues((FShareFilePart) entity);
    }

}
