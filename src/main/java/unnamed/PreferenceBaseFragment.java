package unnamed;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A support-library preference fragment whose subclasses add their preferences in onCreate.
 */
public abstract class PreferenceBaseFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
