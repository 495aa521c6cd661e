/*
 * Applies the outcome of a license check to the stored pro-access preference. allow turns the
 * preference on; dontAllow turns it off and shows a toast with a message. Both make no change once
 * the activity is finishing. Application errors are ignored, which leaves the stored flag as it
 * was.
 */
package com.lorvivio.android.greader.reader;

import android.app.Activity;

import com.android.vending.licensing.LicenseCheckerCallback;

public class ReaderLicenseCheckerCallback implements LicenseCheckerCallback {

	public Activity activity;
	public ReaderLicenseCheckerCallback(Activity activity){
		this.activity = activity;		
	}	
	
	@Override
	public void allow() {
		if (activity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }        
        Prefs.setProVersionAccess(activity.getApplicationContext(), true);
	}

	@Override
	public void dontAllow() {
		// Uses a default message that points the user to the menu to run the check again.
		dontAllow("License checking not passed! Menu->More->Checking License for checking again or try to contact developer.");
	}
	
	public void dontAllow(String message){
		if (activity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }        
		Prefs.setProVersionAccess(activity.getApplicationContext(), false);
        ReaderHelper.showToast(activity.getApplicationContext(), message);
	}

	@Override
	public void applicationError(ApplicationErrorCode errorCode) {
	}
}
