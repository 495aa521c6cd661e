// Stand-in for the Play licensing library (com.android.vending.licensing), which is not served:
// the callback as the app implements it.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public enum ApplicationErrorCode {
	}

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);
}
