/*
 * Toggles the Facebook session from one button. init stores the activity, session and permissions,
 * labels the button, and installs a click handler that logs out when the session is valid and logs
 * in otherwise. A login saves the new session through FacebookSession and a logout clears it, and
 * each outcome is announced through SessionEvents.
 */
package com.lorvivio.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lorvivio.android.greader.reader.R;

/**
 * Logs in to Facebook, or out when logged in, and reports it through SessionEvents.
 */
public class LoginButton extends Button {

	private Activity mActivity;
	private Facebook mFacebook;
	private String[] mPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before the button is clicked, since the click handler and update both read
	 * mFacebook.
	 */
	public void init(Activity activity, Facebook facebook, String[] permissions) {
		mActivity = activity;
		mFacebook = facebook;
		mPermissions = permissions;
		update();
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mFacebook.isSessionValid())
					logout();
				else
					login();
			}
		});
	}

	private void update() {
		setText(mFacebook.isSessionValid() ? R.string.facebook_logout : R.string.facebook_login);
	}

	private void login() {
		mFacebook.authorize(mActivity, mPermissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// Saved first, so the token is already stored by the time listeners are told of
				// the login.
				FacebookSession.save(mFacebook, getContext());
				update();
				SessionEvents.onLoginSuccess();
			}

			public void onFacebookError(FacebookError e) {
				SessionEvents.onLoginError(e.getMessage());
			}
		});
	}

	private void logout() {
		// Listeners hear of the logout while the session is still live; the finish event comes
		// only after the saved token is cleared and the label reset.
		SessionEvents.onLogoutBegin();
		mFacebook.logout(getContext());
		FacebookSession.clear(getContext());
		update();
		SessionEvents.onLogoutFinish();
	}
}
