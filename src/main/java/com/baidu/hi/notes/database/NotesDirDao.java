/*
 * Maps NotesDirEntity to and from rows of the noteDir table through the same four BaseDao
 * overrides as NoteDetailsDao. Unlike the note table, a directory row has no _id column; dirId is
 * written and read as a long, and the entity's directory name is stored in the column name.
 */
package com.baidu.hi.notes.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.database.BaseDao;
import com.baidu.hi.notes.bean.NotesDirEntity;

public class NotesDirDao extends BaseDao {

    /**
     * No _id column here, so a row can be told apart only by its dirId.
     */
    private static final String[] columns = new String[] {
        "dirId", "dirType", "name", "num", "createTime", "updateTime", "deleted", "synced"
    };

    @Override
    protected Object fromCursor(Cursor cursor) {
        return toEntity(cursor);
    }

    @Override
    protected ContentValues toValues(Object data) {
        return toValues((NotesDirEntity) data);
    }

    public static NotesDirDao getInstance() {
    	return null;
    }

    protected ContentValues toValues(NotesDirEntity data) {
        ContentValues values = new ContentValues();

        values.put("dirId", data.getDirId());
        values.put("dirType", data.getDirType());
        values.put("name", data.getDirName());
        values.put("num", data.getNum());
        values.put("createTime", data.getCreateTime());
        values.put("updateTime", data.getUpdateTime());
        // Written as booleans and read back by toEntity as the stored int compared with 1.
        values.put("deleted", data.isDelete());
        values.put("synced", data.isSync());

        return values;
    }

    /**
     * Unlike NoteDetailsDao.toEntity there is no null check: the cursor must be non-null, on a
     * row, and include every column in the list.
     */
    protected NotesDirEntity toEntity(Cursor cursor) {
        NotesDirEntity data = new NotesDirEntity();

        int index = cursor.getColumnIndex("dirId");
        data.setDirId(cursor.getLong(index));

        index = cursor.getColumnIndex("dirType");
        data.setDirType(cursor.getInt(index));

        // The entity's dirName lives in the column called name.
        index = cursor.getColumnIndex("name");
        data.setDirName(cursor.getString(index));

        index = cursor.getColumnIndex("num");
        data.setNum(cursor.getInt(index));

        index = cursor.getColumnIndex("createTime");
        data.setCreateTime(cursor.getLong(index));

        index = cursor.getColumnIndex("updateTime");
        data.setUpdateTime(cursor.getLong(index));

        index = cursor.getColumnIndex("deleted");
        data.setDelete(cursor.getInt(index) == 1);

        index = cursor.getColumnIndex("synced");
        data.setSync(cursor.getInt(index) == 1);

        return data;
    }

	@Override
	protected String[] getColumns() {
		return columns;
	}

	@Override
	protected String getTable() {
		// Table name that the columns list and both mappings apply to.
		return "noteDir";
	}

}
