// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: what the stand-in database
// classes throw where android.database.sqlite throws its own SQLiteException.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
