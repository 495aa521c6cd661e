package com.lorvivio.android.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session in preferences between runs.
 */
public class FacebookSession {

	private static final String NAME = "facebook-session";

	public static void save(Facebook session, Context c) {
		c.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("access_token", session.getAccessToken())
				.putLong("expires_in", session.getAccessExpires()).commit();
	}

	/**
	 * Gives the session the saved token; true when that makes it valid.
	 */
	public static boolean restore(Facebook session, Context c) {
		SharedPreferences prefs = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString("access_token", null));
		session.setAccessExpires(prefs.getLong("expires_in", 0));
		return session.isSessionValid();
	}

	public static void clear(Context c) {
		c.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
