/*
 * Keeps the account's team list in the team table, one row per team id. toValues and parseTeam map
 * TeamInfo to columns, with online_count holding memberCount and alpha_numeric holding adminCount,
 * so listAll sorts by adminCount and then display name. replaceAllTeams swaps in a new list inside
 * one transaction, and findById and update work on single rows by id.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 群列表
 */
public class TeamDBUtil extends BaseDao {

    private static final String[] columns = new String[]{
            "_id", "team_name", "total_count", "online_count", "display_name", "alpha_numeric"
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return parseTeam(cursor);
    }

    /** Writes the team back to its own row (keyed by team id). */
    public boolean update(TeamInfo team) {
        return update(team, team.teamId);
    }

    @Override
    protected ContentValues toValues(Object object) {
        return toValues((TeamInfo) object);
    }

    private TeamDBUtil(String imid) {
        super(imid);
    }

    /**
     * 群列的列表
     *
     * @return 群表对象
     */
    public static TeamDBUtil getInstance() {
        // Per-account instance, created once under the class lock; null without an account id.
        TeamDBUtil dao = null;
        final String imid = AccountUtil.getInstance().getImidString();
        if (imid != null && !imid.isEmpty()) {
            final String key = imid + "_TeamDBUtil";
            dao = (TeamDBUtil) utilsCache.get(key);
            if (dao == null) {
                synchronized (TeamDBUtil.class) {
                    dao = (TeamDBUtil) utilsCache.get(key);
                    if (dao == null) {
                        dao = new TeamDBUtil(imid);
                        utilsCache.put(key, dao);
                    }
                }
            }
        }
        reportCall(dao, imid, "TeamDBUtil");
        return dao;
    }

    protected ContentValues toValues(TeamInfo teamInfo) {
        ContentValues values = new ContentValues();
        values.put("_id", teamInfo.teamId);
        values.put("team_name", teamInfo.teamName);
        values.put("total_count", teamInfo.totalCount);

        values.put("online_count", teamInfo.memberCount);
        values.put("display_name", teamInfo.displayName);

        values.put("alpha_numeric", teamInfo.adminCount);

        return values;
    }

    /**
     * Team id 0 always gets the localized default team name instead of whatever team_name holds.
     */
    public TeamInfo parseTeam(Cursor cursor) {
        TeamInfo teamInfo = new TeamInfo();
        teamInfo.teamId = cursor.getLong(cursor.getColumnIndex("_id"));
        if (teamInfo.teamId == 0) {
            teamInfo.teamName = HiApplication.context.getResources().getString(R.string.default_team_name);
        } else {
            teamInfo.teamName = cursor.getString(cursor.getColumnIndex("team_name"));
        }
        teamInfo.totalCount = cursor.getInt(cursor.getColumnIndex("total_count"));
        teamInfo.memberCount = cursor.getInt(cursor.getColumnIndex("online_count"));
        teamInfo.displayName = cursor.getString(cursor.getColumnIndex("display_name"));

        teamInfo.adminCount = cursor.getInt(cursor.getColumnIndex("alpha_numeric"));
        return teamInfo;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "team";
    }

    /**
     * First row with this id; no ordering is passed.
     */
    public TeamInfo findById(long teamId) {
        return (TeamInfo) findOneOrdered("_id=?", new String[]{
                String.valueOf(teamId)
        }, null);
    }

    /**
     * The deletes remove rows with id above 99, id 0 and rows whose total_count is 0, so only ids
     * 1 to 99 with a nonzero count survive. For example, stored ids 5 (count 3), 150 and 0 leave
     * only 5. The new teams are then inserted one by one.
     */
    public boolean replaceAllTeams(List<TeamInfo> allTeams) {
        boolean result = false;
        SQLiteDatabase database = getHelper().getDatabase();
        database.beginTransaction();
        try {
            database.delete(getTable(), "_id>?", new String[] { "99" });
            database.delete(getTable(), "_id=?", new String[] { "0" });
            database.delete(getTable(), "total_count=0", null);
            for (TeamInfo teamInfo : allTeams) {
                // A failing insert logs the whole list and is skipped; the loop goes on, and the
                // transaction is still committed with the rows that did go in.
                try{
                    database.insert(
                            getTable(),
                            null,
                            toValues(teamInfo)
                    );
                } catch (Exception|Error e) {
                    for (TeamInfo info : allTeams) {
                        LogUtil.i("TeamDBUtil", info.toString());
                    }
                    e.printStackTrace();
                }
            }
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception|Error ex) {
            if (allTeams != null) {
                for (TeamInfo info : allTeams) {
                    LogUtil.i("TeamDBUtil", info.toString());
                }
            }
            ex.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, so the deletes and
            // inserts are applied or rolled back together.
            database.endTransaction();
        }
        return result;
    }

    public List<TeamInfo> listAll() {
        return findListBy((String) null, (String[]) null, "alpha_numeric, display_name");
    }

    /**
     * Same list and order as listAll.
     */
    public List<TeamInfo> getTeamList() {
        return listAll();
    }
}
