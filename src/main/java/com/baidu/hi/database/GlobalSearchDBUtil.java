/*
 * Stores global-search history per account in the table "globalsearch" and refreshes each stored
 * row with current contact data when it is read back. saveSearch upserts a row: it fetches the
 * rows with the same keyword and type, lets GlobalSearchLogic.findMatchingEntity pick the one
 * whose extras match the new result, and then either updates that row's extras and time or inserts
 * a new row. getRecentSearches and getEappRecent drop repeated items and refresh display fields
 * through syncEntity. searchByKey matches each row again against live friend, topic, group,
 * public-account or eapp data through resolveEntity, and drops rows that no longer match. One
 * instance per imid is kept in utilsCache.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.db.EmployeeDbUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @description :接入全局搜存储层
 */
public class GlobalSearchDBUtil extends BaseDao {
    private final static String TAG = "GlobalSearchDBUtil";

    /**
     * Other code reads these by index: 0 id, 1 key, 2 match_type, 3 map, 4 search_time. Reordering
     * the array changes which column every method reads, writes, filters and sorts on.
     */
    private static final String[] COLUMNS = new String[] {
            "_id",
            "key",
            "match_type",
            "map",
            "search_time"
    };

    /**
     * _id is left out of the values, so inserts and id-based updates never write the id column.
     */
    protected ContentValues buildContentValues(SearchRecord searchRecord) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[1], searchRecord.getKey());
        cv.put(COLUMNS[3], searchRecord.getExtrasJson());
        cv.put(COLUMNS[4], searchRecord.getTimestamp());
        // The match_type column is filled from getSourceText. queryEappHistory and
        // deleteEappHistory filter match_type by "type_eapp", and resolveEntity and syncEntity
        // compare getSourceText against the same kind of type strings.
        cv.put(COLUMNS[2], searchRecord.getSourceText());
        return cv;
    }

    protected SearchRecord readEntity(Cursor rc) {
        long id = rc.getLong(rc.getColumnIndex(COLUMNS[0]));
        String key = rc.getString(rc.getColumnIndex(COLUMNS[1]));
        String matchType = rc.getString(rc.getColumnIndex(COLUMNS[2]));
        String extras = rc.getString(rc.getColumnIndex(COLUMNS[3]));
        // A null map column is passed to the SearchRecord constructor as an empty string.
        if (extras == null) {
            extras = "";
        }
        long timestamp = rc.getLong(rc.getColumnIndex(COLUMNS[4]));
        SearchRecord searchRecord = null;
        // If the constructor throws, the error is logged and null is returned for this row instead
        // of a record.
        try {
            searchRecord = new SearchRecord(id, key, matchType, extras, timestamp);
        } catch (Exception e) {
            LogUtil.e(TAG, "create", e);
        }
        return searchRecord;
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readEntity(cursor);
    }

    @Override
    protected ContentValues toValues(Object entity) {
        return buildContentValues((SearchRecord) entity);
    }

    /**
     * @see BaseDao#getColumns()
     */
    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    private GlobalSearchDBUtil(String imid) {
        super(imid);
    }

    /**
     * 提供GlobalSearchDBUtil实例
     *
     * @return GlobalSearchDBUtil实例
     */
    public static GlobalSearchDBUtil getInstance() {
        // Returns null when no account imid is available. reportCall still runs in that case, so
        // callers must check the result for null.
        String imid = AccountUtil.getInstance().getImidString();
        GlobalSearchDBUtil instance = null;
        if (imid != null && !imid.isEmpty()) {
            String key = imid + "_GlobalSearchDBUtil";
            instance = (GlobalSearchDBUtil) utilsCache.get(key);
            if (instance == null) {
                synchronized (GlobalSearchDBUtil.class) {
                    // A second lookup inside the lock keeps two threads that both missed the first
                    // check from each creating and caching an instance.
                    instance = (GlobalSearchDBUtil) utilsCache.get(key);//安全双锁
                    if (instance == null) {
                        instance = new GlobalSearchDBUtil(imid);
                        utilsCache.put(key, instance);
                    }
                }
            }
        }
        reportCall(instance, imid, TAG);
        return instance;
    }


    /**
     * @see BaseDao#getTable()
     */
    @Override
    protected String getTable() {
        return "globalsearch";
    }

    /**
     * insert or update search history
     *
     * @param result search result value and extra info
     * @return Id
     */
    public long saveSearch(@NonNull HashMap<String, String> result) {

        // The keyword and match type come from the "match_keywords" and "match_TYPE" entries of
        // the result map. If either is empty, nothing is stored and -1 is returned.
        String keyword = GlobalSearchLogic.getValueOrEmpty(result, "match_keywords");
        String matchType = GlobalSearchLogic.getValueOrEmpty(result, "match_TYPE");

        if (StringUtils.isEmpty(keyword)
                || StringUtils.isEmpty(matchType)) {
            LogUtil.e("global search develop", "insertOrUpdate hey:" + keyword + ", matchType:" + matchType);
            return -1;
        }

        long tm = System.currentTimeMillis();
        // Rows with the same keyword and type, newest first. Among them, findMatchingEntity picks
        // the row that describes the same item as result, if any.
        List<SearchRecord> tmpList = queryByKeyAndType(keyword, matchType);
        SearchRecord entity = GlobalSearchLogic.findMatchingEntity(tmpList, result);
        if (entity == null) {
            // A new row is built with id 0 and the full result map as its extras. insertValue
            // reports failure as -1, which is passed through to the caller.
            SearchRecord search = new SearchRecord(0, keyword, matchType, result, tm);
            long tid = insertValue(search);
            if (tid == -1) {
                LogUtil.e("global search develop", "insertOrUpdate failed line -1");
            }
            return tid;
        }

        // The existing row gets the new extras and the current time, so it moves to the front of
        // the search_time descending order used by queryRecent.
        entity.setExtras(result);
        entity.setTimestamp(tm);
        if (updateById(entity, entity.getId())) {
            return entity.getId();
        }

        // A failed update returns -1, the same value as rejected input.
        return -1;
    }

    public void clear() {
        deleteAll();
    }

    private List<SearchRecord> queryRecent(int limit) {
        // Newest first. The limit is passed to findListBy as a string.
        String sort = COLUMNS[4] + " desc";
        String l = String.valueOf(limit);
        return findListBy(null, null, sort, l);
    }

    public List<SearchRecord> queryEappHistory() {
        // Every eapp row, newest first, with no limit. getEappRecent relies on the newest-first
        // order.
        return findListBy(COLUMNS[2] + "=?", new String[]{"type_eapp"}, COLUMNS[4] + " desc");
    }

    public List<SearchRecord> getRecentSearches() {
        List<SearchRecord> result = new ArrayList<>();

        // Only the newest 30 rows are considered. From these, at most 8 distinct items are
        // returned.
        List<SearchRecord> entities = queryRecent(30);
        if (entities.size() == 0) {
            return result;
        }

        int rest = 8;
        for (int i = 0; i < entities.size(); i++) {
            SearchRecord info = entities.get(i);

            // A row is skipped when its extras match a record already kept. For example, if the
            // newest three rows all point at the same friend, only the newest one is returned.
            SearchRecord existEntity = GlobalSearchLogic.findMatchingEntity(result, info.getExtras());
            if (existEntity == null) {
                // Display fields in the row's extras are refreshed in place before the row is
                // kept.
                syncEntity(info);
                result.add(info);
                rest--;
            }

            // rest counts the free slots. The loop stops right after the eighth distinct row is
            // added, even if more rows remain.
            if (rest <= 0) {
                break;
            }
        }

        return result;

    }

    public List<SearchRecord> getEappRecent() {
        List<SearchRecord> result = new ArrayList<>();
        // Same dedup and 8-item cap as getRecentSearches, but drawn from all eapp rows instead of
        // only the newest 30.
        List<SearchRecord> entities = queryEappHistory();
        if (entities.size() == 0) {
            return result;
        }

        int rest = 8;
        for (int i = 0; i < entities.size(); i++) {
            SearchRecord info = entities.get(i);

            SearchRecord existEntity = GlobalSearchLogic.findMatchingEntity(result, info.getExtras());
            if (existEntity == null) {
                syncEntity(info);
                result.add(info);
                rest--;
            }

            if (rest <= 0) {
                break;
            }
        }

        return result;

    }

    /**
     * Runs the stored keyword against the current object behind the row. On a match, the row's
     * extras are replaced with the fresh match fields and true is returned. False means the object
     * is gone, the keyword no longer matches, or the type has no branch here. Meeting rows are
     * always kept, unchanged.
     */
    private boolean resolveEntity(SearchRecord entity) {
        String keyword = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "match_keywords");

        if ("type_friends".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            Friend friend = ContactManager.getInstance().getFriend(Long.parseLong(id));
            if (friend != null) {
                ContactLogic.SearchSortEntity match = ContactLogic.matchFriend(friend, keyword, 0);
                if (match != null) {
                    entity.setExtras(match.fields);
                    return true;
                }
            }
        } else if ("type_topics".equals(entity.getSourceText())
                || "type_search_topics".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            Topic topic = (Topic) TopicDbUtil.getInstance().get(Long.parseLong(id));
            if (topic != null) {
                int[] pinyin = new int[1];
                pinyin[0] = 0;
                ContactLogic.SearchSortEntity match = ContactLogic.matchTopic(topic, keyword, pinyin, null, -1);
                if (match != null) {
                    entity.setExtras(match.fields);
                    return true;
                }
            }
        } else if ("type_groups".equals(entity.getSourceText())
                || "type_search_groups".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            Group group = (Group) GroupDBUtil.getInstance().get(Long.parseLong(id));
            if (group != null) {
                ContactLogic.SearchSortEntity match = ContactLogic.matchGroup(group, keyword, 0);
                if (match != null) {
                    entity.setExtras(match.fields);
                    return true;
                }
            }
        } else if ("type_public".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            PublicAccount pa = (PublicAccount) PublicAccountDBUtil.getInstance().get(Long.parseLong(id));
            if (pa != null) {
                ContactLogic.SearchSortEntity match = ContactLogic.matchPublic(pa, keyword, 0);
                if (match != null) {
                    entity.setExtras(match.fields);
                    return true;
                }
            }
        } else if ("type_eapp".equals(entity.getSourceText())) {
            // Eapp rows store their id under "id", not "_id" as the other types do.
            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "id");
            EappEntity eapp = (EappEntity) EappDBUtil.getInstance().get(Long.parseLong(id));
            if (eapp != null) {
                // matchEappName returns null when the keyword does not match the eapp name.
                // Otherwise its result is used to build the new extras.
                byte[] nameMatchState = EappLogic.matchEappName(keyword, eapp);
                if (nameMatchState != null) {
                    entity.setExtras(EappLogic.buildSearchItem(eapp, keyword, nameMatchState));
                    return true;
                }
            }
        } else if ("type_meetings".equals(entity.getSourceText())) {
            return true;
        }

        return false;
    }

    /**
     * Unlike resolveEntity, this does no matching. It only overwrites display fields in the extras
     * map in place. It covers staff rows but not eapp, search_topics or search_groups rows. When
     * the object is not found, the stored extras stay as they were.
     */
    private void syncEntity(SearchRecord entity) {
        if ("type_friends".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            Friend friend = ContactManager.getInstance().getFriend(Long.parseLong(id));
            if (friend != null) {
                ContactLogic.fillFriendFields(entity.getExtras(), friend);
            } else {
                LogUtil.e("global search develop", "friend type recode sync error, not found");
            }
        } else if ("type_staffs".equals(entity.getSourceText())) {

            String uid = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "uid");
            EmployeeEntity emp = EmployeeDbUtil.getInstance().getEmployeeById(Long.parseLong(uid));

            if (emp != null) {
                entity.getExtras().put("name", emp.getName());
            }
        } else if ("type_topics".equals(entity.getSourceText())) {
            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            String matchField = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "match_fields");
            Topic topic = (Topic) TopicDbUtil.getInstance().get(Long.parseLong(id));
            if (topic != null) {
                // When the stored match field is "name", the topic's custom name is shown.
                // Otherwise its plain name is shown.
                if ("name".equals(matchField)) {
                    entity.getExtras().put("name", topic.customName);
                } else {
                    entity.getExtras().put("name", topic.name);
                }
                entity.getExtras().put("head", topic.head);
            } else {
                LogUtil.e("global search develop", "Topic type recode sync error, not found");
            }
        } else if ("type_groups".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            Group group = (Group) GroupDBUtil.getInstance().get(Long.parseLong(id));
            if (group != null) {
                ContactLogic.fillGroupFields(entity.getExtras(), group);
            }
        } else if ("type_public".equals(entity.getSourceText())) {

            String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
            PublicAccount pa = (PublicAccount) PublicAccountDBUtil.getInstance().get(Long.parseLong(id));
            if (pa != null) {
                ContactLogic.fillPublicFields(entity.getExtras(), pa);
            }
        }
    }

    private List<SearchRecord> queryByKey(String key, int limit) {
        String sort = COLUMNS[4] + " desc";
        String l = String.valueOf(limit);
        // Exact keyword match only, newest first, at most limit rows.
        return findListBy(COLUMNS[1] + "=?", new String[]{key}, sort, l);
    }

    /**
     * Fetches up to limit rows for the keyword, then drops the rows resolveEntity rejects. The
     * result can therefore be shorter than limit, or empty.
     */
    public List<SearchRecord> searchByKey(String key, int limit) {
        List<SearchRecord> result = queryByKey(key, limit);

        Iterator<SearchRecord> it = result.iterator();
        while (it.hasNext()) {
            if (!resolveEntity(it.next())) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                it.remove();
            }
        }
        return result;
    }

    private List<SearchRecord> queryByKeyAndType(String key, String matchType) {
        String sort = COLUMNS[4] + " desc";
        return findListBy(COLUMNS[1] + "=? and " + COLUMNS[2] + "=?", new String[]{key, matchType}, sort);
    }

    /**
     * capacity is the number of rows deleted, not the number kept. The sub-select orders by
     * search_time ascending, so capacity 10 removes the 10 oldest rows.
     */
    public void deleteOldest(int capacity) {
        try {
            getDatabase().beginTransaction();

            final String TABLE_NAME = getTable();
            final String sql = "delete from " + TABLE_NAME + " where " + COLUMNS[0] + " in (select " + COLUMNS[0] + " from " + TABLE_NAME
                    + " order by " + COLUMNS[4] + " limit " + capacity + ")";
            getDatabase().execSQL(sql);

            getDatabase().setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally. If execSQL throws, setTransactionSuccessful is
            // skipped and the delete is rolled back.
            getDatabase().endTransaction();
        }
    }

    public void deleteEappHistory() {
        // Removes every eapp row. Other search types are not touched.
        deleteWhere(COLUMNS[2] + "=?", new String[]{"type_eapp"});
    }
}
