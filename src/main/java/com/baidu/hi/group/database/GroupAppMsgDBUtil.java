/*
 * Stores group-app message tasks in group_app_msg of the per-user encrypted group-app database.
 * Each row is keyed by task id and records the comma-joined ids of the tasks it depends on.
 * Lookups by file task first run a LIKE query on the dependency text, then keep only messages
 * whose list holds the exact id, and update rewrites a row by task id. Entities map to and from
 * rows by column name, and getInstance caches one DAO per account.
 */
package com.baidu.hi.group.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.group.bean.GroupAppMsgEntity;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupAppMsgDBUtil extends GroupAppBaseDBUtil {

    @Override
    protected Object fromCursor(Cursor cursor) {
        return cursorToMsg(cursor);
    }

    @Override
    protected ContentValues toValues(Object object) {
        return toContentValues((GroupAppMsgEntity) object);
    }

    public GroupAppMsgDBUtil(String dbName) {
        super(dbName);
    }

    public static GroupAppMsgDBUtil getInstance() {
        String imid = AccountUtil.getInstance().getImidString();
        GroupAppMsgDBUtil groupAppMsgDbUtil = null;
        // Returns null when there is no account id; unlike the other group-app DAOs, it makes no
        // reportCall.
        if (imid != null && !imid.isEmpty()) {
            String instanceKey = imid + "_GroupAppMsgDBUtil";
            groupAppMsgDbUtil = (GroupAppMsgDBUtil) utilsCache.get(instanceKey);
            if (groupAppMsgDbUtil == null) {
                // The second lookup under the lock keeps two first callers from creating separate
                // DAOs for one key.
                synchronized (GroupAppMsgEntity.class) {
                    groupAppMsgDbUtil = (GroupAppMsgDBUtil) utilsCache.get(instanceKey);
                    if (groupAppMsgDbUtil == null) {
                        // The instance key, for example 1001_GroupAppMsgDBUtil, becomes the
                        // database name.
                        groupAppMsgDbUtil = new GroupAppMsgDBUtil(instanceKey);
                        utilsCache.put(instanceKey, groupAppMsgDbUtil);
                    }
                }
            }
        }
        return groupAppMsgDbUtil;
    }

    protected ContentValues toContentValues(GroupAppMsgEntity msg) {
        ContentValues values = new ContentValues();
        values.put("agent_id", msg.getAgentId());
        values.put("taskid", msg.getTaskId());
        values.put("data", msg.getData());
        values.put("dependencies", msg.getDependencies());
        values.put("done_dependencies", msg.getDoneDependencies());
        values.put("status", msg.getStatus());
        // The entity's extra info is stored in the resp_data column.
        values.put("resp_data", msg.getExtraInfo());
        // container_agent_id exists from schema version 2 on; onUpgrade adds it to version-1
        // files.
        values.put("container_agent_id", msg.getContainerAgentId());
        return values;
    }

    protected GroupAppMsgEntity cursorToMsg(Cursor cursor) {

        GroupAppMsgEntity msg = null;

        if (cursor != null) {
            msg = new GroupAppMsgEntity();
            int index;

            index = cursor.getColumnIndex("agent_id");
            msg.setAgentId(cursor.getInt(index));
            index = cursor.getColumnIndex("taskid");
            msg.setTaskId(cursor.getString(index));
            index = cursor.getColumnIndex("data");
            msg.setData(cursor.getString(index));
            index = cursor.getColumnIndex("dependencies");
            msg.setDependencies(cursor.getString(index));
            index = cursor.getColumnIndex("done_dependencies");
            msg.setDoneDependencies(cursor.getString(index));
            index = cursor.getColumnIndex("status");
            msg.setStatus(cursor.getInt(index));
            index = cursor.getColumnIndex("resp_data");
            msg.setExtraInfo(cursor.getString(index));
            index = cursor.getColumnIndex("container_agent_id");
            msg.setContainerAgentId(cursor.getString(index));
        }

        return msg;
    }

    @Override
    protected String[] getColumns() {
        return msgColumns;
    }

    @Override
    protected String getTable() {
        return "group_app_msg";
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        return getHelper().getDatabase();
    }

    /**
     * The order here differs from toContentValues; cursorToMsg reads by name, so only the set of
     * names matters.
     */
    private static final String[] msgColumns = new String[]{
            "taskid",
            "agent_id",
            "data",
            "dependencies",
            "done_dependencies",
            "status",
            "resp_data",
            "container_agent_id"
    };

    public List<GroupAppMsgEntity> queryByDependency(String dependency) {
        try {
            String sql = "select * from group_app_msg where dependencies like ?";
            LogUtil.d("GroupAppMsgDBUtil", "query msg: " + sql + " | args: " + dependency);
            // The pattern matches the id anywhere in the dependencies text, so it can also catch
            // longer ids that contain it, which queryByFileTaskId then filters out. A failure is
            // logged and yields null.
            Cursor cursor = rawQuery(sql, new String[]{"%" + dependency + "%"});
            return readList(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The messages that wait on the given file task, which each lists among its dependencies.
     */
    public List<GroupAppMsgEntity> queryByFileTaskId(String fileTaskId) {
        // A null result from a failed query is passed through, and no matches gives an empty list.
        List<GroupAppMsgEntity> list = queryByDependency(fileTaskId);
        if (list == null) {
            return null;
        }
        List<GroupAppMsgEntity> result = new ArrayList<GroupAppMsgEntity>();
        for (GroupAppMsgEntity msg : list) {
            // Prefixing a comma puts a comma before every id, and an id matches only when a comma
            // also follows it. With dependencies a1,b2, the id b2 finds ,b2, in ,a1,b2, while the
            // id 2 finds nothing.
            if (msg != null && ("," + msg.getDependencies()).contains("," + fileTaskId + ",")) {
                result.add(msg);
            }
        }
        return result;
    }

    /**
     * Rewrites the row of the given task id (the first column) with the entity's values.
     */
    public boolean update(GroupAppMsgEntity entity, String taskId) {
        return updateByKey(entity, taskId);
    }
}
