package com.lorvivio.android.greader.reader;

import android.app.Application;
import android.content.Context;

/**
 * The app's process-wide context, for the helpers that are called without one.
 */
public class ReaderApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
