// Stand-in for SQLCipher's net.sqlcipher.SQLException (the encrypted-SQLite library for Android),
// whose native library does not load on the JVM. Thrown by the stand-in database classes where
// android.database.sqlite reports an error.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
