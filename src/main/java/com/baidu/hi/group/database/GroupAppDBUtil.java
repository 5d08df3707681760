/*
 * Reads and writes group application records in the group_app table, mapping each GroupApp bean to
 * and from row columns. One instance per user is cached by account id. Saves normalise the domain
 * string and push the app into GroupAppLogic's cache before writing, and bulk saves for one group
 * run inside a single transaction. Lookups build parameterised WHERE clauses and hand them to the
 * inherited query helpers, while deleteByGroup and updateUnreadCount act on rows chosen by group
 * and agent.
 */
package com.baidu.hi.group.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Extends BaseDao directly rather than GroupAppBaseDBUtil, so it registers no GroupAppCacheHelper,
 * whose schema has no group_app table.
 */
public class GroupAppDBUtil extends BaseDao {

    @Override
    public Object fromCursor(Cursor cursor) {
        return cursorToApp(cursor);
    }

    @Override
    protected ContentValues toValues(Object object) {
        return toContentValues((GroupApp) object);
    }

    public GroupAppDBUtil(String dbName) {
        super(dbName);
    }

    public static GroupAppDBUtil getInstance() {
        String imid = AccountUtil.getInstance().getImidString();
        GroupAppDBUtil groupAppDbUtil = null;
        // Without an account id no instance is made, and null is returned.
        if (imid != null && !imid.isEmpty()) {
            String instanceKey = imid + "_GroupAppDBUtil";
            // Double-checked lookup: the unlocked read serves the common case, and the second read
            // inside the lock stops two threads from both building and caching an instance for a
            // key such as 1001_GroupAppDBUtil.
            groupAppDbUtil = (GroupAppDBUtil) utilsCache.get(instanceKey);
            if (groupAppDbUtil == null) {
                synchronized (GroupAppDBUtil.class) {
                    groupAppDbUtil = (GroupAppDBUtil) utilsCache.get(instanceKey);
                    if (groupAppDbUtil == null) {
                        // Unlike the file and message DAOs, this passes the bare account id, not
                        // the instance key, as the database name.
                        groupAppDbUtil = new GroupAppDBUtil(imid);
                        utilsCache.put(instanceKey, groupAppDbUtil);
                    }
                }
            }
        }
        // Called whether or not an instance was obtained.
        reportCall(groupAppDbUtil, imid, "GroupAppDBUtil");
        return groupAppDbUtil;
    }

    /**
     * Builds values for every stored column, including descriptions, the URL columns and
     * group_app_lm; updateUnreadCount writes this full set.
     */
    protected ContentValues toContentValues(GroupApp app) {
        ContentValues values = new ContentValues();
        values.put("agent_id", app.getAgent_id());
        values.put("ea_app_agentid", app.getApp_agent_id());
        values.put("group_id", app.getGid());
        values.put("name", app.getName());
        values.put("app_order", app.getGroup_app_order());
        values.put("logo", app.getLogo());
        values.put("ops", app.getOps());
        values.put("extension", app.getExtensionString());
        values.put("status", app.getStatus());
        values.put("robot_imid", app.getRobot_imid());
        values.put("descriptions", app.getDescription());
        values.put("group_app_lm", app.getGroup_app_lm());
        values.put("group_frame_url", app.getGroup_frame_url());
        values.put("group_frame_url_param", app.getGroup_frame_url_param());
        values.put("mgr_url", app.getMgr_url());
        values.put("mgr_url_param", app.getMgr_url_param());
        values.put("last_update", app.getLastUpdate());
        values.put("default_entry", app.getDefault_entry());
        values.put("last_read", app.getLastRead());
        values.put("unread_count", app.getUnreadCount());
        values.put("group_contact_last_read", app.getGroupContactLastRead());
        values.put("group_contact_unread_count", app.getGroupContactUnreadCount());
        values.put("domain", app.getDomain());
        return values;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must carry every column listed
     * in appColumns, because getColumnIndex gives -1 for a missing name. A null cursor yields
     * null.
     */
    public GroupApp cursorToApp(Cursor cursor) {

        GroupApp app = null;

        if (cursor != null) {
            app = new GroupApp();
            app.setAgent_id(cursor.getInt(cursor.getColumnIndex("agent_id")));
            app.setApp_agent_id(cursor.getInt(cursor.getColumnIndex("ea_app_agentid")));
            app.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            app.setName(cursor.getString(cursor.getColumnIndex("name")));
            app.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
            app.setGroup_app_order(cursor.getInt(cursor.getColumnIndex("app_order")));

            app.setDescription(cursor.getString(cursor.getColumnIndex("descriptions")));
            app.setGroup_frame_url(cursor.getString(cursor.getColumnIndex("group_frame_url")));
            app.setGroup_frame_url_param(cursor.getString(cursor.getColumnIndex("group_frame_url_param")));

            app.setMgr_url(cursor.getString(cursor.getColumnIndex("mgr_url")));
            app.setMgr_url_param(cursor.getString(cursor.getColumnIndex("mgr_url_param")));

            app.setGroup_app_lm(cursor.getLong(cursor.getColumnIndex("group_app_lm")));
            app.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            app.setOps(cursor.getInt(cursor.getColumnIndex("ops")));
            app.setExtensionString(cursor.getString(cursor.getColumnIndex("extension")));
            app.setRobot_imid(cursor.getLong(cursor.getColumnIndex("robot_imid")));

            app.setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")));
            app.setDefault_entry(cursor.getInt(cursor.getColumnIndex("default_entry")));
            app.setLastRead(cursor.getLong(cursor.getColumnIndex("last_read")));
            app.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread_count")));
            app.setGroupContactLastRead(cursor.getLong(cursor.getColumnIndex("group_contact_last_read")));
            app.setGroupContactUnreadCount(cursor.getInt(cursor.getColumnIndex("group_contact_unread_count")));
            app.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
        }

        return app;
    }

    /**
     * Same as toContentValues minus descriptions, group_app_lm and the frame and manager URL
     * columns with their parameters, so a replace through saveAppsForGroup writes no values for
     * those.
     */
    private ContentValues toReplaceValues(GroupApp app) {
        ContentValues values = new ContentValues();
        values.put("agent_id", app.getAgent_id());
        values.put("ea_app_agentid", app.getApp_agent_id());
        values.put("group_id", app.getGid());
        values.put("name", app.getName());
        values.put("app_order", app.getGroup_app_order());
        values.put("logo", app.getLogo());
        values.put("status", app.getStatus());
        values.put("ops", app.getOps());
        values.put("extension", app.getExtensionString());
        values.put("robot_imid", app.getRobot_imid());
        values.put("last_update", app.getLastUpdate());
        values.put("default_entry", app.getDefault_entry());
        values.put("last_read", app.getLastRead());
        values.put("unread_count", app.getUnreadCount());
        values.put("group_contact_last_read", app.getGroupContactLastRead());
        values.put("group_contact_unread_count", app.getGroupContactUnreadCount());
        values.put("domain", app.getDomain());
        return values;
    }

    public boolean saveApp(GroupApp app) {
        // A null app counts as success, and nothing is written.
        if (app == null) {
            return true;
        }
        // Strips brackets and double quotes, so a domain held as ["a.com","b.com"] becomes
        // a.com,b.com. The domain must not be null here.
        app.setDomain(app.getDomain().replace("[", "").replace("]", "").replace("\"", ""));
        // The in-memory cache is updated before the database write, so it holds the app whatever
        // replaceOne returns.
        GroupAppLogic.getInstance().cacheGroupApp(app);
        return replaceOne(app);
    }

    public boolean saveAppsForGroup(List<GroupApp> appList, long gid) {
        // A null or empty list returns true without touching the database.
        if (appList == null || appList.size() == 0) {
            return true;
        }

        SQLiteDatabase database = getHelper().getDatabase();
        // All rows commit together: any Exception or Error skips setTransactionSuccessful, so
        // endTransaction in finally rolls back every replace, and false is returned.
        database.beginTransaction();
        try {
            for (int i = 0; i < appList.size(); i++) {
                GroupApp app = appList.get(i);
                // Each app is bound to the given group, overwriting its own gid.
                app.setGid(gid);
                // Apps whose ops is 0 are set to status 1, the value listEnabledApps selects;
                // other apps keep their status.
                if (app.getOps() == 0) {
                    app.setStatus(1);
                }
                // Same bracket and quote stripping as saveApp, so the domain must not be null.
                app.setDomain(app.getDomain().replace("[", "").replace("]", "").replace("\"", ""));
                GroupAppLogic.getInstance().cacheGroupApp(app);
                // SQLite replace behaves as INSERT OR REPLACE, so a row that conflicts on a unique
                // key is swapped for this reduced value set.
                database.replace(getTable(), null, toReplaceValues(app));
            }
            database.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("GroupAppDBUtil", e.getMessage());
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    protected String[] getColumns() {
        return appColumns;
    }

    @Override
    protected String getTable() {
        return "group_app";
    }

    public GroupApp getAppByAgentAndGroup(int agentId, long gid) {

        StringBuilder condition = new StringBuilder();
        // Placeholders are bound from params in order, agentId then gid; no ordering is passed to
        // findOneOrdered.
        condition.append(" ")
                .append("agent_id")
                .append(" = ?")
                .append(" AND ")
                .append("group_id").append(" = ? ");

        String[] params = new String[]{String.valueOf(agentId), String.valueOf(gid)};
        return (GroupApp) findOneOrdered(condition.toString(), params, null);
    }

    public GroupApp getAppByAgentId(int agentId) {
        StringBuilder condition = new StringBuilder();
        condition.append(" ")
                .append("agent_id")
                .append(" = ?");
        String[] params = new String[]{String.valueOf(agentId)};
        return (GroupApp) findOneOrdered(condition.toString(), params, null);
    }

    /**
     * Matches on ea_app_agentid, which toContentValues fills from getApp_agent_id, not on
     * agent_id.
     */
    public GroupApp getAppByEaAgentAndGroup(long agentId, long gid) {
        StringBuilder condition = new StringBuilder();
        condition.append(" ")
                .append("ea_app_agentid")
                .append(" = ?")
                .append(" AND ")
                .append("group_id")
                .append(" = ? ");
        String[] params = new String[]{String.valueOf(agentId), String.valueOf(gid)};
        return (GroupApp) findOneOrdered(condition.toString(), params, null);
    }

    public GroupApp getAppByGroupAndRobot(long gid, long robotImid) {
        StringBuilder condition = new StringBuilder();
        condition.append(" ")
                .append("group_id")
                .append(" = ?")
                .append(" AND ")
                .append("robot_imid")
                .append(" = ? ");
        // Params follow the clause order: gid first, then robotImid.
        String[] params = new String[]{String.valueOf(gid), String.valueOf(robotImid)};
        return (GroupApp) findOneOrdered(condition.toString(), params, null);
    }

    public List<GroupApp> listAppsByGroup(long gid) {
        StringBuilder condition = new StringBuilder();
        condition.append("group_id")
                .append(" = ?");
        String[] params = new String[]{String.valueOf(gid)};

        // Results are sorted by app_order.
        return findListBy(condition.toString(), params, "app_order");
    }

    public boolean deleteByGroup(long gid) {
        boolean result = true;
        StringBuilder condition = new StringBuilder();
        condition.append("group_id").append(" = ? ");
        String[] params = new String[]{String.valueOf(gid)};

        // A gid of 0 is refused without any query and reported as failure.
        if (gid != 0) {
            try {
                SQLiteDatabase database = getHelper().getDatabase();
                int effected = database.delete(getTable(), condition.toString(), params);
                // Deleting nothing also counts as failure, so false means either that the group
                // had no rows or that an error was logged.
                if (effected <= 0) {
                    result = false;
                }
            } catch (Exception | Error e) {
                LogUtil.e("GroupAppDBUtil", e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public List<GroupApp> listEnabledApps() {
        StringBuilder condition = new StringBuilder();
        condition.append("status")
                .append(" = ? ");
        // Enabled means status 1, across all groups, sorted by app_order.
        String[] params = new String[]{"1"};
        return findListBy(condition.toString(), params, "app_order");
    }

    /**
     * The order here differs from toContentValues, which does not matter because cursorToApp looks
     * up each column by name.
     */
    private static final String[] appColumns = new String[]{
            "agent_id",
            "ea_app_agentid",
            "group_id",
            "name",
            "logo",
            "app_order",
            "ops",
            "extension",
            "status",
            "descriptions",
            "group_app_lm",
            "group_frame_url",
            "group_frame_url_param",
            "robot_imid",
            "mgr_url",
            "mgr_url_param",
            "last_update",
            "default_entry",
            "last_read",
            "unread_count",
            "group_contact_unread_count",
            "group_contact_last_read",
            "domain",
    };

    public boolean updateUnreadCount(GroupApp app) {
        // Uses the full value set, so every column of the matched row is rewritten from the bean,
        // not only the unread counters.
        ContentValues values = toContentValues(app);
        String[] params = new String[]{String.valueOf(app.getAgent_id()), String.valueOf(app.getGid())};
        LogUtil.d("GroupAppDBUtil", "updateUnreadCount: agent_id=? and group_id=?:" + Arrays.toString(params));
        // Rows are matched by the agent id and group id pair, the same pair getAppByAgentAndGroup
        // uses.
        return updateWhere(values, "agent_id=? and group_id=?",
                params);
    }
}
