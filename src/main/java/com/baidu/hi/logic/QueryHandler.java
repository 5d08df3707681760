/*
 * Subclass of Android's AsyncQueryHandler whose query, insert, update and delete completion
 * callbacks only forward to the base class, so completions behave as in AsyncQueryHandler. The
 * constructor is protected, so instances come from subclasses or from this package.
 */
package com.baidu.hi.logic;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class QueryHandler extends AsyncQueryHandler{

	protected QueryHandler(ContentResolver cr) {
		super(cr);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
	}
	
	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		super.onInsertComplete(token, cookie, uri);
	}
	
	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		super.onUpdateComplete(token, cookie, result);
	}
	
	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		super.onDeleteComplete(token, cookie, result);
	}
	
}
