/*
 * Maps rows of the "keyvalue" table to KeyValueEntity objects and back for the signed-in account.
 * getInstance keeps one DAO per account id in the shared utilsCache. BaseDao builds its queries
 * from getTable and getColumns and converts each row through fromCursor and toValues.
 * findByKeyAndType fetches the single row that matches both key and type.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.KeyValueEntity;

/**
 * 关于键值存储数据库的操作
 */
public class KeyValueDBUtil extends BaseDao {
	
	@Override
	public Object fromCursor(Cursor cursor) {
		return readKeyValue(cursor);
	}

	@Override
	public ContentValues toValues(Object obj) {
		return toContentValues((KeyValueEntity)obj);
	}
	
    private KeyValueDBUtil(String imid){
    	super(imid);
    }

    /**
     * The first cache read runs without the lock so cached lookups stay cheap, and the second read
     * inside the lock stops two threads from both creating a DAO for one key. For an id of "42"
     * the cache key is "42_keyvalue". A null or empty id leaves instance null, which is still
     * passed to reportCall and then returned, so callers must check for null.
     */
    public static KeyValueDBUtil getInstance() {
        KeyValueDBUtil instance = null;
        final String imid = AccountUtil.getInstance().getImidString();
        String keyImid = "";
        if (null != imid && !imid.isEmpty()) {
            keyImid = imid + "_keyvalue";
            instance = (KeyValueDBUtil) utilsCache.get(keyImid);

            if (null == instance) {
                synchronized (KeyValueDBUtil.class) {
                    instance = (KeyValueDBUtil) utilsCache.get(keyImid);

                    if (null == instance) {
                        instance = new KeyValueDBUtil(imid);
                        utilsCache.put(keyImid, instance);
                    }
                }
            }
        }

        reportCall(instance, imid, "keyvalue");
        return instance;
    }
    
    public ContentValues toContentValues(KeyValueEntity entity){
		ContentValues values = new ContentValues();
		values.put("key", entity.key);
        values.put("type", entity.type);
		values.put("content", entity.content);
		return values;
	}
    
	public KeyValueEntity readKeyValue(Cursor cursor){
		
		KeyValueEntity obj = new KeyValueEntity();
		// Columns are looked up by name, so the cursor has to carry key, type and content, the
		// three names listed in COLUMNS.
		obj.key = cursor.getString(cursor.getColumnIndex("key"));
        obj.type = cursor.getString(cursor.getColumnIndex("type"));
		obj.content = cursor.getString(cursor.getColumnIndex("content"));
		
		return obj;
	}
	
	private static final String[] COLUMNS = new String[]{
		"key","type","content"
	};
	
    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
	protected String getTable() {
		return "keyvalue";
	}
    
    /**
     * 检索指定key和type的对象
     * @param key 字符串
     * @param type 类型
     * @return KeyValueEntity 对象
     */
    public KeyValueEntity findByKeyAndType(String key,String type) {
        return (KeyValueEntity) findOneWhere("key= ? and type= ? ", new String[]{key,type});
    }
}
