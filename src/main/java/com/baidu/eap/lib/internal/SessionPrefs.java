/*
 * Copies a Session's account, loginToken, eapToken and uid to and from SharedPreferences under
 * fixed keys; accToken is not written, so a reloaded Session always has a null accToken.
 */
package com.baidu.eap.lib.internal;

import android.content.SharedPreferences;

import com.baidu.eap.lib.models.Session;

public class SessionPrefs {
	public static void saveSession(SharedPreferences preferences, Session session) {
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("account", session.getAccount());
		editor.putString("loginToken", session.getLoginToken());
		editor.putString("eapToken", session.getEapToken());
		editor.putLong("uid", session.getUid());

		editor.apply();
	}

	public static Session loadSession(SharedPreferences preferences) {
		Session session = new Session();
		session.setAccount(preferences.getString("account", null));
		session.setLoginToken(preferences.getString("loginToken", null));
		session.setEapToken(preferences.getString("eapToken", null));
		// Missing keys read back as null strings and uid -1, which fails Session.isAvailable, so
		// an empty file never yields a usable session.
		session.setUid(preferences.getLong("uid", -1));
		return session;
	}
}
