// Stand-in for the analytics service: it logs the screen name and sends nothing.
package unnamed;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {

	public static void trackScreen(Context context, int screenNameResId) {
		Log.i("AnalyticsTracker", context.getString(screenNameResId));
	}
}
