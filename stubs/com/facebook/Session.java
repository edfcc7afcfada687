/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt). It never opens by
 * itself, so it has no access token.
 */
package com.facebook;

import android.content.Context;

public class Session {

	private static Session sActiveSession;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public boolean isOpened() {
		return false;
	}

	public String getAccessToken() {
		return null;
	}
}
