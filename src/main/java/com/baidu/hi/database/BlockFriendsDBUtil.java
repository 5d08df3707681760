/*
 * Maps the block_friends table, whose rows hold only an im_id, to and from boxed Long values for
 * BaseDao. It hands out one instance per logged-in account from the shared utilsCache.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;

/**
 * table block_friends dao util
 */
public class BlockFriendsDBUtil extends BaseDao {
    /**
     * The table's only listed column; there is no _id here, so a row is identified by its im_id
     * alone.
     */
    private static final String[] COLUMNS = {
        "im_id"
    };
    private final String TABLE_NAME = "block_friends";

    @Override
    public Object fromCursor(Cursor cursor) {
        return readImId(cursor);
    }

    // 给屏蔽好友key value直接存入1个字段，所以用long包装类
    @Override
    protected ContentValues toValues(Object object) {
        // The object passed in must be a Long; any other type fails the cast with a
        // ClassCastException.
        return toContentValues((Long) object);
    }

    private BlockFriendsDBUtil(String imidStirng) {
        super(imidStirng);
    }

    /**
     * Returns null when the account's imid string is null or empty. Otherwise it returns the
     * instance cached under a key such as "123_BlockFriendsDBUtil", created once under the class
     * lock after a second cache check. reportCall runs in both cases.
     */
    public static BlockFriendsDBUtil getInstance(){
        BlockFriendsDBUtil blockFriendsDBUtil = null;
        String imidStirng = AccountUtil.getInstance().getImidString();
        if(imidStirng != null && !imidStirng.isEmpty() ) {
            String className = BlockFriendsDBUtil.class.getSimpleName();
            String key = imidStirng + '_' + className;
            blockFriendsDBUtil = (BlockFriendsDBUtil) utilsCache.get(key);
            if (blockFriendsDBUtil == null) {
                synchronized (BlockFriendsDBUtil.class) {
                    blockFriendsDBUtil = (BlockFriendsDBUtil) utilsCache.get(key);
                    if (blockFriendsDBUtil == null) {
                        blockFriendsDBUtil = new BlockFriendsDBUtil(imidStirng);
                        utilsCache.put(key, blockFriendsDBUtil);
                    }
                }
            }
        }
        reportCall(blockFriendsDBUtil, imidStirng, BlockFriendsDBUtil.class.getSimpleName());
        return blockFriendsDBUtil;
    }


    protected ContentValues toContentValues(Long imId) {
        ContentValues content = new ContentValues();
        content.put("im_id", imId);
        return content;
    }

    public Long readImId(Cursor cursor) {
        return getLong(cursor, "im_id");
    }


    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }


    @Override
    protected String getTable() {
        return TABLE_NAME;
    }
}
