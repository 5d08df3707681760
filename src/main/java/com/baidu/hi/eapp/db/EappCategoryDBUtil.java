/*
 * Persists app categories in the eapp_category table, keeping one instance per account id from
 * getInstance. Each category's agent id list is flattened into one text column by
 * StringUtil.joinLongs on write and rebuilt by StringUtil.splitToLongs on read. The lookup methods
 * build on BaseDao's findOneWhere and findList. updateAgentIds rewrites only the agent id column
 * of one row, inside a transaction.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.database.BaseDao;
import com.baidu.hi.eapp.entity.json.EappCategoryJsonEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class EappCategoryDBUtil extends BaseDao {

    private static final String[] columns = {
            "_id", "name", "_order", "agent_ids",
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return readEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((EappCategoryJsonEntity) object);
    }

    public EappCategoryDBUtil(final String imid) {
        super(imid);
    }

    /**
     * 单例模式， 获取EappCategoryDBUtil实例
     *
     * @return EappCategoryDBUtil实例
     */
    public static EappCategoryDBUtil getInstance() {
        EappCategoryDBUtil result = null;
        String imid = com.baidu.hi.common.AccountUtil.getInstance().getImidString();
        // Returns null without an account id. Otherwise it caches one instance per account under
        // the id plus "_EappCategoryDBUtil", rechecked inside the lock.
        if (imid != null && !imid.isEmpty()) {
            String cacheKey = imid + "_EappCategoryDBUtil";
            result = (EappCategoryDBUtil) utilsCache.get(cacheKey);
            if (result == null) {
                synchronized (EappCategoryDBUtil.class) {
                    result = (EappCategoryDBUtil) utilsCache.get(cacheKey);
                    if (result == null) {
                        result = new EappCategoryDBUtil(imid);
                        utilsCache.put(cacheKey, result);
                    }
                }
            }
        }
        reportCall(result, imid, "EappCategoryDBUtil");
        return result;
    }


    /**
     * 将EappCategoryJsonEntity转换
     */
    public ContentValues toContentValues(EappCategoryJsonEntity category) {
        ContentValues values = new ContentValues();
        values.put("_id", category.getClassId());
        values.put("name", category.getName());
        values.put("_order", category.getOrder());
        values.put("agent_ids", StringUtil.joinLongs(category.getAgentIds()));
        return values;
    }

    /**
     * 将 cursor 转成 EappCategoryJsonEntity
     */
    public EappCategoryJsonEntity readEntity(Cursor cursor) {
        // A null cursor gives a null entity. Otherwise the cursor must sit on a row that has all
        // four columns.
        if (cursor == null)
            return null;
        EappCategoryJsonEntity category = new EappCategoryJsonEntity();
        category.setClassId(cursor.getInt(cursor.getColumnIndex("_id")));
        category.setName(cursor.getString(cursor.getColumnIndex("name")));
        category.setOrder(cursor.getInt(cursor.getColumnIndex("_order")));
        String agentIds = cursor.getString(cursor.getColumnIndex("agent_ids"));
        category.setAgentIds(StringUtil.splitToLongs(agentIds));
        return category;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "eapp_category";
    }

    public EappCategoryJsonEntity findById(int categoryId) {
        // The int id is bound as a string argument; a missing row comes back as whatever
        // findOneWhere returns, which getNameById treats as null.
        return (EappCategoryJsonEntity) findOneWhere(" _id = ? ", new String[]{"" + categoryId});
    }

    public List<EappCategoryJsonEntity> listAll() {
        // Returns every category, sorted by the _order column.
        return findList("_order");
    }

    public String getNameById(int categoryId) {
        EappCategoryJsonEntity category = findById(categoryId);
        // A missing category yields an empty string, never null.
        return category == null ? "" : category.getName();
    }

    public int findClassIdByName(String categoryName) {
        // Stays -1 when no category has this name or when CorpLogic reports the current company is
        // not the official one. The stored class id is returned only when both checks pass.
        int classId = -1;
        EappCategoryJsonEntity categoryJsonEntity = (EappCategoryJsonEntity) findOneWhere(" name = ? ", new String[]{categoryName});
        if (categoryJsonEntity != null && CorpLogic.getInstance().isOfficialCorp()) {
            classId = categoryJsonEntity.getClassId();
        }
        return classId;
    }

    /**
     * 更新应用分组的应用id列表到本地数据库
     *
     * @param classId 分组id
     * @param ids     应用id列表
     */
    public void updateAgentIds(int classId, List<Long> ids) {
        LogUtil.I("EappCategoryDBUtil", "updateEappCategory:: agentIds->" + ids.toString());
        // An empty list returns before any write, so this method cannot clear a category's stored
        // agent ids.
        if (ids.size() == 0) {
            return;
        }
        SQLiteDatabase database = getHelper().getDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("_id", classId);
            values.put("agent_ids", StringUtil.joinLongs(ids));
            // Only the row whose _id equals classId is updated. Putting _id in values rewrites it
            // with the same number.
            database.update(getTable(), values,
                    "_id=?", new String[]{String.valueOf(classId)});
            database.setTransactionSuccessful();
            // Logged whenever update returns without throwing, even if no row had this id.
            LogUtil.I("EappCategoryDBUtil", "updateEappCategory:: 更新成功");
        } catch (Exception e) {
            // Exceptions are logged and not rethrown. Because setTransactionSuccessful was not
            // reached, endTransaction rolls the update back, and the caller gets no signal.
            LogUtil.E("EappCategoryDBUtil", "updateEappCategory:: Exception->" + e.getMessage());
        } finally {
            database.endTransaction();
        }
    }
}
