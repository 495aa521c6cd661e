// Stand-in for the Play licensing library (com.android.vending.licensing), which is not served.
// There is no licence server here, so every check is refused.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
