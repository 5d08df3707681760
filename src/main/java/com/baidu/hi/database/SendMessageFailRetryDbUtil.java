/*
 * Keeps outgoing messages in the sendmessage_failretry table so they can be resent, and maps
 * SendRecord objects to and from its rows. One instance per signed-in account is cached in
 * utilsCache under the account id plus a fixed suffix; getInstance returns null when there is no
 * account id. insertMessage stamps each record with the current time, the two find methods pick
 * rows older than a cutoff, and incrementRetryCount and removeOverRetryLimit count attempts and
 * drop rows past 15. getTable, getColumns, fromCursor and toValues override BaseDao hooks with
 * this table's name, its columns and the SendRecord mapping.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.SendRecord;

import java.util.List;

/**
 * 发送重试
 */
public class SendMessageFailRetryDbUtil extends BaseDao {

    public SendMessageFailRetryDbUtil(String uid) {
        super(uid);
    }

    /**
     * 创建创建SendMessageFailRetryDbUtil工具类
     *
     * @return SendMessageFailRetryDbUtil工具类
     */
    public static SendMessageFailRetryDbUtil getInstance() {
        // Stays null when no account id is available, so callers must handle a null result.
        SendMessageFailRetryDbUtil instance = null;
        String curUid = AccountUtil.getInstance().getImidString();
        if ((curUid != null) && !curUid.isEmpty()) {
            String key = curUid + "_SendMessageFailRetryDBUtil";
            // Double-checked lookup: the unlocked get avoids taking the lock on the common path,
            // and the second get under the class lock stops two threads from both creating and
            // caching an instance for the same account.
            instance = (SendMessageFailRetryDbUtil) utilsCache.get(key);
            if (instance == null) {
                synchronized (SendMessageFailRetryDbUtil.class) {
                    instance = (SendMessageFailRetryDbUtil) utilsCache.get(key);
                    if (instance == null) {
                        instance = new SendMessageFailRetryDbUtil(curUid);
                        utilsCache.put(key, instance);
                    }
                }
            }
        }
        // Runs on every path, including when instance is null.
        reportCall(instance, curUid,  "SendMessageFailRetryDBUtil");
        return instance;
    }

    /**
     * 发送消息表列
     */
    private static final String[] sendColumns = new String[]{
            "_id",
            "send_seq_id",
            "send_protocol_type",
            "send_data_body",
            "send_is_xp_type",
            "send_timestamp",
            "send_count",
            "send_ext1",
            "send_ext2",
            "send_ext3"
    };

    @Override
    protected String[] getColumns() {
        return sendColumns;
    }

    @Override
    protected String getTable() {

        return "sendmessage_failretry";
    }

    @Override
    public Object fromCursor(Cursor cursor) {

        return parseEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object obj) {

        // The cast is unchecked, so obj must be a SendRecord or a ClassCastException is thrown.
        return toValues((SendRecord) obj);
    }

    /**
     * 将发送消息实体对象转为ContentValues
     *
     * @param sendRecord 发送消息实体对象
     * @return ContentValues
     */
    public ContentValues toValues(SendRecord sendRecord) {
        // _id is not put, so the id that parseEntity later reads comes from the stored row, not
        // from the record.
        ContentValues values = new ContentValues();
        values.put("send_seq_id", sendRecord.getSendSeqId());
        values.put("send_protocol_type", sendRecord.getSendProtocolType());
        values.put("send_data_body", sendRecord.getSendDataBody());
        values.put("send_timestamp", sendRecord.getSendTimestamp());
        values.put("send_is_xp_type", sendRecord.getSendIsXpType());
        values.put("send_count", sendRecord.getSendCount());
        values.put("send_ext1", sendRecord.getSendExt1());
        values.put("send_ext2", sendRecord.getSendExt2());
        values.put("send_ext3", sendRecord.getSendExt3());

        return values;
    }

    /**
     * 根据cursor 创建SendRecord对象
     *
     * @param cursor cursor对象
     * @return SendRecord对象
     */
    public SendRecord parseEntity(Cursor cursor) {
        SendRecord sendRecord = new SendRecord();
        // Every column in sendColumns is read, so the cursor must come from a query that selects
        // all of them and must be positioned on a row.
        sendRecord.setSendId(cursor.getLong(cursor.getColumnIndex("_id")));
        sendRecord.setSendSeqId(cursor.getInt(cursor.getColumnIndex("send_seq_id")));
        sendRecord.setSendProtocolType(cursor.getString(cursor.getColumnIndex("send_protocol_type")));
        sendRecord.setSendDataBody(cursor.getString(cursor.getColumnIndex("send_data_body")));
        sendRecord.setSendIsXpType(cursor.getInt(cursor.getColumnIndex("send_is_xp_type")));
        sendRecord.setSendTimestamp(cursor.getLong(cursor.getColumnIndex("send_timestamp")));
        sendRecord.setSendCount(cursor.getInt(cursor.getColumnIndex("send_count")));
        sendRecord.setSendExt1(cursor.getString(cursor.getColumnIndex("send_ext1")));
        sendRecord.setSendExt2(cursor.getString(cursor.getColumnIndex("send_ext2")));
        sendRecord.setSendExt3(cursor.getString(cursor.getColumnIndex("send_ext3")));

        return sendRecord;
    }

    /**
     * 往发送消息表插入发送消息
     *
     * @param protocolType 发送消息协议类型
     * @param seqId        消息sequenceId
     * @param content      消息内容
     * @return 发送记录的主键
     */
    public long insertMessage(final String protocolType, final int isXpType, final int seqId, String content, String
            ext1) {
        SendRecord sendRecord = new SendRecord();
        sendRecord.setSendProtocolType(protocolType);
        sendRecord.setSendIsXpType(isXpType);
        sendRecord.setSendSeqId(seqId);
        sendRecord.setSendDataBody(content);
        sendRecord.setSendTimestamp(System.currentTimeMillis());
        // A null or empty ext1 leaves the record's ext1 at its default. send_count is not set here
        // either, so the row starts with the count SendRecord holds by default.
        if (!TextUtils.isEmpty(ext1)) {
            sendRecord.setSendExt1(ext1);
        }
        return insertValue(sendRecord);
    }

    /**
     * 根据ext1字段值 获取对应发送消息记录
     *
     * @param ext1 自定义字段
     * @return 发送消息记录
     */
    public SendRecord findByExt1(String ext1) {
        // Returns one record even when several rows share the same ext1; which one is returned
        // depends on findOneWhere.
        return (SendRecord) findOneWhere("send_ext1=?", new String[]{ext1});
    }

    /**
     * 根据协议类型，获取发送消息表中发送超过20秒的消息列表
     *
     * @param protocolType 协议类型
     * @return 发送消息列表
     */
    public List<SendRecord> findStaleByProtocol(String protocolType) {
        // Example: at now = 100000 ms the cutoff is 80000, so rows stamped at 79999 or earlier are
        // returned, highest id first.
        long outOfDateTimestamp = System.currentTimeMillis() - 20000L;
        return findListBy(" send_protocol_type=? and send_timestamp<?",
                new String[]{String.valueOf(protocolType), String.valueOf(outOfDateTimestamp)}, "_id desc");
    }

    /**
     * 获取发送超过2秒的消息
     *
     * @return 过期的发送消息列表
     */
    public List<SendRecord> findExpiredMessages() {
        // Uses a 2000 ms cutoff across all protocols and lists the lowest id first; e.g. at now =
        // 5000, rows stamped before 3000 are returned.
        long outOfDateTimestamp = System.currentTimeMillis() - 2000;
        return findListBy(" send_timestamp<?",
                new String[]{String.valueOf(outOfDateTimestamp)}, "_id asc");
    }

    /**
     * 移除发送记录
     *
     * @param sendId 发送记录的主键
     * @return 找到记录并成功删除 -> true
     */
    public synchronized boolean removeById(long sendId) {
        // A negative id such as -1 returns false without running a delete; otherwise the result is
        // what deleteWhere returns.
        return (sendId > -1) && deleteWhere(" _id=?",
                new String[]{String.valueOf(sendId)});
    }

    /**
     * 移除发送次数超限的消息
     *
     * @return 移除成功 -> true
     */
    public synchronized boolean removeOverRetryLimit() {
        // 发送次数上限为15
        return deleteWhere(" send_count>?",
                new String[]{String.valueOf(15)});
    }


    /**
     * 消息重发次数增1
     *
     * @param sendRecord 消息记录
     */
    public synchronized boolean incrementRetryCount(SendRecord sendRecord) {
        // The increment happens in the database, with the numeric id appended to the statement, so
        // the count on the in-memory sendRecord does not change.
        String sql = "update sendmessage_failretry set " +
                "send_count=send_count+1 where _id=" + sendRecord.getSendId();
        return execSql(sql);
    }
}
