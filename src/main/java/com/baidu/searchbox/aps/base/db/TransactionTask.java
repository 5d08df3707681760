/*
 * Base class for one unit of database work. Subclasses put their statements in doInTransaction,
 * and runInTransaction wraps them in a transaction and records whether it was committed.
 */
package com.baidu.searchbox.aps.base.db;

import android.database.sqlite.SQLiteDatabase;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;

public abstract class TransactionTask {

    private boolean succeeded = false;

    protected abstract boolean doInTransaction(SQLiteDatabase db);

    protected boolean isSuccessful() {
        return succeeded;
    }

    // Runs doInTransaction inside a transaction and commits only when it returns true.
    public void runInTransaction(SQLiteDatabase db) {
        // Reset first, so a reused task reports only the result of its latest run.
        succeeded = false;
        try {
            db.beginTransaction();
            if (doInTransaction(db)) {
                db.setTransactionSuccessful();
                succeeded = true;
            }
        } catch (Exception e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            try {
                // Rolls back unless setTransactionSuccessful was called, so a false return or an
                // exception discards every write.
                db.endTransaction();
            } catch (Exception e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

}
