/*
 * Converts a login Ticket to a Bundle and back, flattening its newSession into top-level keys next
 * to username, password and success; loginType, the verify-code fields and the other Ticket flags
 * are not carried.
 */
package com.baidu.eap.lib.internal;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;

public class TicketBundles {
	public static Ticket ticketFromBundle(Bundle b) {
		Ticket ticket = new Ticket();
		ticket.username = b.getString("username");
		ticket.password = b.getString("password");

		// A missing "success" key keeps the default false of a new Ticket.
		ticket.success = b.getBoolean("success", ticket.success);
		// A Session is always created, even when the Bundle holds no session keys; its strings are
		// then null and uid is 0 from getLong's default, so isAvailable fails on the null tokens.
		ticket.newSession = new Session();
		ticket.newSession.setAccount(b.getString("account"));
		ticket.newSession.setLoginToken(b.getString("loginToken"));
		ticket.newSession.setEapToken(b.getString("eapToken"));
		ticket.newSession.setAccToken(b.getString("accToken"));
		ticket.newSession.setUid(b.getLong("uid"));
		return ticket;
	}

	public static Bundle ticketToBundle(Ticket ticket) {
		Bundle b = new Bundle();
		b.putString("username", ticket.username);
		b.putString("password", ticket.password);
		b.putBoolean("success", ticket.success);
		// Without a newSession, only the three ticket keys are written.
		if (ticket.newSession != null) {
			b.putString("account", ticket.newSession.getAccount());
			b.putString("loginToken", ticket.newSession.getLoginToken());
			b.putString("eapToken", ticket.newSession.getEapToken());
			b.putString("accToken", ticket.newSession.getAccToken());
			b.putLong("uid", ticket.newSession.getUid());
		}
		// Extras of a new Intent, when present, are merged last and replace keys of the same name.
		Bundle extras = new Intent().getExtras();
		if (extras != null) {
			b.putAll(extras);
		}
		return b;
	}
}
