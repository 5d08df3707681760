// Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor type that the stand-in
// net.sqlcipher.database.SQLiteDatabase hands out; it is an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
