/*
 * Keeps two static listener lists, one for login results and one for logout. Each on... method
 * calls every listener of its list, in the order they were added.
 */
package com.lorvivio.android.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners when a Facebook login or logout happens.
 */
public class SessionEvents {

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	/**
	 * Shared by the whole process; adding the same listener twice makes it called twice for each
	 * event.
	 */
	private static final LinkedList<AuthListener> sAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> sLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : sAuthListeners)
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : sAuthListeners)
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : sLogoutListeners)
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : sLogoutListeners)
			listener.onLogoutFinish();
	}
}
