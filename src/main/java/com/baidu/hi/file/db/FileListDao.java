/*
 * Per-account data access for file transfer records in the file_list table. toContentValues and
 * readRecord convert a FileTransferRecord to and from the columns, and getInstance caches one
 * instance per account imid. The BaseDao hooks let the inherited helpers run the finders, the
 * deletes and the update methods. Each update method builds ContentValues with only its own
 * columns and matches rows by fid, so every other column keeps its stored value.
 */
package com.baidu.hi.file.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.file.data.bean.FileTransferRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件信息数据库存取操作类
 * 
 */
public class FileListDao extends BaseDao {

    /**
     * toContentValues and readRecord handle every column here except _id, which neither of them
     * writes or reads.
     */
    private static final String[] COLUMNS = { "_id", "fid", "path", "name", "suffix", "from_imid", "to_imid", "gid", "status",
            "md5", "bmd5", "msg_id", "op_type", "target_type", "time", "size", "upload_user_name", "transaction_id",
            "download_url", "thumbnail_url", "progress" };

    private FileListDao(String imid) {
        super(imid);
    }

    /**
     * Same double-checked lookup as the other DAOs, keyed by imid + "_FileListDBUtil"; it returns
     * null when the account has no imid, and reportCall runs either way.
     */
    public static FileListDao getInstance() {
        FileListDao fileDBUtil = null;
        String dbFlag = AccountUtil.getInstance().getImidString();
        if (dbFlag != null && !dbFlag.isEmpty()) {
            String key = dbFlag + "_FileListDBUtil";
            fileDBUtil = (FileListDao) utilsCache.get(key);
            if (fileDBUtil == null) {
                synchronized (FileListDao.class) {
                    fileDBUtil = (FileListDao) utilsCache.get(key);
                    if (fileDBUtil == null) {
                        fileDBUtil = new FileListDao(dbFlag);
                        utilsCache.put(key, fileDBUtil);
                    }
                }
            }
        }
        reportCall(fileDBUtil, dbFlag, "FileListDBUtil");
        return fileDBUtil;
    }

    /**
     * Keys must match COLUMNS and the reads in readRecord. A column added here needs both.
     */
    public ContentValues toContentValues(FileTransferRecord record) {
        ContentValues values = new ContentValues();
        values.put("fid", record.getFid());
        values.put("path", record.getPath());
        values.put("name", record.getName());
        values.put("suffix", record.getSuffix());
        values.put("from_imid", record.getFromImid());
        values.put("to_imid", record.getToImid());
        values.put("gid", record.getGid());
        values.put("status", record.getStatus());
        values.put("md5", record.getMd5());
        values.put("bmd5", record.getBmd5());
        values.put("msg_id", record.getMsgId());
        values.put("op_type", record.getOpType());
        values.put("target_type", record.getTargetType());
        values.put("time", record.getTime());
        values.put("size", record.getSize());
        values.put("upload_user_name", record.getUploadUserName());
        values.put("transaction_id", record.getTransactionId());
        values.put("download_url", record.getDownload_url());
        values.put("thumbnail_url", record.getThumbnail_url());
        values.put("progress", record.getProgress());
        return values;
    }

    /**
     * Numeric columns are read with the getter that matches their setter: from_imid, to_imid, gid,
     * time and size as long; status, op_type, target_type, transaction_id and progress as int. A
     * null cursor gives null, and the cursor must already be positioned on a row.
     */
    public FileTransferRecord readRecord(Cursor cursor) {
        FileTransferRecord record = null;
        if (cursor != null) {
            record = new FileTransferRecord();
            record.setFid(cursor.getString(cursor.getColumnIndex("fid")));
            record.setPath(cursor.getString(cursor.getColumnIndex("path")));
            record.setName(cursor.getString(cursor.getColumnIndex("name")));
            record.setSuffix(cursor.getString(cursor.getColumnIndex("suffix")));
            record.setFromImid(cursor.getLong(cursor.getColumnIndex("from_imid")));
            record.setToImid(cursor.getLong(cursor.getColumnIndex("to_imid")));
            record.setGid(cursor.getLong(cursor.getColumnIndex("gid")));
            record.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            record.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
            record.setBmd5(cursor.getString(cursor.getColumnIndex("bmd5")));
            record.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
            record.setOpType(cursor.getInt(cursor.getColumnIndex("op_type")));
            record.setTargetType(cursor.getInt(cursor.getColumnIndex("target_type")));
            record.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            record.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            record.setUploadUserName(cursor.getString(cursor.getColumnIndex("upload_user_name")));
            record.setTransactionId(cursor.getInt(cursor.getColumnIndex("transaction_id")));
            record.setDownload_url(cursor.getString(cursor.getColumnIndex("download_url")));
            record.setThumbnail_url(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            record.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
        }
        return record;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    /**
     * Selects rows whose status is 3 and whose gid matches, ordered by name, and keeps only their
     * fids. The Set drops duplicates, so two rows with fid "a" give one entry. findUnfinishedByGid
     * excludes exactly status 3, so the two queries split a gid's rows between them.
     */
    public Set<String> findFidsByGid(long gid) {
        List<FileTransferRecord> findListBy = findListBy("status = ? AND gid = ? ", new String[] { String.valueOf(3),
                String.valueOf(gid) }, "name");
        Set<String> fids = new HashSet<String>();
        for (FileTransferRecord file : findListBy) {
            fids.add(file.getFid());
        }
        return fids;
    }

    /**
     * Returns false without touching the database when the record or its fid is missing; otherwise
     * it returns the result of replaceOne.
     */
    public boolean removeFile(FileTransferRecord record) {
        if (record == null || TextUtils.isEmpty(record.getFid())) {
            return false;
        } else {
            return replaceOne(record);
        }
    }

    /**
     * 删除数据库记录
     * 
     * @param fid
     *            文件id
     */
    public boolean deleteFile(String fid) {
        // A null or empty fid returns false without issuing any delete.
        return TextUtils.isEmpty(fid) ? false : deleteWhere("fid = ? ", new String[] { fid });
    }

    public FileTransferRecord findByFid(String fid) {
        return (FileTransferRecord) findOneWhere("fid = ? ", new String[] { fid });
    }

    /**
     * Each update method writes only its ContentValues keys to rows whose fid column equals fid,
     * and returns the boolean from updateFieldWithValue unchanged.
     */
    public boolean updateStatus(String fid, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return updateFieldWithValue(values, "fid", fid);
    }

    public boolean updateStatusAndTransactionId(String fid, int status, int transactionId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("transaction_id", transactionId);
        return updateFieldWithValue(values, "fid", fid);
    }

    /**
     * Same as updateStatusAndTransactionId plus progress; the order of the puts does not matter,
     * because ContentValues is keyed by column name.
     */
    public boolean updateProgressStatusTransaction(String fid, int status, int transactionId, int progress) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("transaction_id", transactionId);
        values.put("status", status);
        return updateFieldWithValue(values, "fid", fid);
    }

    public boolean updatePath(String fid, String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        return updateFieldWithValue(values, "fid", fid);
    }

    /**
     * length is stored in the size column, and all four values go into one ContentValues, so a
     * single updateFieldWithValue call carries them together.
     */
    public boolean updateDownloadInfo(String fid, long length, long time, int status, String path) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("status", status);
        values.put("path", path);
        values.put("size", length);
        return updateFieldWithValue(values, "fid", fid);
    }

    /**
     * Returns the gid's rows whose status is anything but 3, with no ordering requested (null).
     * gid becomes a string by concatenation, so 42 becomes "42", because the bound arguments are
     * strings.
     */
    public List<FileTransferRecord> findUnfinishedByGid(long gid) {
        return findListBy("gid = ? AND status != ? ", new String[] { "" + gid, "3" },
                null);
    }

    public boolean updateTransactionId(String fid, int transactionId) {
        ContentValues values = new ContentValues();
        values.put("transaction_id", transactionId);
        return updateFieldWithValue(values, "fid", fid);
    }

    public boolean updateMsgId(String fid, String msgId) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        return updateFieldWithValue(values, "fid", fid);
    }

    @Override
    protected String getTable() {
        return "file_list";
    }

    /**
     * These are the BaseDao hooks; toValues casts its argument, so passing any type other than
     * FileTransferRecord throws ClassCastException.
     */
    @Override
    public Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    @Override
    public ContentValues toValues(Object entity) {
        return toContentValues((FileTransferRecord) entity);
    }

}
