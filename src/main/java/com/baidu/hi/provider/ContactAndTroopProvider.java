/*
 * Serves read-only cursors over two fixed URIs, contact and troop, matched through a static
 * UriMatcher to FriendsDBUtil and GroupDBUtil. Each query looks up its util again, so a cursor
 * comes from whatever instance getInstance returns at that moment. insert, delete and update all
 * throw.
 */
package com.baidu.hi.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;

/**
 * Read access to the current account's contacts (friends table) and groups ("troops", hi_group
 * table), for list screens that load through a query handler.
 */
public class ContactAndTroopProvider extends ContentProvider {

    public static final String AUTHORITY = "com.baidu.hi.provider.ContactAndTroopProvider";

    public static final Uri CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/contact");

    public static final Uri TROOP_URI = Uri.parse("content://" + AUTHORITY + "/troop");

    private static final int CONTACT = 1;

    private static final int TROOP = 2;

    /**
     * NO_MATCH is what match returns for any other uri; query turns that into an exception and
     * getType into null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contact", CONTACT);
        MATCHER.addURI(AUTHORITY, "troop", TROOP);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here, because the database utils are fetched on each query rather than
        // held.
        return true;
    }

    /**
     * Rows of the account's table for the uri; null when no account is signed in.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection is not passed on, so the util decides the columns; selection, its arguments
        // and the sort order go through unchanged.
        switch (MATCHER.match(uri)) {
            case CONTACT: {
                FriendsDBUtil util = FriendsDBUtil.getInstance();
                // A null util gives a null cursor rather than an exception, so a caller has to
                // handle null.
                return util == null ? null : util.queryCursor(selection, selectionArgs, sortOrder);
            }
            case TROOP: {
                GroupDBUtil util = GroupDBUtil.getInstance();
                return util == null ? null : util.queryCursor(selection, selectionArgs, sortOrder);
            }
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACT:
                // Both are dir types: each uri stands for a list of rows, not a single row.
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".contact";
            case TROOP:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".troop";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No write goes through this provider; each of the three write methods throws.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
