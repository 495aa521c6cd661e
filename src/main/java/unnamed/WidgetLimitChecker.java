package unnamed;

import android.content.Context;

import com.lorvivio.android.greader.reader.Prefs;

/**
 * Widgets come with the pro version.
 */
public class WidgetLimitChecker {

	public static boolean isWidgetAllowed(Context c) {
		return Prefs.hasProVersionAccess(c);
	}
}
