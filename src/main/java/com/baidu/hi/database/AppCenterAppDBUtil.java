/*
 * Keeps per-application read and update timestamps in the appcenter_app table, using ChatBase as
 * the row object with the application id carried in its sendTime field. toValues and parseEntity
 * map the three columns both ways, and the BaseDao overrides route generic reads and writes
 * through them. mergeEntity and getLastAccessTime both read the stored row by id, adjust its
 * timestamps and write it back with updateById.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatBase;

/**
 * AppCenterApp表
 * <p/>
 * 数据库表结构：
 * <p/>
 * 应用ID long
 * 已读时间 long
 * 更新时间 long
 */
public class AppCenterAppDBUtil extends BaseDao {

    private static final String[] columns = new String[]{
            "app_id", "last_read", "last_update"
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return parseEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toValues((ChatBase) object);
    }

    private AppCenterAppDBUtil(String imid) {
        super(imid);
    }

    /**
     * Returns the DAO cached for the current account under its id plus the class name; the second
     * lookup inside the class lock stops two threads from both creating one. Without an account id
     * it returns null, and reportCall runs either way.
     */
    public static AppCenterAppDBUtil getInstance() {
        AppCenterAppDBUtil dao = null;
        final String imid = AccountUtil.getInstance().getImidString();
        if (imid != null && !imid.isEmpty()) {
            final String key = imid + "_AppCenterAppDBUtil";
            dao = (AppCenterAppDBUtil) utilsCache.get(key);
            if (dao == null) {
                synchronized (AppCenterAppDBUtil.class) {
                    dao = (AppCenterAppDBUtil) utilsCache.get(key);
                    if (dao == null) {
                        dao = new AppCenterAppDBUtil(imid);
                        utilsCache.put(key, dao);
                    }
                }
            }
        }
        reportCall(dao, imid, "AppCenterAppDBUtil");
        return dao;
    }

    /**
     * 转为ContentValues对象
     *
     * @param chatBase 应用数据
     * @return 值
     */
    public ContentValues toValues(ChatBase chatBase) {
        ContentValues values = new ContentValues();
        values.put("app_id", chatBase.sendTime); // app_id
        values.put("last_read", chatBase.lastRead);
        values.put("last_update", chatBase.lastUpdate);
        return values;
    }

    /**
     * 由Cursor获取应用数据对象
     *
     * @param cursor cursor
     * @return 应用数据对象
     */
    public ChatBase parseEntity(Cursor cursor) {
        ChatBase chatBase = new ChatBase();
        chatBase.sendTime = cursor.getLong(cursor.getColumnIndex("app_id"));
        chatBase.lastRead = cursor.getLong(cursor.getColumnIndex("last_read"));
        chatBase.lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        return chatBase;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "appcenter_app";
    }

    /**
     * Null data, or an id with no stored row, comes back unchanged and nothing is written.
     * Otherwise each timestamp is raised to the larger value: stored 100/200 and incoming 150/180
     * (lastRead/lastUpdate) give 150/200. That row is written back and returned if the update
     * succeeds, else the incoming data is returned. When nothing is newer, the stored row is
     * returned untouched.
     */
    public ChatBase mergeEntity(ChatBase data) {
        ChatBase result = data;
        if (data != null) {
            ChatBase local = (ChatBase) get(data.sendTime);
            if (local != null) {
                if (data.lastRead > local.lastRead || data.lastUpdate > local.lastUpdate) {
                    if (data.lastRead > local.lastRead) {
                        local.lastRead = data.lastRead;
                    }
                    if (data.lastUpdate > local.lastUpdate) {
                        local.lastUpdate = data.lastUpdate;
                    }
                    if (updateById(local, data.sendTime)) {
                        result = local;
                    }
                } else {
                    result = local;
                }
            }
        }
        return result;
    }

    // 获取上次访问时间
    public long getLastAccessTime(int id) {
        // Takes the later of lastUpdate and lastRead (500 and 300 give 500) and stores it as
        // lastRead, so the row counts as read up to that time; a missing row gives 0.
        long time = 0;
        ChatBase local = (ChatBase) get(id);
        if (local != null) {
            if (local.lastUpdate > local.lastRead) {
                time = local.lastUpdate;
            } else {
                time = local.lastRead;
            }

            local.lastRead = time;

            if (!updateById(local, id)) {
                time = local.lastRead;
            }
        }

        return time;
    }


}
