/*
 * Base ListActivity that mirrors AbstractActivity. Its onCreate overload starts strict mode,
 * optionally applies the theme before the platform onCreate, and then initialises its
 * ActivityHelper.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ListActivity;
import android.os.Bundle;

import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.util.ActivityHelper;

public class AbstractListActivity extends ListActivity {

    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

        
    /**
     * Subclasses pass false for setTheme to keep the theme from their manifest instead of the app
     * theme.
     */
    public void onCreate(Bundle savedInstanceState, boolean setTheme) {
    	ReaderHelper.startStrictMode();

    	if(setTheme)
    		ReaderHelper.onActivityCreateSetTheme(this);

        super.onCreate(savedInstanceState);
        
        // Initialize our ActivityHelper.
        mActivityHelper.onCreate(savedInstanceState);
    } 
    
}
