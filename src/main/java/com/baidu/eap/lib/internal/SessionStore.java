/*
 * Keeps the current Session in memory, backed by a private preferences file named per app id.
 * getSession loads the file lazily and adopts its contents only when they pass isAvailable, while
 * setSession writes through to the file or clears it. Every public method is synchronized on the
 * store, so the cache and the file change together.
 */
package com.baidu.eap.lib.internal;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.models.Session;

public class SessionStore extends ContextWrapper {

	private final EapConfig appContext;
	/**
	 * Null until loaded or set; once it is non-null, getSession no longer reads the file.
	 */
	private Session session;

	public SessionStore(EapConfig context) {
		super(context.getContext());
		appContext = context;
	}

	private synchronized SharedPreferences getSharedPreferences() {
		return getSharedPreferences(".hi.session." + appContext.getAppId(), MODE_PRIVATE);
	}

	public synchronized void setSession(@Nullable Session session) {
		this.session = session;
		if (session != null) {
			SessionPrefs.saveSession(getSharedPreferences(), session);
		} else {
			// Clearing removes every key, so the next load sees uid -1 and rejects the stored
			// session.
			getSharedPreferences().edit().clear().apply();
		}
	}

	@Nullable
	public synchronized Session getSession() {
		if (session == null) {
			Session oldSession = SessionPrefs.loadSession(getSharedPreferences());
			if (oldSession != null && oldSession.isAvailable()) {
				// An incomplete stored session is not cached, so each later call reads the file
				// again.
				session = oldSession;
			}
		}

		return session;
	}

	public synchronized boolean isLoggedIn() {
		Session s = getSession();
		// Checks isAvailable again because a session passed to setSession is cached without that
		// check.
		return s != null && s.isAvailable();
	}

	public synchronized void logout() {
		getSession();
		setSession(null);
	}
}
